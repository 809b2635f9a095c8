/*
 * Shows disposition mails as up to three MailsFragment tabs, each gated by a capability string in
 * the cached user's capabilities list. The user JSON from CacheManager and the "type" intent extra
 * are read in onCreate before setupViewPager, because they choose the pages and the initial tab.
 * Pages go into the adapter, the adapter goes onto the ViewPager, and the TabLayout is then bound
 * to that pager. Both the toolbar arrow and the back key leave with a slide animation.
 */
package calvato.kab.sekabar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import calvato.kab.sekabar.adapters.ViewPagerAdapter;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.models.User;

import com.google.gson.Gson;

import java.util.Arrays;

public class DispositionMailsActivity extends AppCompatActivity {

    private final String TAG = DispositionMailsActivity.class.getSimpleName();
    private TabLayout tabLayout;

    private CacheManager cacheManager;
    private Gson gson;
    private User user;
    /**
     * Defaults to 0 when the intent carries no "type" extra.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        gson = new Gson();
        user = gson.fromJson(cacheManager.getUser(), User.class);
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_disposition_mails);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tabs);

        final ViewPager viewPager = findViewById(R.id.viewpager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Surat Disposisi");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Home
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads the cached user, but the tab set chosen in onCreate is not rebuilt.
        user = gson.fromJson(cacheManager.getUser(), User.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Surat langsung
        if (Arrays.asList(user.capabilities).contains("app_disposition_direct_mails")) {
            // Compared with the completed-mails screen, these pages pass 2 instead of 1 as the
            // first number. The last number still separates the page kinds.
            adapter.addFragment(new MailsFragment(), "Surat Langsung", 2, 1);
        }

        // Surat manual
        if (Arrays.asList(user.capabilities).contains("app_disposition_manual_mails")) {
            adapter.addFragment(new MailsFragment(), "Surat Manual", 2, 2);
        }

        // Surat khusus
        if (Arrays.asList(user.capabilities).contains("app_disposition_special_mails")) {
            adapter.addFragment(new MailsFragment(), "Surat Khusus", 2, 3);
        }

        viewPager.setAdapter(adapter);
        // With at most three pages, a limit of 2 keeps every page resident.
        viewPager.setOffscreenPageLimit(2);

        int active = 0;
        // Finds the first page whose stored fragment arguments carry a "type" equal to the
        // requested one; otherwise the first tab is shown.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFragmentArgs(i).getInt("type") == type) {
                active = i;
                break;
            }
        }

        viewPager.setCurrentItem(active);
        tabLayout.setScrollPosition(active, 0f, true);

        // Fixed mode is used only for exactly two tabs, so that pair fills the bar evenly.
        if (adapter.getCount() == 2) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setPadding(0, 0, 0, 0);
        }
    }

}
