/*
 * Robolectric tests that drive the profile screen, the push service and the device-token
 * registration while logged in, then check the outcome in three places. Those places are the user
 * JSON cached through CacheManager, the notifications held by the NotificationManager shadow, and
 * the devices list kept by the shared server. Pushes never go through Firebase. The test builds
 * the data map itself and hands it to MyFirebaseMessagingService.onMessageReceived. Notifications
 * and the server's device list pile up within a test, so each check counts what came before it.
 */
package calvato.kab.sekabar;

import static calvato.kab.sekabar.IncomingMailsTest.text;
import static calvato.kab.sekabar.MailTest.check;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.services.MyFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing the profile, push messages and the device token.
 */
public class ProfileAndPushTest extends AppTest {

    @Before
    public void loginAsBudi() throws Exception {
        loginAs("budi", "budi12345");
    }

    private static User cachedUser() {
        // Parses the user JSON the app cached after its last server reply, so assertions see what
        // the app stored rather than the server's own state.
        return new Gson().fromJson(new CacheManager(app()).getUser(), User.class);
    }

    /**
     * Fills the three fields in order and taps update, then blocks until the given toast text
     * appears. A case that expects an error passes only if that exact message is shown.
     */
    private static void update(EditProfileActivity edit, String name, String username, String password, String toast) {
        type(edit, R.id.name_et, name);
        type(edit, R.id.username_et, username);
        type(edit, R.id.password_et, password);
        // the same message twice in a row is waited for anew, not taken from the last update
        ShadowToast.reset();
        click(edit, R.id.update_btn);
        waitForToast(toast);
    }

    @Test
    public void editProfileChecksFieldsUploadsAGalleryPhotoAndRemovesIt() throws Exception {
        // The controller is kept so the activity can be paused and resumed at the end, and the
        // drawer header is then read again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav)).getMenu().performIdentifierAction(R.id.nav_edit_profile, 0);
        // The screen is opened from the drawer menu item, as a user would open it, and next() then
        // takes the activity this started.
        EditProfileActivity edit = next(main, EditProfileActivity.class);

        // Each case keeps the other fields valid so that only one check can fail. The name " " is
        // a single space yet counts as empty.
        update(edit, " ", "budi", "", "Silahkan isi nama anda");
        update(edit, "Budi S", "", "", "Silahkan isi username anda");
        // The username "budi" has 4 characters, one short of the minimum of 5. The empty password
        // in these cases does not trigger the password check.
        update(edit, "Budi S", "budi", "", "Username terlalu singkat. Minimal 5 karakter");
        // The username "budi_santoso_sekabar1" has 21 characters, one over the maximum of 20.
        update(edit, "Budi S", "budi_santoso_sekabar1", "", "Username terlalu panjang. Maksimal 20 karakter");
        // The password "abc" has 3 characters against the minimum of 5, while the 11-character
        // username "budisantoso" passes.
        update(edit, "Budi S", "budisantoso", "abc", "Password terlalu singkat. Minimal 5 karakter");

        // a gallery pick that has no file path is copied before it is sent
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(app().getFilesDir(), "SEKABAR/wajah.png");
        picked.getParentFile().mkdirs();
        Files.copy(getClass().getResourceAsStream("/mailservice/default_photo.png"), picked.toPath());
        click(edit, R.id.change_photo_link);
        check(1);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The authority must match the app's declared FileProvider. The resulting content uri
        // carries no file path, which forces the copy.
        Uri content = FileProvider.getUriForFile(edit, "calvato.kab.sekabar.fileprovider", picked);
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        // The copy lands under external storage as SEKABAR/wajah.png. Equal length shows it has
        // finished before update sends it.
        waitFor(() -> new File(Environment.getExternalStorageDirectory(), "SEKABAR/wajah.png").length() == picked.length());

        update(edit, "Budi S", "budisantoso", "rahasia99", "Profil berhasil diperbarui");
        User user = cachedUser();
        assertEquals("budisantoso", user.username);
        // The photo URL in the cache is fetched from the server, and its bytes must equal the
        // picked file's bytes exactly.
        try (InputStream photo = new URL(user.photo).openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), photo.readAllBytes());
        }

        click(edit, R.id.change_photo_link);
        check(2);
        // After choosing the second option of the photo link, a successful update with an empty
        // password leaves the cached photo null.
        update(edit, "Budi S", "budisantoso", "", "Profil berhasil diperbarui");
        assertNull(cachedUser().photo);

        controller.pause().resume();
        // Resuming makes the main screen show the name that was saved, "Budi S", in the drawer
        // header.
        assertEquals("Budi S", text(main.findViewById(R.id.drawer_layout), R.id.user_name));
    }

    private static void push(String payload) throws InterruptedException {
        // notifications are numbered by the clock's milliseconds: one push a millisecond at most
        Thread.sleep(5);
        // The payload is pasted in as raw text, so it must itself be valid JSON. The whole message
        // travels as a string under the "data" key.
        String data = "{\"title\":\"Surat Masuk\",\"message\":\"Ada surat baru\",\"timestamp\":\"2026-12-16 09:00\",\"payload\":" + payload + "}";
        Map<String, String> map = Collections.singletonMap("data", data);
        // A fresh service is created for each push, and its handler is called directly. The null
        // notification body makes this a data-only message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(null, map));
        waitFor(() -> true);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What each notification shown so far opens. */
    private static List<Intent> opened() {
        List<Intent> intents = new ArrayList<>();
        // Each saved intent is what tapping that notification would launch.
        for (Notification notification : notifications()) intents.add(shadowOf(notification.contentIntent).getSavedIntent());
        return intents;
    }

    @Test
    public void pushMessagesForThisUserNotifyAndReloadOthersDoNothing() throws Exception {
        // A one-element array lets the anonymous receiver count the local reload broadcasts.
        int[] reloads = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads[0]++;
            }
        }, new IntentFilter("reload_incoming_mails"));

        // The logged-in user has id 1, as the token test shows, so this push concerns them: one
        // notification, which opens mail 5 with status 0, and one reload broadcast.
        push("{\"type\":\"incoming_mails\",\"user_id\":1,\"mail_id\":5}");
        assertEquals(1, notifications().size());
        Intent mail = opened().get(0);
        assertEquals(MailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(5, mail.getIntExtra("id", 0));
        assertEquals(0, mail.getIntExtra("status", -1));
        assertEquals(1, reloads[0]);

        push("{\"type\":\"incoming_mails\",\"user_ids\":[3,1],\"mail_ids\":[7,8]}");
        // With lists, the user's position picks the mail. User 1 is at index 1 of [3,1], so the
        // notification opens mail_ids[1], which is 8.
        assertTrue(opened().stream().anyMatch(intent -> intent.getIntExtra("id", 0) == 8));

        push("{\"type\":\"mail_read\",\"user_id\":1}");
        assertTrue(opened().stream().anyMatch(intent -> intent.getComponent().getClassName().equals(MainActivity.class.getName())));

        push("{\"type\":\"incoming_mails\",\"user_id\":2,\"mail_id\":16}");
        push("{\"type\":\"mail_read\",\"user_id\":2}");
        // The two pushes for user 2 add nothing, so the count stays at the 3 made for user 1.
        assertEquals(3, notifications().size());

        new CacheManager(app()).setLogin(false);
        push("{\"type\":\"mail_read\",\"user_id\":1}");
        // Once the cached login flag is off, even a push for user 1 is ignored.
        assertEquals(3, notifications().size());
    }

    @Test
    public void deviceTokenIsRegisteredOnceAfterLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration is done once the cached removed-token value reads null. The server then has
        // one device, tied to user id 1 and carrying this process's token.
        waitFor(() -> new CacheManager(app()).getFCMTokenRemoved() == null);
        assertEquals(1, server.devices.size());
        assertEquals("1", server.devices.get(0).get("user_id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.devices.get(0).get("token"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("mails"));

        server.devices.clear();
        // A resume after the list is cleared must register nothing, so registration happens once
        // per login and not on every resume.
        controller.pause().resume();
        waitFor(() -> true);
        assertFalse(server.devices.size() > 0);
    }
}
