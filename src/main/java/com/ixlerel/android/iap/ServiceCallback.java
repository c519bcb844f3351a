/*
 * Single no-argument notice that a connection was lost.
 */
package com.ixlerel.android.iap;

public interface ServiceCallback {
    void onDisconnected();
}
