/*
 * Handles Firebase Cloud Messaging pushes. It reloads the cached user on every message. A
 * notification payload triggers a local "push_notification" broadcast and a sound. A data payload
 * is parsed as JSON and checked against the login state, the message type and the cached user id.
 * On a match it shows a system notification that opens MailActivity or MainActivity. Incoming
 * mails also send a "reload_incoming_mails" broadcast when the app is in the foreground.
 */
package calvato.kab.sekabar.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import calvato.kab.sekabar.MailActivity;
import calvato.kab.sekabar.MainActivity;
import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.helpers.NotificationUtils;
import calvato.kab.sekabar.models.User;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationUtils notificationUtils;
    private CacheManager cacheManager;
    private User user;

    /**
     * Log tag is the superclass's simple name, so entries appear under "FirebaseMessagingService".
     */
    private String TAG = FirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The user is re-read from the cache on each message, so a login or logout takes effect on
        // the next push.
        cacheManager = new CacheManager(getApplicationContext());
        user = new Gson().fromJson(cacheManager.getUser(), User.class);

        if (remoteMessage == null) {
            return;
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            handleNotification(remoteMessage.getNotification().getBody());
        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                // Parses the data map's string form. Any failure here or in handleDataMessage is
                // logged and the message is dropped.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }
    }

    private void handleNotification(String message) {
        // broadcast the push message
        Intent pushNotification = new Intent("push_notification");
        // The broadcast carries no extras. The body passed in as message is not forwarded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        // play notification sound
        new NotificationUtils(getApplicationContext()).playNotificationSound();
    }

    private void handleDataMessage(JSONObject json) {
        try {
            // Requires data.title, message, timestamp and payload. A missing key throws
            // JSONException, which is logged, and nothing is shown.
            JSONObject data = json.getJSONObject("data");
            String title = data.getString("title");
            String message = data.getString("message");
            String timestamp = data.getString("timestamp");
            JSONObject payload = data.getJSONObject("payload");

            // Pushes that arrive while logged out are ignored.
            if (cacheManager.isLogin()) {
                if (payload.getString("type").equals("incoming_mails")) {
                    int mail_id = 0;
                    boolean valid = false;

                    // user_ids and mail_ids are parallel arrays. Example: user_ids [4,7] and
                    // mail_ids [10,11] with user id 7 give mail_id 11. If mail_ids is shorter,
                    // getInt throws and the message is dropped.
                    if ((payload.has("user_ids") && payload.has("mail_ids"))) {
                        for (int i = 0; i < payload.getJSONArray("user_ids").length(); i++)
                            if (payload.getJSONArray("user_ids").getInt(i) == user.id) {
                                mail_id = payload.getJSONArray("mail_ids").getInt(i);
                                valid = true;
                                break;
                            }
                    } else {
                        // Single-recipient form. If user_id is absent or belongs to someone else,
                        // valid stays false.
                        if (payload.has("user_id") && payload.getInt("user_id") == user.id) {
                            mail_id = payload.getInt("mail_id");
                            valid = true;
                        }
                    }

                    // A matching mail_id of 0 or less shows nothing.
                    if (valid && mail_id > 0) {
                        // A visible list is refreshed only in the foreground, while a notification
                        // is shown in both cases.
                        if (!NotificationUtils.isInBackground(getApplicationContext())) {
                            Intent pushNotification = new Intent("reload_incoming_mails");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                        }

                        Intent resultIntent = new Intent(getApplicationContext(), MailActivity.class);
                        resultIntent.putExtra("id", mail_id);
                        // Status 0 is passed to MailActivity together with the mail id.
                        resultIntent.putExtra("status", 0);
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
                    }
                } else if (payload.getString("type").equals("mail_read")) {
                    // Read receipts notify only the matching user and open the main screen,
                    // without a mail id.
                    if (payload.has("user_id") && payload.getInt("user_id") == user.id) {
                        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "" + e);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

}
