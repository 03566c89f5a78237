/*
 * Provides static Zong payment hooks with SUPPORT_ZONG fixed at false; start,
 * runZongPaymentActivity and initPaymentState do nothing, and both mode checks always return
 * false.
 */
package com.jalvedex.payment;

import android.app.Activity;

import com.jalvedex.web.WebViewController;

public class ZongWrapper {
  public static final boolean SUPPORT_ZONG = false;

  private static boolean isSimulationMode() {
    return false;
  }

  private static boolean isDebugMode() {
    return false;
  }

  private static void initPaymentState() {

  }

  public static void start(final Activity activity, final WebViewController controller,
      final String data) {
  }

  public static void runZongPaymentActivity(Activity activity) {

  }
}
