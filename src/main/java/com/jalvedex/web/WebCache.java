package com.jalvedex.web;

import android.content.Context;
import android.net.Uri;

import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.Pair;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Queue of web requests fetched over HTTP on worker threads, at most K_HTTP_CONNECTION_MAX at a
 * time. Cacheable responses are kept as files in a folder under the context's cache dir.
 */
public class WebCache implements UrlConnection.Delegate {
  /** Status passed to connectionFailed when there is no HTTP status (expiry, I/O error). */
  public static final int STATUS_NONE = -1;

  private final File cacheDir;
  private final LinkedList<UrlRequest> queue = new LinkedList<UrlRequest>();
  private final List<UrlRequest> running = new ArrayList<UrlRequest>();

  public WebCache(String cacheDirName, Context context) {
    cacheDir = new File(context.getCacheDir(), cacheDirName);
    cacheDir.mkdirs();
  }

  public boolean encapsulateHttpInTcp() {
    return false;
  }

  public File getCacheDir() {
    return cacheDir;
  }

  public synchronized void insertRequest(UrlRequest request) {
    queue.addFirst(request);
  }

  public synchronized void insertRequests(List<UrlRequest> requests) {
    queue.addAll(0, requests);
  }

  public synchronized void appendRequest(UrlRequest request) {
    queue.addLast(request);
  }

  public synchronized void appendRequests(List<UrlRequest> requests) {
    queue.addAll(requests);
  }

  /** Removes a queued request; one already being fetched is not stopped. */
  public synchronized boolean removeRequest(UrlRequest request) {
    return queue.remove(request);
  }

  /** Forgets every queued request (the cache is being dropped). */
  public synchronized void clear() {
    queue.clear();
  }

  /**
   * Drops expired requests (reported as failed) and starts queued ones while fewer than
   * K_HTTP_CONNECTION_MAX run. A request that needs the session id waits until there is one.
   */
  public void poll() {
    List<UrlRequest> expired = new ArrayList<UrlRequest>();
    synchronized (this) {
      String sid = SocialSessionInternal.getInstance().getSessionKey();
      Iterator<UrlRequest> it = queue.iterator();
      while (it.hasNext()) {
        UrlRequest request = it.next();
        if (request.isExpired()) {
          it.remove();
          expired.add(request);
        } else if (running.size() < WebConstants.K_HTTP_CONNECTION_MAX
            && (!request.isRequireSid() || sid != null)) {
          it.remove();
          running.add(request);
          startFetch(request, request.isRequireSid() ? sid : null);
        }
      }
    }
    for (UrlRequest request : expired) {
      connectionFailed(new UrlConnection(request), STATUS_NONE);
    }
  }

  private void startFetch(final UrlRequest request, final String sid) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        fetch(request, sid);
      }
    }, "WebCache");
    t.setDaemon(true);
    t.start();
  }

  /** Runs on a worker thread and reports the outcome there. */
  private void fetch(UrlRequest request, String sid) {
    UrlConnection connection = new UrlConnection(request);
    int status = STATUS_NONE;
    byte[] data = null;
    HttpURLConnection http = null;
    try {
      File file = request.isCacheable() ? cacheFile(request.getUrl()) : null;
      if (file != null && file.exists()) {
        data = IOUtils.dataFromFile(file);
      }
      if (data == null) {
        http = (HttpURLConnection) new URL(withSid(request.getUrl(), sid)).openConnection();
        http.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout
            : WebConstants.K_HTTP_CONNECTION_TIMEOUT);
        http.setReadTimeout(request.readTimeout > 0 ? request.readTimeout
            : WebConstants.K_HTTP_CONNECTION_TIMEOUT);
        if (request.postParams != null && !request.postParams.isEmpty()) {
          writeMultipart(http, request.postParams);
        }
        status = http.getResponseCode();
        if (status >= 200 && status < 300) {
          data = IOUtils.dataFromStream(http.getInputStream());
          if (file != null && data != null) {
            IOUtils.writeBytesToFile(file, data);
          }
        }
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to fetch %s", request.getUrl());
    } finally {
      if (http != null) {
        http.disconnect();
      }
    }
    synchronized (this) {
      running.remove(request);
    }
    if (data != null) {
      connection.setData(data);
      connectionFinished(connection);
      if (request.isDispatchable()) {
        // The payloads (a login's session key among them) run on the main thread: poll after
        // them, so requests waiting for the session id start.
        ViewUtils.post(new Runnable() {
          @Override
          public void run() {
            poll();
          }
        });
      }
    } else {
      connectionFailed(connection, status);
    }
  }

  /** url with "sid=" added to its query; unchanged when sid is null. */
  static String withSid(URL url, String sid) {
    String s = url.toString();
    return sid == null ? s : s + (url.getQuery() == null ? "?" : "&") + "sid=" + Uri.encode(sid);
  }

  private void writeMultipart(HttpURLConnection http, Map<String, Pair<Integer, Object>> fields)
      throws Exception {
    String boundary = "----WebCacheBoundary" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (Map.Entry<String, Pair<Integer, Object>> e : fields.entrySet()) {
      int type = e.getValue().first;
      Object value = e.getValue().second;
      String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
      byte[] bytes;
      if (type == UrlRequest.FIELD_STRING) {
        head += "\r\n\r\n";
        bytes = LangUtils.getBytes(String.valueOf(value));
      } else {
        head += "; filename=\"" + e.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        bytes = type == UrlRequest.FIELD_BYTES ? (byte[]) value
            : IOUtils.dataFromStream(fdFromContentUrl((String) value).openInput());
      }
      byte[] h = LangUtils.getBytes(head), crlf = LangUtils.getBytes("\r\n");
      body.write(h, 0, h.length);
      if (bytes != null) {
        body.write(bytes, 0, bytes.length);
      }
      body.write(crlf, 0, crlf.length);
    }
    byte[] end = LangUtils.getBytes("--" + boundary + "--\r\n");
    body.write(end, 0, end.length);
    http.setDoOutput(true);
    http.setRequestMethod("POST");
    http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    http.setFixedLengthStreamingMode(body.size());
    OutputStream out = http.getOutputStream();
    try {
      body.writeTo(out);
    } finally {
      out.close();
    }
  }

  /** The cache file of a URL (before the session id is added): md5 of the URL text. */
  private File cacheFile(URL url) {
    return new File(cacheDir, IOUtils.md5(url.toString()));
  }

  @Override
  public void connectionFinished(UrlConnection connection) {
    connection.fireConnectionFinishedToRequest();
  }

  @Override
  public void connectionFailed(UrlConnection connection, int statusCode) {
    connection.fireConnectionFailedToRequest(statusCode);
  }

  /** Stores bytes where a cacheable request for this URL (relative to the web host) is served from. */
  public boolean saveCacheWebFile(String relativePath, byte[] data) {
    URL url = WebUtils.createURL(relativePath);
    return url != null && IOUtils.writeBytesToFile(cacheFile(url), data);
  }

  public CacheFileDescriptor fdFromContentUrl(String url) {
    return CacheFileDescriptor.fromPriaContentUrl(url);
  }

  public static boolean isContentUrl(String url) {
    return url != null && (url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)
        || url.startsWith(WebConstants.CONTENT_WEB_BUNDLE_PREFIX));
  }
}
