// Stand-in for Firebase Cloud Messaging's service (Google's push service is not rebuilt here;
// the served firebase-messaging builds need AndroidX and Google Play services). A plain Service:
// whoever delivers a push calls onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
