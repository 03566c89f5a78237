package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.social.internal.SocialWebCache;

/**
 * Holds the SDK's one web cache between initialize and destroy.
 */
public class CacheManager {
  private static SocialWebCache webCache;
  private static ImageVersion imageVersion;

  private CacheManager() {
  }

  public static void initialize(Context context) {
    webCache = new SocialWebCache("webcache", context);
  }

  public static SocialWebCache getWebCache() {
    return webCache;
  }

  /** Nothing creates an ImageVersion in this build, so this stays null. */
  public static ImageVersion getImageVersion() {
    return imageVersion;
  }

  /** Drops the cache; its queued requests are forgotten. */
  public static void destroy() {
    if (webCache != null) {
      webCache.clear();
    }
    webCache = null;
    imageVersion = null;
  }
}
