/*
 * Connects Unity scripts to the Store in-app purchase singleton. Unity calls these static methods,
 * and each one forwards to Store.getInstance(). Results from Store come back through
 * UnitySendMessage to the GameObject named in gameObject. onCreate stores the current Unity
 * activity, its context, resources and package name, then reads the application_id string resource
 * into Store. init reads applicationId, so onCreate must run first; otherwise the static field is
 * still null and Store receives a null id.
 */
package com.ixlerel.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

public class IapUnityActivity extends UnityActivityListener {

    public static String TAG = "[LCSDK] IapUnityActivity";
    /**
     * Created lazily on the first getInstance call; onCreate does not assign it.
     */
    private static IapUnityActivity unityActivity;
    public static String packageName;
    public static String applicationId;
    public static Resources resources;
    /**
     * Every UnitySendMessage call uses this as its receiver. The callbacks read it when they send
     * rather than when they are registered, so a later setGameObject call also redirects callbacks
     * that are still pending.
     */
    public static String gameObject = "LCP";
    public static String serverEndpoint = "https://iap-gateway.example";
    public static Context context;
    public static Activity activity;

    //单例获取接口
    public static IapUnityActivity getInstance() {
        if (unityActivity == null) {
            unityActivity = new IapUnityActivity();
        }
        return unityActivity;
    }

    //设置Unity的Gameobject名称
    public static void setGameObject(String value) {
        gameObject = value;
    }

    /**
     * 设置服务器地址
     */
    public static void setServerEndpoint(String serverEndpoint) {
        IapUnityActivity.serverEndpoint = serverEndpoint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Every field assigned below is derived from this activity, so UnityPlayer.currentActivity
        // must already be set when onCreate runs.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();
        // getIdentifier returns 0 when no string named application_id exists, and getString(0)
        // then throws Resources.NotFoundException, which aborts onCreate before Store gets an id.
        applicationId = activity.getResources().getString(activity.getResources().getIdentifier("application_id", "string", packageName));
        Store.getInstance().setApplicationId(applicationId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 设置PlayerToken
     */
    public static void setPlayerToken(String token) {
        Store.getInstance().setPlayerToken(token);
    }


    /**
     * 设置玩家ID
     */
    public static void setPlayerId(String playerId) {
        Store.getInstance().setPlayerId(playerId);
    }


    /**
     * 设置用户ID
     */
    public static void setUserId(String userId) {
        Store.getInstance().setUserId(userId);
    }

    /**
     * 初始化IAP服务
     */
    public static void init() {
        // Sends Store the id captured in onCreate again, so Store holds it at the moment init
        // registers the callbacks.
        Store.getInstance().setApplicationId(applicationId);
        Store.getInstance().init(UnityPlayer.currentActivity, new BuyCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "Store Buy onSuccess " + data);
                UnityPlayer.UnitySendMessage(gameObject, "OnBuyProductSuccess", data);
            }

            @Override
            public void onFailed(String data) {
                Log.d(TAG, "Store Buy onFailed " + data);
                UnityPlayer.UnitySendMessage(gameObject, "OnBuyProductFailed", data);
            }

            @Override
            public void onCancel(String data) {
                Log.d(TAG, "Store Buy onCancel " + data);
                UnityPlayer.UnitySendMessage(gameObject, "OnBuyProductCancel", data);
            }

            @Override
            public void onProcess() {
                Log.d(TAG, "Store Buy onProcess");
                // onProcess has no payload, and UnitySendMessage needs a string argument, so an
                // empty string is sent.
                UnityPlayer.UnitySendMessage(gameObject, "OnBuyProductProcess", "");
            }
        }, new ServiceCallback() {
            @Override
            public void onDisconnected() {
                Log.d(TAG, "Store Service onDisconnected");
                // Unity is only told that the connection dropped; clientConnect has to be called
                // again to reconnect.
                UnityPlayer.UnitySendMessage(gameObject, "OnServiceDisconnected", "");
            }
        });

    }

    /***
     *  连接到Store服务
     */
    public static void clientConnect() {
        Store.getInstance().clientConnect();
    }

    /***
     *  购买商品
     */
    public static void buy(String productId) {
        Store.getInstance().buy(productId);
    }

    /***
     *  处理交易
     */
    public static void transaction() {
        Store.getInstance().transaction();
    }

    /**
     * 查询可补发的商品
     */
    public static void queryRestore() {
        // Unity is only told when the query completes. The restorable data is read afterwards by
        // calling restore, which returns it synchronously.
        Store.getInstance().queryRestore(new QueryRestoreCallback() {
            @Override
            public void onComplete() {
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryRestoreComplete", "");
            }
        });
    }

    /**
     * 获取商品补发信息
     */
    public static String restore() {
        // Returns Store's string to the Unity caller unchanged, with no message involved.
        return Store.getInstance().restore();
    }

    /**
     * 添加商品信息
     *
     * @param sku 商品信息
     */
    public static void addProduct(String sku) {
        Store.getInstance().addProduct(sku);
    }

    /**
     * 获取商品信息
     */
    public static String getProduct(String sku) {
        return Store.getInstance().getProduct(sku);
    }


    /***
     *  查询商品信息
     */
    public static void queryProduct() {
        // Results reach Unity as up to three messages: success carries the products string
        // unchanged, failure carries the error text, and complete carries an empty string.
        Store.getInstance().queryProduct(new QueryProductCallback() {

            @Override
            public void onSuccess(String products) {
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryProductSuccess", products);
            }

            @Override
            public void onFailure(String error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryProductFailure", error);
            }

            @Override
            public void onComplete() {
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryProductComplete", "");
            }
        });
    }


}
