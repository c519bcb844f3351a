/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is the host and is not part of this project).
 * It keeps the current activity and logs each message meant for a GameObject, one line per message
 * under the tag "Unity": gameObject.method(data).
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String data) {
        Log.i(TAG, gameObject + "." + method + "(" + data + ")");
    }
}
