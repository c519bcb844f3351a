/*
 * Walks through both bridges and prints what happens; it asserts nothing, so its value is in the
 * output. It drives the purchase bridge through setup, product query, two buys, transaction and
 * restore. It then drives the analytics bridge through every event type, opt-out and reset, idling
 * the main looper between steps so queued HTTP and billing callbacks run. The server is stopped in
 * finally, so its port is released even when a step throws.
 */
package com.ixlerel;

import com.ixlerel.android.iap.IapUnityActivity;
import com.ixlerel.android.rudder.RudderUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Does Unity's part and no more: starts the game activity, then calls the bridges' static methods
 * as Unity's scripts would. Every log line of the app, each UnitySendMessage (tag "Unity") and each
 * request the stand-in server got are printed. Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log lines to stdout; without this nothing the bridges log would
        // appear.
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer();
        try {
            ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class).setup();

            // In-app purchases
            IapUnityActivity.setGameObject("LCP");
            IapUnityActivity.setServerEndpoint(server.url());
            IapUnityActivity.setPlayerToken("token-7f3a");
            IapUnityActivity.setPlayerId("1001");
            IapUnityActivity.setUserId("user-1001");
            IapUnityActivity.addProduct("gem_pack_small");
            IapUnityActivity.addProduct("gem_pack_large");
            IapUnityActivity.init();
            IapUnityActivity.queryProduct();
            // An always-false condition simply idles the looper for the full half second, giving
            // posted query callbacks time to run.
            MainLooper.idleUntil(() -> false, 500);
            System.out.println("getProduct(gem_pack_small) = \"" + IapUnityActivity.getProduct("gem_pack_small") + "\"");
            IapUnityActivity.buy("gem_pack_small");
            // An empty id is passed on purpose, to show how the bridge answers a blank product
            // next to the normal buy.
            IapUnityActivity.buy("");
            // Waits up to ten seconds for at least two requests to reach the server, then idles
            // again so their replies are handled.
            MainLooper.idleUntil(() -> server.requests.size() >= 2, 10000);
            MainLooper.idleUntil(() -> false, 500);
            IapUnityActivity.transaction();
            IapUnityActivity.queryRestore();
            MainLooper.idleUntil(() -> false, 500);
            System.out.println("restore() = " + IapUnityActivity.restore());

            // Analytics
            RudderUnityActivity.setGameObject("LCP");
            // Tracked before any initialization, so the output shows how an uninitialized bridge
            // answers.
            RudderUnityActivity.track("before_init");
            // The empty write key is tried first to show the error path; the next call initializes
            // with a real key.
            RudderUnityActivity.initializeRudder(server.url(), "");
            RudderUnityActivity.initializeRudder(server.url(), "write-key-1");
            RudderUnityActivity.identifyWithTraits("user-1001", "{\"level\":12,\"vip\":false}");
            RudderUnityActivity.track("game_start");
            RudderUnityActivity.trackWithProperties("purchase", "{\"quantity\":3,\"price\":9.99,\"first\":true,"
                    + "\"currency\":\"USD\",\"coupon\":null,\"item\":{\"id\":\"gem_pack_small\"}}");
            RudderUnityActivity.screen("Lobby");
            RudderUnityActivity.screenWithProperties("Shop", "{\"tab\":\"gems\"}");
            RudderUnityActivity.screenWithCategory("Battle", "game", "{\"wave\":4}");
            RudderUnityActivity.group("clan-42");
            RudderUnityActivity.groupWithTraits("clan-42", "{\"members\":18}");
            RudderUnityActivity.alias("player-1001");
            // Requests are counted before the flush, so the wait below and the opted-out tally
            // measure only what follows.
            int sent = server.requests.size();
            RudderUnityActivity.flush();
            MainLooper.idleUntil(() -> server.requests.size() > sent, 10000);
            RudderUnityActivity.optOut(true);
            RudderUnityActivity.track("while_opted_out");
            RudderUnityActivity.flush();
            MainLooper.idleUntil(() -> false, 500);
            // Subtracts the earlier count and the one batch flushed above. The stub queues nothing
            // while opted out, so this is expected to print zero.
            System.out.println("batches sent while opted out: " + (server.requests.size() - sent - 1));
            RudderUnityActivity.optOut(false);
            RudderUnityActivity.reset();
            System.out.println("getDeviceInfo() = " + RudderUnityActivity.getDeviceInfo());
            System.out.println("getSdkVersion() = " + RudderUnityActivity.getSdkVersion());

            game.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
