// Stand-in for firebase-messaging's RemoteMessage: a message with its sender and data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    /** The sender; a message made with the Builder has none. */
    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** {@code to} is where an upstream message would go; nothing sends here, so it is not kept. */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, new HashMap<>(data));
        }
    }
}
