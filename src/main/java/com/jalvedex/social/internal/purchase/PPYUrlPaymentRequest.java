/*
 * Builds an encrypted in-app purchase request for one PPYPayment and reports the server's answer
 * to a PPYPaymentDelegate. The constructor packs the payment into JSON, then encrypts and
 * URL-encodes it into json_iap?x=. The connection callbacks decrypt the reply and call
 * onPaymentFinished or onPaymentFailed.
 */
package com.jalvedex.social.internal.purchase;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

public class PPYUrlPaymentRequest extends UrlRequest implements UrlConnection.Delegate, MainThreadCallback {
    private PPYPayment payment;
    private PPYPaymentDelegate delegate;
    private long startTime = System.currentTimeMillis();

    public PPYUrlPaymentRequest(PPYPayment p, PPYPaymentDelegate delegate) {
        payment = p;
        this.delegate = delegate;
        // A null delegate falls back to the one held by the payment.
        if (this.delegate == null) {
            this.delegate = p.getDelegate();
        }
        setCacheable(false);
        setDispatchable(true);
        setRequireSid(true);
        setDelegate(this);
        StringBuilder b = new StringBuilder("json_iap?x=");
        JSONObject j = new JSONObject();
        try {
            j.put("name", payment.getName());
            j.put("desc", payment.getDescription());
            j.put("ppys", payment.getPapayas());
            if (payment.getPayload() != null)  {
                j.put("payload", payment.getPayload().toString());
            }
            // The current time in whole seconds, cast to int.
            j.put("secret", (int)(System.currentTimeMillis()/1000.0));
        } catch (Exception e) {
            // If a put throws, the URL is still built from whatever fields were added before it.
            LogUtils.e("Failed to construct payment request: " + e);
        }
        b.append(Uri.encode(WebUtils.encrypt(j.toString())));
        url = WebUtils.createURL(b.toString());
        startTime = System.currentTimeMillis();
    }

    /**
     * Indicate whether the request is expired
     */
    public boolean isExpired() {
        // True once more than 15000 ms have passed since the constructor finished; at exactly
        // 15000 ms it is still false.
        return (System.currentTimeMillis() - startTime) > 15000;
    }

    @Override
    public void connectionFailed(UrlConnection connection, int statusCode) {
        if (delegate != null) {
            // The HTTP status code is not forwarded, and the error code is 0 here.
            delegate.onPaymentFailed(payment, 0, "Failed to finish payment");
        }
    }

    @Override
    public void connectionFinished(UrlConnection connection) {
        if (delegate != null) {
            try {
                String encryptData = LangUtils.utf8String(connection.getData(), null);
                String data = WebUtils.decrypt(encryptData);
                JSONObject json = WebUtils.parseJsonObject(data);
                int status = json.optInt("status", 0);
                // Any positive status counts as success. A missing status reads as 0 and goes to
                // the failure branch with the server's error text or a default message.
                if (status > 0) {
                    payment.setTransactionID(json.optString("tid", null));
                    payment.setReceipt(json.optString("receipt", null));
                    delegate.onPaymentFinished(payment);
                } else {
                    delegate.onPaymentFailed(payment, status, json.optString("error", "Invalid server response"));
                }
            } catch (Exception e) {
                LogUtils.w(e, "Failed to process");
                delegate.onPaymentFailed(payment, 0, "Internal error: "+e);
            }
        }
    }
}
