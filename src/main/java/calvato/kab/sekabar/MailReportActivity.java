/*
 * Builds the mail report screen: a toolbar with an up button and a ViewPager of three
 * MailsFragment tabs. All three tabs use list status 3 and differ only in mail type, 1 to 3. The
 * tab selected at start comes from the "type" extra.
 */
package calvato.kab.sekabar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import calvato.kab.sekabar.adapters.ViewPagerAdapter;

/**
 * Mail report screen: all of the user's mails, one tab per mail type, opening on the tab of the
 * "type" extra.
 */
public class MailReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to 0 when it is absent, and that value opens the first tab.
        int type = getIntent().getIntExtra("type", 0);

        setContentView(R.layout.activity_mail_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Laporan Surat");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The navigation button goes through onBackPressed, so it plays the same slide-out
        // animation as the Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ViewPagerAdapter vPAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        vPAdapter.addFragment(new MailsFragment(), "Surat Langsung", 3, 1);
        vPAdapter.addFragment(new MailsFragment(), "Surat Manual", 3, 2);
        vPAdapter.addFragment(new MailsFragment(), "Surat Khusus", 3, 3);
        viewPager.setAdapter(vPAdapter);
        // A limit of 2 keeps all three fragments alive, so each tab loads its list once and keeps
        // it while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        // The tabs are in type order, so type 1 to 3 is tab 0 to 2; any other value opens the first.
        int currentPosition = (type >= 1 && type <= 3) ? type - 1 : 0;
        viewPager.setCurrentItem(currentPosition);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager follows the pager's current item. setScrollPosition also scrolls the
        // tab strip so the chosen tab is visible.
        tabLayout.setScrollPosition(currentPosition, 0f, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
