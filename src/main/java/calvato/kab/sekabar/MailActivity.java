/*
 * Shows one mail fetched by the id, status and password passed in the launching intent, and lets
 * the user act on it. onCreate binds the views and calls displayMail, which schedules loadMail one
 * second later through the shared handler. A successful response is stored in the mail field, and
 * showData rebuilds the screen from it and wires the action form. That form gathers a spinner or
 * dialog choice into mail.action, a description, and files picked through openFilePicker;
 * onActivityResult turns each file into a multipart part, sometimes after CopyTask copies it into
 * a local folder. processMail sends the form and then redirects, reloads or reports the outcome,
 * while stopCb cancels the pending load and executed calls on destroy and before a refresh.
 */
package calvato.kab.sekabar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.adapters.AttachmentAdapter;
import calvato.kab.sekabar.adapters.MailReceiverAdapter;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.FileUtils;
import calvato.kab.sekabar.helpers.Tools;
import calvato.kab.sekabar.models.Attachment;
import calvato.kab.sekabar.models.Mail;
import calvato.kab.sekabar.models.MailPassword;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.MailsCallback;
import calvato.kab.sekabar.services.DownloadService;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one mail at a time in mail. The view fields are bound once in onCreate and reused across
 * reloads, while the selection arrays, files and uploadAttachments are replaced by resetData each
 * time showData runs.
 */
public class MailActivity extends AppCompatActivity {

    private final String TAG = MailActivity.class.getSimpleName();

    private API api;
    private User user;
    private CacheManager cacheManager;
    /**
     * Zero means the intent carried no id, and onCreate then closes the screen before any view is
     * bound.
     */
    private int id = 0;
    private Mail mail;
    /**
     * Chooses the endpoint in loadMail and the sender or destinations layout in showData; the
     * value 4 takes the outgoing path in both.
     */
    private int status = 0;
    /**
     * Sent with incoming mail requests and cached with incoming_id when the returned mail is
     * protected; null when the intent has no password extra.
     */
    private String password;
    /**
     * Set in onCreateOptionsMenu; showData uses it after each load to show or hide the set_event
     * item.
     */
    private Menu menu;

    /**
     * Latest load and process calls, kept so stopCb can cancel them; each new request replaces the
     * reference.
     */
    private Call<Mail> cb = null;
    private Call<MailsCallback> processCb = null;
    /**
     * Created while the activity is built on the main thread, so the delayed load posted by
     * getMail also runs there; stopCb clears its queue.
     */
    private final Handler handler = new Handler();

    private LinearLayout loaderLyt;
    private LinearLayout errorLyt;
    private TextView errorTv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView nestedScroll;

    private TextView subject;
    private TextView sender;
    private TextView sentDate;

    private RelativeLayout fromToLyt;
    private TextView fromToDate;
    private TextView fromToStatus;
    private TextView fromToName;
    private TextView fromToDescription;

    private RelativeLayout fromToLyt2;
    private TextView fromToDate2;
    private TextView fromToStatus2;
    private TextView fromToName2;
    private TextView fromToDescription2;
    private LinearLayout destinationsLyt;
    private TextView destinationsTv;

    private TextView code;
    private TextView type;
    private TextView number;
    private TextView index;
    private TextView ordinalNumber;
    private TextView mailDate;

    private TextView content;
    private LinearLayout contentLyt;

    private LinearLayout copiesLyt;
    private TextView copies;

    private LinearLayout receiversLyt;
    private RecyclerView receiversRv;

    private LinearLayout attachmentsLyt;
    private RecyclerView attachmentsRv;

    private LinearLayout actionLyt;
    private TextView actionTv;
    private LinearLayout actionTypeLyt;
    private Spinner actionTypeSp;
    private TextView actionInstancesTv;
    private TextView actionUsersTv;
    private LinearLayout actionDescLyt;
    private EditText actionDescEt;
    private LinearLayout uploadAttachmentsLyt;
    private RecyclerView uploadAttachmentsRv;
    private TextView insertAttachmentLink;
    private TextView actionBtn;

    /**
     * One flag per entry of mail.action.users, given to the multi-choice dialog as its checked
     * state so a reopened dialog shows earlier ticks; processMail reads the selected flags on the
     * list items, not this array.
     */
    private boolean[] selectedUsers;
    /**
     * Same role as selectedUsers for mail.action.instances, sized in showData to the instance
     * count.
     */
    private boolean[] selectedInstances;
    private AttachmentAdapter uploadAttachmentsAdapter;
    /**
     * Lower-case extensions accepted by addFile; getFileExt lower-cases the extension it extracts,
     * so "Report.PDF" matches "pdf", while a name without a usable dot yields null and is
     * rejected.
     */
    private String[] allowedFiles = new String[]{"jpg", "jpeg", "png", "gif", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "mp4", "mp3", "txt", "zip", "rar", "aac", "m4a", "webm", "ogg", "oga", "ogv", "odt", "rtf", "f4a", "flv", "f4v", "mov"};
    /**
     * Multipart parts sent by processMail; addFile appends one part per accepted file and the
     * remove link drops the part at the same position as the removed list row.
     */
    private List<MultipartBody.Part> files = new ArrayList<>();
    /**
     * Rows shown in the upload list; resetData swaps in a new list and showData builds the upload
     * adapter over it.
     */
    private List<Attachment> uploadAttachments = new ArrayList<>();

    /**
     * Reads the extras, rejects a zero id, binds every view and starts the first load; the menu is
     * created separately by the framework.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = ServiceGenerator.create(API.class);
        cacheManager = new CacheManager(this);
        // The cached user is parsed from its JSON string; its api_key is sent with every request
        // made from this screen.
        user = new Gson().fromJson(cacheManager.getUser(), User.class);

        // Missing int extras fall back to 0 and a missing password to null.
        id = getIntent().getIntExtra("id", 0);
        status = getIntent().getIntExtra("status", 0);
        password = getIntent().getStringExtra("password");

        // Finishing here comes before setContentView, so no views exist; the return keeps the rest
        // of onCreate from touching them.
        if (id == 0) {
            Toast.makeText(getApplicationContext(), "Invalid mail ID", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_mail);
        Toolbar toolbar = findViewById(R.id.toolbar);

        loaderLyt = findViewById(R.id.loader);
        errorLyt = findViewById(R.id.error);
        errorTv = findViewById(R.id.error_text);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        nestedScroll = findViewById(R.id.nested_scroll);

        subject = findViewById(R.id.subject);
        sender = findViewById(R.id.sender);
        sentDate = findViewById(R.id.sent_date);
        fromToLyt = findViewById(R.id.from_to_lyt);
        fromToDate = findViewById(R.id.from_to_date);
        fromToStatus = findViewById(R.id.from_to_status);
        fromToName = findViewById(R.id.from_to_name);
        fromToDescription = findViewById(R.id.from_to_description);
        fromToLyt2 = findViewById(R.id.from_to_lyt2);
        fromToDate2 = findViewById(R.id.from_to_date2);
        fromToStatus2 = findViewById(R.id.from_to_status2);
        fromToName2 = findViewById(R.id.from_to_name2);
        fromToDescription2 = findViewById(R.id.from_to_description2);
        destinationsLyt = findViewById(R.id.destinations_lyt);
        destinationsTv = findViewById(R.id.destinations);
        code = findViewById(R.id.code);
        type = findViewById(R.id.type);
        number = findViewById(R.id.number);
        index = findViewById(R.id.index);
        ordinalNumber = findViewById(R.id.ordinal_number);
        mailDate = findViewById(R.id.mail_date);
        content = findViewById(R.id.content);
        contentLyt = findViewById(R.id.content_lyt);
        copiesLyt = findViewById(R.id.copies_lyt);
        copies = findViewById(R.id.copies);
        receiversLyt = findViewById(R.id.receivers_lyt);
        receiversRv = findViewById(R.id.receivers);
        attachmentsLyt = findViewById(R.id.attachments_lyt);
        attachmentsRv = findViewById(R.id.attachments);
        actionLyt = findViewById(R.id.action_lyt);
        actionTv = findViewById(R.id.action_text);
        actionTypeLyt = findViewById(R.id.action_type_lyt);
        actionTypeSp = findViewById(R.id.action_type);
        actionInstancesTv = findViewById(R.id.action_instances);
        actionUsersTv = findViewById(R.id.action_users);
        actionDescLyt = findViewById(R.id.action_description_lyt);
        actionDescEt = findViewById(R.id.action_description);
        uploadAttachmentsLyt = findViewById(R.id.upload_attachments_lyt);
        uploadAttachmentsRv = findViewById(R.id.upload_attachments);
        insertAttachmentLink = findViewById(R.id.insert_attachment_link);
        actionBtn = findViewById(R.id.action_btn);

        setSupportActionBar(toolbar);
        // The toolbar title is hidden, and the navigation icon calls onBackPressed so up
        // navigation plays the same slide animation as the back key.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        displayMail();
    }

    /**
     * Keeps the inflated menu so showData can toggle the set_event item once mail data arrives.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mail, menu);

        this.menu = menu;
        return true;
    }

    /**
     * Returns true for every item; only set_event does work, handing the mail's reminder to the
     * calendar app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.set_event) {
            addEventToCalendar();
        }

        return true;
    }

    /**
     * Plays the reverse of the right-to-left slide used when this screen opens other screens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * stopCb here removes a load still waiting in the handler, so it cannot start after the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopCb();
    }

    /**
     * Starts the first load with the full-screen loader and installs the pull-to-refresh handler,
     * which cancels any waiting or running load before starting a new one so two responses cannot
     * both fill the views.
     */
    private void displayMail() {
        getMail(false, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                stopCb();
                getMail(false, true);
            }
        });
    }

    /**
     * First loads and error retries use the full-screen loader, while a refresh keeps the content
     * visible under the swipe spinner. Example: a pull hides the loader and error views, and
     * loadMail runs one second later unless stopCb clears the handler first.
     */
    private void getMail(final boolean retry, final boolean refresh) {
        if (!refresh) showLoadingView(false);

        if (refresh) {
            showSwipeLoading();
        } else {
            showLoadingView(true);
        }

        // The request starts only after the one-second delay, which gives stopCb a window to drop
        // it through the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMail();
            }
        }, 1000);
    }

    /**
     * Status 4 calls the outgoing endpoint with only the key and id; any other status, including
     * 0, calls the incoming endpoint with status, id and password.
     */
    private void loadMail() {

        if (status == 4) {
            cb = api.outgoingMail(user.api_key, id);
        } else {
            cb = api.mail(user.api_key, status, id, password);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so the views are
        // updated directly.
        cb.enqueue(new Callback<Mail>() {
            @Override
            public void onResponse(Call<Mail> call, Response<Mail> response) {
                // A null body covers both non-success responses and empty bodies; either way a
                // toast is shown and the screen closes.
                Mail resp = response.body();
                if (resp != null) {
                    // A body without a subject is read as an error payload: its message is shown,
                    // as the text "null" if the server sent none, and the screen closes.
                    if (resp.subject != null) { // Mail exist
                        mail = resp;

                        // Records the incoming id together with the password used, through the
                        // cache, each time a protected mail opens successfully.
                        if (mail.is_protected == 1) {
                            MailPassword mailPassword = new MailPassword(mail.incoming_id, password);
                            cacheManager.setProtectedMailsOpen(mailPassword);
                        }

                        showData();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + resp.message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Data surat tidak ada", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Mail> call, Throwable t) {
                // Calls cancelled by stopCb also end here. They are ignored so closing or
                // refreshing the screen does not flash the error view.
                if (!call.isCanceled()) failRequest();
            }
        });
    }

    /**
     * Builds a multipart request from the current mail.action state: the status chosen by the
     * spinner or left from the server, selected user ids, instance keys, the trimmed description
     * and the picked files. The progress dialog cannot be dismissed by the user and is closed in
     * both callbacks.
     */
    private void processMail() {
        final ProgressDialog progressDialog = new ProgressDialog(MailActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Each scalar goes as a text/plain part; the + "" turns numbers into strings and a null
        // into the text "null".
        RequestBody paramApiKey = RequestBody.create(MediaType.parse("text/plain"), user.api_key + "");
        RequestBody paramIncomingId = RequestBody.create(MediaType.parse("text/plain"), mail.incoming_id + "");
        RequestBody paramStatus = RequestBody.create(MediaType.parse("text/plain"), mail.action.status + "");

        ArrayList<RequestBody> paramUsers = new ArrayList<>();
        ArrayList<RequestBody> paramInstances = new ArrayList<>();
        // The description is trimmed and may be empty; it is sent either way.
        RequestBody paramDesc = RequestBody.create(MediaType.parse("text/plain"), actionDescEt.getText().toString().trim() + "");
        // Only users whose selected flag was set in usersDialog are sent, each as its own part, so
        // none ticked sends an empty list.
        if (mail.action.users != null && mail.action.users.size() > 0) {
            RequestBody users;
            for (int i = 0; i < mail.action.users.size(); i++) {
                if (mail.action.users.get(i).selected) {
                    users = RequestBody.create(MediaType.parse("text/plain"), mail.action.users.get(i).id + "");
                    paramUsers.add(users);
                }
            }
        }
        if (mail.action.instances != null && mail.action.instances.size() > 0) {
            RequestBody instances;
            // A lone instance is sent whatever its flag, since instancesDialog only opens for more
            // than one. Example: instances [A] sends A's key; instances [A, B, C] with only B
            // ticked sends B's key.
            if (mail.action.instances.size() == 1) {
                instances = RequestBody.create(MediaType.parse("text/plain"), mail.action.instances.get(0).key + "");
                paramInstances.add(instances);
            } else {
                for (int i = 0; i < mail.action.instances.size(); i++) {
                    if (mail.action.instances.get(i).selected) {
                        instances = RequestBody.create(MediaType.parse("text/plain"), mail.action.instances.get(i).key + "");
                        paramInstances.add(instances);
                    }
                }
            }
        }

        // files is passed as it stands, holding one part per file added since the last resetData
        // and not removed.
        processCb = api.processMail(
                paramApiKey,
                paramIncomingId,
                paramStatus,
                paramInstances,
                paramUsers,
                paramDesc,
                files
        );

        processCb.enqueue(new Callback<MailsCallback>() {
            @Override
            public void onResponse(Call<MailsCallback> call, Response<MailsCallback> response) {
                MailsCallback resp = response.body();

                if (resp != null) {
                    // An ok status with redirect "disposition" or "complete" opens the matching
                    // list screen for the mail's type and closes this one; any other ok result
                    // reloads this mail in place.
                    if (resp.status.equals("ok")) {
                        if (resp.redirect != null && resp.redirect.equals("disposition")) {
                            Intent intent = new Intent(getApplicationContext(), DispositionMailsActivity.class);
                            intent.putExtra("type", mail.type);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            finish();
                        } else if (resp.redirect != null && resp.redirect.equals("complete")) {
                            Intent intent = new Intent(getApplicationContext(), CompleteMailsActivity.class);
                            intent.putExtra("type", mail.type);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            finish();
                        } else {
                            // The reload reaches showData, whose resetData clears the description,
                            // selections and picked files once the new data arrives.
                            getMail(false, false);
                        }
                    }
                    // The server message is shown for ok and non-ok statuses alike; a non-ok
                    // status leaves the form filled in so the user can send again.
                    Toast.makeText(MailActivity.this, "" + resp.message, Toast.LENGTH_SHORT).show();
                } else {
                    // A missing body shows the full-screen error view, and tapping it reloads the
                    // mail rather than resending the process call.
                    failRequest();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<MailsCallback> call, Throwable t) {
                // As with the load, a call cancelled by stopCb shows no error, but the dialog is
                // still dismissed.
                if (!call.isCanceled()) failRequest();

                progressDialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the screen from mail after each successful load. Sections are shown or hidden
     * explicitly because an earlier load may have left them in either state.
     */
    private void showData() {
        // The swipe spinner stops and the content is revealed before resetData clears the previous
        // form state.
        swipeProgress(false);
        showLoadingView(false);
        resetData();

        // The calendar item is visible only for mails with is_event 1; addEventToCalendar then
        // reads mail.reminder.
        if (mail.is_event == 1) {
            menu.findItem(R.id.set_event).setVisible(true);
        } else {
            menu.findItem(R.id.set_event).setVisible(false);
        }
        subject.setText(mail.subject + "");

        // Status 4 shows the destinations row in place of the sender.
        if (status == 4) {
            sender.setVisibility(View.GONE);
            destinationsLyt.setVisibility(View.VISIBLE);
            destinationsTv.setText(mail.destinations + "");
        } else {
            sender.setVisibility(View.VISIBLE);
            destinationsLyt.setVisibility(View.GONE);

            // Mail type 1 shows the user field as sender; every other type shows external_sender.
            if (mail.type == 1) {
                sender.setText(mail.user + "");
            } else {
                sender.setText(mail.external_sender + "");
            }
        }

        sentDate.setText(mail.sent_at + "");

        // from_to and from_to2 each fill their own card. With neither present, a mail with status
        // 1 reuses the first card in green with updated_at, and any other status hides it.
        if (mail.from_to != null || mail.from_to2 != null) {
            if (mail.from_to != null) {
                fromToLyt.setVisibility(View.VISIBLE);
                // The date text is filled but its view stays hidden.
                fromToDate.setVisibility(View.GONE);
                fromToDate.setText(mail.from_to.date + "");

                // from_to.status 2 and 3 pick the label; within each, me equal to 1 picks the
                // "kepada" wording and any other value the "oleh" wording.
                if (mail.from_to.status == 2) {
                    if (mail.from_to.me == 1)
                        fromToStatus.setText("Didisposisikan kepada");
                    else
                        fromToStatus.setText("Didisposisikan oleh");
                } else if (mail.from_to.status == 3) {
                    if (mail.from_to.me == 1)
                        fromToStatus.setText("Diteruskan kepada");
                    else
                        fromToStatus.setText("Diteruskan oleh");
                }
                fromToName.setText(mail.from_to.name + "");
                // Status 2 colours the card orange and shows the description only when present;
                // status 3 colours it blue.
                if (mail.from_to.status == 2) {
                    if (mail.from_to.description != null) {
                        fromToDescription.setVisibility(View.VISIBLE);
                        fromToDescription.setText(mail.from_to.description + "");
                    } else {
                        fromToDescription.setVisibility(View.GONE);
                    }

                    fromToLyt.setBackgroundResource(R.drawable.mail_receiver2_bg);
                    fromToDate.setTextColor(getResources().getColor(R.color.colorOrange));
                    fromToStatus.setTextColor(getResources().getColor(R.color.colorOrange));
                    fromToName.setTextColor(getResources().getColor(R.color.colorOrange));
                    fromToDescription.setTextColor(getResources().getColor(R.color.colorOrange));
                } else if (mail.from_to.status == 3) {
                    fromToLyt.setBackgroundResource(R.drawable.mail_receiver3_bg);
                    fromToDate.setTextColor(getResources().getColor(R.color.colorBlue));
                    fromToStatus.setTextColor(getResources().getColor(R.color.colorBlue));
                    fromToName.setTextColor(getResources().getColor(R.color.colorBlue));
                    fromToDescription.setTextColor(getResources().getColor(R.color.colorBlue));
                }
            }

            // The second card uses the "Didisposisikan kepada" label and orange colouring, showing
            // the description only when one is present.
            if (mail.from_to2 != null) {
                fromToLyt2.setVisibility(View.VISIBLE);
                fromToDate2.setVisibility(View.GONE);
                fromToDate2.setText(mail.from_to2.date + "");
                fromToStatus2.setText("Didisposisikan kepada");
                fromToName2.setText(mail.from_to2.name + "");
                if (mail.from_to2.description != null) {
                    fromToDescription2.setVisibility(View.VISIBLE);
                    fromToDescription2.setText(mail.from_to2.description + "");
                } else {
                    fromToDescription2.setVisibility(View.GONE);
                }

                fromToLyt2.setBackgroundResource(R.drawable.mail_receiver2_bg);
                fromToDate2.setTextColor(getResources().getColor(R.color.colorOrange));
                fromToStatus2.setTextColor(getResources().getColor(R.color.colorOrange));
                fromToName2.setTextColor(getResources().getColor(R.color.colorOrange));
                fromToDescription2.setTextColor(getResources().getColor(R.color.colorOrange));
            }
        } else {
            if (mail.status == 1) {
                fromToStatus.setText("Diselesaikan pada");
                fromToName.setText(mail.updated_at + "");

                fromToLyt.setVisibility(View.VISIBLE);
                fromToLyt.setBackgroundResource(R.drawable.mail_receiver1_bg);
                fromToDate.setVisibility(View.GONE);

                fromToStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                fromToName.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                fromToLyt.setVisibility(View.GONE);
            }
        }

        // Shows "code (name)" from the code object, for example code "A1" named "X" gives "A1
        // (X)"; a null code object or mail type shows "-".
        code.setText((mail.code != null ? mail.code.code + " (" + mail.code.name + ")" : "-") + "");
        type.setText((mail.mail_type != null ? mail.mail_type.name : "-") + "");
        // These fields are concatenated with "", so a null value appears as the text "null".
        number.setText(mail.number + "");
        index.setText(mail.mail_index + "");
        ordinalNumber.setText(mail.ordinal_number + "");
        mailDate.setText(mail.mail_date + "");

        // content and copies are read as strings; an empty one hides its section.
        if (!mail.content.isEmpty()) {
            contentLyt.setVisibility(View.VISIBLE);
            content.setText(mail.content + "");
        } else {
            contentLyt.setVisibility(View.GONE);
        }

        if (!mail.copies.isEmpty()) {
            copiesLyt.setVisibility(View.VISIBLE);
            copies.setText(mail.copies + "");
        } else {
            copiesLyt.setVisibility(View.GONE);
        }

        // attachments and receivers are read as lists; an empty list hides its section, and a new
        // adapter is built on each load.
        if (mail.attachments.size() > 0) {
            attachmentsLyt.setVisibility(View.VISIBLE);
            attachmentsRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            AttachmentAdapter attachmentAdapter = new AttachmentAdapter(mail.attachments);
            attachmentsRv.setAdapter(attachmentAdapter);
            attachmentsRv.setItemAnimator(new DefaultItemAnimator());
            attachmentAdapter.notifyDataSetChanged();

            attachmentAdapter.setOnItemClickListener(new AttachmentAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Attachment obj, int position) {
                    // A tap on the row view (id item) previews; a tap on any other clickable view
                    // in the row downloads through DownloadService with the file name and url, and
                    // an attachment without url only shows a toast.
                    if (view.getId() == R.id.item) { // preview
                        previewAttachment(obj);
                    } else { // download
                        if (obj.url != null) {
                            Toast.makeText(getApplicationContext(), "Mendownload file ...", Toast.LENGTH_SHORT).show();
                            startService(DownloadService.getDownloadService(getApplicationContext(), obj.file, obj.url));
                        } else {
                            Toast.makeText(getApplicationContext(), "Berkas tidak ada", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            attachmentsLyt.setVisibility(View.GONE);
        }

        if (mail.receivers.size() > 0) {
            receiversLyt.setVisibility(View.VISIBLE);
            receiversRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            MailReceiverAdapter receiverAdapter = new MailReceiverAdapter(this, mail.receivers);
            receiversRv.setAdapter(receiverAdapter);
            receiversRv.setItemAnimator(new DefaultItemAnimator());
        } else {
            receiversLyt.setVisibility(View.GONE);
        }

        // The whole action form depends on mail.action; without it the section is hidden and none
        // of the listeners below are set.
        if (mail.action != null) {
            actionLyt.setVisibility(View.VISIBLE);

            // The button label follows the server's action.status: 1 and 3 hide actionTv with
            // their own labels, any other value shows actionTv with "PROSES SURAT".
            if (mail.action.status == 1) {
                actionTv.setVisibility(View.GONE);
                actionBtn.setText("SELESAIKAN SURAT");
            } else if (mail.action.status == 3) {
                actionTv.setVisibility(View.GONE);
                actionBtn.setText("TERUSKAN SURAT");
            } else {
                actionTv.setVisibility(View.VISIBLE);
                actionBtn.setText("PROSES SURAT");
            }

            // Status 23 keeps the "PROSES SURAT" label chosen above but is handled as 3 from here
            // on: the form takes the status 3 layout, processDialog uses the status 3 message and
            // processMail sends 3.
            if (mail.action.status == 23) {
                mail.action.status = 3;
            }

            // When a users or instances list exists, the flag arrays are sized to match, one entry
            // per item, so the dialogs can index them by position.
            if (mail.action.users != null || mail.action.instances != null) {
                actionTypeLyt.setVisibility(View.VISIBLE);

                if (mail.action.users != null)
                    selectedUsers = new boolean[mail.action.users.size()];
                if (mail.action.instances != null)
                    selectedInstances = new boolean[mail.action.instances.size()];

                // For a status other than 3 the spinner chooses between status 1 and 2; for status
                // 3 there is no spinner and the picker texts show for whichever lists exist.
                if (mail.action.status != 3) {
                    actionTypeSp.setVisibility(View.VISIBLE);
                    actionUsersTv.setVisibility(View.GONE);
                    actionInstancesTv.setVisibility(View.GONE);
                } else {
                    actionTypeSp.setVisibility(View.GONE);

                    if (mail.action.users != null)
                        actionUsersTv.setVisibility(View.VISIBLE);
                    else
                        actionUsersTv.setVisibility(View.GONE);

                    if (mail.action.instances != null)
                        actionInstancesTv.setVisibility(View.VISIBLE);
                    else
                        actionInstancesTv.setVisibility(View.GONE);
                }

                // Position 0 is the "Selesaikan" entry; position 1 uses disposition_type_text when
                // present and "Disposisikan" otherwise.
                String[] types = {"Selesaikan", "" + (mail.action.disposition_type_text != null ? mail.action.disposition_type_text : "Disposisikan")};
                ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, types);
                typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                actionTypeSp.setAdapter(typeAdapter);
                actionTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 1 sets status 2 and shows the users picker if there are users,
                        // else the instances picker if there are instances, else neither; position
                        // 0 sets status 1 and hides both.
                        if (i == 1) {
                            mail.action.status = 2;
                            if (mail.action.users != null && mail.action.users.size() > 0) {
                                actionUsersTv.setVisibility(View.VISIBLE);
                                actionInstancesTv.setVisibility(View.GONE);
                            } else if (mail.action.instances != null && mail.action.instances.size() > 0) {
                                actionUsersTv.setVisibility(View.GONE);
                                actionInstancesTv.setVisibility(View.VISIBLE);
                            } else {
                                actionUsersTv.setVisibility(View.GONE);
                                actionInstancesTv.setVisibility(View.GONE);
                            }
                        } else {
                            mail.action.status = 1;
                            actionUsersTv.setVisibility(View.GONE);
                            actionInstancesTv.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                actionUsersTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        usersDialog();
                    }
                });
                actionInstancesTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        instancesDialog();
                    }
                });
            } else {
                if (mail.action.status == 3) {
                    if (mail.action.instances != null && mail.action.instances.size() > 1) {
                        selectedInstances = new boolean[mail.action.instances.size()];

                        actionTypeLyt.setVisibility(View.VISIBLE);
                        actionTypeSp.setVisibility(View.GONE);
                        actionInstancesTv.setVisibility(View.VISIBLE);
                        actionUsersTv.setVisibility(View.GONE);

                        actionInstancesTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                instancesDialog();
                            }
                        });
                    } else {
                        actionTypeLyt.setVisibility(View.GONE);
                        actionTypeSp.setVisibility(View.VISIBLE);
                        actionInstancesTv.setVisibility(View.GONE);
                        actionUsersTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For any status other than 3, without users or instances lists there is
                    // nothing to choose, so the whole type row is hidden.
                    actionTypeLyt.setVisibility(View.GONE);
                }
            }

            // Tapping anywhere on the description row focuses the field and asks for the soft
            // keyboard.
            actionDescLyt.setVisibility(View.VISIBLE);
            actionDescLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionDescEt.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(actionDescEt, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // A new upload adapter over the list resetData just created, with download actions
            // hidden and a remove link shown; nested scrolling is off so the list scrolls with the
            // outer NestedScrollView.
            uploadAttachmentsLyt.setVisibility(View.VISIBLE);
            uploadAttachmentsRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            uploadAttachmentsAdapter = new AttachmentAdapter(uploadAttachments);
            uploadAttachmentsAdapter.setShowActions(false);
            uploadAttachmentsAdapter.setShowRemoveLink(true);
            uploadAttachmentsRv.setAdapter(uploadAttachmentsAdapter);
            uploadAttachmentsRv.setNestedScrollingEnabled(false);
            uploadAttachmentsRv.setItemAnimator(new DefaultItemAnimator());

            insertAttachmentLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFilePicker();
                }
            });

            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processDialog();
                }
            });
        } else {
            actionLyt.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the form before each rebuild: selections, description, picker labels, picked files
     * and their rows, and the contents of the local copy folder. files and uploadAttachments are
     * replaced with new lists, not cleared in place.
     */
    private void resetData() {
        selectedUsers = null;
        selectedInstances = null;
        actionDescEt.setText("");
        actionUsersTv.setText("Pilih Pengguna");
        actionInstancesTv.setText("Pilih Instansi");

        files = new ArrayList<>();
        uploadAttachmentsRv.setVisibility(View.GONE);
        uploadAttachments = new ArrayList<>();

        // Deletes the files in the folder onActivityResult copies into, including copies made for
        // earlier loads.
        deleteTempFiles();
    }

    /**
     * Asks for confirmation with a message chosen by mail.action.status; "Lanjutkan" starts
     * processMail and "Batal" only closes the dialog. A status other than 1, 2 or 3 gets a dialog
     * with a title and no message.
     */
    private void processDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Proses Surat");

        if (mail.action.status == 1) {
            builder.setMessage("Apakah anda yakin ingin menyelesaikan surat ini?");
        } else if (mail.action.status == 2) {
            builder.setMessage("Apakah anda yakin ingin mendisposisi surat ini?");
        } else if (mail.action.status == 3) {
            // The longer wording applies only when the user's instance and position system names
            // match the two compared strings and the mail type is 3; a null position falls to the
            // shorter wording.
            if (user.instance.system_name.equals("SEKDA") && user.position != null && user.position.system_name.equals("ASISTEN") && mail.type == 3) {
                builder.setMessage("Apakah anda yakin ingin meneruskan / mendisposisikan surat ini?");
            } else {
                builder.setMessage("Apakah anda yakin ingin meneruskan surat ini?");
            }
        }

        builder.setPositiveButton("Lanjutkan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processMail();
            }
        });
        builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lists user names with checkboxes seeded from selectedUsers; each tick sets both the item's
     * selected flag, which processMail reads, and the array entry, which seeds the next opening.
     */
    private void usersDialog() {
        if (mail.action.users.size() > 0) {
            String[] users = new String[mail.action.users.size()];
            for (int i = 0; i < users.length; i++) {
                users[i] = mail.action.users.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Pengguna");
            builder.setMultiChoiceItems(users, selectedUsers, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                    mail.action.users.get(i).selected = b;
                    selectedUsers[i] = b;
                }
            });
            // Counts the ticked users and shows, for example, "2 Pengguna" for two or the default
            // label for none. Ticks are stored as they happen, so closing the dialog another way
            // keeps them but leaves the label as it was.
            builder.setPositiveButton("Selesai", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int t = 0;
                    for (int j = 0; j < mail.action.users.size(); j++) {
                        if (mail.action.users.get(j).selected) {
                            t++;
                        }
                    }

                    if (t > 0) {
                        actionUsersTv.setText(t + " Pengguna");
                    } else {
                        actionUsersTv.setText("Pilih Pengguna");
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Same pattern as usersDialog for instances, but it opens only when there is more than one;
     * processMail sends a single instance without a selection.
     */
    private void instancesDialog() {
        if (mail.action.instances.size() > 1) {
            String[] instances = new String[mail.action.instances.size()];
            for (int i = 0; i < instances.length; i++) {
                instances[i] = mail.action.instances.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih Instansi");
            builder.setMultiChoiceItems(instances, selectedInstances, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                    mail.action.instances.get(i).selected = b;
                    selectedInstances[i] = b;
                }
            });
            builder.setPositiveButton("Selesai", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int t = 0;
                    for (int j = 0; j < mail.action.instances.size(); j++) {
                        if (mail.action.instances.get(j).selected) {
                            t++;
                        }
                    }

                    if (t > 0) {
                        actionInstancesTv.setText(t + " Instansi");
                    } else {
                        actionInstancesTv.setText("Pilih Instansi");
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * true shows only the full-screen loader; false shows the content and hides loader and error
     * views.
     */
    private void showLoadingView(boolean show) {
        if (show) {
            loaderLyt.setVisibility(View.VISIBLE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for pull-to-refresh: hides loader and error views and leaves the content as it is, so
     * the swipe spinner stays on screen during the load.
     */
    private void showSwipeLoading() {
        loaderLyt.setVisibility(View.GONE);
        errorLyt.setVisibility(View.GONE);
    }

    private void showErrorView(boolean show, String message) {
        if (show) {
            errorTv.setText(message);
            loaderLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the message from Tools.networkChecker, then makes the error view tappable; a tap runs
     * a full load with the loader, not a refresh.
     */
    private void failRequest() {
        swipeProgress(false);
        if (Tools.networkChecker(MailActivity.this)) {
            showErrorView(true, "Gagal memuat data surat");
        } else {
            showErrorView(true, "Tidak ada koneksi internet");
        }

        errorLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMail(true, false);
            }
        });
    }

    /**
     * Turning the spinner off takes effect immediately; turning it on is posted to the view's
     * queue so it runs after the view has been laid out.
     */
    private void swipeProgress(final boolean show) {
        if (!show) {
            swipeRefreshLayout.setRefreshing(show);
            return;
        }
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(show);
            }
        });
    }

    /**
     * Only executed calls are cancelled, along with a load still waiting to start. This runs on
     * destroy and before a pull-to-refresh, so an in-flight load or process is abandoned only when
     * the screen closes or loads again; leaving it for a while lets them finish.
     */
    private void stopCb() {
        // Cancel request in here
        handler.removeCallbacksAndMessages(null);
        if (cb != null && cb.isExecuted()) cb.cancel();
        if (processCb != null && processCb.isExecuted()) processCb.cancel();
    }

    /**
     * Asks for any openable content through a chooser; the result comes back in onActivityResult
     * under request code 101.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Pilih Berkas"), 101);
    }

    /**
     * Only results for request code 101 with RESULT_OK are handled; a cancelled pick does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri fileUri = data.getData();
                // FileUtils.getPath gives a filesystem path when the URI maps to one; otherwise
                // the content is copied into a SEKABAR folder, on external storage when mounted
                // and app-internal storage when not, before being attached.
                String tempPath = FileUtils.getPath(this, fileUri);

                if (tempPath == null) {
                    String path = "";
                    File directory;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        path = Environment.getExternalStorageDirectory() + "/SEKABAR";
                        directory = new File(path);
                    } else {
                        path = getFilesDir() + "/SEKABAR";
                        directory = new File(path);
                    }

                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    // The name comes from getFilename, so a provider display name "report.pdf"
                    // becomes the folder path plus "/report.pdf".
                    String copiedFile = path + "/" + getFilename(fileUri);
                    try {
                        File dest = new File(copiedFile);
                        // Rejects names that resolve outside the folder once canonicalised; for
                        // example a display name ".." points at the folder's parent and fails the
                        // prefix check. The IOException is caught below and the pick is dropped.
                        if (!dest.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + copiedFile);
                        }
                        // A file of the same name already in the folder is attached without
                        // copying; otherwise CopyTask copies it off the main thread and calls
                        // addFile when done.
                        if (!dest.exists()) {
                            new CopyTask(copiedFile, fileUri).execute();
                        } else {
                            addFile(dest);
                        }
                    } catch (Exception e) {
                        // Any failure here leaves the pick unattached, with only a stack trace and
                        // no message to the user.
                        e.printStackTrace();
                    }
                } else {
                    addFile(FileUtils.getFile(this, fileUri));
                }
            }
        }
    }

    /**
     * Accepts a file only if its extension is in allowedFiles, adding its multipart part and its
     * list row together; otherwise a toast lists the allowed extensions. Example: "scan.PNG"
     * passes as "png", while "archive.tar.gz" yields "gz" and is rejected.
     */
    private void addFile(File file) {
        String fileExt = getFileExt(file.getName());
        if (Arrays.asList(allowedFiles).contains(fileExt)) {
            files.add(prepareFilePart(file));

            uploadAttachmentsAdapter.insertData(new Attachment(file.getName()));
            if (uploadAttachmentsAdapter.getItemCount() > 0) {
                uploadAttachmentsRv.setVisibility(View.VISIBLE);
            }

            // The remove listener is set again on each add; removing a row drops the same index
            // from files, which relies on files and the adapter's rows growing in step.
            uploadAttachmentsAdapter.setOnItemClickListener(new AttachmentAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Attachment obj, int position) {
                    if (view.getId() == R.id.remove_file) { // remove file
                        uploadAttachmentsAdapter.removeData(position);
                        files.remove(position);

                        if (uploadAttachmentsAdapter.getItemCount() == 0)
                            uploadAttachmentsRv.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            Toast.makeText(this, "Format file yang hanya diizinkan: " + TextUtils.join(", ", allowedFiles), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each file goes under the form field "attachments[]" with its own name and the MIME type from
     * getMimeType.
     */
    private MultipartBody.Part prepareFilePart(File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(file)), file);
        return MultipartBody.Part.createFormData("attachments[]", file.getName(), requestFile);
    }

    private String getMimeType(File file) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (type == null) return "*/*";
        return type;
    }

    /**
     * Prefers the DISPLAY_NAME column of the provider's first row and keeps only the part after
     * the last slash; without a cursor it does the same with the URI's last path segment, so
     * "a/b.pdf" becomes "b.pdf".
     */
    private String getFilename(Uri uri) {
        String filename = "";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            filename = cursor.getString(nameIndex);
            cursor.close();
            if (filename != null) {
                filename = filename.substring(filename.lastIndexOf("/") + 1);
            }
            // The cursor branch returns the name as read, which is null when the column holds
            // none.
            return filename;
        } else {
            filename = uri.getLastPathSegment();
            filename = filename.substring(filename.lastIndexOf("/") + 1);
        }

        return filename + "";
    }

    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot or the only
     * dot is first. Examples: "Doc.PDF" gives "pdf", ".bashrc" gives null, "file." gives an empty
     * string.
     */
    public String getFileExt(String fileName) {
        String ext = null;
        int i = fileName.lastIndexOf(".");

        if (i > 0) {
            ext = fileName.substring(i + 1).toLowerCase();
        }

        return ext;
    }

    /**
     * Resolves the same folder as onActivityResult and deletes each entry directly inside it; a
     * missing folder lists as null and nothing is deleted.
     */
    private void deleteTempFiles() {
        File directory;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory() + "/SEKABAR";
            directory = new File(path);
        } else {
            String path = getFilesDir() + "/SEKABAR";
            directory = new File(path);
        }

        String[] children = directory.list();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * Parses mail.reminder as JSON with integer year, month and date, and opens the calendar
     * insert screen for an all-day event titled with the subject and with an alarm flag. A
     * malformed or incomplete reminder is only logged.
     */
    private void addEventToCalendar() {
        try {
            JSONObject data = new JSONObject(mail.reminder);
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.item/event");

            Calendar beginCal = Calendar.getInstance();
            // Calendar.set counts months from 0, so a month value of 0 means January; the event
            // begins at 07:00 that day in the device time zone.
            beginCal.set(data.getInt("year"), data.getInt("month"), data.getInt("date"), 7, 0);

            long beginTime = beginCal.getTimeInMillis();
            // The end is one hour after the start: 60 * 60 * 1000 = 3,600,000 milliseconds.
            long endTime = beginCal.getTimeInMillis() + 60 * 60 * 1000;

            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            intent.putExtra(CalendarContract.Events.TITLE, mail.subject + "");
            intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
            startActivity(intent);
        } catch (JSONException e) {
            Log.e("JSONException", e + "");
        }
    }

    /**
     * Image extensions open ImagePreviewActivity and everything else FilePreviewActivity; both get
     * only the url, and matching uses getFileExt on the file name, so "photo.JPG" previews as an
     * image.
     */
    private void previewAttachment(Attachment obj) {
        String[] imageExts = new String[]{"jpg", "jpeg", "png", "gif"};
        String fileExt = getFileExt(obj.file);

        if (Arrays.asList(imageExts).contains(fileExt)) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("file_url", obj.url);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(this, FilePreviewActivity.class);
            intent.putExtra("file_url", obj.url);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Copies one picked content URI into copiedFile on a background thread while a progress dialog
     * shows, then hands the copy to addFile. The String result is null on success and the
     * exception text on failure.
     */
    private class CopyTask extends AsyncTask<String, String, String> {

        private String copiedFile;
        private Uri fileURI;
        /**
         * Reference to this task for the dialog's cancel listener, which runs inside an anonymous
         * class.
         */
        private CopyTask cp = this;
        private ProgressDialog pgDialog;

        public CopyTask(String copiedFile, Uri fileURI) {
            this.copiedFile = copiedFile;
            this.fileURI = fileURI;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDialog = new ProgressDialog(MailActivity.this);
            pgDialog.setMessage("Menyalin file.\nSilahkan tunggu ...");
            pgDialog.setIndeterminate(true);
            pgDialog.setCancelable(false);
            pgDialog.show();
            pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cp.cancel(true);
                }
            });
        }

        /**
         * Removes a partly written copy so a later pick of the same name is not taken as already
         * copied by the exists check in onActivityResult.
         */
        @Override
        protected void onCancelled(String s) {
            if (copiedFile != null) {
                File file = new File(copiedFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Both streams close through try-with-resources, including when the copy fails.
            try (InputStream input = getContentResolver().openInputStream(fileURI);
                 OutputStream output = new FileOutputStream(copiedFile)) {
                byte data[] = new byte[1024];
                int count;

                // Reads 1 KB blocks until read returns no more bytes; once the task is cancelled
                // the remaining bytes are still read but no longer written.
                while ((count = input.read(data)) > 0) {
                    if (!isCancelled()) output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy leaves no partial file behind and is reported, not attached.
                new File(copiedFile).delete();
                return "" + e;
            }

            // A null result tells onPostExecute the copy finished and the file can be attached.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // addFile runs on the main thread once copying ends. A failed copy (a result from
            // doInBackground) or any exception here shows the copy-failed toast instead.
            try {
                pgDialog.dismiss();
                if (result != null) throw new IOException(result);
                addFile(new File(copiedFile));
            } catch (Exception e) {
                pgDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(MailActivity.this, "Gagal menyalin file!", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
