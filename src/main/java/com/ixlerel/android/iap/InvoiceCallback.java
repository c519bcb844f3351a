/*
 * Invoice outcome: JSON text on success, a product id on failure.
 */
package com.ixlerel.android.iap;

public interface InvoiceCallback {
    void onSuccess(String invoiceJson);

    void onFailed(String productId);
}
