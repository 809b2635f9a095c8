/*
 * Exercises the screens reached from the main screen's drawer and its create button, against the
 * mail server, with budi logged in before each test. One test opens the complete, disposition,
 * report and outgoing lists and checks which tab a type extra opens each one on. It also reads an
 * outgoing mail's destinations. The other test fills the create form one field at a time and
 * checks the toast each send attempt shows until the form is complete. It then sends the mail and
 * finds it, with its attachment's content, in the outgoing list.
 */
package calvato.kab.sekabar;

import static calvato.kab.sekabar.IncomingMailsTest.text;
import static calvato.kab.sekabar.MailTest.check;
import static calvato.kab.sekabar.MailTest.dialog;
import static calvato.kab.sekabar.MailTest.loaded;
import static calvato.kab.sekabar.MailTest.press;
import static calvato.kab.sekabar.MailTest.shown;
import static calvato.kab.sekabar.MailTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.models.User;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The completed, disposition, outgoing and report lists, and creating a mail.
 */
public class ListsAndCreateTest extends AppTest {

    /**
     * openMain rebuilds this before each test, so every test starts from a new main screen.
     */
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        loginAs("budi", "budi12345");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fires the drawer item's action as a tap would, without opening the drawer; the caller then
     * picks up the started activity with next.
     */
    private void nav(int item) {
        ((NavigationView) main.findViewById(R.id.nav)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Returns the pager's current item index, which shows the tab a screen opened on.
     */
    private static int currentTab(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void drawerListsOpenOnTheirTypeTabAndAnOutgoingMailShowsItsDestinations() {
        nav(R.id.nav_complete_mails);
        CompleteMailsActivity complete = next(main, CompleteMailsActivity.class);
        assertEquals(3, ((TabLayout) complete.findViewById(R.id.tabs)).getTabCount());
        // The list's grandparent is the tab's root view, which also holds the empty view shown
        // when the list has no rows.
        View tab = (View) mailList(complete, 0).getParent().getParent();
        waitFor(() -> tab.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        nav(R.id.nav_disposition_mails);
        assertEquals(3, ((TabLayout) next(main, DispositionMailsActivity.class).findViewById(R.id.tabs)).getTabCount());

        nav(R.id.nav_mail_report);
        MailReportActivity report = next(main, MailReportActivity.class);
        assertEquals("Laporan Surat", report.getSupportActionBar().getTitle());
        assertEquals(0, currentTab(report));
        waitFor(() -> mailList(report, 0).getAdapter().getItemCount() == 10);
        // A type extra of 3 opens the report screen on index 2, while the drawer launch above
        // opened it on index 0.
        Intent special = new Intent(main, MailReportActivity.class).putExtra("type", 3);
        assertEquals(2, currentTab(Robolectric.buildActivity(MailReportActivity.class, special).setup().get()));

        // A type extra of 2 opens the outgoing screen on index 1, while the drawer launch below
        // opens it on index 0.
        Intent manual = new Intent(main, OutgoingMailsActivity.class).putExtra("type", 2);
        assertEquals(1, currentTab(Robolectric.buildActivity(OutgoingMailsActivity.class, manual).setup().get()));
        nav(R.id.nav_outgoing_mails);
        OutgoingMailsActivity outgoing = next(main, OutgoingMailsActivity.class);
        assertEquals(0, currentTab(outgoing));
        tapMail(mailList(outgoing, 0), "Laporan Keuangan");
        MailActivity mail = loaded(next(outgoing, MailActivity.class), "Laporan Keuangan");
        // The outgoing list passes the mail's status as an extra, here 4. The screen shows the
        // mail's destinations but neither the sender nor the action area.
        assertEquals(4, mail.getIntent().getIntExtra("status", 0));
        assertEquals("Sari Lestari", shown(mail, R.id.destinations));
        assertFalse(visible(mail, R.id.sender));
        assertFalse(visible(mail, R.id.action_lyt));
    }

    @Test
    public void createsAMailAfterTheSendChecksAndFindsItInTheOutgoingList() throws Exception {
        // a copy an earlier screen left under the same name as the file picked below
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two files share the name lampiran.txt. The one in external storage holds "lama" and the
        // picked one in internal files holds "baru". The attachment fetched at the end must read
        // "baru", so what is sent is the picked content and not the older copy.
        File stale = new File(Environment.getExternalStorageDirectory(), "SEKABAR/lampiran.txt");
        File picked = new File(app().getFilesDir(), "SEKABAR/lampiran.txt");
        stale.getParentFile().mkdirs();
        picked.getParentFile().mkdirs();
        Files.write(stale.toPath(), "lama".getBytes(StandardCharsets.UTF_8));
        Files.write(picked.toPath(), "baru".getBytes(StandardCharsets.UTF_8));

        click(main, R.id.fab_create_mail);
        // The create button's dialog offers three rows, and choosing index 2 opens
        // CreateMailActivity with the sender instance field shown.
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        check(2);
        CreateMailActivity create = next(main, CreateMailActivity.class);
        // The ordinal number arrives from the server, so the test waits until the field reads 3.
        waitFor(() -> shown(create, R.id.ordinal_number_et).equals("3"));
        assertTrue(visible(create, R.id.sender_instance_lyt));

        // Each send attempt stops at the first missing field and names it in a toast, in this
        // order: subject, code, type, password, date, destination.
        click(create, R.id.send_btn);
        assertEquals("Silahkan isi subjek / perihal surat", ShadowToast.getTextOfLatestToast());
        type(create, R.id.subject_et, "Rapat Anggaran");
        click(create, R.id.send_btn);
        assertEquals("Silahkan pilih kode surat", ShadowToast.getTextOfLatestToast());

        // a search narrows the codes; the row tapped is the code it shows
        click(create, R.id.code_tv);
        ((EditText) dialog().findViewById(R.id.search_et)).setText("pegawai");
        // The test waits until the search leaves one row. Tapping position 0 must then select the
        // code that row shows, which is not necessarily the first code of the unfiltered list.
        ListView codes = dialog().findViewById(R.id.items);
        waitFor(() -> codes.getAdapter().getCount() == 1);
        codes.performItemClick(null, 0, 0);
        assertEquals("[Kepegawaian] Urusan pegawai", shown(create, R.id.code_tv));
        click(create, R.id.send_btn);
        assertEquals("Silahkan pilih jenis surat", ShadowToast.getTextOfLatestToast());

        click(create, R.id.type_tv);
        check(2);
        // Index 2 of the type list is Rahasia, which needs a password before sending.
        assertEquals("Rahasia", shown(create, R.id.type_tv));
        click(create, R.id.send_btn);
        assertEquals("Silahkan isi password", ShadowToast.getTextOfLatestToast());
        // a password typed for "Rahasia" is not kept for another type
        type(create, R.id.password_et, "anggaran1");
        // Switching to index 0 and back to Rahasia clears the typed password, so the next send
        // asks for it again.
        click(create, R.id.type_tv);
        check(0);
        click(create, R.id.type_tv);
        check(2);
        click(create, R.id.send_btn);
        assertEquals("Silahkan isi password", ShadowToast.getTextOfLatestToast());
        type(create, R.id.password_et, "anggaran1");
        click(create, R.id.send_btn);
        assertEquals("Silahkan pilih tanggal surat", ShadowToast.getTextOfLatestToast());

        click(create, R.id.mail_date_tv);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is the twelfth month and the field shows it as
        // 12.
        date.updateDate(2026, 11, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("05/12/2026", shown(create, R.id.mail_date_tv));
        click(create, R.id.send_btn);
        // This toast is waited for rather than read at once, unlike the earlier send checks.
        waitForToast("Silahkan pilih tujuan surat");

        click(create, R.id.sender_instance_tv);
        // Index 1 of the sender instance list is Dinas Pendidikan.
        check(1);
        assertEquals("Dinas Pendidikan", shown(create, R.id.sender_instance_tv));

        // destinations are instances here; the checked row after a search is the one it shows
        click(create, R.id.destination_tv);
        ((EditText) dialog().findViewById(R.id.search_et)).setText("Kes");
        ListView destinations = dialog().findViewById(R.id.items);
        waitFor(() -> destinations.getAdapter().getCount() == 1);
        // After the search, the tap checks the only remaining row and the positive button confirms
        // it, so the field shows that row's instance.
        destinations.performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Dinas Kesehatan", shown(create, R.id.destination_tv));

        // A content Uri for a file that does not exist fails to copy into the temp folder and adds
        // nothing. The existing lampiran.txt is then copied and listed as the one upload.
        pick(create, content("hilang.pdf"));
        waitForToast("Gagal menyalin file!");
        pick(create, content("lampiran.txt"));
        RecyclerView uploads = create.findViewById(R.id.upload_attachments);
        waitFor(() -> uploads.getAdapter().getItemCount() == 1);

        click(create, R.id.send_btn);
        // On success the screen finishes with a toast and opens the outgoing list on index 2, the
        // tab of the kind chosen at creation.
        waitFor(create::isFinishing);
        assertEquals("Surat berhasil dikirim", ShadowToast.getTextOfLatestToast());
        OutgoingMailsActivity outgoing = next(create, OutgoingMailsActivity.class);
        assertEquals(2, currentTab(outgoing));
        tapMail(mailList(outgoing, 2), "Rapat Anggaran");
        MailActivity mail = loaded(next(outgoing, MailActivity.class), "Rapat Anggaran");
        assertEquals("Dinas Kesehatan", shown(mail, R.id.destinations));
        assertEquals("800 (Kepegawaian)", shown(mail, R.id.code));
        RecyclerView receivers = mail.findViewById(R.id.receivers);
        View rina = receivers.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Rina Wati", text(rina, R.id.user));
        // The new mail's receiver row hides its status view.
        assertEquals(View.GONE, rina.findViewById(R.id.status).getVisibility());
        RecyclerView attachments = mail.findViewById(R.id.attachments);
        assertEquals(1, attachments.getAdapter().getItemCount());
        // The attachment URL is fetched from the API with the cached user's api key, and its
        // content is compared with the picked file's "baru".
        String apiKey = new Gson().fromJson(new CacheManager(app()).getUser(), User.class).api_key;
        String url = ServiceGenerator.create(API.class).outgoingMail(apiKey, mail.getIntent().getIntExtra("id", 0)).execute().body().attachments.get(0).url;
        try (InputStream sent = new URL(url).openStream()) {
            assertEquals("baru", new String(sent.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
