/*
 * Exposes static methods that let Unity configure, create and drive one shared RudderClient, and
 * reports results back to a Unity GameObject through UnitySendMessage. Callers store the data
 * plane URL and write key, either directly or through an initialize method, and initialization
 * builds the client from those shared static fields. Every tracking method then checks that the
 * client exists before forwarding to it. Property and trait payloads arrive as JSON strings and
 * are converted into RudderProperty or RudderTraits maps. Failures are logged and, when a target
 * object name is set, sent to Unity as OnRudderError.
 */
package com.ixlerel.android.rudder;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rudderstack.android.sdk.core.RudderClient;
import com.rudderstack.android.sdk.core.RudderConfig;
import com.rudderstack.android.sdk.core.RudderProperty;
import com.rudderstack.android.sdk.core.RudderTraits;
import com.unity3d.player.UnityPlayer;

/**
 * Rudder SDK를 위한 Unity-Android 브릿지 클래스
 * Unity에서 Rudder SDK 기능을 사용할 수 있도록 Java 메서드를 제공합니다.
 */
public class RudderUnityActivity {
    /**
     * Log tag for every Log call in the class; it is public and non-final, so reassigning it
     * changes all later log lines.
     */
    public static String TAG = "[SDK]Rudder";
    
    /**
     * Stays null until an initialization call succeeds; checkInitialized and isRudderInitialized
     * treat null as not ready, and each successful initialization replaces it with whatever
     * getInstance returns.
     */
    private static RudderClient rudderClient;
    /**
     * Read by both initialization paths at the moment they run; changing it later does not affect
     * a client that already exists until an initialize method runs again.
     */
    private static String dataPlaneUrl;
    private static String writeKey;
    /**
     * Receiver name for all Unity callbacks; a null or empty value turns every callback into a
     * no-op, though the log lines are still written.
     */
    public static String gameObject = "LCP";

    /**
     * Unity 게임오브젝트를 설정합니다.
     * @param newGameObject Unity 스크립트가 첨부된 게임오브젝트의 이름
     */
    public static void setGameObject(String newGameObject)
    {
        gameObject = newGameObject;
    }

    /**
     * Rudder SDK 설정값을 업데이트합니다.
     * @param url DataPlane URL
     * @param key Write Key
     */
    public static void setRudderConfig(String url, String key) {
        // Both fields are replaced together, null included, and only the URL goes to the log while
        // the key is left out.
        dataPlaneUrl = url;
        writeKey = key;
        Log.d(TAG, "Rudder 설정 업데이트: URL=" + url);
    }

    /**
     * DataPlane URL을 설정합니다.
     * @param url DataPlane URL
     */
    public static void setDataPlaneUrl(String url) {
        dataPlaneUrl = url;
        Log.d(TAG, "DataPlane URL 업데이트: " + url);
    }

    /**
     * Write Key를 설정합니다.
     * @param key Write Key
     */
    public static void setWriteKey(String key) {
        // The key itself is never written to the log, only the fact that it changed.
        writeKey = key;
        Log.d(TAG, "Write Key 업데이트");
    }

    /**
     * 현재 설정된 DataPlane URL을 반환합니다.
     * @return DataPlane URL
     */
    public static String getDataPlaneUrl() {
        return dataPlaneUrl;
    }

    /**
     * 현재 설정된 Write Key를 반환합니다.
     * @return Write Key
     */
    public static String getWriteKey() {
        return writeKey;
    }

    /**
     * Rudder SDK를 초기화합니다.
     * 설정값이 있는 경우에만 초기화를 수행합니다.
     */
    private static void initializeRudderSDK() {
        // If either value is null or empty, the method stops before touching the client, so any
        // previously created rudderClient is kept unchanged.
        if (writeKey == null || writeKey.isEmpty() || 
            dataPlaneUrl == null || dataPlaneUrl.isEmpty()) {
            Log.w(TAG, "Rudder SDK 초기화 실패 - 설정값이 없음");
            sendUnityCallback("OnRudderError", "Rudder SDK 초기화 실패 - 설정값이 없음");
            return;
        }
        
        try {
            // Uses the Unity player's current Activity as the Context, and turns on lifecycle
            // tracking and screen view recording for every client created here.
            rudderClient = RudderClient.getInstance(
                UnityPlayer.currentActivity,
                writeKey,
                new RudderConfig.Builder()
                    .withDataPlaneUrl(dataPlaneUrl)
                    .withTrackLifecycleEvents(true)
                    .withRecordScreenViews(true)
                    .build()
            );
            Log.d(TAG, "Rudder SDK 초기화 완료 - URL: " + dataPlaneUrl);
            // The "true" payload reaches Unity only when gameObject is set.
            sendUnityCallback("OnRudderInitialized", "true");
        } catch (Exception e) {
            // If getInstance throws, the assignment never happens, so rudderClient keeps its
            // earlier value, which may still be null.
            String errorMsg = "Rudder SDK 초기화 실패: " + e.getMessage();
            Log.e(TAG, errorMsg);
            sendUnityCallback("OnRudderError", errorMsg);
        }
    }

    /**
     * Unity에서 호출되는 Rudder SDK 수동 초기화 메서드
     * @param url DataPlane URL
     * @param key Write Key
     */
    public static void initializeRudder(String url, String key) {
        // The config must be stored first, because initializeRudderSDK reads the static fields
        // rather than these parameters.
        setRudderConfig(url, key);
        initializeRudderSDK();
        Log.d(TAG, "Unity에서 Rudder SDK 수동 초기화 완료");
    }

    /**
     * Android에서 Context와 함께 Rudder SDK 초기화
     * @param context Android Context
     * @param url DataPlane URL  
     * @param key Write Key
     */
    public static void initializeRudderWithContext(Context context, String url, String key) {
        setRudderConfig(url, key);
        initializeRudderSDKWithContext(context);
        Log.d(TAG, "Android Context로 Rudder SDK 초기화 완료");
    }

    /**
     * Android Context를 사용한 Rudder SDK 초기화
     * @param context Android Context
     */
    private static void initializeRudderSDKWithContext(Context context) {
        // Performs the same check as the Activity path but sends no OnRudderError callback, only a
        // warning log, so Android callers have to use isRudderInitialized to find out whether it
        // worked.
        if (writeKey == null || writeKey.isEmpty() || 
            dataPlaneUrl == null || dataPlaneUrl.isEmpty()) {
            Log.w(TAG, "Rudder SDK 초기화 실패 - 설정값이 없음");
            return;
        }
        
        try {
            // Takes the Context the caller passes in instead of UnityPlayer.currentActivity, with
            // builder settings identical to the other path.
            rudderClient = RudderClient.getInstance(
                context,
                writeKey,
                new RudderConfig.Builder()
                    .withDataPlaneUrl(dataPlaneUrl)
                    .withTrackLifecycleEvents(true)
                    .withRecordScreenViews(true)
                    .build()
            );
            Log.d(TAG, "Rudder SDK 초기화 완료 - URL: " + dataPlaneUrl);
        } catch (Exception e) {
            String errorMsg = "Rudder SDK 초기화 실패: " + e.getMessage();
            // Unlike the Activity path, this logs the stack trace and sends nothing to Unity.
            Log.e(TAG, errorMsg, e);
        }
    }

    /**
     * Rudder SDK가 초기화되었는지 확인합니다.
     * @return 초기화 여부
     */
    public static boolean isRudderInitialized() {
        // Becomes true after any successful initialization and stays true afterwards, since reset
        // and the other methods never clear the field.
        return rudderClient != null;
    }

    /**
     * 현재 RudderClient 인스턴스를 반환합니다.
     * @return RudderClient 인스턴스
     */
    public static RudderClient getRudderClient() {
        return rudderClient;
    }

    // ================================
    // Unity에서 호출할 Rudder 메서드들
    // ================================

    /**
     * 기본적인 이벤트를 추적합니다.
     * @param eventName 이벤트 이름
     */
    public static void track(String eventName) {
        // Guard shared by every tracking method: when no client exists, checkInitialized has
        // already logged and sent OnRudderError, so the method just returns.
        if (!checkInitialized()) return;
        
        try {
            rudderClient.track(eventName);
            Log.d(TAG, "Event tracked: " + eventName);
        } catch (Exception e) {
            // Exceptions thrown by the client go through handleError with the method name as a
            // prefix, producing a message such as "track 실패: <message>".
            handleError("track", e);
        }
    }

    /**
     * 속성이 있는 이벤트를 추적합니다.
     * @param eventName 이벤트 이름
     * @param propertiesJson JSON 형태의 속성 데이터
     */
    public static void trackWithProperties(String eventName, String propertiesJson) {
        if (!checkInitialized()) return;
        
        try {
            // Parsing never throws to this caller; malformed JSON yields an empty RudderProperty,
            // so the event is still tracked, only without properties.
            RudderProperty properties = parseJsonToRudderProperty(propertiesJson);
            rudderClient.track(eventName, properties);
            Log.d(TAG, "Event tracked with properties: " + eventName);
        } catch (Exception e) {
            handleError("trackWithProperties", e);
        }
    }

    /**
     * 사용자 ID를 설정합니다.
     * @param userId 사용자 ID
     */
    public static void identify(String userId) {
        if (!checkInitialized()) return;
        
        try {
            rudderClient.identify(userId);
            Log.d(TAG, "User identified: " + userId);
        } catch (Exception e) {
            handleError("identify", e);
        }
    }

    /**
     * 사용자 ID와 특성을 설정합니다.
     * @param userId 사용자 ID
     * @param traitsJson JSON 형태의 사용자 특성 데이터
     */
    public static void identifyWithTraits(String userId, String traitsJson) {
        if (!checkInitialized()) return;
        
        try {
            RudderTraits traits = parseJsonToRudderTraits(traitsJson);
            // Uses the identify overload that also takes options and passes null for them.
            rudderClient.identify(userId, traits, null);
            Log.d(TAG, "User identified with traits: " + userId);
        } catch (Exception e) {
            handleError("identifyWithTraits", e);
        }
    }

    /**
     * 화면 추적을 수행합니다.
     * @param screenName 화면 이름
     */
    public static void screen(String screenName) {
        if (!checkInitialized()) return;
        
        try {
            rudderClient.screen(screenName);
            Log.d(TAG, "Screen tracked: " + screenName);
        } catch (Exception e) {
            handleError("screen", e);
        }
    }

    /**
     * 화면 추적을 수행합니다. (속성 포함)
     * @param screenName 화면 이름
     * @param propertiesJson JSON 형태의 속성 데이터
     */
    public static void screenWithProperties(String screenName, String propertiesJson) {
        if (!checkInitialized()) return;
        
        try {
            RudderProperty properties = parseJsonToRudderProperty(propertiesJson);
            rudderClient.screen(screenName, properties);
            Log.d(TAG, "Screen tracked with properties: " + screenName);
        } catch (Exception e) {
            handleError("screenWithProperties", e);
        }
    }

    /**
     * 화면 추적을 수행합니다. (카테고리 포함)
     * @param screenName 화면 이름
     * @param category 카테고리
     * @param propertiesJson JSON 형태의 속성 데이터
     */
    public static void screenWithCategory(String screenName, String category, String propertiesJson) {
        if (!checkInitialized()) return;
        
        try {
            RudderProperty properties = parseJsonToRudderProperty(propertiesJson);
            // Passes the category and the parsed properties, with null for the options argument.
            rudderClient.screen(screenName, category, properties, null);
            Log.d(TAG, "Screen tracked with category: " + screenName + " (" + category + ")");
        } catch (Exception e) {
            handleError("screenWithCategory", e);
        }
    }

    /**
     * 그룹 추적을 수행합니다.
     * @param groupId 그룹 ID
     */
    public static void group(String groupId) {
        if (!checkInitialized()) return;
        
        try {
            rudderClient.group(groupId);
            Log.d(TAG, "Group tracked: " + groupId);
        } catch (Exception e) {
            handleError("group", e);
        }
    }

    /**
     * 그룹 추적을 수행합니다. (특성 포함)
     * @param groupId 그룹 ID
     * @param traitsJson JSON 형태의 그룹 특성 데이터
     */
    public static void groupWithTraits(String groupId, String traitsJson) {
        if (!checkInitialized()) return;
        
        try {
            RudderTraits traits = parseJsonToRudderTraits(traitsJson);
            // Traits come from the same JSON conversion as identifyWithTraits, so bad JSON still
            // sends the group call with empty traits.
            rudderClient.group(groupId, traits);
            Log.d(TAG, "Group tracked with traits: " + groupId);
        } catch (Exception e) {
            handleError("groupWithTraits", e);
        }
    }

    /**
     * 사용자 별칭을 설정합니다.
     * @param newId 새로운 별칭 ID
     */
    public static void alias(String newId) {
        if (!checkInitialized()) return;
        
        try {
            rudderClient.alias(newId);
            Log.d(TAG, "Alias set: " + newId);
        } catch (Exception e) {
            handleError("alias", e);
        }
    }

    /**
     * 세션을 리셋합니다.
     */
    public static void reset() {
        if (!checkInitialized()) return;
        
        try {
            // Only the client is reset; rudderClient stays non-null, so later calls keep working
            // without another initialization.
            rudderClient.reset();
            Log.d(TAG, "Rudder session reset");
        } catch (Exception e) {
            handleError("reset", e);
        }
    }

    /**
     * 대기 중인 이벤트를 즉시 전송합니다.
     */
    public static void flush() {
        if (!checkInitialized()) return;
        
        try {
            rudderClient.flush();
            Log.d(TAG, "Rudder events flushed");
        } catch (Exception e) {
            handleError("flush", e);
        }
    }

    /**
     * 사용자가 이벤트 전송을 거부했는지 설정합니다.
     * @param optOut 전송 거부 여부
     */
    public static void optOut(boolean optOut) {
        if (!checkInitialized()) return;
        
        try {
            // The flag goes straight to the client, so calling with false reverses an earlier
            // true.
            rudderClient.optOut(optOut);
            Log.d(TAG, "Rudder opt-out set to: " + optOut);
        } catch (Exception e) {
            handleError("optOut", e);
        }
    }

    // ================================
    // 유틸리티 메서드들
    // ================================

    /**
     * Rudder 클라이언트 초기화 상태를 확인합니다.
     * @return 초기화 여부
     */
    private static boolean checkInitialized() {
        // Sends an OnRudderError callback on every failed check, so several calls made before
        // initialization produce one callback each.
        if (rudderClient == null) {
            String errorMsg = "RudderClient가 초기화되지 않음";
            Log.e(TAG, errorMsg);
            sendUnityCallback("OnRudderError", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 에러 처리 및 Unity 콜백 전송
     * @param methodName 메서드 이름
     * @param exception 예외
     */
    private static void handleError(String methodName, Exception exception) {
        // String concatenation turns a null exception message into the text "null", so the
        // callback always carries the method name.
        String errorMsg = methodName + " 실패: " + exception.getMessage();
        Log.e(TAG, errorMsg, exception);
        sendUnityCallback("OnRudderError", errorMsg);
    }

    /**
     * Unity로 메시지를 전송합니다.
     * @param method 콜백 메서드 이름
     * @param data 전송할 데이터
     */
    private static void sendUnityCallback(String method, String data) {
        try {
            // The name check keeps UnitySendMessage from being called with no target.
            if (gameObject != null && !gameObject.isEmpty()) {
                UnityPlayer.UnitySendMessage(gameObject, method, data);
                Log.d(TAG, "Unity callback sent: " + method + " -> " + data);
            }
        } catch (Exception e) {
            // Catching here stops error reporting from throwing into its callers, which matters
            // because handleError and checkInitialized call this while they are handling a
            // failure.
            Log.e(TAG, "Unity 콜백 전송 실패: " + e.getMessage());
        }
    }

    /**
     * JSON 문자열을 RudderProperty로 변환합니다.
     * @param jsonString JSON 문자열
     * @return RudderProperty 객체
     */
    private static RudderProperty parseJsonToRudderProperty(String jsonString) {
        RudderProperty properties = new RudderProperty();
        
        // Null, empty or whitespace-only input returns an empty property set rather than an error.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return properties;
        }
        
        try {
            // A top-level value that is not an object, such as "[1,2]", makes getAsJsonObject
            // throw, and the catch below then returns the still-empty map.
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            for (String key : jsonObject.keySet()) {
                JsonElement value = jsonObject.get(key);
                if (value.isJsonPrimitive()) {
                    // Booleans are stored as Boolean, numbers through the branch below, and every
                    // other primitive, meaning strings, as String.
                    if (value.getAsJsonPrimitive().isBoolean()) {
                        properties.put(key, value.getAsBoolean());
                    } else if (value.getAsJsonPrimitive().isNumber()) {
                        // Whole numbers that fit an int stay Integer; intValueExact throws for a
                        // fraction or a larger number, which is then stored as Double.
                        try {
                            properties.put(key, value.getAsBigDecimal().intValueExact());
                        } catch (ArithmeticException exception) {
                            properties.put(key, value.getAsDouble());
                        }
                    } else {
                        properties.put(key, value.getAsString());
                    }
                } else if (value.isJsonNull()) {
                    // A JSON null is stored as a null value, so the key is still present in the
                    // result.
                    properties.put(key, null);
                } else {
                    // Nested objects and arrays are not flattened but stored as their JSON text;
                    // for example, {"items":[1,2]} puts the string "[1,2]" under items.
                    properties.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // The error is logged only, with no Unity callback, and the caller receives whatever
            // entries were put before the failure.
            Log.e(TAG, "JSON 파싱 실패: " + e.getMessage());
        }
        
        return properties;
    }

    /**
     * JSON 문자열을 RudderTraits로 변환합니다.
     * @param jsonString JSON 문자열
     * @return RudderTraits 객체
     */
    private static RudderTraits parseJsonToRudderTraits(String jsonString) {
        // Follows exactly the same conversion rules as parseJsonToRudderProperty, but fills a
        // RudderTraits object, so any change to one parser probably belongs in both.
        RudderTraits traits = new RudderTraits();
        
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return traits;
        }
        
        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            for (String key : jsonObject.keySet()) {
                JsonElement value = jsonObject.get(key);
                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isBoolean()) {
                        traits.put(key, value.getAsBoolean());
                    } else if (value.getAsJsonPrimitive().isNumber()) {
                        try {
                            traits.put(key, value.getAsBigDecimal().intValueExact());
                        } catch (ArithmeticException exception) {
                            traits.put(key, value.getAsDouble());
                        }
                    } else {
                        traits.put(key, value.getAsString());
                    }
                } else if (value.isJsonNull()) {
                    traits.put(key, null);
                } else {
                    // As with properties, nested objects and arrays end up as their JSON text
                    // rather than as structured trait values.
                    traits.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "JSON 파싱 실패: " + e.getMessage());
        }
        
        return traits;
    }

    /**
     * 디바이스 정보를 반환합니다.
     * @return 디바이스 모델과 OS 버전
     */
    public static String getDeviceInfo() {
        // Reads the values again on every call and joins them in the form "<model> / <release>".
        return Build.MODEL + " / " + Build.VERSION.RELEASE;
    }

    /**
     * SDK 버전 정보를 반환합니다.
     * @return SDK 버전
     */
    public static String getSdkVersion() {
        // Returns a fixed literal that is set here, not read from the RudderStack library.
        return "RudderStack Unity Bridge v1.0.0";
    }
}
