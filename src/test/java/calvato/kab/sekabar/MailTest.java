/*
 * Tests the mail screen opened from the lists, against the mail server, with budi logged in before
 * each test. The helpers open a mail by tapping its row and wait until its subject shows; they
 * also read views and the latest dialog, and the static ones are shared with ListsAndCreateTest.
 * The tests cover reading a mail across a pause and resume and the password prompt of a protected
 * mail. They also cover finishing, disposing with a file and forwarding, as seen by both sides,
 * attachment previews and downloads, and adding an event mail to the calendar.
 */
package calvato.kab.sekabar;

import static calvato.kab.sekabar.IncomingMailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import calvato.kab.sekabar.services.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading, processing, attachments and the calendar.
 */
public class MailTest extends AppTest {

    /**
     * open builds this lazily, and a test resets it to null after logging in as someone else, so
     * the next open builds a main screen from that user's cache.
     */
    private MainActivity main;

    @Before
    public void loginAsBudi() throws Exception {
        loginAs("budi", "budi12345");
    }

    /**
     * Taps the row on the given tab, builds the MailActivity the main screen asked for, and
     * returns it once its subject matches.
     */
    private MailActivity open(int tab, String subject) {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapMail(mailList(main, tab), subject);
        return loaded(next(main, MailActivity.class), subject);
    }

    /**
     * Waits until the subject view inside nested_scroll equals the given subject, then returns the
     * same screen.
     */
    static MailActivity loaded(MailActivity mail, String subject) {
        waitFor(() -> subject.equals(text(mail.findViewById(R.id.nested_scroll), R.id.subject)));
        return mail;
    }

    /**
     * Searches the whole decor view, so an id anywhere in the window is found.
     */
    static String shown(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the latest dialog shown, cast to the support AlertDialog; a dialog of any other
     * class makes the cast throw ClassCastException.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks the row at position in the latest dialog's list, passing the position as the row id
     * too.
     */
    static void check(int position) {
        dialog().getListView().performItemClick(null, position, position);
    }

    /**
     * Since the condition is already true, waitFor skips its loop and idles the main looper once,
     * so the button's effects run before the caller continues.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void readsAMailWithItsFieldsAndAttachments() throws Exception {
        // left while its request runs, the screen shows the mail on return
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapMail(mailList(main, 0), "Laporan Kegiatan Sekolah");
        // The intent is taken with nextIntent rather than next, so that this controller is kept
        // for the lifecycle calls below.
        ActivityController<MailActivity> controller = Robolectric.buildActivity(MailActivity.class, nextIntent(main, MailActivity.class)).setup();
        // One second of looper time lets the mail request start before the screen is paused and
        // stopped, and the mail must still appear after the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop().restart().resume();
        MailActivity mail = loaded(controller.get(), "Laporan Kegiatan Sekolah");
        assertEquals("Dedi Kurniawan", shown(mail, R.id.sender));
        assertEquals("800 (Kepegawaian)", shown(mail, R.id.code));
        assertEquals("Biasa", shown(mail, R.id.type));
        assertEquals("011/UM/2026", shown(mail, R.id.number));
        assertEquals("Laporan kegiatan sekolah bulan November.", shown(mail, R.id.content));
        assertEquals("Kepala Dinas", shown(mail, R.id.copies));
        assertEquals(2, ((RecyclerView) mail.findViewById(R.id.attachments)).getAdapter().getItemCount());
        // For this unprocessed incoming mail neither the receivers nor the from/to routing are
        // shown, and the action button offers processing.
        assertFalse(visible(mail, R.id.receivers_lyt));
        assertFalse(visible(mail, R.id.from_to_lyt));
        assertEquals("PROSES SURAT", shown(mail, R.id.action_btn));
    }

    @Test
    public void protectedMailAsksForItsPasswordUntilItOpens() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView special = mailList(main, 2);

        tapMail(special, "Surat Edaran Menteri");
        find(dialog().getWindow().getDecorView(), EditText.class).setText("salah");
        press(DialogInterface.BUTTON_POSITIVE);
        // A wrong password still opens MailActivity, which then finishes with a toast once the
        // password is rejected.
        MailActivity wrong = next(main, MailActivity.class);
        waitFor(wrong::isFinishing);
        assertEquals("Password surat salah", ShadowToast.getTextOfLatestToast());

        tapMail(special, "Surat Edaran Menteri");
        find(dialog().getWindow().getDecorView(), EditText.class).setText("kunci123");
        press(DialogInterface.BUTTON_POSITIVE);
        loaded(next(main, MailActivity.class), "Surat Edaran Menteri");

        // After a correct password, tapping the mail again opens it without a new prompt, so the
        // latest dialog is still the earlier one.
        Dialog asked = ShadowDialog.getLatestDialog();
        tapMail(special, "Surat Edaran Menteri");
        assertTrue(asked == ShadowDialog.getLatestDialog());
        loaded(next(main, MailActivity.class), "Surat Edaran Menteri");
    }

    @Test
    public void finishesDisposesWithAFileAndForwards() throws Exception {
        MailActivity mail = open(0, "Jadwal Piket Kantor");
        click(mail, R.id.action_btn);
        assertEquals("Apakah anda yakin ingin menyelesaikan surat ini?", message());
        // Confirming closes the mail and opens the complete list, where the mail shows its finish
        // status and no action area.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(mail::isFinishing);
        CompleteMailsActivity complete = next(mail, CompleteMailsActivity.class);
        tapMail(mailList(complete, 0), "Jadwal Piket Kantor");
        MailActivity completed = loaded(next(complete, MailActivity.class), "Jadwal Piket Kantor");
        assertEquals("Diselesaikan pada", shown(completed, R.id.from_to_status));
        assertFalse(visible(completed, R.id.action_lyt));

        mail = open(0, "Daftar Hadir Apel");
        ((Spinner) mail.findViewById(R.id.action_type)).setSelection(1);
        waitFor(() -> true);
        click(mail, R.id.action_users);
        check(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 Pengguna", shown(mail, R.id.action_users));
        type(mail, R.id.action_description, "Mohon ditindaklanjuti");
        // The .exe pick is refused with a toast listing the allowed formats. Only the .txt pick is
        // added, which leaves one upload.
        attach(mail, "program.exe");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Format file yang hanya diizinkan: jpg, jpeg"));
        attach(mail, "notulen.txt");
        assertEquals(1, ((RecyclerView) mail.findViewById(R.id.upload_attachments)).getAdapter().getItemCount());
        click(mail, R.id.action_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(mail::isFinishing);
        // Disposing opens the disposition list. There the disposer sees receiver Sari, the
        // description and the uploaded file credited to Budi.
        DispositionMailsActivity disposition = next(mail, DispositionMailsActivity.class);

        // routing as the one who disposed it: to whom, and the receiver's state
        tapMail(mailList(disposition, 0), "Daftar Hadir Apel");
        MailActivity disposed = loaded(next(disposition, MailActivity.class), "Daftar Hadir Apel");
        assertEquals("Didisposisikan kepada", shown(disposed, R.id.from_to_status2));
        assertEquals("Sari Lestari", shown(disposed, R.id.from_to_name2));
        assertEquals("Mohon ditindaklanjuti", shown(disposed, R.id.from_to_description2));
        RecyclerView receivers = disposed.findViewById(R.id.receivers);
        assertEquals("Disposisi", text(receivers.findViewHolderForAdapterPosition(0).itemView, R.id.status));
        RecyclerView attachments = disposed.findViewById(R.id.attachments);
        assertEquals("notulen.txt", text(attachments.findViewHolderForAdapterPosition(0).itemView, R.id.file_name));
        assertEquals("Budi Santoso", text(attachments.findViewHolderForAdapterPosition(0).itemView, R.id.file_uploader));

        mail = open(2, "Permohonan Data Penduduk");
        // For the mail on the third tab the user chooser is shown, and one instance is picked.
        // Forwarding then keeps the screen open, hides the action area and lists the receivers
        // with status Diteruskan.
        assertTrue(visible(mail, R.id.action_users));
        click(mail, R.id.action_instances);
        check(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 Instansi", shown(mail, R.id.action_instances));
        click(mail, R.id.action_btn);
        assertEquals("Apakah anda yakin ingin meneruskan / mendisposisikan surat ini?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        MailActivity forwarded = mail;
        waitFor(() -> !visible(forwarded, R.id.action_lyt) && visible(forwarded, R.id.receivers_lyt));
        receivers = mail.findViewById(R.id.receivers);
        assertEquals("Dedi Kurniawan", text(receivers.findViewHolderForAdapterPosition(0).itemView, R.id.user));
        assertEquals("Diteruskan", text(receivers.findViewHolderForAdapterPosition(0).itemView, R.id.status));

        // routing as the one it was disposed to
        main = null;
        loginAs("sari", "sari12345");
        MailActivity received = open(0, "Daftar Hadir Apel");
        assertEquals("Didisposisikan oleh", shown(received, R.id.from_to_status));
        assertEquals("Budi Santoso", shown(received, R.id.from_to_name));
    }

    @Test
    public void attachmentsPreviewAndDownload() throws Exception {
        MailActivity mail = open(0, "Laporan Kegiatan Sekolah");
        RecyclerView attachments = mail.findViewById(R.id.attachments);

        // Row 1, denah.png, opens the image preview. Row 0, laporan.txt, opens the web view
        // preview, which loads the same URL it was given.
        attachments.findViewHolderForAdapterPosition(1).itemView.performClick();
        ImagePreviewActivity image = next(mail, ImagePreviewActivity.class);
        assertTrue(image.getIntent().getStringExtra("file_url").endsWith("/denah.png"));
        waitFor(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);

        View text = attachments.findViewHolderForAdapterPosition(0).itemView;
        text.performClick();
        FilePreviewActivity file = next(mail, FilePreviewActivity.class);
        String url = file.getIntent().getStringExtra("file_url");
        assertTrue(url.endsWith("/laporan.txt"));
        assertEquals(url, shadowOf((WebView) file.findViewById(R.id.webview)).getLastLoadedUrl());

        text.findViewById(R.id.download_btn).performClick();
        assertEquals("Mendownload file ...", ShadowToast.getTextOfLatestToast());
        // The download button starts DownloadService. The test calls its onHandleIntent through
        // reflection, and the file is saved in the public Downloads folder.
        Intent download = shadowOf(mail).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, download));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "laporan.txt");
        assertEquals("Laporan kegiatan sekolah bulan November 2026.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void eventMailGoesToTheCalendarOnItsReminderDate() throws Exception {
        MailActivity plain = open(0, "Jadwal Piket Kantor");
        // The set_event menu item is hidden for a plain mail and shown for an event mail.
        assertFalse(shadowOf(plain).getOptionsMenu().findItem(R.id.set_event).isVisible());

        MailActivity mail = open(0, "Undangan Rapat Koordinasi");
        assertTrue(shadowOf(mail).getOptionsMenu().findItem(R.id.set_event).isVisible());
        shadowOf(mail).clickMenuItem(R.id.set_event);
        Intent insert = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Undangan Rapat Koordinasi", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time is read back through a Calendar in the default time zone, so the year,
        // month, day and hour checks depend on the test JVM's zone.
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2026, begin.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, begin.get(Calendar.MONTH));
        assertEquals(20, begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, begin.get(Calendar.HOUR_OF_DAY));
    }
}
