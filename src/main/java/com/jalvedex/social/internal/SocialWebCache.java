/*
 * Extends WebCache so that a login request is started on demand and retried with a growing delay.
 * tryLogin creates at most one UrlLoginRequest at a time, held in loginRequest; connectionFinished
 * and connectionFailed recognise it by identity, clear it, and then either reset or double
 * loginInterval. Every queue change and connection callback ends by calling poll() on the cache.
 */
package com.jalvedex.social.internal;

import android.content.Context;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.web.UrlLoginRequest;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.util.List;

public class SocialWebCache extends WebCache {
  private static final int DEFAULT_LOGIN_INTERVAL = 1500; // 1.5s
  private int loginInterval = DEFAULT_LOGIN_INTERVAL;

  public SocialWebCache(String cacheDirName, Context context) {
    super(cacheDirName, context);
  }

  @Override
  public boolean encapsulateHttpInTcp(){
    return false;
  }
  
  /**
   * Doubles only while the result stays under 45000 ms. From 1500 the steps are 3000, 6000, 12000
   * and 24000; the next, 48000, would pass the bound, so 24000 is the largest value reached.
   */
  private void increaseLoginInterval() {
    if (loginInterval * 2 < 45 * 1000) // at most 45s delay
      loginInterval *= 2;
  }

  private UrlLoginRequest loginRequest;

  /**
   * While a login is pending it only polls. With no network and a known context, it hands itself
   * to postDelayed with the current interval, doubles the interval, and returns before poll(). A
   * null context skips the network check and logs in directly.
   */
  public synchronized void tryLogin() {
    if (loginRequest == null) {
      Context c = Papaya.getApplicationContext();
      if (c != null && !SysUtils.isNetworkAvailable(c)) {
        ViewUtils.postDelayed(new Runnable() {
          public void run() {
            tryLogin();
          }
        }, loginInterval);
        increaseLoginInterval();
        return;
      }
      loginRequest = new UrlLoginRequest();
      loginRequest.start(true);
      if (PPYActivityManager.getActiveActivity() != null) {
        ViewUtils.showToast(Papaya.getString("base_login"), Toast.LENGTH_LONG);
      }
    }
    poll();
  }

  @Override
  public void appendRequest(UrlRequest request) {
    super.appendRequest(request);
    poll();
  }

  @Override
  public void appendRequests(List<UrlRequest> requests) {
    super.appendRequests(requests);
    poll();
  }

  @Override
  public void insertRequest(UrlRequest request) {
    super.insertRequest(request);
    poll();
  }

  @Override
  public void insertRequests(List<UrlRequest> requests) {
    super.insertRequests(requests);
    poll();
  }

  @Override
  public boolean removeRequest(UrlRequest request) {
    boolean ret = super.removeRequest(request);
    poll();
    return ret;
  }

  @Override
  public void connectionFinished(UrlConnection connection) {
    // Matched by reference, so only the exact request object made in tryLogin resets the delay to
    // 1500 ms.
    if (connection.getRequest() == loginRequest) {
      loginRequest = null;
      loginInterval = DEFAULT_LOGIN_INTERVAL;
    }
    super.connectionFinished(connection);
    poll();
  }

  @Override
  public void connectionFailed(UrlConnection connection, int statusCode) {
    if (connection.getRequest() == loginRequest) {
      loginRequest = null;
      // The interval is doubled before scheduling, so a first failure retries after 3000 ms, not
      // 1500.
      increaseLoginInterval();
      ViewUtils.postDelayed(new Runnable() {
        public void run() {
          tryLogin();
        }
      }, loginInterval);
    }
    super.connectionFailed(connection, statusCode);
    poll();
  }

  public boolean isLoggingIn() {
    return loginRequest != null;
  }
}
