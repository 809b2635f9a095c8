/*
 * Shows outgoing mails as tabs, with one MailsFragment for each outgoing capability the cached
 * user holds. Each fragment gets a tab title and the ints 4 and a type from 1 to 3. The screen
 * opens on the tab whose type matches the "type" extra, or on the first tab when none matches.
 * Leaving through Back or the toolbar arrow plays a reverse slide.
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

public class OutgoingMailsActivity extends AppCompatActivity {

    private final String TAG = OutgoingMailsActivity.class.getSimpleName();

    private Gson gson;
    private CacheManager cacheManager;

    private TabLayout tabLayout;

    private User user;
    /**
     * Taken from the "type" extra, defaulting to 0, which matches no tab and so leaves the first
     * tab selected.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cacheManager = new CacheManager(this);
        this.gson = new Gson();
        // Must be parsed before setupViewPager, which reads the capabilities.
        this.user = gson.fromJson(this.cacheManager.getUser(), User.class);

        this.type = getIntent().getIntExtra("type", 0);

        setContentView(R.layout.activity_outgoing_mails);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Surat Keluar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar arrow goes through onBackPressed so it gets the same closing animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setupViewPager(viewPager);
        this.tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cached user. The tabs stay as they were built in onCreate.
        this.user = gson.fromJson(this.cacheManager.getUser(), User.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the reverse slide replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adding few fragments for view pager
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter vPAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        if (Arrays.asList(this.user.capabilities).contains("app_outgoing_direct_mails")) {
            vPAdapter.addFragment(new MailsFragment(), "Surat Langsung", 4, 1);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_outgoing_manual_mails")) {
            vPAdapter.addFragment(new MailsFragment(), "Surat Manual", 4, 2);
        }

        if (Arrays.asList(this.user.capabilities).contains("app_outgoing_special_mails")) {
            vPAdapter.addFragment(new MailsFragment(), "Surat Khusus", 4, 3);
        }

        // you can support up to 3 views at a time
        viewPager.setAdapter(vPAdapter);
        viewPager.setOffscreenPageLimit(2);

        // Picks the first tab whose type equals this.type. For example, with only manual (2) and
        // special (3) tabs and type 3, the loop stops at idx 1.
        int currentPosition = 0;
        for (int idx = 0; idx < vPAdapter.getCount(); idx ++) {
            if (vPAdapter.getFragmentArgs(idx).getInt("type") == this.type) {
                currentPosition = idx;
                break;
            }
        }
        viewPager.setCurrentItem(currentPosition);
        // Moves the tab indicator to match the chosen page.
        this.tabLayout.setScrollPosition(currentPosition, 0f, true);

        // Exactly two tabs use fixed mode with no padding.
        if (vPAdapter.getCount() == 2) {
            this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
            this.tabLayout.setPadding(0, 0, 0, 0);
        }
    }
}
