/*
 * Robolectric tests of the analytics bridge over the RudderClient stub, which posts batches to a
 * local StandInServer. Each test clears the bridge's static client and starts the activity. It
 * then checks the messages sent to Unity and the JSON of the batches the server receives. Events
 * leave only on flush, so flushedBatch is how each test reads what was sent.
 */
package com.ixlerel.android.rudder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlerel.MainLooper;
import com.ixlerel.UnityActivity;
import com.rudderstack.android.sdk.core.RudderClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RudderUnityActivityTest {
    private StandInServer server;

    @Before
    public void startGame() throws Exception {
        // rudderClient is a private static of the bridge; nulling it makes each test start
        // uninitialized, which the initialization test relies on.
        Field client = RudderUnityActivity.class.getDeclaredField("rudderClient");
        client.setAccessible(true);
        client.set(null, null);
        server = new StandInServer();
        Robolectric.buildActivity(UnityActivity.class).setup();
        RudderUnityActivity.setGameObject("Analytics");
        // Drops setup logs so message counts start at zero.
        ShadowLog.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Flushes and returns the messages of the batch that reached the data plane. */
    private List<JsonObject> flushedBatch() throws InterruptedException {
        // Requests are counted first so the new batch is found at that index. The stub posts on a
        // background thread, and the idle loop is what waits for it.
        int before = server.requests.size();
        RudderUnityActivity.flush();
        assertTrue(MainLooper.idleUntil(() -> server.requests.size() > before, 5000));
        StandInServer.Request request = server.requests.get(before);
        assertEquals("/v1/batch", request.path);
        List<JsonObject> messages = new ArrayList<>();
        // The stub sends one object whose batch array holds the queued messages in call order.
        JsonArray batch = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonArray("batch");
        batch.forEach(message -> messages.add(message.getAsJsonObject()));
        return messages;
    }

    @Test
    public void initializationNeedsAUrlAndAKey() {
        // Three calls before a valid init: an early track, an empty key, and a null URL. Exactly
        // two error messages are expected, and no client.
        RudderUnityActivity.track("early");
        RudderUnityActivity.initializeRudder(server.url(), "");
        RudderUnityActivity.initializeRudderWithContext(RuntimeEnvironment.getApplication(), null, "key-1");
        assertFalse(RudderUnityActivity.isRudderInitialized());
        assertEquals(2, unityMessages().size());
        assertTrue(unityMessages().stream().allMatch(message -> message.startsWith("Analytics.OnRudderError(")));

        // A valid URL and key initialize; the third message reports success.
        RudderUnityActivity.initializeRudder(server.url(), "key-1");
        assertTrue(RudderUnityActivity.isRudderInitialized());
        assertEquals("Analytics.OnRudderInitialized(true)", unityMessages().get(2));
        // Re-initializing with another key is expected to replace the client and update the stored
        // key and URL.
        RudderClient first = RudderUnityActivity.getRudderClient();
        RudderUnityActivity.initializeRudderWithContext(RuntimeEnvironment.getApplication(), server.url(), "key-2");
        assertNotSame(first, RudderUnityActivity.getRudderClient());
        assertEquals("key-2", RudderUnityActivity.getWriteKey());
        assertEquals(server.url(), RudderUnityActivity.getDataPlaneUrl());
        assertEquals("RudderStack Unity Bridge v1.0.0", RudderUnityActivity.getSdkVersion());
        assertTrue(RudderUnityActivity.getDeviceInfo().contains(" / "));
    }

    @Test
    public void eachEventReachesTheDataPlaneOnFlush() throws Exception {
        RudderUnityActivity.initializeRudder(server.url(), "key-1");
        RudderUnityActivity.identifyWithTraits("u-1", "{\"level\":3}");
        RudderUnityActivity.track("game_start");
        RudderUnityActivity.screen("Lobby");
        RudderUnityActivity.screenWithCategory("Shop", "store", "{\"tab\":\"gems\"}");
        RudderUnityActivity.group("clan-1");
        RudderUnityActivity.alias("u-2");
        // Six calls give six messages in order. identify comes first, so its user id and traits
        // ride on every later message, as the stub's enqueue adds them.
        List<JsonObject> batch = flushedBatch();

        // The header value is fixed because the stub derives it from the write key alone.
        assertEquals("Basic a2V5LTE6", server.requests.get(0).headers.getFirst("Authorization"));
        assertEquals(List.of("identify", "track", "screen", "screen", "group", "alias"),
                batch.stream().map(message -> message.get("type").getAsString()).collect(Collectors.toList()));
        assertEquals("u-1", batch.get(1).get("userId").getAsString());
        assertEquals(3, batch.get(1).getAsJsonObject("context").getAsJsonObject("traits").get("level").getAsInt());
        assertEquals("game_start", batch.get(1).get("event").getAsString());
        assertEquals("store", batch.get(3).get("category").getAsString());
        assertEquals("gems", batch.get(3).getAsJsonObject("properties").get("tab").getAsString());
        assertEquals("clan-1", batch.get(4).get("groupId").getAsString());
        // alias takes the current user id as previousId and then becomes the user id, so
        // previousId is u-1 from identify.
        assertEquals("u-1", batch.get(5).get("previousId").getAsString());
        assertEquals("u-2", batch.get(5).get("userId").getAsString());
    }

    @Test
    public void jsonTextIsConvertedToPropertiesAndTraits() throws Exception {
        RudderUnityActivity.initializeRudder(server.url(), "key-1");
        // One value of each JSON kind: integer, decimal, a number beyond int range, boolean,
        // string, null and a nested object.
        String json = "{\"count\":3,\"price\":9.99,\"big\":3000000000,\"vip\":true,\"name\":\"gems\","
                + "\"none\":null,\"item\":{\"id\":1}}";
        RudderUnityActivity.trackWithProperties("purchase", json);
        RudderUnityActivity.screenWithProperties("Shop", json);
        RudderUnityActivity.groupWithTraits("clan-1", json);
        RudderUnityActivity.groupWithTraits("clan-2", "not json");
        List<JsonObject> batch = flushedBatch();

        // Expected conversion: the large number comes out as 3.0E9, null stays null, and the
        // nested object arrives as its JSON text inside a string.
        String expected = "{\"count\":3,\"price\":9.99,\"big\":3.0E9,\"vip\":true,\"name\":\"gems\","
                + "\"none\":null,\"item\":\"{\\\"id\\\":1}\"}";
        assertEquals(expected, batch.get(0).get("properties").toString());
        assertEquals(expected, batch.get(1).get("properties").toString());
        assertEquals(expected, batch.get(2).get("traits").toString());
        // Text that is not JSON is still queued, with empty traits.
        assertEquals("{}", batch.get(3).get("traits").toString());
    }

    @Test
    public void optOutDropsEventsAndResetForgetsTheUser() throws Exception {
        RudderUnityActivity.initializeRudder(server.url(), "key-1");
        RudderUnityActivity.optOut(true);
        RudderUnityActivity.track("hidden");
        RudderUnityActivity.flush();
        // With no batch to await, the test idles a fixed time before checking that nothing was
        // sent.
        MainLooper.idleUntil(() -> false, 300);
        assertTrue(server.requests.isEmpty());

        RudderUnityActivity.optOut(false);
        RudderUnityActivity.identify("u-1");
        RudderUnityActivity.reset();
        RudderUnityActivity.track("after_reset");
        List<JsonObject> batch = flushedBatch();
        // Only the identify and the later track remain, because the track made while opted out was
        // never queued. After reset, the track has no userId and a new anonymousId.
        assertEquals(2, batch.size());
        assertFalse(batch.get(1).has("userId"));
        assertNotEquals(batch.get(0).get("anonymousId"), batch.get(1).get("anonymousId"));
    }
}
