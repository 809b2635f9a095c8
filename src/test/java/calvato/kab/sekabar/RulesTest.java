/*
 * Tests of details that depend on the logged-in user and of how screens report failures. Each test
 * logs in as a seeded user before building its activities. Failures come from two sources. One is
 * an API base that points at the server root, so no reply body fits. The other is stopping the
 * server, so later requests cannot connect.
 */
package calvato.kab.sekabar;

import static calvato.kab.sekabar.IncomingMailsTest.text;
import static calvato.kab.sekabar.MailTest.dialog;
import static calvato.kab.sekabar.MailTest.loaded;
import static calvato.kab.sekabar.MailTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.models.Mail;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths the screens rest on.
 */
public class RulesTest extends AppTest {

    private static MainActivity main(String username) throws Exception {
        // Seeded passwords follow the pattern username + "12345". The login is stored before
        // MainActivity is built and set up.
        loginAs(username, username + "12345");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void headerFallsBackToTheRoleAndTheFabFollowsCreateCapabilities() throws Exception {
        MainActivity dedi = main("dedi");
        assertEquals("Staf", text(dedi.findViewById(R.id.drawer_layout), R.id.user_position));
        waitFor(() -> true);
        // Once loading has settled, the create button is not shown for this user.
        assertFalse(((FloatingActionButton) dedi.findViewById(R.id.fab_create_mail)).isShown());

        MainActivity rina = main("rina");
        assertEquals("Staf", text(rina.findViewById(R.id.drawer_layout), R.id.user_position));

        // one type to create: the button opens it without asking
        MainActivity sari = main("sari");
        click(sari, R.id.fab_create_mail);
        // Without a chooser, the started CreateMailActivity receives type 1 as its extra.
        assertEquals(1, next(sari, CreateMailActivity.class).getIntent().getIntExtra("type", 0));
    }

    @Test
    public void failedRequestsShowTheirMessages() throws Exception {
        loginAs("budi", "budi12345");
        // a reply with no body: the create screen says so and closes
        System.setProperty("sekabar.api.url", "http://127.0.0.1:" + server.getListeningPort() + "/");
        Intent direct = new Intent(app(), CreateMailActivity.class).putExtra("type", 1);
        CreateMailActivity create = Robolectric.buildActivity(CreateMailActivity.class, direct).setup().get();
        // The create screen finishes itself, and its last toast is the server-error text.
        waitFor(create::isFinishing);
        assertEquals("Terjadi kesalahan server", ShadowToast.getTextOfLatestToast());
        // From here on, requests cannot connect at all.
        server.stop();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list's grandparent is the tab view, and that view holds the error label.
        View tab = (View) mailList(main, 0).getParent().getParent();
        waitFor(() -> tab.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("Gagal memuat data surat", text(tab, R.id.error));

        new CacheManager(app()).setLogin(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username_et, "budi");
        type(login, R.id.password_et, "budi12345");
        // The same server-error text was shown earlier, so the toasts are cleared and a new one
        // has to appear.
        ShadowToast.reset();
        click(login, R.id.login_tv);
        waitForToast("Terjadi kesalahan server");
    }

    @Test
    public void processRefusedByTheServerStaysAndRemovedFilesAreNotSent() throws Exception {
        MainActivity main = main("budi");
        tapMail(mailList(main, 0), "Usulan Kenaikan Pangkat");
        MailActivity mail = loaded(next(main, MailActivity.class), "Usulan Kenaikan Pangkat");

        // disposing to nobody: the server's message, and the mail stays open
        ((Spinner) mail.findViewById(R.id.action_type)).setSelection(1);
        waitFor(() -> true);
        click(mail, R.id.action_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Silahkan pilih pengguna tujuan disposisi");
        // A refusal from the server leaves the mail open for another try.
        assertFalse(mail.isFinishing());

        // a pick that can't be read is not attached; of two files, the one removed is not sent
        ((Spinner) mail.findViewById(R.id.action_type)).setSelection(0);
        waitFor(() -> true);
        attach(mail, "surat1.pdf");
        pick(mail, content("hilang.pdf"));
        waitForToast("Gagal menyalin file!");
        attach(mail, "surat2.pdf");
        RecyclerView uploads = mail.findViewById(R.id.upload_attachments);
        // Removing row 0 drops surat1.pdf and leaves only surat2.pdf. The unreadable pick was
        // never added.
        uploads.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_file).performClick();
        waitFor(() -> uploads.getAdapter().getItemCount() == 1);
        click(mail, R.id.action_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        // With a valid action the processing succeeds and the screen closes.
        waitFor(mail::isFinishing);

        String apiKey = new Gson().fromJson(new CacheManager(mail).getUser(), User.class).api_key;
        // The mail is read back straight through the API with the cached api key. Exactly one
        // stored attachment shows that the removed file was never uploaded.
        Mail done = ServiceGenerator.create(API.class).mail(apiKey, 1, mail.getIntent().getIntExtra("id", 0), null).execute().body();
        assertEquals(1, done.attachments.size());
        assertEquals("surat2.pdf", done.attachments.get(0).file);
    }
}
