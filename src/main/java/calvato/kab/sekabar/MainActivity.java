/*
 * Main screen shown after login, built around the user read from the cache as JSON. Its capability
 * strings decide which drawer items, incoming-mail tabs and mail types for the create button
 * appear. onCreate must parse that user before setUpNav, setupViewPager, setupFab and loadDrawer
 * run, because each of them reads user.capabilities. onResume reads the user again, registers the
 * Firebase token with the server when the cache asks for it, and redraws the drawer header.
 * updateTabBadges takes unread counts and redraws the tab badges, using loadCount to decide when
 * off-screen pages should be marked for refresh.
 */
package calvato.kab.sekabar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.adapters.ViewPagerAdapter;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.Tools;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.AuthCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private final String TAG = MainActivity.class.getSimpleName();

    private API api;
    private Gson gson;
    private CacheManager cacheManager;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView userNameTv, userPositionTv;
    private ImageView userPhotoIv;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewPagerAdapter vPAdapter;
    private FloatingActionButton createMailFab;

    /**
     * Holds the most recent token-registration call; it is assigned only in sendFCMTokenToServer.
     */
    private Call<AuthCallback> authCb = null;

    /**
     * Parsed from the cache in onCreate and again on every onResume. The setup methods read its
     * fields and capabilities array without a null check, so a user must already be cached when
     * this activity starts.
     */
    private User user;
    /**
     * Counts calls to updateTabBadges, stopping at page count + 1. With 3 tabs, calls 1 to 3 raise
     * it to 3 and only draw badges. Call 4 raises it to 4, which is greater than 3, so pages with
     * unread mail start being marked for refresh. Later calls leave it at 4, because 4 < 4 is
     * false.
     */
    private int loadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.api = ServiceGenerator.create(API.class);
        this.cacheManager = new CacheManager(this);
        this.gson = new Gson();
        // Must run before the setup calls below, since they all read this.user.capabilities.
        this.user = gson.fromJson(this.cacheManager.getUser(), User.class);
        // The permission request is started before the layout is set. Its listener ignores the
        // results, so startup carries on whatever the user decides.
        this.requestPermissions();
        setContentView(R.layout.activity_main);

        this.drawer = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.nav);
        View headerView = this.navigationView.getHeaderView(0);
        this.userNameTv = headerView.findViewById(R.id.user_name);
        this.userPositionTv = headerView.findViewById(R.id.user_position);
        this.userPhotoIv = headerView.findViewById(R.id.user_photo);

        this.toolbar = findViewById(R.id.toolbar);
        this.tabLayout = findViewById(R.id.tabs);
        this.viewPager = findViewById(R.id.viewpager);
        this.createMailFab = findViewById(R.id.fab_create_mail);

        setSupportActionBar(this.toolbar);
        // The toolbar shows no title text; the tabs and drawer toggle take its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setUpNav();
        setupViewPager(this.viewPager);
        // Runs after setupViewPager so the tabs are built from the adapter's page titles.
        this.tabLayout.setupWithViewPager(this.viewPager);
        setupFab();

        // Menu visibility is set on every start, since a recreated activity inflates the menu
        // again with its items hidden.
        loadDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes a drawer left open when another screen was launched from it, so returning does
        // not show it open.
        this.drawer.closeDrawers();
        // Reloaded so changes written to the cached user while another activity was in front reach
        // the header below.
        this.user = gson.fromJson(this.cacheManager.getUser(), User.class);
        // Runs on every resume, so a failed registration is tried again the next time the screen
        // comes back.
        this.sendFCMTokenToServer();
        this.setUpHeader();
    }

    /**
     * Wires drawer item clicks to their screens and links the toolbar's hamburger icon to the
     * drawer.
     */
    private void setUpNav() {
        // Passing null stops the NavigationView from tinting the menu icons, so they keep their
        // own colors.
        this.navigationView.setItemIconTintList(null);
        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each screen item starts its activity with a right-to-left slide and then breaks
                // out to return false, so the tapped item is not shown as selected. Logout ends
                // this activity instead. Any other item toggles its checked state and returns
                // true.
                switch (menuItem.getItemId()) {
                    case R.id.nav_edit_profile:
                        Intent profileActivityIntent = new Intent(getApplicationContext(), EditProfileActivity.class);
                        startActivity(profileActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.nav_complete_mails:
                        Intent completeMailsActivityIntent = new Intent(getApplicationContext(), CompleteMailsActivity.class);
                        // Sends status 1 here, while the disposition screen below gets status 2.
                        completeMailsActivityIntent.putExtra("status", 1);
                        startActivity(completeMailsActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.nav_disposition_mails:
                        Intent dispositionMailsActivityIntent = new Intent(getApplicationContext(), DispositionMailsActivity.class);
                        dispositionMailsActivityIntent.putExtra("status", 2);
                        startActivity(dispositionMailsActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.nav_outgoing_mails:
                        Intent outgoingMailsActivityIntent = new Intent(getApplicationContext(), OutgoingMailsActivity.class);
                        startActivity(outgoingMailsActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.nav_mail_report:
                        Intent mailReportActivityIntent = new Intent(getApplicationContext(), MailReportActivity.class);
                        // The report screen is opened with type 1.
                        mailReportActivityIntent.putExtra("type", 1);
                        startActivity(mailReportActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case R.id.nav_logout:
                        logout();
                        break;
                    default:
                        if (menuItem.isChecked()) {
                            menuItem.setChecked(false);
                        } else {
                            menuItem.setChecked(true);
                        }

                        // loadDrawer checks item 0 again and closes the drawer after any toggle.
                        loadDrawer();
                        return true;
                }
                // Returning false tells NavigationView not to show the tapped item as selected.
                return false;
            }
        });

        // Making hamburger go from arrow to three lines icon.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };

        // Setting the actionbarToggle to drawer layout
        this.drawer.addDrawerListener(actionBarDrawerToggle);
        // calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Fills the drawer header from this.user. It is called on each resume, after the user has been
     * reloaded.
     */
    private void setUpHeader() {
        this.userNameTv.setText(this.user.name);
        // The role name is shown instead when the user has no position or its name is empty.
        if (this.user.position != null && !this.user.position.name.equals("")) {
            this.userPositionTv.setText(this.user.position.name);
        } else {
            this.userPositionTv.setText(this.user.role.name);
        }

        if (this.user.photo == null) {
            // The fallback is written into the in-memory user only. It is replaced when onResume
            // parses the cache again.
            this.user.photo = this.user.default_photo;
        }

        // loading user profile picture using Glide library
        Glide.with(this).load(this.user.photo).apply(RequestOptions.circleCropTransform()).into(this.userPhotoIv);
    }

    /***
     * Show navigation menu items
     * according to the user's capabilities
     */
    private void loadDrawer() {
        // Items are found by position, so menu indices 0 to 4 must stay in the order incoming,
        // disposition, complete, outgoing, report. This method only turns items on and never hides
        // one, so an item without a matching capability keeps the visibility it already has.
        this.navigationView.getMenu().getItem(0).setChecked(true);

        if (Arrays.asList(this.user.capabilities).contains("app_incoming_mails")) {
            this.navigationView.getMenu().getItem(0).setVisible(true);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_disposition_mails")) {
            this.navigationView.getMenu().getItem(1).setVisible(true);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_complete_mails")) {
            this.navigationView.getMenu().getItem(2).setVisible(true);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_outgoing_mails")) {
            this.navigationView.getMenu().getItem(3).setVisible(true);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_mail_report")) {
            this.navigationView.getMenu().getItem(4).setVisible(true);
        }

        this.drawer.closeDrawers();

        // Asks the activity to rebuild its options menu after the drawer changes.
        invalidateOptionsMenu();
    }

    /**
     * Adding few fragments for view pager
     */
    private void setupViewPager(ViewPager viewPager) {
        // Adds one MailsFragment per incoming-mail capability, giving each a tab title and two
        // ints, 0 and a type from 1 to 3. updateTabBadges reads that type back through
        // getFragmentArgs(idx).getInt("type"). Pages keep the order direct, manual, special,
        // skipping any type the user lacks.
        this.vPAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        if (Arrays.asList(this.user.capabilities).contains("app_incoming_direct_mails")) {
            this.vPAdapter.addFragment(new MailsFragment(), "Surat Langsung", 0, 1);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_incoming_manual_mails")) {
            this.vPAdapter.addFragment(new MailsFragment(), "Surat Manual", 0, 2);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_incoming_special_mails")) {
            this.vPAdapter.addFragment(new MailsFragment(), "Surat Khusus", 0, 3);
        }

        // you can support up to 3 views at a time
        viewPager.setAdapter(this.vPAdapter);
        // A limit of 2 keeps two pages on each side of the current one alive, so with at most
        // three pages none of them is torn down while swiping.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Picks up the flag set by updateTabBadges and reloads a page when it is swiped to.
            // The cast holds because only MailsFragment pages are added.
            @Override
            public void onPageSelected(int position) {
                // Refresh active page if there new data from server
                if (((MailsFragment) vPAdapter.getItem(position)).isRefreshed()) {
                    ((MailsFragment) vPAdapter.getItem(position)).doRefresh();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // With zero or one page the tab strip is hidden, since there is nothing to choose between.
        if (this.vPAdapter.getCount() < 2) {
            this.tabLayout.setVisibility(View.GONE);
        } else {
            this.tabLayout.setVisibility(View.VISIBLE);
        }

        // Exactly two tabs are laid out in fixed mode without padding. With three tabs, whatever
        // mode the layout sets is kept.
        if (this.vPAdapter.getCount() == 2) {
            this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
            this.tabLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * unreadSum is indexed by tab type minus one, so it needs an entry for the highest type
     * present. For example, a manual tab of type 2 reads unreadSum[1]. Each call rebuilds every
     * tab's badge view. Once loadCount has passed the page count, any page other than the current
     * one that has unread mail is flagged for refresh.
     */
    public void updateTabBadges(int[] unreadSum) {
        if (this.loadCount < this.vPAdapter.getCount() + 1) {
            this.loadCount++;
        }

        for (int idx = 0; idx < this.vPAdapter.getCount(); idx++) {
            int sum = unreadSum[this.vPAdapter.getFragmentArgs(idx).getInt("type") - 1];
            // Drops the old badge view before attaching a freshly inflated one.
            this.tabLayout.getTabAt(idx).setCustomView(null);
            this.tabLayout.getTabAt(idx).setCustomView(this.prepareTabBadge(idx, sum));

            // The current page is skipped. A flagged page is only refreshed through
            // onPageSelected, which runs when the user switches to it.
            if (this.loadCount > this.vPAdapter.getCount() && sum > 0 && this.viewPager.getCurrentItem() != idx) {
                ((MailsFragment) this.vPAdapter.getItem(idx)).setRefreshed(true);
            }
        }
    }

    /**
     * Inflates a tab view showing the adapter's title for page idx. The badge is hidden when sum
     * is zero or less.
     */
    private View prepareTabBadge(int idx, int sum) {
        // The view is inflated with no parent because the tab becomes its parent when it is set as
        // the custom view.
        View tabView = getLayoutInflater().inflate(R.layout.tab_badge, null);

        TextView tabTv = tabView.findViewById(R.id.tab_title);
        TextView badgeTv = tabView.findViewById(R.id.tab_badge);

        tabTv.setText(this.vPAdapter.getPageTitle(idx));
        if (sum > 0) {
            badgeTv.setVisibility(View.VISIBLE);
            badgeTv.setText(sum + "");
        } else {
            badgeTv.setVisibility(View.GONE);
        }

        return tabView;
    }

    /**
     * Floating FAB click
     */
    private void setupFab() {
        // The two lists run in parallel: the label at index i belongs to the mail type at index i.
        // The dialog depends on this to map a tapped row to its type.
        final List<String> mailTypeList = new ArrayList<String>();
        final List<Integer> mailTypes = new ArrayList<Integer>();
        if (Arrays.asList(this.user.capabilities).contains("app_create_direct_mail")) {
            mailTypeList.add("Surat Langsung");
            mailTypes.add(1);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_create_manual_mail")) {
            mailTypeList.add("Surat Manual");
            mailTypes.add(2);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_create_special_mail")) {
            mailTypeList.add("Surat Khusus");
            mailTypes.add(3);
        }

        // With no create capability the button is hidden, so the click handler below never runs on
        // an empty list.
        if (mailTypeList.size() > 0) {
            this.createMailFab.show();
        } else {
            this.createMailFab.hide();
        }
        this.createMailFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With more than one type the user picks one from a dialog. With exactly one, the
                // create screen opens straight away with that type.
                if (mailTypeList.size() > 1) {
                    createMailDialog(mailTypeList, mailTypes);
                } else {
                    Intent createMailActivityIntent = new Intent(getApplicationContext(), CreateMailActivity.class);
                    createMailActivityIntent.putExtra("type", mailTypes.get(0));
                    startActivity(createMailActivityIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
    }

    /**
     * Shows the labels as a list. The tapped position i indexes mailTypes, and this works because
     * both lists were filled in the same order.
     */
    private void createMailDialog(final List<String> mailTypeList, final List<Integer> mailTypes) {
        String[] items = new String[mailTypeList.size()];
        // toArray fills the presized array and returns it.
        items = mailTypeList.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Buat Surat");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent createMailActivityIntent = new Intent(getApplicationContext(), CreateMailActivity.class);
                createMailActivityIntent.putExtra("type", mailTypes.get(i));
                startActivity(createMailActivityIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for six permissions at once through Dexter, with callbacks delivered on the calling
     * thread. Granted or denied results are ignored. A request error only shows a toast.
     */
    private void requestPermissions() {
        Dexter.withActivity(MainActivity.this)
                .withPermissions(
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing any explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Toast.makeText(MainActivity.this, "Terjadi kesalahan!", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * When the cache holds a non-null token-removed flag, registers this device's token, name,
     * serial and OS with the server. It subscribes to the "mails" topic once any response arrives,
     * and clears the flag if the status is "ok". Without the flag it only subscribes.
     */
    private void sendFCMTokenToServer() {
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        String fcmTokenRemoved = this.cacheManager.getFCMTokenRemoved();
        String deviceName = Tools.getDeviceName();
        String deviceSerial = Tools.getDeviceSerial();
        String deviceOS = Tools.getDeviceOS();

        if (fcmTokenRemoved != null) {
            this.authCb = this.api.registerFCMToken(this.user.api_key, deviceToken, deviceName, deviceSerial, deviceOS);
            this.authCb.enqueue(new Callback<AuthCallback>() {
                @Override
                public void onResponse(Call<AuthCallback> call, Response<AuthCallback> response) {
                    AuthCallback callbackData = response.body();
                    // The subscription happens for any response, even an empty body or a non-ok
                    // status.
                    FirebaseMessaging.getInstance().subscribeToTopic("mails");

                    if (callbackData != null) {
                        if (callbackData.status.equals("ok")) {
                            // With the flag cleared, later resumes skip registration and only
                            // subscribe.
                            cacheManager.setFCMTokenRemoved(null);
                        }
                    }
                }

                // A failure leaves the flag set, so the next onResume tries again.
                @Override
                public void onFailure(Call<AuthCallback> call, Throwable t) {
                }
            });
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("mails");
        }
    }

    /**
     * Logging out user by clearing user data
     * from shared preferences and unsubscribing push notifications
     * and then redirecting user to LoginActivity
     */
    private void logout() {
        // Clears the login flag, the cached user, the protected-mails state and the token flag. It
        // then unsubscribes from "mails" and moves to the login screen.
        cacheManager.setLogin(false);
        cacheManager.setUser(null);
        cacheManager.setProtectedMailsOpen(null);
        cacheManager.setFCMTokenRemoved(null);

        FirebaseMessaging.getInstance().unsubscribeFromTopic("mails");

        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(loginActivityIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // finish removes this screen, so Back from the login screen does not return to it.
        finish();
    }
}
