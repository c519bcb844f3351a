package com.ixlerel;

import android.os.Bundle;

/**
 * Base class of the plug-ins that follow the game activity's lifecycle.
 */
public class UnityActivityListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }
}
