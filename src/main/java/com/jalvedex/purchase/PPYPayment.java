/*
 * Describes one purchase. Its name, description, price, payload and delegate are fixed at
 * construction. The icon, transaction id and receipt are mutable through plain setters that
 * perform no checks.
 */
package com.jalvedex.purchase;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * An in-app purchase of an item for papayas; the server's transaction id and receipt are set on
 * success.
 */
public class PPYPayment {
    private final String name;
    private final String description;
    /**
     * Price in papayas, stored as given with no range check.
     */
    private final int papayas;
    /**
     * Kept by reference, so later changes to the JSONObject show through getPayload.
     */
    private final JSONObject payload;
    private final PPYPaymentDelegate delegate;
    /**
     * Stays 0 until setIconID is called. iconID, iconDrawable and iconURL are independent, and
     * setting one does not clear the others.
     */
    private int iconID;
    private Drawable iconDrawable;
    private String iconURL;
    /**
     * Both this and receipt stay null until set; nothing in this class sets them.
     */
    private String transactionID;
    private String receipt;

    public PPYPayment(String name, String description, int papayas, JSONObject payload, PPYPaymentDelegate delegate) {
        this.name = name;
        this.description = description;
        this.papayas = papayas;
        this.payload = payload;
        this.delegate = delegate;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPapayas() {
        return papayas;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public PPYPaymentDelegate getDelegate() {
        return delegate;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
