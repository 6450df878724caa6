/*
 * Stand-in for Firebase Cloud Messaging, a Google service not to be had here. Android starts the
 * service; nothing delivers messages or tokens, so a caller hands them in.
 */
package com.google.firebase.messaging;

import java.util.Map;

/** A push message: its data payload. */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
