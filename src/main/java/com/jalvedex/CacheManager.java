package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.social.internal.SocialWebCache;

/**
 * Holds the SDK's one web cache between initialize and destroy.
 */
public class CacheManager {
  private static SocialWebCache webCache;

  private CacheManager() {
  }

  public static void initialize(Context context) {
    webCache = new SocialWebCache("webcache", context);
  }

  public static SocialWebCache getWebCache() {
    return webCache;
  }

  /** Nothing in this build creates one. */
  public static ImageVersion getImageVersion() {
    return null;
  }

  /** Drops the cache; its queued requests are forgotten. */
  public static void destroy() {
    if (webCache != null) {
      webCache.clear();
    }
    webCache = null;
  }
}
