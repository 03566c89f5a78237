package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfig;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.LogUtils;

import java.net.URL;

public class PapayaConfig {
	/* begin customized fields */
	public static final String TAG = "PPYSocial";
	public static final int DEFAULT_VERSION = 144;
    public static final String SUB_VERSION = "social_170";
	public static final boolean DEV_BUILD = false;
	public static final boolean ENABLE_NOTIFICATION = false; // whether push notification is enabled by default
	public static final boolean ENABLE_WEB_DEBUG = false;
	public static final boolean ENABLE_WEB_REMOTE_LOG = false;
	public static final int MIN_LOG_LEVEL = android.util.Log.INFO;
	public static final boolean LOG_LINE_NUMBER = false; // print line number and file name from Log.?(...) methods
	public static final boolean ENABLE_LOCAL_PAGE_DB = true;
	public static final boolean DEFAULT_WEBVIEW_REUSABLE = true;
	public static final boolean DEFAULT_WEBVIEW_GLOBAL_REUSABLE = false;
	// replaced by the tab_apps string in setup
	public static String TAB_GAME_LABEL = "Apps";
	public static String INIT_GAME_URL = "static_moreapps";

    public static String MARKET_LINK_FORMAT = "android";

	public static final String PPY_PREFERENCE = "ppy_preferences";

	// Do not edit these
	public static final String ASSETS_WEB = "web-resources";
	public static final int MODEL = 6;

	public static int VERSION = DEFAULT_VERSION;
	public static int CLIENTTYPE;
	public static String DEFAULT_HOST;
	public static String DEFAULT_WEB_ADDRESS;
	public static URL DEFAULT_WEB_URL;
	public static String DEFAULT_WEB_HOST;
	public static String SOURCE = "social";
	public static int MANIFEST_VERSION_CODE = 0;
	public static String MANIFEST_VERSION_NAME = null;
	public static String PACKAGE_NAME;
	public static CharSequence APP_LABEL;


    public static String LANG;

	public static void setup(Context context) {
		RR.setup(context);

		PACKAGE_NAME = context.getPackageName();

		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			MANIFEST_VERSION_CODE = pinfo.versionCode;
			MANIFEST_VERSION_NAME = pinfo.versionName;

			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
			APP_LABEL = context.getPackageManager().getApplicationLabel(ai);

            String pref = SocialInternal.getInstance().getSocialConfig().getPreferredLanguage();
            if ("auto".equals(pref)) {
                LANG = context.getResources().getString(RR.stringID("lang"));
            } else {
                LANG = pref;
            }
            LogUtils.i("lang: setting %s, selected %s", pref, LANG);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to getApplicationInfo");
		}
		changeHost(SocialInternal.getInstance().getSocialConfig().getSNSRegion());
		TAB_GAME_LABEL = context.getString(RR.stringID("tab_apps"));
	}

	public static void changeHost(PPYSNSRegion sns_region) {
		if (sns_region == PPYSNSRegion.CHINA) {
			SocialConfig.IDENTIFIER = "com.jalvedex.socialsdk.new.lite.cn";
			SocialConfig.FILE_CREDENTIAL = "__ppy_secret_cn";
		    DEFAULT_HOST = "cn.sdkhost.example";
        	DEFAULT_WEB_ADDRESS = "http://cn.sdkhost.example/";
		} else {
			SocialConfig.IDENTIFIER = SocialConfig.DEFAULT_IDENTIFIER;
			SocialConfig.FILE_CREDENTIAL = "__ppy_secret";
		    DEFAULT_HOST = "connect.sdkhost.example";
        	DEFAULT_WEB_ADDRESS = "http://connect.sdkhost.example:8080/";
		}
		DEFAULT_WEB_HOST = DEFAULT_WEB_ADDRESS + "social/"; // do not change
		try {
			DEFAULT_WEB_URL = new URL(DEFAULT_WEB_HOST);
		} catch (Exception e) {
			LogUtils.e("invalid url string for default_web_url: %s", DEFAULT_WEB_HOST);
		}

		SocialConfig.DIST_NAME = sns_region.region;
	}

	private PapayaConfig() {
	}
}
