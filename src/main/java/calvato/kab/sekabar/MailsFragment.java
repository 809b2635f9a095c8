/*
 * Shows one paged list of mails. onCreateView reads the cached user and the "status" and "type"
 * arguments, then wires the adapter, swipe-to-refresh, a tap on the error text and a local
 * "reload_incoming_mails" broadcast to doRefresh, and loads page 1. loadMails picks the endpoint
 * by status and keeps the call in cb so that a refresh or onDestroyView can cancel it. A
 * successful reply records the page and the page count and appends the items. Tapping a mail goes
 * through openMail, which settles the password of a protected mail before startMail opens
 * MailActivity.
 */
package calvato.kab.sekabar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import calvato.kab.sekabar.adapters.MailAdapter;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.Tools;
import calvato.kab.sekabar.models.Mail;
import calvato.kab.sekabar.models.MailPassword;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.MailsCallback;

import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One tab of mails: the "status" argument picks the list (0 incoming, 1 completed, 2 disposed,
 * 3 report, 4 outgoing) and "type" the mail type. Pages load one after another while scrolling.
 */
public class MailsFragment extends Fragment {

    private API api;
    private CacheManager cacheManager;
    private User user;
    private int status;
    private int type;
    /**
     * The last page that loaded successfully. Load-more asks for page + 1.
     */
    private int page = 1;
    /**
     * The page count from the last reply. It starts at 1, so load-more does nothing until the
     * first page has arrived.
     */
    private int pages = 1;
    private boolean refreshed = false;

    /**
     * The request most recently started. It is the only one that can be cancelled.
     */
    private Call<MailsCallback> cb = null;

    private SwipeRefreshLayout swipeRefreshLayout;
    private MailAdapter adapter;
    private ProgressBar loader;
    private TextView emptyTv;
    private TextView errorTv;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so reload broadcasts reach
     * only a fragment whose view exists.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doRefresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mails, container, false);

        api = ServiceGenerator.create(API.class);
        cacheManager = new CacheManager(getActivity());
        // Parses the JSON that LoginActivity cached. Its api_key goes with every mail request.
        user = new Gson().fromJson(cacheManager.getUser(), User.class);
        // ViewPagerAdapter.addFragment puts these arguments in place before the fragment is added.
        status = getArguments().getInt("status");
        type = getArguments().getInt("type");

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        loader = view.findViewById(R.id.loader);
        emptyTv = view.findViewById(R.id.empty);
        errorTv = view.findViewById(R.id.error);
        RecyclerView recyclerView = view.findViewById(R.id.mails);

        // MailAdapter listens for the end of the list only with a LinearLayoutManager in place.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts empty. insertData appends each page and resetListData clears it on
        // refresh.
        adapter = new MailAdapter(getActivity(), recyclerView, new ArrayList<Mail>());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Mail obj, int position) {
                openMail(obj);
            }
        });
        adapter.setOnLoadMoreListener(new MailAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: with page 2 of 3 loaded, this requests page 3. Once page equals pages,
                // scrolling to the end starts no further request.
                if (page < pages) {
                    adapter.setLoading();
                    loadMails(page + 1);
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh();
            }
        });
        errorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRefresh();
            }
        });

        // LocalBroadcastManager delivers only within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("reload_incoming_mails"));

        loadMails(1);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        // Cancelling here means the reply cannot reach views that are gone. onFailure ignores
        // cancelled calls.
        if (cb != null) cb.cancel();
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    /**
     * Loads the list again from the first page.
     */
    public void doRefresh() {
        refreshed = false;
        // The call still running is cancelled before the list is cleared, since its reply belongs
        // to the list being thrown away.
        if (cb != null) cb.cancel();
        adapter.resetListData();
        swipeRefreshLayout.setRefreshing(true);
        loadMails(1);
    }

    private void loadMails(final int page) {
        errorTv.setVisibility(View.GONE);
        emptyTv.setVisibility(View.GONE);

        // Status 4 (outgoing) has its own endpoint, which takes no status parameter.
        if (status == 4) {
            cb = api.outgoingMails(user.api_key, type, page);
        } else {
            cb = api.mails(user.api_key, status, type, page);
        }

        cb.enqueue(new Callback<MailsCallback>() {
            @Override
            public void onResponse(Call<MailsCallback> call, Response<MailsCallback> response) {
                MailsCallback resp = response.body();
                // A missing body or a missing item list counts as a failure. The server's message
                // is shown when a body exists, otherwise a generic one.
                if (resp == null || resp.items == null) {
                    showError(resp != null ? resp.message : "Gagal memuat data surat");
                    return;
                }

                // The parameter shadows the field, hence the qualified name. page advances only on
                // success, so a failed load-more retries the same page next time.
                MailsFragment.this.page = page;
                pages = resp.pages;
                loader.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapter.insertData(resp.items);
                // The count is taken after the insert, so an empty page added to a list that
                // already has items does not show the empty text.
                emptyTv.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                // Counts of mails still needing action update MainActivity's tab badges. Hosted in
                // MailReportActivity, they are ignored.
                if (resp.unactions != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateTabBadges(resp.unactions);
                }
            }

            @Override
            public void onFailure(Call<MailsCallback> call, Throwable t) {
                // Cancelled calls (refresh or destroy) and a fragment no longer attached show
                // nothing.
                if (call.isCanceled() || getActivity() == null) return;
                // Tools.networkChecker chooses the text: with a connection the load-failed message
                // is shown, without one the no-connection message.
                showError(Tools.networkChecker(getActivity()) ? "Gagal memuat data surat" : "Tidak ada koneksi internet");
            }
        });
    }

    private void showError(String message) {
        loader.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // Ends the adapter's loading state so that a later scroll to the end can ask for the page
        // again.
        adapter.setLoaded();
        // The error text appears only on an empty list. With items already shown, a failed further
        // page just stops loading.
        if (adapter.getItemCount() == 0) {
            errorTv.setText(message);
            errorTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A protected mail needs its password: the cached one when it was opened before, else the
     * user is asked.
     */
    private void openMail(final Mail mail) {
        // Only is_protected == 1 counts as protected. Every other value opens directly with a null
        // password.
        if (mail.is_protected != 1) {
            startMail(mail, null);
            return;
        }

        // Cached passwords are matched by incoming_id, the key CacheManager stores them under, not
        // by the mail's id.
        for (MailPassword mailPassword : cacheManager.getProtectedMailsOpen()) {
            if (mailPassword.incoming_id == mail.incoming_id) {
                startMail(mail, mailPassword.password);
                return;
            }
        }

        final EditText passwordEt = new EditText(getActivity());
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEt.setHint("Password");

        new AlertDialog.Builder(getActivity())
                .setTitle("Surat Rahasia")
                .setView(passwordEt)
                .setPositiveButton("Buka", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is passed on as typed. This fragment neither checks it
                        // nor caches it.
                        startMail(mail, passwordEt.getText().toString());
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void startMail(Mail mail, String password) {
        Intent intent = new Intent(getActivity(), MailActivity.class);
        intent.putExtra("id", mail.id);
        intent.putExtra("status", status);
        // Null for an unprotected mail. MailActivity receives the mail id, the list status and
        // this password.
        intent.putExtra("password", password);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
