/*
 * Holds shared constants for the web layer: the asset and cache URL prefixes, intent extra keys,
 * activity request codes, connection limits and timeouts, and integer codes for page animations,
 * dialogs, alert icons and upload kinds. The nested interfaces only group related values, and each
 * value is used by comparing it with what other code passes around.
 */
package com.jalvedex.web;

public class WebConstants {
	private WebConstants() {}
	
	/**
	 * Prefix for pages loaded from the app's bundled assets rather than over the network.
	 */
	public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";
	
	/** Extras */
	public static interface Extras {
		String ACTIVE_TAB = "active_tab";
		String ACTIVE_TAB_URL = "active_tab_url";
		String HINTED_TITLE = "hinted_title";
	}
	
	/** Intent Request */
	public static interface IntentRequest {
		/**
		 * Activity request codes; the values 1 to 14 are each used once, so a returned result maps
		 * back to exactly one request.
		 */
		int UPLOAD_CAMERA = 3;
		int UPLOAD_PICS = 4;
		int ADDRESSBOOK = 5;
		int COUNTRIESCODE = 6;
		int SUBMITSCORE_COUNTRYCODE = 7;
		int PAYPAL_FINISH = 8;
		int ZONG_FINISH = 9;
		int EXTERNAL_URL = 10;
		int TAKE_PHOTO_CAMERA = 11;
		int TAKE_PHOTO_GALLERY = 12;
		int BRIDGE_PHOTO_CAMERA = 13;
		int BRIDGE_PHOTO_GALLERY = 14;
		int CHANGEHP_CAMERA = 1;
		int CHANGEHP_PICS = 2;
	}
	/**
	 * Timeout values go with the connection kinds CONNECTION_TCP and CONNECTION_HTTP below.
	 */
	public static final int K_TCP_CONNECTION_TIMEOUT = 60000;
	public static final int K_HTTP_CONNECTION_TIMEOUT = 15000;

	public static final int K_HTTP_CONNECTION_MAX = 4;
	public static final int K_TCP_REQUEST_MAX = 2;
	
	/**
	 * Unlike its neighbours this field is not final, so its value can be reassigned at run time.
	 */
	public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";
	public final static String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";
	public final static String PROTOCOL_CACHE_CSS = "papaya_cache_css";
	public final static String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";
	public final static String PROTOCOL_CACHE_FILE = "papaya_cache_file";
	/**
	 * Request kinds, kept apart from the connection kinds below even though both start at 0.
	 */
	public final static int REQUEST_FILE = 0;
	public final static int REQUEST_CSS = 1;
	public final static int REQUEST_FORM = 2;
	
	public final static int CONNECTION_HTTP = 0;
	public final static int CONNECTION_TCP = 1;
	
	/** Page animation types */
	public interface PageAnimation {
	    int Page_Normal = 0;
	    int Page_SlideIn_Right = 1;
	    int Page_SlideIn_Left = 2;
	    int Page_SlideIn_Bottom = 3; 
	    int Page_SlideIn_Top = 4;
	    int Page_Slide_New = 5;
	    int Page_Back = 6;
	    int Page_Refresh = 7;
	}
	
	public interface Dialog {
		int Dialog_Loading = 0;
    	int Dialog_Alert = 1;
	}
	
	public interface AlertIcon {
		/**
		 * -1 means no icon, so the real icons can start at 0.
		 */
		int None = -1;
		int Check = 0;
    	int Warn = 1;
    	int Help = 2;
	}

	public interface Upload {
		/**
		 * Hex codes outside the 1 to 14 range used by IntentRequest.
		 */
		int PHOTO = 0x123456;
		int CHANGEHP = 0x12345;
	}
}
