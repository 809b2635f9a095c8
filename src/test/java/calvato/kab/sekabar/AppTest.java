package calvato.kab.sekabar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.AuthCallback;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;
import mailservice.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a fresh mail service stand-in on a free port, which the app is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    MailServer server;

    @Before
    public void startServer() throws Exception {
        // Dexter keeps its request in a static field, which would leak from one test into the next.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        // FileProvider keeps each authority's folders, and so another test's data folder, statically.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        FirebaseMessaging.getInstance().topics.clear();
        server = new MailServer(0);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("sekabar.api.url", "http://127.0.0.1:" + server.getListeningPort() + "/api/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in through the service and caches the user, as LoginActivity does.
     */
    static void loginAs(String username, String password) throws Exception {
        AuthCallback auth = ServiceGenerator.create(API.class).login(username, password).execute().body();
        CacheManager cache = new CacheManager(app());
        cache.setUser(new Gson().toJson(auth.user));
        cache.setLogin(true);
        cache.setFCMTokenRemoved("pending");
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds or ten seconds pass.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list of a MailsFragment tab on a screen of tabs.
     */
    static RecyclerView mailList(Activity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab)).getView().findViewById(R.id.mails);
    }

    /**
     * Waits for the list to load, then taps the row with that subject, scrolling to it first.
     */
    static void tapMail(RecyclerView list, String subject) {
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (subject.equals(((TextView) row.findViewById(R.id.subject)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    /**
     * Picks a new file of that name for the screen's attachments, as the file picker would.
     */
    static void attach(Activity activity, String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), ("isi " + name).getBytes(StandardCharsets.UTF_8));
        pick(activity, Uri.fromFile(file));
    }

    /**
     * Hands the screen's file picker that Uri, as the picker would.
     */
    static void pick(Activity activity, Uri uri) {
        click(activity, R.id.insert_attachment_link);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> true);
    }

    /**
     * A content Uri, with no file path behind it, for a file in the app's internal SEKABAR folder;
     * the screens copy such a pick into their temp folder before sending it.
     */
    static Uri content(String name) {
        return FileProvider.getUriForFile(app(), "calvato.kab.sekabar.fileprovider", new File(app().getFilesDir(), "SEKABAR/" + name));
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts the activity that the given one asked for, as the system would.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, nextIntent(from, expected)).setup().get();
    }

    static Intent nextIntent(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // MainActivity's permission request starts Dexter's own screen; the system handles it
        while (intent != null && intent.getComponent().getClassName().startsWith("com.karumi.dexter")) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }
}
