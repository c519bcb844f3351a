/*
 * Runs in-app purchases through the Google Play Billing client and a remote payment server reached
 * at IapUnityActivity.serverEndpoint. A shared Store instance holds the registered product IDs,
 * the ProductDetails fetched for them and a JSON copy of each one, which later supplies price and
 * currency. A purchase starts in buy, which posts an invoice to the server and then opens the Play
 * billing flow. Each PURCHASED result is then sent to the server's consume endpoint, consumed with
 * Play, and confirmed at the server's purchase endpoint before BuyCallback hears the outcome. init
 * must run first, because it supplies the activity, the context and the callbacks that every later
 * step uses. The static identity fields go into every request body and header.
 */
package com.ixlerel.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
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
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.ixlerel.android.model.IapProduct;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, though the public constructor still lets callers
 * build others that do not share its product lists.
 */
public class Store {
    public static final String TAG = "[LCSDK] Store";

    /**
     * Sent as aid in every request body and as the ApplicationId header; its setter ignores null
     * or blank input, so the default stays in place until a real value is given.
     */
    public static String applicationId = "000000000";
    public static String playerId = "0";
    public static String userId = "0";
    /**
     * Sent as the PlayerToken header on every server call; setPlayerToken stores any value,
     * including null or blank.
     */
    public static String playerToken = "";

    private static Store store;
    /**
     * Product IDs registered by addProduct, kept free of duplicates and blanks; each one is
     * queried as an INAPP product, and purchaseRequest looks up a price only for IDs found here.
     */
    private List<String> skuList;
    /**
     * Maps a product ID to the JSON string built by skuDetailsToJson; getProduct reads it, and so
     * do consumeRequest and purchaseRequest when they fill in price and currency.
     */
    private HashMap<String, String> skuDetailListJson;
    /**
     * Each query response appends to this list, so a product queried twice shows up twice; buy
     * uses the first entry whose ID matches.
     */
    private List<ProductDetails> skuDetailsList;
    /**
     * These three owned lists are read side by side by index in getOwnedPurchaseDataList, so entry
     * i of each must describe the same purchase.
     */
    public ArrayList<String> ownedSkus;
    public ArrayList<String> ownedPurchaseDataList;
    public ArrayList<String> ownedSignatureList;
    public Activity activity = null;
    public Context context = null;
    public Resources resources;
    public String packageName = null;
    /**
     * Set by init; it receives cancel, process, failure and success results from the purchases
     * listener, the consume chain and buy.
     */
    private BuyCallback buyCallback;
    private ServiceCallback serviceCallback;
    private BillingClient mBillingClient;
    /**
     * Static and replaced with a new list on every purchase-history response; restore serializes
     * whatever the last response left here.
     */
    public static List<PurchaseHistoryRecord> historyPurchaseDataList = new ArrayList<>();
    private boolean testfailcase = false;

    /**
     * The constructor leaves skuList null, so this is what first gives the shared instance an
     * empty list; the other two collections are also rebuilt here if they are null.
     */
    public static Store getInstance() {
        if (store == null)
            store = new Store();

        if (store.skuList == null)
            store.skuList = new ArrayList<>();

        if (store.skuDetailListJson == null)
            store.skuDetailListJson = new HashMap<>();

        if (store.skuDetailsList == null)
            store.skuDetailsList = new ArrayList<>();

        return store;
    }

    /**
     * Unlike the other setters, this one stores null or blank values as they are.
     */
    public void setPlayerToken(String val) {
        playerToken = val;
    }

    public void setPlayerId(String val) {
        if (!isNullOrEmpty(val))
            playerId = val;
    }

    public void setUserId(String val) {
        if (!isNullOrEmpty(val))
            userId = val;
    }

    public void setApplicationId(String val) {
        if (!isNullOrEmpty(val))
            applicationId = val;
    }

    /**
     * The owned lists start empty; skuList stays null until getInstance, addProduct or
     * queryProduct creates it.
     */
    public Store() {
        this.activity = null;
        this.context = null;
        this.resources = null;
        this.packageName = null;

        this.skuList = null;
        this.ownedSkus = new ArrayList<>();
        this.ownedPurchaseDataList = new ArrayList<>();
        this.ownedSignatureList = new ArrayList<>();
    }

    /**
     * Does nothing until init has set context; a client that is already CONNECTED is kept, so
     * calling this again does not open a second connection.
     */
    public void clientConnect() {
        if (this.context == null) return;

        if (mBillingClient != null) {
            // A client in any state other than CONNECTED is ended and replaced, and the new one
            // carries a fresh purchases listener.
            if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                Log.d(TAG, "[BillingClient] 이미 연결된 상태");
                return;
            } else {
                mBillingClient.endConnection();
            }
        }

        // The client is built from the activity set by init; the listener below is the only place
        // where billing-flow results arrive, since buy only logs the launch code.
        mBillingClient = BillingClient.newBuilder(this.activity)
                .setListener(new PurchasesUpdatedListener() {
                    // Only an OK response with a non-null list leads to a consume; purchases in
                    // UNSPECIFIED_STATE match neither branch and are skipped silently.
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();

                        Log.d(TAG, "[PurchasesUpdatedListener] onPurchasesUpdated " +
                                Store.this.billingResultToString(responseCode) +
                                " " +
                                responseCode);

                        if (purchases != null && responseCode == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                int state = purchase.getPurchaseState();

                                Log.d(TAG, "Purchase " + purchase.getOrderId() + " " + Store.this.purchaseStateToString(state) + " " + state);
                                if (state == Purchase.PurchaseState.PENDING) {
                                    //대기상태로 반환하지만 지불시 성공
                                    continue;
                                } else if (state == Purchase.PurchaseState.PURCHASED) {
                                    // Each PURCHASED entry starts its own consume chain, so a list
                                    // of two purchases leads to two server round trips and two
                                    // Play consumes.
                                    Store.this.consume(purchase, buyCallback);
                                }
                            }
                        } else {
                            // This branch also catches OK with a null list, which matches none of
                            // the named codes and ends in onCancel with the code as text; for OK
                            // that text is "0".
                            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                                // Handle an error caused by a user cancelling the purchase flow.
                                if (buyCallback != null)
                                    buyCallback.onCancel(String.valueOf(responseCode));
                            } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                if (buyCallback != null) {
                                    buyCallback.onProcess();
                                }
                            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        Log.d(TAG, "이미 소유중 " + purchase.getProducts().get(0));
                                    }
                                }
                            } else {
                                // Handle any other error codes.
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        Log.d(TAG, "OnBuyProductFailed" + purchase.getProducts());

                                        if (buyCallback != null && purchase.getProducts().size() > 0) {
                                            buyCallback.onFailed(purchase.getProducts().get(0));
                                        }
                                    }
                                } else {
                                    if (buyCallback != null) {
                                        buyCallback.onCancel(String.valueOf(responseCode));
                                    }
                                }
                            }
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            // The products are queried here whatever setup returned, so IDs added before init are
            // loaded as soon as the connection finishes; with a failed setup the query response
            // carries the error instead.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                Log.d(TAG, "[BillingClientStateListener] onBillingSetupFinished " +
                        billingResultToString(responseCode) +
                        " " +
                        responseCode);

                if (Store.this.skuList.size() > 0) {
                    queryProduct(null);
                }
            }

            // Only reports the loss through serviceCallback; nothing here reconnects, so a caller
            // has to call clientConnect again.
            @Override
            public void onBillingServiceDisconnected() {
                if (serviceCallback != null) {
                    serviceCallback.onDisconnected();
                }

                Log.d(TAG, "[BillingClientStateListener] onBillingServiceDisconnected 연결끊어짐");
            }
        });
    }

    /**
     * state is read once, before endConnection, so both log lines print the same pre-close state.
     * The client reference is kept, so a later clientConnect finds it not CONNECTED and builds a
     * fresh one.
     */
    public void clientDisconnect() {
        if (mBillingClient == null) return;

        int state = mBillingClient.getConnectionState();

        Log.d(TAG, "[BillingClient] ConnectionState " + connectionStateToString(state));

        mBillingClient.endConnection();

        Log.d(TAG, "[BillingClient] ConnectionState " + connectionStateToString(state));
    }

    /**
     * The application context goes in context, but activity itself is kept too, for the billing
     * builder, the billing flow, UI-thread posts and HTTP calls. clientConnect runs last, so the
     * callbacks are already set when its listeners fire.
     */
    public void init(Activity activity, BuyCallback buyCallback, ServiceCallback serviceCallback) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.packageName = this.activity.getPackageName();
        this.resources = this.context.getResources();
        this.buyCallback = buyCallback;
        this.serviceCallback = serviceCallback;

        clientConnect();
    }

    /**
     * Whitespace counts as empty, so "  " is rejected just like null or "".
     */
    public boolean isNullOrEmpty(String val) {
        return val == null || "".equals(val.trim());
    }

    /**
     * Only registers the ID; nothing is fetched until queryProduct runs, or until the connection
     * finishes setup if this is called before init.
     */
    public void addProduct(String sku) {
        if (isNullOrEmpty(sku)) return;

        if (this.skuList == null) {
            this.skuList = new ArrayList<>();
        }

        if (!this.skuList.contains(sku)) {
            Log.d(TAG, "addProduct " + sku);
            this.skuList.add(sku);
        }
    }

    /**
     * Returns "" for an unknown ID. consumeRequest then fails to parse that as JSON, so it sends
     * price 0 and an empty currency.
     */
    public String getProduct(String id) {
        if (this.skuDetailListJson != null &&
                this.skuDetailListJson.containsKey(id)) {
            return this.skuDetailListJson.get(id);
        }

        return "";
    }

    /**
     * Sends one request that lists every registered ID as INAPP. If mBillingClient is still null,
     * no request is made and queryProductCallback receives nothing at all.
     */
    public void queryProduct(QueryProductCallback queryProductCallback) {

        Log.d(TAG, "queryProduct");
        if (skuList == null) {
            skuList = new ArrayList<>();
        }

        if (skuDetailListJson == null) {
            skuDetailListJson = new HashMap<>();
        }

        if (skuDetailsList == null) {
            skuDetailsList = new ArrayList<>();
        }

        if (skuList.size() > 0) {
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            ArrayList<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
            for (String sku : skuList) {
                QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                productBuilder.setProductId(sku);
                productBuilder.setProductType(BillingClient.ProductType.INAPP);
                queryProducts.add(productBuilder.build());
            }
            builder.setProductList(queryProducts);
            QueryProductDetailsParams queryProductDetailsParams = builder.build();

            if (mBillingClient != null) {
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    // Every returned product is stored before the code is checked. The callback
                    // then gets onSuccess("") or onFailure with the code's name, and in both cases
                    // onComplete follows.
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                        int responseCode = billingResult.getResponseCode();

                        Log.d(TAG, "[BillingClient] queryProductDetailsAsync onProductDetailsResponse " +
                                Store.this.billingResultToString(responseCode) +
                                " " +
                                responseCode);

                        for (ProductDetails productDetails : productDetailsList) {
                            skuDetailsList.add(productDetails);

                            JSONObject jsonDetail = skuDetailsToJson(productDetails);

                            skuDetailListJson.put(productDetails.getProductId(), jsonDetail.toString());

                            Log.d(TAG, "ProductDetails " + jsonDetail.toString());
                        }

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (queryProductCallback != null) {
                                queryProductCallback.onSuccess("");
                            }
                        } else {
                            String err = Store.this.billingResultToString(responseCode);

                            if (queryProductCallback != null) {
                                queryProductCallback.onFailure(err);
                            }
                        }
                        if (queryProductCallback != null) {
                            queryProductCallback.onComplete();
                        }
                    }
                });
            }
        } else {
            if (queryProductCallback != null) {
                queryProductCallback.onComplete();
            }
        }
    }

    /**
     * priceAmountMicros is the price times one million; for example, 1.20 in the store currency is
     * 1200000. Any exception stops the filling, and the object keeps only the keys put before it,
     * so a failure at the price step leaves just description.
     */
    public JSONObject skuDetailsToJson(ProductDetails productDetails) {
        JSONObject result = new JSONObject();
        try {

            result.put("description", productDetails.getDescription());
            result.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            result.put("priceCurrencyCode",productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            result.put("sku", productDetails.getProductId());
            result.put("productId", productDetails.getProductId());
            result.put("title", productDetails.getTitle());
            result.put("type", productDetails.getProductType());
            result.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        } catch (Exception ex) {
            Log.d(TAG, "SkuDetailsToJson exception " + ex.getMessage());
        }

        return result;
    }

    /**
     * The server consume call comes first, and Play's consumeAsync runs only after it. On Play OK,
     * the server's response JSON is handed to purchaseRequest, which makes the final server call
     * and reports to callback.
     */
    public void consume(Purchase purchase, BuyCallback callback) {

        consumeRequest(purchase, new InvoiceCallback() {
            // purchase_token is read first and thrown away, so if it is missing, the exception
            // skips the product_id read and finalProductId stays null.
            @Override
            public void onSuccess(String invoiceJson) {
                String productId = null;

                try {
                    JSONObject invoice = new JSONObject(invoiceJson);
                    invoice.getString("purchase_token");
                    productId = invoice.getString("product_id");
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                final String finalProductId = productId;
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                        int responseCode = billingResult.getResponseCode();

                        Log.d(TAG, "[BillingClient] consumeAsync " +
                                Store.this.billingResultToString(responseCode) +
                                " " +
                                responseCode +
                                " " + purchaseToken);

                        // The purchase request is posted to the activity's UI thread, so activity
                        // must still be the one set by init.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    purchaseRequest(invoiceJson, callback);
                                }
                            });
                        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                            callback.onFailed(finalProductId);
                        }
                    }
                });
            }

            // When the server rejects the consume, the purchase is still consumed with Play, and
            // that result is only logged. onFailed is reported at once, without waiting for the
            // consume; if callback is null, neither happens.
            @Override
            public void onFailed(String productId) {

                if (callback != null) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                            int responseCode = billingResult.getResponseCode();

                            Log.d(TAG, "[BillingClient] consumeAsync " +
                                    Store.this.billingResultToString(responseCode) +
                                    " " +
                                    responseCode +
                                    " " + purchaseToken);
                        }
                    });

                    callback.onFailed(productId);
                }
            }
        });
    }

    // 대기 거래 조회 Pending
    public void transaction() {
        // Sends one full INAPP purchases query for each registered ID, and each response consumes
        // only purchases whose first product equals that ID. Since skuList holds no duplicates, an
        // owned purchase is consumed at most once for each call of this method.
        for (String productId : skuList) {
            QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
            params.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchasesParams = params.build();

            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                    int responseCode = billingResult.getResponseCode();

                    Log.d(TAG, "transaction onQueryPurchasesResponse " +
                            responseCode +
                            " " + productId);

                    // responseCode 가 ok 일 경우
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Each matching purchase is consumed on the UI thread with the shared
                        // buyCallback, which goes through the same server-and-Play chain as a
                        // fresh purchase.
                        for (Purchase purchase : purchases) {
                            if (purchase.getProducts().size() > 0 && purchase.getProducts().get(0).compareTo(productId) == 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        consume(purchase, buyCallback);
                                    }
                                });
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * The server must accept the invoice before Play's billing flow opens. If queryProduct has not
     * yet loaded details for productId, the method returns without opening the flow and without
     * calling any callback.
     */
    public void buy(String productId) {

        invoiceRequest(productId, new InvoiceCallback() {
            @Override
            public void onSuccess(String invoiceJson) {
                Log.d(TAG, "invoiceRequest onSuccess " + invoiceJson);
                ProductDetails productDetail = null;
                for (ProductDetails product : skuDetailsList) {
                    if (product.getProductId().compareTo(productId) == 0) {
                        productDetail = product;
                        break;
                    }
                }

                if (productDetail == null)
                    return;

                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail)
                                .build();

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
                        .build();

                // Launch the billing flow
                BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);

                // This launch code is only logged; the purchase outcome comes later through the
                // PurchasesUpdatedListener set up in clientConnect.
                int response = result.getResponseCode();

                System.out.println(productId + " flowResponseCode  " + response);

                Log.d(TAG, "buy launchBillingFlow flowResponseCode:" + response);
            }

            // A rejected or failed invoice is passed to buyCallback.onFailed with the requested
            // product ID, and the billing flow is never opened.
            @Override
            public void onFailed(String productId) {
                if (Store.this.buyCallback != null) {
                    Store.this.buyCallback.onFailed(productId);
                }
            }
        });
    }

    /**
     * Sends the application, player, user and product IDs with store set to 1; consumeRequest
     * sends the same store value, while purchaseRequest sends the one the server returns.
     */
    public void invoiceRequest(String product_id, InvoiceCallback invoiceCallback) {
        Gson gson = new Gson();
        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = applicationId;
        iapProduct.pid = playerId;
        iapProduct.user_id = userId;
        iapProduct.product_id = product_id;
        iapProduct.store = 1;

        String iapProductJson = gson.toJson(iapProduct);

        String url = IapUnityActivity.serverEndpoint.concat("/payment/invoice");
        StringEntity se;

        Log.d(TAG, "결제1");
        try {
            se = new StringEntity(iapProductJson);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            se = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("PlayerToken", playerToken);
        client.addHeader("ApplicationId", applicationId);

        client.post(Store.this.activity, url, se, "application/json", new AsyncHttpResponseHandler() {
            // Only a "status" field exactly equal to "SUCCESS" counts as success. A body that is
            // not JSON, or that has no status, leaves status as "" and ends in onFailed with the
            // product ID.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "[AsyncHttpClient] onSuccess " +
                        url +
                        " " +
                        new String(responseBody) +
                        " " +
                        statusCode);

                String msg = new String(responseBody);

                JSONObject res = null;
                String status = "";
                try {
                    res = new JSONObject(msg);
                    status = res.getString("status");
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }
                if ("SUCCESS".equals(status)) {
                    if (invoiceCallback != null)
                        invoiceCallback.onSuccess(res.toString());
                } else {
                    Log.d(TAG, status);
                    if (invoiceCallback != null)
                        invoiceCallback.onFailed(iapProduct.product_id);
                }
            }

            // Transport errors and non-2xx responses are reported just like a rejected status,
            // through onFailed with the product ID.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (invoiceCallback != null)
                    invoiceCallback.onFailed(iapProduct.product_id);
            }
        });
    }

    /**
     * Price and currency come from the cached details JSON. If the product was never queried,
     * getProduct returns "", parsing fails, and the request goes out with price 0 and an empty
     * currency.
     */
    public void consumeRequest(Purchase purchase, InvoiceCallback invoiceCallback) {
        String skuAndUnitDetail = null;
        if (purchase != null && purchase.getProducts().size() > 0) {
            skuAndUnitDetail = getProduct(purchase.getProducts().get(0));
        }

        long price = 0;
        String currencyCode = "";
        try {
            JSONObject jsonObject = new JSONObject(skuAndUnitDetail);
            price = jsonObject.getLong("priceAmountMicros");
            currencyCode = jsonObject.getString("priceCurrencyCode");
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = applicationId;
        iapProduct.pid = playerId;
        // The request carries Play's purchase time in epoch milliseconds, the order ID, the
        // purchase token and the raw purchase JSON as the receipt.
        iapProduct.sid = String.valueOf(0);
        iapProduct.user_id = userId;
        iapProduct.bundle_name = purchase.getPackageName();
        iapProduct.invoice_time = purchase.getPurchaseTime();
        iapProduct.product_id = purchase.getProducts().get(0);
        iapProduct.price = price;
        iapProduct.currency = currencyCode;
        iapProduct.store = 1;
        iapProduct.order_id = purchase.getOrderId();
        iapProduct.receipt = purchase.getOriginalJson();
        iapProduct.purchase_token = purchase.getPurchaseToken();

        Gson gson = new Gson();
        String iapProductJson = gson.toJson(iapProduct);

        String url = IapUnityActivity.serverEndpoint.concat("/payment/consume");
        StringEntity se;

        Log.d(TAG, "결제2");
        try {
            se = new StringEntity(iapProductJson);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            se = null;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("PlayerToken", playerToken);
        client.addHeader("ApplicationId", applicationId);

        client.post(Store.this.activity, url, se, "application/json", new AsyncHttpResponseHandler() {
            // Follows the same rule as invoiceRequest: only status "SUCCESS" calls onSuccess,
            // which gets the parsed response; anything else, including a body that is not JSON,
            // calls onFailed with the purchase's first product ID.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "[AsyncHttpClient] onSuccess " +
                        url +
                        " post onSuccess " +
                        new String(responseBody) +
                        " " +
                        statusCode);

                String msg = new String(responseBody);

                JSONObject res = null;
                String status = "";
                try {
                    res = new JSONObject(msg);
                    status = res.getString("status");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if ("SUCCESS".equals(status)) {
                    if (invoiceCallback != null)
                        invoiceCallback.onSuccess(res.toString());
                } else {
                    if (invoiceCallback != null)
                        invoiceCallback.onFailed(iapProduct.product_id);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (invoiceCallback != null)
                    invoiceCallback.onFailed(iapProduct.product_id);
            }
        });
    }

    /**
     * invoiceJson is the server's consume response. Its fields are read in order, so a missing key
     * stops the reads there and leaves the later values null or 0; a missing store, for example,
     * sends store 0.
     */
    public void purchaseRequest(String invoiceJson, BuyCallback callback) {
        String idOrder = null;
        String bundleName = null;
        String productId = null;
        String purchaseToken = null;
        JSONObject purchaseJson = null;
        int storeType = 0;

        try {
            purchaseJson = new JSONObject(invoiceJson);
            idOrder = purchaseJson.getString("order_id");
            bundleName = purchaseJson.getString("bundle_name");
            productId = purchaseJson.getString("product_id");
            purchaseToken = purchaseJson.getString("purchase_token");
            storeType = purchaseJson.getInt("store");
            // invoice_time is read last and its value is thrown away, so if it is missing, only a
            // log line results.
            purchaseJson.getString("invoice_time");
        } catch (JSONException e) {
            Log.d(TAG, "purchaseRequest Exception " + e.getMessage());
        }

        long price = 0;
        String currencyCode = "";
        try {
            // Price and currency are filled in only for registered IDs; for any other product ID
            // they stay 0 and "".
            if (skuList.contains(productId)) {
                String skuAndUnitDetail = getProduct(productId);
                JSONObject jsonObject = new JSONObject(skuAndUnitDetail);
                price = jsonObject.getLong("priceAmountMicros");
                currencyCode = jsonObject.getString("priceCurrencyCode");
            }
        } catch (Exception ex) {
            Log.d(TAG, "purchaseRequest Exception " + ex.getMessage());
        }

        Gson gson = new Gson();
        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = applicationId;
        iapProduct.pid = playerId;
        iapProduct.sid = String.valueOf(0);
        iapProduct.user_id = userId;
        iapProduct.bundle_name = bundleName;
        iapProduct.product_id = productId;
        iapProduct.price = price;
        iapProduct.currency = currencyCode;
        iapProduct.store = storeType;
        iapProduct.order_id = idOrder;
        iapProduct.purchase_token = purchaseToken;

        Log.d(TAG, "결제3");

        String iapProductJson = gson.toJson(iapProduct);
        String url = IapUnityActivity.serverEndpoint.concat("/payment/purchase");
        StringEntity se;
        try {
            se = new StringEntity(iapProductJson);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            se = null;
        }

        Log.d(TAG, "iapProductJson " + iapProductJson);

        AsyncHttpClient client = new AsyncHttpClient();

        client.addHeader("PlayerToken", playerToken);
        client.addHeader("ApplicationId", applicationId);
        client.post(Store.this.activity, url, se, "application/json", new AsyncHttpResponseHandler() {
            // A body that is not JSON is reported as failure before the status is checked; only
            // "SUCCESS" passes the server's response JSON to callback.onSuccess.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String msg = new String(responseBody);
                Log.d(TAG, "[AsyncHttpClient] onSuccess " +
                        url +
                        " Http Post Success " +
                        msg +
                        " " + statusCode);

                JSONObject res = null;
                String status = "";
                try {
                    res = new JSONObject(msg);
                    status = res.getString("status");
                } catch (Exception ex) {
                    Log.d(TAG, "JSONObject Exception " + ex.getMessage());
                }

                if (res == null) {
                    if (callback != null)
                        callback.onFailed(iapProduct.product_id);
                } else if ("SUCCESS".equals(status)) {
                    if (callback != null)
                        callback.onSuccess(res.toString());
                } else {
                    if (callback != null)
                        callback.onFailed(iapProduct.product_id);
                }
            }

            // A transport error or non-2xx response logs the status code and reports the product
            // ID taken from the consume response.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "onFailure" + iapProduct.product_id + " " + statusCode);
                if (callback != null)
                    callback.onFailed(iapProduct.product_id);
            }
        });
    }

    /**
     * Both sku and productId hold the purchase's first product ID, so this fits purchases that
     * carry exactly one product.
     */
    @Deprecated
    public static String purchaseToJson(Purchase purchase) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("orderId", purchase.getOrderId());
            jo.put("packageName", purchase.getPackageName());
            jo.put("purchaseTime", purchase.getPurchaseTime());
            jo.put("purchaseToken", purchase.getPurchaseToken());
            jo.put("signature", purchase.getSignature());
            jo.put("sku", purchase.getProducts().get(0));
            jo.put("productId", purchase.getProducts().get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * An entry that is not valid JSON is left out of the returned array but still logged. The loop
     * indexes ownedSignatureList and ownedSkus by the same i, so they need at least as many
     * entries as ownedPurchaseDataList.
     */
    public String getOwnedPurchaseDataList() {
        JSONArray purchaseDataJsonArray = new JSONArray();
        for (int i = 0; i < ownedPurchaseDataList.size(); ++i) {
            String purchaseData = ownedPurchaseDataList.get(i);
            try {
                purchaseDataJsonArray.put(new JSONObject(purchaseData));
            } catch (Exception ex) {
                Log.d(TAG, "getOwnedPurchaseDataList exception " + ex.getMessage());
            }

            String signature = ownedSignatureList.get(i);
            String sku = ownedSkus.get(i);
            Log.d(TAG, "mServiceConn purchaseData " + purchaseData);
            Log.d(TAG, "mServiceConn signature " + signature);
            Log.d(TAG, "mServiceConn sku " + sku);
        }

        return purchaseDataJsonArray.toString();
    }

    /**
     * The connection state is only logged, not checked. With a null client, the method returns
     * without calling callback, so a caller waiting on onComplete hears nothing.
     */
    public void queryRestore(QueryRestoreCallback callback) {
        if (mBillingClient == null) {
            Log.d(TAG, "BillingClient is null");
            return;
        }

        int state = mBillingClient.getConnectionState();

        Log.d(TAG, "[BillingClient] queryRestore ConnectionState " +
                connectionStateToString(state) +
                " " +
                state);

        QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder();
        builder.setProductType(BillingClient.ProductType.INAPP);

        QueryPurchaseHistoryParams queryPurchaseHistoryParams = builder.build();

        mBillingClient.queryPurchaseHistoryAsync(
                queryPurchaseHistoryParams,
                new PurchaseHistoryResponseListener() {
                    // The static list is replaced before the code is checked, so an error response
                    // leaves it empty; onComplete is called whatever the code was.
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                          List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        historyPurchaseDataList = new ArrayList<>();

                        int responseCode = billingResult.getResponseCode();

                        Log.d(TAG, "[BillingClient] onPurchaseHistoryResponse " +
                                billingResultToString(responseCode) +
                                " " +
                                responseCode);

                        if (purchaseHistoryRecordList != null) {
                            for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                                historyPurchaseDataList.add(record);
                            }
                        }

                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }
        );
    }

    /**
     * Returns "[]" before any queryRestore has finished. Each record becomes product_id from its
     * first product, purchase_token and purchase_time in milliseconds.
     */
    public String restore() {
        JSONArray historyPurchaseDataJsonArray = new JSONArray();
        for (PurchaseHistoryRecord record : historyPurchaseDataList) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("product_id", record.getProducts().get(0));
                jo.put("purchase_token", record.getPurchaseToken());
                jo.put("purchase_time", record.getPurchaseTime());

                historyPurchaseDataJsonArray.put(jo);
            } catch (Exception ex) {
                Log.d(TAG, "historyPurchaseDataList exception " + ex.getMessage());
            }
        }

        return historyPurchaseDataJsonArray.toString();
    }

    /**
     * Unknown codes fall into the same "ERROR" text as the ERROR code, so a log line showing
     * "ERROR" alone cannot tell them apart; the numeric code logged next to it can.
     */
    public String billingResultToString(int responseCode) {
        String ret;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                ret = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                ret = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                ret = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                ret = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                ret = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                ret = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                ret = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                ret = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                ret = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                ret = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                ret = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                ret = "SERVICE_TIMEOUT";
                break;
            default:
                ret = "ERROR";
                break;
        }

        return ret;
    }

    /**
     * An unknown state is shown as "DISCONNECTED", the same as the real DISCONNECTED state.
     */
    public String connectionStateToString(int state) {
        String ret;

        switch (state) {
            case BillingClient.ConnectionState.CONNECTED:
                ret = "CONNECTED";
                break;
            case BillingClient.ConnectionState.CONNECTING:
                ret = "CONNECTING";
                break;
            case BillingClient.ConnectionState.CLOSED:
                ret = "CLOSED";
                break;
            case BillingClient.ConnectionState.DISCONNECTED:
            default:
                ret = "DISCONNECTED";
                break;
        }

        return ret;
    }

    /**
     * Any state other than PENDING or PURCHASED, including unknown values, is shown as
     * "UNSPECIFIED_STATE".
     */
    public String purchaseStateToString(int state) {
        String ret = "UNSPECIFIED_STATE";

        switch (state) {
            case Purchase.PurchaseState.PENDING:
                ret = "PENDING";
                break;
            case Purchase.PurchaseState.PURCHASED:
                ret = "PURCHASED";
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
            default:
                ret = "UNSPECIFIED_STATE";
                break;
        }

        return ret;
    }
}
