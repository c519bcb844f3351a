/*
 * Single no-argument signal that a restore query has finished.
 */
package com.ixlerel.android.iap;

public interface QueryRestoreCallback {
    void onComplete();
}
