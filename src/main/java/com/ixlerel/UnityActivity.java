/*
 * Extends Unity's player activity so each listener in a fixed array follows the game's create and
 * destroy. Listeners run after the base onCreate and before the base onDestroy, so they always
 * work on a live activity.
 */
package com.ixlerel;

import android.os.Bundle;

import com.ixlerel.android.iap.IapUnityActivity;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player activity, which hands its lifecycle on to the plug-ins.
 */
public class UnityActivity extends UnityPlayerActivity {
    private final UnityActivityListener[] listeners = {IapUnityActivity.getInstance()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (UnityActivityListener listener : listeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        for (UnityActivityListener listener : listeners) {
            listener.onDestroy();
        }
        super.onDestroy();
    }
}
