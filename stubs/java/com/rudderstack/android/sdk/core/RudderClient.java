/*
 * Part of the small replacement for the RudderStack Android SDK (not served by any registry here):
 * the client. Each event call queues one JSON message; flush POSTs the queue as {"batch":[...]} to
 * <dataPlaneUrl>/v1/batch with Basic auth of the write key, on a background thread. It sends no
 * automatic lifecycle or screen events: those config flags are only kept.
 */
package com.rudderstack.android.sdk.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RudderClient {
    private static final String TAG = "RudderClient";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final String writeKey;
    private final RudderConfig config;
    private final List<String> queue = new ArrayList<>();
    private String anonymousId = UUID.randomUUID().toString();
    private String userId;
    private RudderTraits traits;
    private boolean optedOut;

    private RudderClient(String writeKey, RudderConfig config) {
        this.writeKey = writeKey;
        this.config = config;
    }

    /**
     * Returns a new client on every call and ignores the context, unlike the RudderStack SDK,
     * whose getInstance keeps one shared client and returns it again once made.
     */
    public static RudderClient getInstance(Context context, String writeKey, RudderConfig config) {
        return new RudderClient(writeKey, config);
    }

    public void track(String event) {
        track(event, null);
    }

    public void track(String event, RudderProperty properties) {
        enqueue("track", "event", event, "properties", properties);
    }

    public void identify(String userId) {
        identify(userId, null, null);
    }

    public void identify(String userId, RudderTraits traits, RudderOption option) {
        this.userId = userId;
        if (traits != null) {
            this.traits = traits;
        }
        enqueue("identify");
    }

    public void screen(String name) {
        screen(name, null, null, null);
    }

    public void screen(String name, RudderProperty properties) {
        screen(name, null, properties, null);
    }

    public void screen(String name, String category, RudderProperty properties, RudderOption option) {
        enqueue("screen", "name", name, "category", category, "properties", properties);
    }

    public void group(String groupId) {
        group(groupId, null);
    }

    public void group(String groupId, RudderTraits traits) {
        enqueue("group", "groupId", groupId, "traits", traits);
    }

    public void alias(String newId) {
        String previousId = userId != null ? userId : anonymousId;
        userId = newId;
        enqueue("alias", "previousId", previousId);
    }

    public void reset() {
        userId = null;
        traits = null;
        anonymousId = UUID.randomUUID().toString();
    }

    public void optOut(boolean optOut) {
        optedOut = optOut;
    }

    /**
     * Sending happens only here and the queue lives in memory, unlike the RudderStack SDK, which
     * stores events on the device and also sends on its own when the queue reaches the configured
     * size or a timer runs out.
     */
    public void flush() {
        final String body;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            body = "{\"batch\":[" + String.join(",", queue) + "]}";
            queue.clear();
        }
        new Thread(() -> post(body)).start();
    }

    /** Queues one message: its type, the user's ids and traits, then the given name/value pairs that are set. */
    private void enqueue(String type, Object... fields) {
        if (optedOut) return;
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("messageId", UUID.randomUUID().toString());
        message.put("anonymousId", anonymousId);
        if (userId != null) message.put("userId", userId);
        if (traits != null) message.put("context", Collections.singletonMap("traits", traits));
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) message.put((String) fields[i], fields[i + 1]);
        }
        synchronized (queue) {
            queue.add(GSON.toJson(message));
        }
    }

    private void post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.dataPlaneUrl + "/v1/batch").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String credentials = Base64.getEncoder().encodeToString((writeKey + ":").getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "flush: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "flush failed: " + e.getMessage());
        }
    }
}
