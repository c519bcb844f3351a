package com.ixlerel.android.model;

/**
 * The purchase record sent to the payment gateway as JSON; the field names are its keys.
 */
public class IapProduct {
    public String aid;
    public String pid;
    public String sid;
    public String user_id;
    public String bundle_name;
    public String product_id;
    public long price;
    public String currency;
    public int store;
    public String order_id;
    public long invoice_time;
    public String receipt;
    public String purchase_token;
}
