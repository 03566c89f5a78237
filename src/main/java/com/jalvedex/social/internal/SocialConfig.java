/*
 * Holds build-wide constants for the social SDK: version numbers, test and release host names and
 * web prefixes for the global and CN setups, client and chat model codes, and identifiers.
 */
package com.jalvedex.social.internal;

public class SocialConfig {
  public static final int    SOCIAL_VERSION  = 174;
  public static final String VERSION_NAME    = "174";

  public static final String TEST_WEB_PREFIX       = "http://staging.gameservice.example:8080/";
  public static final String RELEASE_WEB_PREFIX    = "http://api.gameservice.example:8080/";
  
  
  public static final String TEST_HOST             = "staging.gameservice.example";
  public static final String RELEASE_HOST          = "api.gameservice.example";

  public static final String CN_TEST_WEB_PREFIX    = "http://staging-cn.gameservice.example:8080/";
  public static final String CN_RELEASE_WEB_PREFIX = "http://cn.gameservice.example/";
  public static final String CN_TEST_HOST          = "staging-cn.gameservice.example";
  public static final String CN_RELEASE_HOST       = "cn.gameservice.example";

  public static final int CLIENT_TYPE = 6;
  public static final int CHAT_MODEL = 9;
  public static final boolean CORONA_CUSTOMIZATION = false;

  public final static String TRACKER_KEY = "UA-00000000-0";

  public static final String DEFAULT_IDENTIFIER = "com.jalvedex.socialsdk.new.lite";
  /**
   * DIST_NAME, FILE_CREDENTIAL and IDENTIFIER are not final and can be reassigned at run time;
   * FILE_CREDENTIAL starts null.
   */
  public static String DIST_NAME = "Global";

  public static String FILE_CREDENTIAL;

  public static String IDENTIFIER      = DEFAULT_IDENTIFIER;

}
