/*
 * Posts mail notifications and tells whether the app is in the foreground. showNotificationMessage
 * makes sure the "mails" channel exists on Android O and later, wraps the given intent in a
 * PendingIntent, posts the notification and then plays the default notification sound.
 * isInBackground is static and needs only a Context, so it can be called before a
 * NotificationUtils is built.
 */
package calvato.kab.sekabar.helpers;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class NotificationUtils {

    private static final String CHANNEL_ID = "mails";

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Shows a notification that opens the given intent when tapped.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Surat", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The time-based request code gives each notification its own PendingIntent. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier one whose intent matched.
        // FLAG_IMMUTABLE stops the intent from being altered by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(timeStamp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A time-based id posts each notification separately instead of replacing the last one.
        // The cast keeps only the low 32 bits of the milliseconds.
        manager.notify((int) System.currentTimeMillis(), builder.build());
        playNotificationSound();
    }

    public void playNotificationSound() {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            // getRingtone can return null, for example when no default sound is set. Errors are
            // only printed, so a failed sound never stops the notification.
            if (r != null) r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name counts, and only at
                // IMPORTANCE_FOREGROUND.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return false;
                }
            }
        }
        // A null process list is also reported as background.
        return true;
    }
}
