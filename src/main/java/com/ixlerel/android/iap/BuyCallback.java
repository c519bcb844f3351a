/*
 * Outcomes of a purchase; only onProcess carries no text.
 */
package com.ixlerel.android.iap;

public interface BuyCallback {
    void onSuccess(String data);

    void onFailed(String data);

    void onCancel(String data);

    void onProcess();
}
