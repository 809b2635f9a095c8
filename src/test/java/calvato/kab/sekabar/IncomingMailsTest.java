package calvato.kab.sekabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3: the incoming lists of the main screen.
 */
public class IncomingMailsTest extends AppTest {

    @Test
    public void tabsListMailsWithBadgesRefreshAndNextPage() throws Exception {
        loginAs("budi", "budi12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView direct = mailList(main, 0);
        waitFor(() -> direct.getAdapter().getItemCount() == 10);

        View row = direct.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sari Lestari", text(row, R.id.user));
        assertEquals("Undangan Rapat Koordinasi", text(row, R.id.subject));
        assertEquals("005 / 012/UM/2026", text(row, R.id.number));
        assertEquals(main.getResources().getColor(android.R.color.black), ((TextView) row.findViewById(R.id.subject)).getCurrentTextColor());

        TabLayout tabs = main.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabAt(2).getCustomView() != null);
        assertEquals("12", text(tabs.getTabAt(0).getCustomView(), R.id.tab_badge));
        assertEquals("1", text(tabs.getTabAt(1).getCustomView(), R.id.tab_badge));
        assertEquals("2", text(tabs.getTabAt(2).getCustomView(), R.id.tab_badge));

        direct.scrollToPosition(9);
        waitFor(() -> direct.getAdapter().getItemCount() == 12);

        // once read, a pull to refresh shows the mail in plain colours and the badge one lower
        tapMail(direct, "Undangan Rapat Koordinasi");
        MailActivity mail = next(main, MailActivity.class);
        waitFor(() -> text(mail.findViewById(R.id.nested_scroll), R.id.subject).equals("Undangan Rapat Koordinasi"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) direct.getParent();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> direct.getAdapter().getItemCount() == 10 && "11".equals(text(tabs.getTabAt(0).getCustomView(), R.id.tab_badge)));
        TextView subject = direct.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject);
        assertEquals(main.getResources().getColor(R.color.colorMediumDark), subject.getCurrentTextColor());

        assertEquals("Budi Santoso", text(main.findViewById(R.id.drawer_layout), R.id.user_name));
        assertEquals("Asisten Pemerintahan", text(main.findViewById(R.id.drawer_layout), R.id.user_position));
        ImageView photo = main.findViewById(R.id.user_photo);
        waitFor(() -> photo.getDrawable() != null);
        assertNotNull(photo.getDrawable());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
