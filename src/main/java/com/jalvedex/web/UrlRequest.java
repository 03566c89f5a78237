/*
 * Describes one web request: its URL, two integer type fields, cache and session flags, an
 * optional save file, POST parameters and timeouts. start queues the request in CacheManager's web
 * cache, through insertRequest when immediate and appendRequest otherwise. The delegate is held
 * weakly and is read by UrlConnection's fire...ToRequest methods. cancel clears the delegate and
 * then removes the request from the cache. UrlConnection.setData and getData use the save file and
 * the dispatchable flag.
 */
package com.jalvedex.web;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.Pair;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class UrlRequest {

  protected URL url;
  /**
   * requestType and connectionType are plain ints that are stored and returned; nothing in this
   * class interprets their values.
   */
  protected int requestType = 0;
  protected int connectionType = 0;
  protected boolean cacheable = false;
  protected boolean requireSid = true;
  /**
   * Held weakly, as in UrlConnection: the request does not keep its delegate alive, and
   * getDelegate returns null after collection or after cancel.
   */
  @CheckForNull protected WeakReference<UrlConnection.Delegate> delegateRef;
  protected File saveFile;
  protected boolean dispatchable = false;
  protected HashMap<String, Pair<Integer, Object>> postParams;

  public UrlRequest() {
  }

  public UrlRequest(@NonNull URL url, boolean cacheable) {
    this.url = url;
    this.cacheable = cacheable;
  }

  public URL getUrl() {
    return url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  public int getRequestType() {
    return requestType;
  }

  public void setRequestType(int requestType) {
    this.requestType = requestType;
  }

  public int getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(int connectionType) {
    this.connectionType = connectionType;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public void setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
  }

  public boolean isRequireSid() {
    return requireSid;
  }

  public void setRequireSid(boolean requireSid) {
    this.requireSid = requireSid;
  }

  public void setDelegate(@CheckForNull UrlConnection.Delegate delegate) {
    if (delegate == null) {
      delegateRef = null;
    } else {
      delegateRef = new WeakReference<UrlConnection.Delegate>(delegate);
    }
  }

  public File getSaveFile() {
    return saveFile;
  }

  public void setSaveFile(File saveFile) {
    this.saveFile = saveFile;
  }

  @CheckForNull
  public UrlConnection.Delegate getDelegate() {
    return delegateRef != null ? delegateRef.get() : null;
  }

  @NonNull
  @Override
  public String toString() {
    return "UrlRequest{" +
           "_url=" + (url == null ? null : url.getPath()) +
           ", _requestType=" + requestType +
           ", _connectionType=" + connectionType +
           ", _cacheable=" + cacheable +
           ", _requireSid=" + requireSid +
           ", _delegateRef=" + delegateRef +
           '}';
  }

  /**
   * The delegate is dropped before removal from the web cache. Even if removal throws, and the
   * error is only logged, UrlConnection's fire...ToRequest methods then find no delegate to call.
   */
  public void cancel() {
    setDelegate(null);
    try {
      CacheManager.getWebCache().removeRequest(this);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to cancel request");
    }
  }

  public void start(boolean immediate) {
    if (immediate) {
      CacheManager.getWebCache().insertRequest(this);
    } else {
      CacheManager.getWebCache().appendRequest(this);
    }
  }

  /**
   * Type tags stored with each POST parameter; the two-argument addPostParam uses FIELD_STRING.
   */
  public static final int FIELD_STRING = 0;
  public static final int FIELD_CACHE_URL = 1;
  public static final int FIELD_BYTES = 2;

  public void addPostParam(@CheckForNull final String name, @CheckForNull final String param) {
    addPostParam(name, param, FIELD_STRING);
  }

  /**
   * A null name or a null value is dropped silently. The map is created on first use, so
   * postParams stays null for requests without parameters, and a repeated name replaces the
   * earlier value and type.
   */
  public void addPostParam(@CheckForNull final String name, @CheckForNull final Object param, final int type) {
    if (name != null && param != null) {
      if (postParams == null) {
        postParams = new HashMap<String, Pair<Integer, Object>>();
      }
      postParams.put(name, new Pair<Integer, Object>(type, param));
    }
  }

  public void setDispatchable(boolean dispatchable) {
    this.dispatchable = dispatchable;
  }

  public boolean isDispatchable() {
    return dispatchable;
  }

  public boolean isExpired() {
    return false;
  }

  /**
   * Connection timeout in milliseconds, -1 meaning unspecified.
   */
  public int connectTimeout = -1;

  /**
   * Read timeout in milliseconds, -1 meaning unspecified.
   */
  public int readTimeout = -1;
}
