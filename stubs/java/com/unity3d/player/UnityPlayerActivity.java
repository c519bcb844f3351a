/*
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is the host and is not part of this
 * project). Like Unity's, it makes itself UnityPlayer.currentActivity when it is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
