/*
 * Static facade that owns the app-wide state: the Application, the Session, the thread manager,
 * the web game bridge and the badge values. initialize runs the setup stages once, in a fixed
 * order, and quit tears them down later on the view thread. Resource lookups by name or id return
 * shared sentinel objects instead of null and log the failure. The send overloads forward commands
 * to the current thread manager.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.analytics.ExceptionWrapper;
import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.service.AppManager;
import com.jalvedex.social.internal.PapayaThreadManager;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.PotpWebGameBridge;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

public class Papaya {
	/**
	 * Set true only after every setup stage has finished, and cleared by quit before its posted
	 * teardown runs.
	 */
	private static boolean initialized = false;
	private static Application applicationContext;
	private static Session session;
	private static PotpWebGameBridge web_game_bridge;
	private static TabBadgeValues tab_badge_values;
	/**
	 * Created when the class loads and replaced by initializePOTP, so callers must not cache this
	 * reference across initialize or quit.
	 */
	public static PapayaThreadManager papaya = new PapayaThreadManager();
	public static final AppUrlInfo appUrlInfo = new AppUrlInfo();

	public static boolean isInitialized() {
		return initialized;
	}

	public static @NonNull
	Application getApplicationContext() {
		return applicationContext;
	}

	public static Session getSession() {
		return session;
	}

	public static PotpWebGameBridge getWebGameBridge() {
		return web_game_bridge;
	}

	public static TabBadgeValues getTabBadgeValues() {
		return tab_badge_values;
	}

	public static void initialize(@NonNull Context context) {
		// Normalises to the application context so no Activity is stored and the cast to
		// Application below holds.
		context = context.getApplicationContext();
		// Repeated calls do nothing until quit clears the flag; because the flag is set last, a
		// stage that throws leaves it false and a later call reruns every stage.
		if (!initialized) {
			long start = System.currentTimeMillis();
			applicationContext = (Application) context;
			// Config comes first and postInitialize last, since its update request goes through
			// the WebPageManager that initializeCaches sets up.
			PapayaConfig.setup(context);
			initializeUtils();
			initializePOTP();
			initializeCaches();
			initializeServices();
			initialize3rd();
			postInitialize();
			LogUtils.i("initialization time: %dms", System.currentTimeMillis()
					- start);
			LogUtils.i("version: %d, source %s, lang %s",
					PapayaConfig.VERSION, PapayaConfig.SOURCE,
					PapayaConfig.LANG);
			initialized = true;
		}
	}

	public static void quit() {
		// Cleared at once, while the actual teardown is deferred through ViewUtils.post.
		initialized = false;
		PPYActivityManager.hideAllOverlayDialogs();
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// Activities are finished before shared state is cleared.
				PPYActivityManager.finishAllActivities();
				// A failing session quit is logged and the clears below still run; the replacement
				// Session is not initialized here, and initialize later builds a fresh one.
				try {
					Papaya.session.quit();
					Papaya.session = new Session();
				} catch (Exception e) {
					LogUtils.e(e, "Failed to saverms");
				}

				Papaya.papaya.close();
				CacheManager.destroy();
				WebViewManager.getInstance().clear();
				WebDatabaseManager.getInstance().clear();
				WebPageManager.getInstance().clear();
				WebUtils.clear();
				LangUtils.clear();
				PotpPhotoUploadHelper.clear();
				TakePhotoBridge.clear();
				Papaya.web_game_bridge.clear();
				PPYActivityManager.clear();
				TapjoyWrapper.destroy();
				ViewUtils.destroy();
				ViewUtils.forceClearBitmap();
			}
		});
	}

	public static @NonNull
	String getString(String stringID) {
		// The name is mapped through RR.stringID to the int overload; an empty result is logged
		// except for the name "plural".
		String ret = getString(RR.stringID(stringID));
		if (LangUtils.isEmpty(ret) && !"plural".equals(stringID)) {
			LogUtils.e("Failed to get string: " + stringID);
		}
		return ret;
	}

	public static @NonNull
	String getString(int id) {
		// Returns "" rather than null when the lookup throws, keeping the @NonNull contract.
		String string = "";
		try {
			string = applicationContext.getResources().getString(id);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to find string " + id);
		}
		return string;
	}

	/**
	 * Failure sentinels are compared by identity (==), so callers can tell a missing resource from
	 * a real one.
	 */
	private final static ColorDrawable NOT_FOUND_DRAWABLE = new ColorDrawable(Color.RED);
	private final static Bitmap NOT_FOUND_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

	public @NonNull
	static Drawable getDrawable(String id) {
		Drawable ret = getDrawable(RR.drawableID(id));
		if (ret == NOT_FOUND_DRAWABLE)
			LogUtils.e("Failed to get drawable: " + id);
		return ret;
	}

	public @NonNull
	static Drawable getDrawable(int id) {
		try {
			// Before initialize has stored a context, this falls through to the sentinel.
			if (applicationContext != null)
				return applicationContext.getResources().getDrawable(id);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get drawable " + id);
		}
		return NOT_FOUND_DRAWABLE;
	}

	/**
	 * Keyed by resource name; the sentinel is stored like any bitmap, and the error is logged on
	 * each call that returns it.
	 */
	private final static BitmapCache resourceBitmapCache = new BitmapCache();

	public @NonNull
	static BitmapDrawable getBitmapDrawable(@NonNull String id) {
		Bitmap bm = resourceBitmapCache.get(id);
		if (bm == null) {
			bm = getBitmap(RR.drawableID(id));
			resourceBitmapCache.put(id, bm);
		}
		if (bm == NOT_FOUND_BITMAP)
			LogUtils.e("Can't decode bitmap from resource: " + id);
		// Each call wraps the shared cached bitmap in a new drawable.
		return new BitmapDrawable(bm);
	}

	private @NonNull
	static Bitmap getBitmap(int id) {
		try {
			// decodeResource answers a missing id with null, not an exception.
			Bitmap bm = applicationContext == null ? null
					: BitmapFactory.decodeResource(applicationContext.getResources(), id);
			if (bm != null)
				return bm;
		} catch (Exception e) {
			LogUtils.e(e, "Failde to getBitmap: " + id);
		}
		return NOT_FOUND_BITMAP;
	}

	public static void send(int cmd, Object... args) {
		// Commands are dropped silently when no thread manager is set.
		if (papaya != null)
			papaya.send(cmd, args);
	}

	public static void send(@SuppressWarnings("rawtypes") List data) {
		if (papaya != null)
			papaya.send(data);
	}

	private static void initializeUtils() {
		SysUtils.initialize(applicationContext);
		ViewUtils.initialize();
	}

	private static void initializePOTP() {
		try {
			// Replaces the manager created at class load, so each initialize starts with a new
			// one.
			papaya = new PapayaThreadManager();
			session = new Session();
			session.initialize();
			web_game_bridge = new PotpWebGameBridge();
			tab_badge_values = new TabBadgeValues();
		} catch (Exception e) {
			LogUtils.e("Failed to start POTP thread: " + e);
			// Rethrown unchecked, which aborts initialize before the initialized flag is set.
			throw new RuntimeException(e);
		}
	}

	private static void initializeCaches() {
		CacheManager.initialize(applicationContext);
		WebPageManager.getInstance().initialize(applicationContext);
		WebDatabaseManager.getInstance().initialize(applicationContext);
	}

	private static void initializeServices() {
		SoundManager.initialize(applicationContext);
		PPYReferralReceiver.sendReferrerReport(applicationContext);
		AppManager.initialize(applicationContext);
	}

	private static void initialize3rd() {
		FlurryWrapper.initialize(applicationContext);
		GATrackWrapper.initialize(applicationContext);
		PaypalWrapper.initialize(applicationContext);
		OfferSDKWrapper.initialize(applicationContext);
		TapjoyWrapper.initialize(applicationContext);
		FacebookWrapper.initialize(applicationContext);
		ExceptionWrapper.register();
	}

	private static void postInitialize() {
		WebPageManager.getInstance().sendUpdateRequest();
		SysUtils.checkFreeSpace(applicationContext);
	}


}
