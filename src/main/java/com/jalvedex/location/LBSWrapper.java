/*
 * Keeps one shared instance whose init copies the Android Maps API key from a PPYSocial.Config,
 * while SUPPORT_LBS stays fixed at false.
 */
package com.jalvedex.location;

import com.jalvedex.social.PPYSocial;

public class LBSWrapper {
  public static final boolean SUPPORT_LBS = false;
  private static final LBSWrapper instance = new LBSWrapper();

  public static LBSWrapper getInstance() {
    return instance;
  }

  /**
   * Null until init runs.
   */
  public String androidMapsAPIKey;

  public void init(PPYSocial.Config cfg) {
    androidMapsAPIKey = cfg.getAndroidMapsAPIKey();
  }
}
