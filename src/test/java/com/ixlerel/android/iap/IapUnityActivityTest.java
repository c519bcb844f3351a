/*
 * Robolectric tests of the purchase bridge against a mocked Play billing client and a local
 * StandInServer that records each request. Each test starts a fresh store and activity, then calls
 * the bridge's static methods as Unity would. Three outputs are checked: the UnitySendMessage
 * lines logged under UnityPlayer's tag, the gateway request paths and bodies, and the billing
 * calls verified on the mock. Play's answers are injected by calling the listeners captured at
 * init. MainLooper idles the looper so work the bridge posts there finishes before the asserts.
 */
package com.ixlerel.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlerel.MainLooper;
import com.ixlerel.UnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IapUnityActivityTest {
    private StandInServer server;
    /**
     * Held so stop can close it; a static mock left open stays registered on this thread and
     * breaks the next test's mockStatic.
     */
    private MockedStatic<BillingClient> billing;
    private BillingClient client;
    private BillingClient.Builder builder;
    /**
     * The listener the bridge handed to the builder; calling it by hand stands in for Play
     * reporting a purchase result.
     */
    private PurchasesUpdatedListener purchasesUpdated;
    /**
     * The listener passed to startConnection; the test calls its disconnect callback directly.
     */
    private BillingClientStateListener connection;

    @Before
    public void startGame() throws Exception {
        // Nulls Store's private static store field by reflection, so Store.getInstance does not
        // reuse the previous test's client or products.
        Field store = Store.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        server = new StandInServer();
        // Building the activity runs its onCreate, which starts the purchase plug-in before the
        // bridge setters below.
        Robolectric.buildActivity(UnityActivity.class).setup();
        IapUnityActivity.setGameObject("Shop");
        IapUnityActivity.setServerEndpoint(server.url());
        IapUnityActivity.setPlayerToken("token-1");
        // Drops the setup logs so unityMessages holds only what each test triggers; the exact-list
        // assertions depend on this.
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
        // billing is set only by initWithPaidBilling, so tests that never mock the client skip the
        // close.
        if (billing != null) billing.close();
    }

    /** Test code alone sets billing to paid: the Play client is a mock that answers as a store would. */
    private void initWithPaidBilling() throws Exception {
        client = mock(BillingClient.class);
        // RETURNS_SELF makes every builder setter return the builder, so whatever chain the bridge
        // calls still ends at build, which yields the mock client.
        builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // While this static mock is open, BillingClient.newBuilder returns the mocked builder; it
        // stays active on this thread until stop closes it.
        billing = mockStatic(BillingClient.class);
        billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        // A launched flow reports OK and does nothing else; the purchase result arrives only when
        // a test calls purchasesUpdated.
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.OK));
        // Consuming answers OK inside the call and passes back the token from the params, so the
        // consume chain runs without a real store.
        doAnswer(call -> {
            ConsumeParams params = call.getArgument(0);
            ((ConsumeResponseListener) call.getArgument(1))
                    .onConsumeResponse(result(BillingClient.BillingResponseCode.OK), params.getPurchaseToken());
            return null;
        }).when(client).consumeAsync(any(), any());
        // Any product query answers OK with the single product gem, whatever ids were asked for.
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1))
                    .onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK), List.of(details("gem")));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());

        // init must run after the static mock is in place, so the bridge builds its client from
        // the mocked builder. The verify calls also fail the setup if init never set a purchase
        // listener or never started a connection.
        IapUnityActivity.init();
        ArgumentCaptor<PurchasesUpdatedListener> listener = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        verify(builder).setListener(listener.capture());
        purchasesUpdated = listener.getValue();
        ArgumentCaptor<BillingClientStateListener> state = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client).startConnection(state.capture());
        connection = state.getValue();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * ProductDetails has no public constructor, so the private one that takes its JSON is called
     * by reflection. The offer's priceAmountMicros of 1990000 is the figure later checked through
     * getProduct and in the consume body.
     */
    private static ProductDetails details(String productId) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"name\":\"Gems\",\"description\":\"A bag of gems\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\","
                + "\"offerIdToken\":\"offer-1\"}}");
    }

    /**
     * state goes into purchaseState as is: tests pass 1 for a completed purchase and 4 for the
     * pending case.
     */
    private static Purchase purchase(String productId, String token, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\","
                + "\"orderId\":\"GPA.1\",\"packageName\":\"com.ixlerel.mergedefense\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}", "signature");
    }

    /**
     * Each UnitySendMessage shows up under UnityPlayer's tag as Object.Method(argument), so this
     * list is the ordered sequence of calls into Unity.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private List<String> paths() {
        return server.requests.stream().map(request -> request.path).collect(Collectors.toList());
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Follows one purchase end to end: product query, invoice, launched flow, then Play's result.
     * The test expects the consume and purchase requests to reach the gateway, followed by a
     * success message to Unity.
     */
    @Test
    public void boughtItemIsConsumedAndDelivered() throws Exception {
        IapUnityActivity.setPlayerId("p-7");
        IapUnityActivity.setUserId("u-7");
        IapUnityActivity.addProduct("gem");
        initWithPaidBilling();
        // The mocked query answers inside the call, so the details and both messages are checked
        // without idling.
        IapUnityActivity.queryProduct();
        assertEquals(1990000, json(IapUnityActivity.getProduct("gem")).get("priceAmountMicros").getAsLong());
        assertEquals(List.of("Shop.OnQueryProductSuccess()", "Shop.OnQueryProductComplete()"), unityMessages());

        IapUnityActivity.buy("gem");
        // The invoice request is expected first; its headers carry the player token and
        // application id, its body the ids set above.
        assertTrue(MainLooper.idleUntil(() -> paths().size() == 1, 5000));
        StandInServer.Request invoice = server.requests.get(0);
        assertEquals("/payment/invoice", invoice.path);
        assertEquals("token-1", invoice.headers.getFirst("PlayerToken"));
        assertEquals("438001", invoice.headers.getFirst("ApplicationId"));
        assertEquals("p-7", json(invoice.body).get("pid").getAsString());
        assertEquals("u-7", json(invoice.body).get("user_id").getAsString());
        // Idles so the gateway's reply is handled; only after that is the billing flow expected to
        // have been launched.
        MainLooper.idleUntil(() -> false, 200);
        verify(client).launchBillingFlow(any(), any());

        // Play's answer to the flow, given by hand: one gem purchased with token tok-1 and state
        // 1.
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(purchase("gem", "tok-1", 1)));
        // A third message means one buy outcome on top of the two query messages, so this waits
        // for the whole consume-and-deliver chain.
        assertTrue(MainLooper.idleUntil(() -> unityMessages().size() == 3, 5000));
        assertEquals(List.of("/payment/invoice", "/payment/consume", "/payment/purchase"), paths());
        JsonObject consumed = json(server.requests.get(1).body);
        // Price and currency come from the queried product details, since the purchase JSON has
        // none: 1990000 micros and USD.
        assertEquals(1990000, consumed.get("price").getAsLong());
        assertEquals("USD", consumed.get("currency").getAsString());
        assertEquals("tok-1", consumed.get("purchase_token").getAsString());
        JsonObject delivered = json(server.requests.get(2).body);
        assertEquals("gem", delivered.get("product_id").getAsString());
        assertEquals("GPA.1", delivered.get("order_id").getAsString());
        String success = unityMessages().get(2);
        assertTrue(success, success.startsWith("Shop.OnBuyProductSuccess({"));
        assertTrue(success, success.contains("\"status\":\"SUCCESS\""));
    }

    @Test
    public void gatewayRefusalsReportTheProductAsFailed() throws Exception {
        initWithPaidBilling();
        // The invoice for an empty id is sent and is expected to be refused. The flow is therefore
        // never launched, and Unity gets the failure with the empty id as its argument.
        IapUnityActivity.buy("");
        assertTrue(MainLooper.idleUntil(() -> unityMessages().contains("Shop.OnBuyProductFailed()"), 5000));
        verify(client, never()).launchBillingFlow(any(), any());

        // the gateway refuses the consume of a purchase with no product id: Play consumes it, no delivery
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(purchase(" ", "tok-2", 1)));
        // The failure message carries the purchase's product id, here a single space, hence the
        // argument ( ).
        assertTrue(MainLooper.idleUntil(() -> unityMessages().contains("Shop.OnBuyProductFailed( )"), 5000));
        verify(client).consumeAsync(any(), any());
        // Exactly two paths in order, one from each half of the test.
        assertEquals(List.of("/payment/invoice", "/payment/consume"), paths());
    }

    @Test
    public void billingAnswersOtherThanAPurchase() throws Exception {
        initWithPaidBilling();
        // No purchases come with these codes. By the expected list, USER_CANCELED gives
        // OnBuyProductCancel(1), DEVELOPER_ERROR gives OnBuyProductProcess(), and ERROR gives
        // OnBuyProductCancel(6).
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR), null);
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        connection.onBillingServiceDisconnected();
        // a pending purchase is left until it comes back purchased
        purchasesUpdated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                List.of(purchase("gem", "tok-3", 4)));
        // Nothing specific is awaited; the fixed idle gives posted work a chance to appear. The
        // pending purchase (state 4) is expected to add no message and no request.
        MainLooper.idleUntil(() -> false, 300);

        assertEquals(List.of("Shop.OnBuyProductCancel(1)", "Shop.OnBuyProductProcess()",
                "Shop.OnBuyProductCancel(6)", "Shop.OnServiceDisconnected()"), unityMessages());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void transactionConsumesOwnedPurchasesOfRegisteredProductsOnce() throws Exception {
        // gem is registered twice and a blank id once; the test checks that neither causes an
        // extra query or consume.
        IapUnityActivity.addProduct("gem");
        IapUnityActivity.addProduct("gem");
        IapUnityActivity.addProduct(" ");
        initWithPaidBilling();
        // Owned purchases are one for a registered product and one for an id never added; only
        // tok-4 is expected to be consumed and delivered.
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(
                    result(BillingClient.BillingResponseCode.OK),
                    List.of(purchase("gem", "tok-4", 1), purchase("unknown", "tok-5", 1)));
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());

        IapUnityActivity.transaction();
        assertTrue(MainLooper.idleUntil(() -> paths().contains("/payment/purchase"), 5000));
        // A further idle, so a late second query or consume would still be caught by the counts
        // below.
        MainLooper.idleUntil(() -> false, 200);
        verify(client, times(1)).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        assertEquals(List.of("/payment/consume", "/payment/purchase"), paths());
        assertEquals("tok-4", json(server.requests.get(0).body).get("purchase_token").getAsString());
    }

    @Test
    public void clientIsKeptWhileConnectedAndReplacedOtherwise() throws Exception {
        initWithPaidBilling();
        // While the client reports CONNECTED, clientConnect is expected to keep it, so build has
        // still run only once, from init.
        when(client.getConnectionState()).thenReturn(BillingClient.ConnectionState.CONNECTED);
        IapUnityActivity.clientConnect();
        verify(builder, times(1)).build();

        // Once DISCONNECTED, the old client is expected to be ended and a new one built.
        when(client.getConnectionState()).thenReturn(BillingClient.ConnectionState.DISCONNECTED);
        IapUnityActivity.clientConnect();
        verify(client).endConnection();
        verify(builder, times(2)).build();

        Store.getInstance().clientDisconnect();
        // build returns the same mock both times, so endConnection counts accumulate on one
        // object: one from the replacement, one from clientDisconnect.
        verify(client, times(2)).endConnection();
    }

    @Test
    public void queryProductWithoutPlayStoreFailsAndCompletes() throws Exception {
        // No static mock in this test, so init builds a real BillingClient; the expected failure
        // code is SERVICE_DISCONNECTED.
        IapUnityActivity.init();
        // With no product registered, the query only completes: one OnQueryProductComplete and no
        // failure.
        IapUnityActivity.queryProduct();
        assertEquals(List.of("Shop.OnQueryProductComplete()"), unityMessages());

        IapUnityActivity.addProduct("gem");
        IapUnityActivity.queryProduct();
        // The failure arrives through the looper, so this idles until both new messages are
        // logged.
        MainLooper.idleUntil(() -> unityMessages().size() == 3, 5000);
        assertEquals(List.of("Shop.OnQueryProductComplete()", "Shop.OnQueryProductFailure(SERVICE_DISCONNECTED)",
                "Shop.OnQueryProductComplete()"), unityMessages());
        // A product that failed to load reads back as an empty string.
        assertEquals("", IapUnityActivity.getProduct("gem"));
    }

    @Test
    public void restoreReturnsTheLatestHistoryAsJson() throws Exception {
        initWithPaidBilling();
        // History holds one full record and one without a productId. Only the first is expected in
        // restore's JSON, under snake_case keys, with the time in milliseconds as given.
        doAnswer(call -> {
            ((PurchaseHistoryResponseListener) call.getArgument(1)).onPurchaseHistoryResponse(
                    result(BillingClient.BillingResponseCode.OK), Arrays.asList(
                            new PurchaseHistoryRecord("{\"productId\":\"gem\",\"purchaseToken\":\"tok-6\","
                                    + "\"purchaseTime\":1700000000000}", "signature"),
                            new PurchaseHistoryRecord("{\"purchaseToken\":\"tok-7\",\"purchaseTime\":1}", "signature")));
            return null;
        }).when(client).queryPurchaseHistoryAsync(any(QueryPurchaseHistoryParams.class), any());

        IapUnityActivity.queryRestore();
        // Expected without idling, since the mocked history answers inside the call.
        assertEquals(List.of("Shop.OnQueryRestoreComplete()"), unityMessages());
        assertEquals("[{\"product_id\":\"gem\",\"purchase_token\":\"tok-6\",\"purchase_time\":1700000000000}]",
                IapUnityActivity.restore());
    }

    @Test
    public void blankIdsAreIgnored() {
        // A blank or null id is expected to leave the earlier value, so Store's static fields
        // still hold p-1 and u-1.
        IapUnityActivity.setPlayerId("p-1");
        IapUnityActivity.setPlayerId("  ");
        IapUnityActivity.setUserId("u-1");
        IapUnityActivity.setUserId(null);
        assertEquals("p-1", Store.playerId);
        assertEquals("u-1", Store.userId);
    }

    @Test
    public void helpersDescribeWhatBillingAnswered() throws Exception {
        Store store = Store.getInstance();
        String json = Store.purchaseToJson(purchase("gem", "tok-8", 1));
        // purchaseToJson reports the product under sku, not productId.
        assertEquals("gem", json(json).get("sku").getAsString());
        assertEquals("tok-8", json(json).get("purchaseToken").getAsString());
        // With nothing queried, the owned list is an empty JSON array.
        assertEquals("[]", store.getOwnedPurchaseDataList());
        // 7 and 2 are the library's ITEM_ALREADY_OWNED and CONNECTED values. Unknown values fall
        // back: 42 gives ERROR, connection state 9 gives DISCONNECTED, purchase state 9 gives
        // UNSPECIFIED_STATE.
        assertEquals("ITEM_ALREADY_OWNED", store.billingResultToString(7));
        assertEquals("ERROR", store.billingResultToString(42));
        assertEquals("CONNECTED", store.connectionStateToString(2));
        assertEquals("DISCONNECTED", store.connectionStateToString(9));
        assertEquals("PENDING", store.purchaseStateToString(Purchase.PurchaseState.PENDING));
        assertEquals("UNSPECIFIED_STATE", store.purchaseStateToString(9));
    }
}
