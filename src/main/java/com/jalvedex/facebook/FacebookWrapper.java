/*
 * Offers static Facebook entry points that do nothing as written: initialize, login and logout
 * return at once, isSessionValid always returns false, and getAccessToken and getAppId always
 * return null.
 */
package com.jalvedex.facebook;

import android.app.Activity;
import android.content.Context;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class FacebookWrapper {
  private FacebookWrapper() {
  }

  public static void initialize(@NonNull Context ctx) {

  }

  public static void login(@CheckForNull Activity activity) {

  }

  public static void logout() {

  }

  public static boolean isSessionValid() {
    return false;
  }

  @CheckForNull
  public static String getAccessToken() {
    return null;
  }

  @CheckForNull
  public static String getAppId() {
    return null;
  }
}
