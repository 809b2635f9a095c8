/*
 * Drives the main screen's incoming mail tabs against the mail server started for each test, after
 * logging in through it. The first test follows one tab's list from its first page to the next
 * page and reads the unread badges on the tabs. It then reads a mail and pulls to refresh, which
 * changes that row's colour and lowers the badge, and it checks the drawer header. The second test
 * recreates the screen and checks that a refresh marks a tab, so the tab reloads when it is
 * selected.
 */
package calvato.kab.sekabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The incoming lists of the main screen.
 */
public class IncomingMailsTest extends AppTest {

    @Test
    public void tabsListMailsWithBadgesRefreshAndNextPage() throws Exception {
        loginAs("budi", "budi12345");
        // loginAs must run before the activity is built, so that MainActivity finds the cached
        // user and its api key.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView direct = mailList(main, 0);
        // The first page holds ten rows, and further rows come only after scrolling.
        waitFor(() -> direct.getAdapter().getItemCount() == 10);

        View row = direct.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sari Lestari", text(row, R.id.user));
        assertEquals("Undangan Rapat Koordinasi", text(row, R.id.subject));
        assertEquals("005 / 012/UM/2026", text(row, R.id.number));
        // An unread mail shows its subject in black; once the mail is read, the subject turns
        // colorMediumDark, which is checked after the refresh below.
        assertEquals(main.getResources().getColor(android.R.color.black), ((TextView) row.findViewById(R.id.subject)).getCurrentTextColor());

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Badges live in custom tab views that appear only once counts arrive, so the test waits
        // for the third tab's view before reading any badge.
        waitFor(() -> tabs.getTabAt(2).getCustomView() != null);
        assertEquals("12", text(tabs.getTabAt(0).getCustomView(), R.id.tab_badge));
        assertEquals("1", text(tabs.getTabAt(1).getCustomView(), R.id.tab_badge));
        assertEquals("2", text(tabs.getTabAt(2).getCustomView(), R.id.tab_badge));

        // Scrolling to the last of the ten rows loads the next page, which brings the list to 12
        // rows, the same number as the first badge.
        direct.scrollToPosition(9);
        waitFor(() -> direct.getAdapter().getItemCount() == 12);

        // once read, a pull to refresh shows the mail in plain colours and the badge one lower
        tapMail(direct, "Undangan Rapat Koordinasi");
        MailActivity mail = next(main, MailActivity.class);
        waitFor(() -> text(mail.findViewById(R.id.nested_scroll), R.id.subject).equals("Undangan Rapat Koordinasi"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) direct.getParent();
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, as a pull gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // After the refresh the list is back to its first page of ten rows, and the badge drops
        // from 12 to 11 for the one mail read.
        waitFor(() -> direct.getAdapter().getItemCount() == 10 && "11".equals(text(tabs.getTabAt(0).getCustomView(), R.id.tab_badge)));
        TextView subject = direct.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject);
        assertEquals(main.getResources().getColor(R.color.colorMediumDark), subject.getCurrentTextColor());

        assertEquals("Budi Santoso", text(main.findViewById(R.id.drawer_layout), R.id.user_name));
        assertEquals("Asisten Pemerintahan", text(main.findViewById(R.id.drawer_layout), R.id.user_position));
        ImageView photo = main.findViewById(R.id.user_photo);
        waitFor(() -> photo.getDrawable() != null);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aRecreatedMainScreenKeepsItsDrawerItemsAndReloadsAMarkedTab() throws Exception {
        loginAs("budi", "budi12345");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() rebuilds the activity as a configuration change would, and budi's report item
        // must still be visible afterwards.
        controller.recreate();
        MainActivity main = controller.get();
        assertTrue(((NavigationView) main.findViewById(R.id.nav)).getMenu().findItem(R.id.nav_mail_report).isVisible());

        // after the first loads, a refresh marks the tabs with unread mail; selecting one reloads it
        RecyclerView direct = mailList(main, 0);
        RecyclerView manual = mailList(main, 1);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Waiting for the third badge and for the second tab's single row makes sure the refresh
        // starts only after the first loads are done.
        waitFor(() -> tabs.getTabAt(2).getCustomView() != null && manual.getAdapter().getItemCount() == 1);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) direct.getParent();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Selecting the marked tab first empties its list and then loads the one row again.
        assertEquals(0, manual.getAdapter().getItemCount());
        waitFor(() -> manual.getAdapter().getItemCount() == 1);
    }

    /**
     * Reads the text of the TextView with that id under root. The other test classes use it
     * through a static import, and an id that is not found throws NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
