/*
 * Robolectric tests that drive LoginActivity, ResetPasswordActivity and MainActivity through the
 * helpers inherited from AppTest. They check toasts, the state cached in CacheManager and which
 * activity opens next. Checks that depend on a server reply wait for it, because requests run
 * asynchronously. Checks that follow a purely local decision assert at once.
 */
package calvato.kab.sekabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.models.MailPassword;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in, reset the password, log out.
 */
public class AccountTest extends AppTest {

    @Test
    public void loginRefusesEmptyFieldsShowsServerMessageAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With empty fields LoginActivity shows its toast without sending a request, so the
        // assertion can read the toast immediately.
        click(login, R.id.login_tv);
        assertEquals("Silahkan isi username dan password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.username_et, "budi");
        type(login, R.id.password_et, "salah");
        click(login, R.id.login_tv);
        waitForToast("Username atau password salah");
        // A refused login must leave the cached login flag false.
        assertFalse(new CacheManager(login).isLogin());

        type(login, R.id.password_et, "budi12345");
        click(login, R.id.login_tv);
        // The login activity finishing shows that openMain ran after a successful reply.
        waitFor(login::isFinishing);
        CacheManager cache = new CacheManager(login);
        assertTrue(cache.isLogin());
        assertTrue(cache.getUser().contains("\"name\":\"Budi Santoso\""));
        // After login the device-token mark must be set, for MainActivity to act on.
        assertNotNull(cache.getFCMTokenRemoved());

        MainActivity main = next(login, MainActivity.class);
        // MainActivity is expected to open with three tabs.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void resetPasswordChecksTheFieldAndShowsTheServerReply() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.reset_password_tv);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);

        click(reset, R.id.reset_password_tv);
        // This empty-field check is local, so no wait is needed.
        assertEquals("Silahkan isi username atau email", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.username_email_et, "tidakada");
        click(reset, R.id.reset_password_tv);
        waitForToast("Username atau email tidak terdaftar");
        // An error reply keeps the reset screen open, while the successful one below finishes it.
        assertFalse(reset.isFinishing());

        type(reset, R.id.username_email_et, "sari@sekabar.test");
        click(reset, R.id.reset_password_tv);
        waitFor(reset::isFinishing);
        assertEquals("Link reset password telah dikirim ke sari@sekabar.test", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromDrawerClearsCacheAndShowsLogin() throws Exception {
        loginAs("budi", "budi12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity has cleared the token mark. The subscription to the "mails"
        // topic is checked only after that.
        waitFor(() -> new CacheManager(main).getFCMTokenRemoved() == null);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("mails"));
        // A cached password is stored here so the test can check that logout clears it.
        new CacheManager(main).setProtectedMailsOpen(new MailPassword(1014, "kunci123"));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav)).getMenu().performIdentifierAction(R.id.nav_logout, 0);

        CacheManager cache = new CacheManager(main);
        // Logout must clear the login flag, the cached user and the protected-mail passwords, and
        // drop the "mails" topic.
        assertFalse(cache.isLogin());
        assertNull(cache.getUser());
        assertTrue(cache.getProtectedMailsOpen().isEmpty());
        assertFalse(FirebaseMessaging.getInstance().topics.contains("mails"));
        assertTrue(main.isFinishing());
        // After logout the next activity must be LoginActivity.
        next(main, LoginActivity.class);
    }
}
