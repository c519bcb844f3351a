/*
 * Product query outcome as text, plus a separate completion signal.
 */
package com.ixlerel.android.iap;

public interface QueryProductCallback {
    void onSuccess(String products);

    void onFailure(String error);

    void onComplete();
}
