/*
 * Builds a tabbed list of completed mails with up to three MailsFragment pages. Each page is added
 * only when the cached user's capabilities list contains the matching string. onCreate reads the
 * user JSON from CacheManager and the "type" intent extra before setupViewPager runs, because
 * those two values decide which pages exist and which tab opens first. The adapter is set on the
 * ViewPager before the TabLayout is linked, so the tabs mirror the pages already added.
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

public class CompleteMailsActivity extends AppCompatActivity {

    private final String TAG = CompleteMailsActivity.class.getSimpleName();
    private TabLayout tabLayout;

    private CacheManager cacheManager;
    private Gson gson;
    private User user;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        gson = new Gson();
        // This has to be parsed before setupViewPager, because user.capabilities decides which
        // tabs are built.
        user = gson.fromJson(cacheManager.getUser(), User.class);
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_complete_mails);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tabs);

        final ViewPager viewPager = findViewById(R.id.viewpager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Surat Selesai");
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
        // Only the field is refreshed; the tabs built in onCreate stay as they were.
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
        if (Arrays.asList(user.capabilities).contains("app_complete_direct_mails")) {
            // The three pages differ only in title and in the last number passed.
            adapter.addFragment(new MailsFragment(), "Surat Langsung", 1, 1);
        }

        // Surat manual
        if (Arrays.asList(user.capabilities).contains("app_complete_manual_mails")) {
            adapter.addFragment(new MailsFragment(), "Surat Manual", 1, 2);
        }

        // Surat khusus
        if (Arrays.asList(user.capabilities).contains("app_complete_special_mails")) {
            adapter.addFragment(new MailsFragment(), "Surat Khusus", 1, 3);
        }

        viewPager.setAdapter(adapter);
        // A limit of 2 keeps up to two pages on each side alive, so with three tabs none is
        // recreated on swipe.
        viewPager.setOffscreenPageLimit(2);

        int active = 0;
        // Selects the first page whose fragment arguments hold a "type" equal to the intent extra.
        // If nothing matches, or no page was added, active stays 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFragmentArgs(i).getInt("type") == type) {
                active = i;
                break;
            }
        }

        viewPager.setCurrentItem(active);
        tabLayout.setScrollPosition(active, 0f, true);

        // Exactly two tabs switch to fixed mode so they share the full width; one or three tabs
        // keep the layout's mode.
        if (adapter.getCount() == 2) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setPadding(0, 0, 0, 0);
        }
    }

}
