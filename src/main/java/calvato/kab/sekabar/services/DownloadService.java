/*
 * Downloads one file per intent into the public Download folder. getDownloadService builds the
 * intent with the "file" and "url" extras. IntentService handles intents one at a time on a worker
 * thread, so onHandleIntent may block on the network. The response is streamed straight to disk in
 * 4 KB chunks.
 */
package calvato.kab.sekabar.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves the file at "url" into the public Download folder under the name "file".
 */
public class DownloadService extends IntentService {

    private final String TAG = DownloadService.class.getSimpleName();

    public DownloadService() {
        super("DownloadService");
    }

    public static Intent getDownloadService(Context context, String file, String url) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("file", file);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The return value is ignored; mkdirs returns false when the folder already exists, which
        // is fine here.
        directory.mkdirs();
        // Only the last path component is used, so the name cannot leave the Download folder.
        File target = new File(directory, new File(intent.getStringExtra("file")).getName());

        // try-with-resources closes both streams on success and on any exception. FileOutputStream
        // replaces any file that already has this name.
        try (InputStream input = new URL(intent.getStringExtra("url")).openStream();
             OutputStream output = new FileOutputStream(target)) {
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // Only the count bytes just read are written, since the last chunk usually fills
                // less than the buffer.
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            // A failed download removes the partly written file, so no truncated file is left
            // behind.
            target.delete();
        }
    }
}
