/* Stand-in for com.google.firebase.messaging.RemoteMessage (a push): built by whoever delivers it, e.g. a test. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        // This gives null if the message was built with null data; Firebase's getData gives an
        // empty map then.
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** Only the server's own messages (deleted, send error...) have a type. */
    public String getMessageType() {
        return null;
    }

    public static class Notification {

        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
