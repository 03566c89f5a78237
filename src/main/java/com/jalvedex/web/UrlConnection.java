/*
 * Holds the outcome of one web request: the response bytes and their length, a redirect URL, a
 * start time, and a weakly held delegate. Completion and failure callbacks go either to this
 * connection's own delegate or to the request's delegate. Delegates that implement
 * MainThreadCallback are posted to the handler thread when called off the main thread. setData
 * stores the response, may unwrap a composite JSON envelope, and writes the result to the
 * request's save file. getData reloads from that file when no bytes are held, and getBitmap
 * decodes the bytes into a static cache keyed by URL.
 */
package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlConnection {

  /**
   * Static cache shared by every connection in the process and keyed by the request URL string;
   * getCachedBitmap and getBitmap read it, and only getBitmap fills it.
   */
  public static BitmapCache BM_CACHE = new BitmapCache(10);

  protected UrlRequest request;
  protected URL redirectURL;
  /**
   * The delegate is held weakly, so a connection does not keep its listener alive; once it is
   * collected, getDelegate returns null and the fire methods do nothing.
   */
  protected WeakReference<Delegate> delegateRef;
  protected byte[] data;
  /**
   * setData sets this to the byte count it stores, or 0 for null; getData's reload from the save
   * file does not update it.
   */
  protected long dataLength;

  protected long startTime;

  public UrlConnection(UrlRequest request) {
    this(request, null);
  }

  public UrlConnection(UrlRequest request, Delegate delegate) {
    this.request = request;
    setDelegate(delegate);
    startTime = System.currentTimeMillis();
  }

  public UrlRequest getRequest() {
    return request;
  }

  public void setRequest(UrlRequest request) {
    this.request = request;
  }

  public URL getRedirectUrl() {
    return redirectURL;
  }

  public void setRedirectUrl(URL redirectUrl) {
    this.redirectURL = redirectUrl;
  }

  public byte[] getData() {
    // Lazy reload: when no bytes are held and the request names a save file, the file's contents
    // are read and kept in data, so later calls skip the file. This path needs a non-null request.
    if (data == null && request.getSaveFile() != null) {
      data = IOUtils.dataFromFile(request.getSaveFile());
    }
    return data;
  }

  public long getDataLength() {
    return dataLength;
  }

  public void setDataLength(long dataLength) {
    this.dataLength = dataLength;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setDelegate(Delegate delegate) {
    if (delegate != null) {
      delegateRef = new WeakReference<Delegate>(delegate);
    } else {
      delegateRef = null;
    }
  }

  public Delegate getDelegate() {
    return delegateRef != null ? delegateRef.get() : null;
  }

  public static interface Delegate {
    public void connectionFinished(@CheckForNull UrlConnection con);
    public void connectionFailed(@CheckForNull UrlConnection con, int code);
  }

  /**
   * Marker base: a delegate extending this also implements MainThreadCallback, so the delegate
   * methods below post its callbacks through ViewUtils.runInHandlerThread when called off the main
   * thread.
   */
  public static abstract class MainThreadDelegate implements Delegate, MainThreadCallback { }

  public void fireConnectionFailed(final int statusCode) {
    delegateConnectionFailed(this, getDelegate(), statusCode);
  }

  public void fireConnectionFinished() {
    delegateConnectionFinished(this, getDelegate());
  }

  /**
   * Notifies the request's delegate instead of this connection's own; with a null request nothing
   * happens, whereas fireConnectionFinishedToRequest logs that case.
   */
  public void fireConnectionFailedToRequest(final int statusCode) {
    if (request != null) {
      delegateConnectionFailed(this, request.getDelegate(), statusCode);
    }
  }

  public void fireConnectionFinishedToRequest() {
    if (request != null) {
      delegateConnectionFinished(this, request.getDelegate());
    } else {
      LogUtils.i("request is null??");
    }
  }

  public static void delegateConnectionFailed(@NonNull final UrlConnection con, @CheckForNull final Delegate delegate, final int statusCode) {
    if (delegate != null) {
      // Off the main thread, a MainThreadCallback delegate gets the callback posted and run later,
      // so this method returns before the callback runs; otherwise the delegate is called
      // synchronously on the current thread.
      if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
        ViewUtils.runInHandlerThread(new Runnable() {
          @Override
          public void run() {
            delegate.connectionFailed(con, statusCode);
          }
        });
      } else {
        delegate.connectionFailed(con, statusCode);
      }
    }
  }

  /**
   * Same dispatch rule as delegateConnectionFailed; a null delegate, including one already
   * collected from a weak reference, is skipped.
   */
  public static void delegateConnectionFinished(@NonNull final UrlConnection con, @CheckForNull final Delegate delegate) {
    if (delegate != null) {
      if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
        ViewUtils.runInHandlerThread(new Runnable() {
          @Override
          public void run() {
            delegate.connectionFinished(con);
          }
        });
      } else {
        delegate.connectionFinished(con);
      }
    }
  }

  public String toString() {
    return "UrlConnection{" +
           "_request=" + request +
           ", _redirectUri=" + redirectURL +
           ", _startTime=" + startTime +
           '}';
  }

  public void cancel() {
  }

  @CheckForNull
  public static Bitmap getCachedBitmap(String uri) {
    return BM_CACHE.get(uri);
  }

  @CheckForNull
  public static Bitmap getCachedBitmap(URL uri) {
    return BM_CACHE.get(uri.toString());
  }

  /**
   * Returns the cached bitmap for the request URL if one exists, else decodes getData and caches
   * the result. Empty or undecodable data gives null and caches nothing; any exception, such as
   * one from a null request or URL, also yields null.
   */
  public Bitmap getBitmap() {
    Bitmap bm = null;
    try {
      String key = request.getUrl().toString();
      bm = BM_CACHE.get(key);
      if (bm == null) {
        byte[] data = getData();
        if (data != null && data.length > 0) {
          bm = BitmapFactory.decodeByteArray(data, 0, data.length);
          if (bm != null) {
            BM_CACHE.put(key, bm);
          }
        }
      }
    } catch (Exception e) {
      bm = null;
    }
    return bm;
  }

  public void setData(byte[] bytes) {
    data = bytes;
    setDataLength(data == null ? 0 : data.length);
    // Only dispatchable requests are scanned: the bytes are read as UTF-8 text and checked for the
    // __COMPOSITE__ marker before any JSON parsing.
    if (request.isDispatchable() && data != null) {
      String strValue = LangUtils.utf8String(data, "");
      if (strValue.contains("__COMPOSITE__")) {
        JSONObject json = WebUtils.parseJsonObject(strValue);
        if (json != null) {
          // The response body is replaced by the string form of the __ORIGINAL__ value, or by an
          // empty string if that value is absent, and dataLength is updated to match, so getData
          // returns only that inner content.
          String content = LangUtils.toString(WebUtils.getJsonObject(json, "__ORIGINAL__"), "");
          // When the SDK value is 8 or above, each backslash-slash pair in the content becomes a
          // plain slash; an SDK string that cannot be parsed counts as 0 and skips this step.
          if (LangUtils.intValue(Build.VERSION.SDK, 0) >= 8) {
            content = content.replaceAll("\\\\/", "/");
          }
          data = LangUtils.getBytes(content);
          setDataLength(data.length);

          final int type = WebUtils.getJsonInt(json, "__COMPOSITE__");
          final JSONArray payloads = WebUtils.getJsonArray(json, "__PAYLOAD__");
          // Payloads go to SocialInternal on the handler thread. When __COMPOSITE__ is 1, the
          // whole __PAYLOAD__ array goes in one call; otherwise each element is passed as its own
          // array, and optJSONArray gives null for entries that are not arrays.
          ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
              if (type == 1) {
                SocialInternal.getInstance().handleResponse(payloads);
              } else {
                for (int i = 0; i < payloads.length(); i++) {
                  SocialInternal.getInstance().handleResponse(payloads.optJSONArray(i));
                }
              }
            }
          });
        }
      }
    }
    // This runs after any unwrapping, so the save file receives the rewritten content, and getData
    // can later reload exactly that.
    if (data != null && request.getSaveFile() != null) {
      IOUtils.writeBytesToFile(request.getSaveFile(), data);
    }
  }
}
