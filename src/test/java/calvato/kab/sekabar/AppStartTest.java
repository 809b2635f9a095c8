/*
 * Checks the app's first launch. With nothing cached, LoginActivity shows its login form. Once a
 * logged-in user is in the cache, the same launch starts MainActivity and finishes itself.
 * MainActivity is then built from that forwarded intent, and its tabs and drawer items follow the
 * cached user's capabilities.
 */
package calvato.kab.sekabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;

import calvato.kab.sekabar.helpers.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsLoginFormThenCachedUserGetsTabsAndDrawerItems() {
        // The same launcher intent is used for both launches, so the only difference between them
        // is the cache written in between.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("calvato.kab.sekabar");
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.username_et));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_tv).getVisibility());

        // The user JSON and the login flag are written the way a finished login leaves them, and
        // the next LoginActivity reads this cache.
        CacheManager cache = new CacheManager(login);
        cache.setUser("{\"id\":1,\"name\":\"Ani\",\"api_key\":\"k\",\"role\":{\"name\":\"Staf\"},"
                + "\"capabilities\":[\"app_incoming_mails\",\"app_incoming_direct_mails\",\"app_incoming_special_mails\",\"app_outgoing_mails\"]}");
        cache.setLogin(true);

        // A fresh LoginActivity sees the cached login, so it starts MainActivity and finishes
        // instead of staying on the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());

        // MainActivity is built from the exact intent LoginActivity started, so any extras on it
        // reach the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // With these four capabilities the pager holds two tabs, in this order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Surat Langsung", tabs.getTabAt(0).getText().toString());
        assertEquals("Surat Khusus", tabs.getTabAt(1).getText().toString());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav)).getMenu();
        // For this user the first drawer item and outgoing mails are visible, while the
        // disposition, complete and report items are hidden.
        assertTrue(menu.getItem(0).isVisible());
        assertFalse(menu.findItem(R.id.nav_disposition_mails).isVisible());
        assertFalse(menu.findItem(R.id.nav_complete_mails).isVisible());
        assertTrue(menu.findItem(R.id.nav_outgoing_mails).isVisible());
        assertFalse(menu.findItem(R.id.nav_mail_report).isVisible());
    }
}
