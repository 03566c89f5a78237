/*
 * Exposes static PayPal entry points that do nothing as written: getPaymentButton returns null,
 * and initialize, showCheckoutButton, showPayment, hideButton and onActivityFinished return
 * without effect.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalvedex.web.PPYWebView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class PaypalWrapper {
  /**
   * Private constructor, so callers use only the static methods.
   */
  private PaypalWrapper() {
  }

  public static void initialize(final Context ctx) {
  }

  public static Button getPaymentButton(final Activity activity, final int style,
      final int serviceType) {
    // No button is created here, so callers must handle null.
    return null;
  }

  public static void showCheckoutButton(@CheckForNull PPYWebView webView, int style, int x, int y,
      String data) {

  }

  public static void showPayment(final Activity activity, final float amount,
      final String currencyCode) {
  }

  public static void hideButton(View button) {

  }

  public static void onActivityFinished(int resultCode, Intent data) {

  }

}
