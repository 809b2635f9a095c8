// Stand-in for Firebase Cloud Messaging's push message: an optional notification body and a
// map of data, as the sender gave them.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String notificationBody, Map<String, String> data) {
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
        this.data = data;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
