/*
 * Collects device facts. initialize fills the static id fields from a Context, and the other
 * methods check the network and free space or add Build and telephony fields to a JSONObject.
 * Errors are logged instead of thrown. ANDROID_ID and TELE_DEVICE_ID stay "" until initialize
 * runs.
 */
package com.jalvedex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

import org.json.JSONObject;

public final class SysUtils {
	/**
	 * The Settings.Secure ANDROID_ID, or "" when the system returns null.
	 */
	public static String ANDROID_ID = "";
	/**
	 * The phone's device id, or "" when READ_PHONE_STATE is missing or the system refuses it.
	 */
	public static String TELE_DEVICE_ID = "";

	/**
	 * 2 × 1024 × 1024 = 2,097,152 bytes, the threshold checkFreeSpace warns below.
	 */
	private static final long LOW_FREE_SPACE = 2L * 1024 * 1024;

	private SysUtils() {
	}

	@SuppressWarnings("deprecation")
	public static void initialize(Context context) {
		ANDROID_ID = LangUtils.nullAsEmpty(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		// Reset first, so a later initialize with no permission or a failed read leaves "" instead
		// of the previous id.
		TELE_DEVICE_ID = "";
		// checkCallingOrSelfPermission also counts the app's own permissions; without
		// READ_PHONE_STATE, getDeviceId throws a SecurityException.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				TELE_DEVICE_ID = LangUtils.nullAsEmpty(tm.getDeviceId());
			} catch (Exception e) {
				LogUtils.w("Failed to read the device id: %s", e);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager and no active network both count as unavailable, and a network
		// that is still connecting also gives false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Adds a few Build fields to into (a new object when null) and returns it.
	 */
	public static JSONObject getSystemInfo(JSONObject into, Context context) {
		// Writes into the caller's object, so keys with these names are overwritten, and the same
		// object is returned for chaining.
		JSONObject json = into == null ? new JSONObject() : into;
		try {
			json.put("model", Build.MODEL);
			json.put("brand", Build.BRAND);
			json.put("manufacturer", Build.MANUFACTURER);
			json.put("device", Build.DEVICE);
			json.put("product", Build.PRODUCT);
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("release", Build.VERSION.RELEASE);
			json.put("package", context.getPackageName());
		} catch (Exception e) {
			LogUtils.w("Failed to collect system info: %s", e);
		}
		return json;
	}

	/**
	 * Adds operator and country fields of the TelephonyManager to into (a new object when null).
	 */
	public static JSONObject getTelephonyInfo(JSONObject into, Context context) {
		JSONObject json = into == null ? new JSONObject() : into;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a telephony service the object comes back with no telephony keys added.
			if (tm != null) {
				json.put("phone_type", tm.getPhoneType());
				json.put("network_operator", tm.getNetworkOperator());
				json.put("network_operator_name", tm.getNetworkOperatorName());
				json.put("network_country", tm.getNetworkCountryIso());
				json.put("sim_operator", tm.getSimOperator());
				json.put("sim_country", tm.getSimCountryIso());
			}
		} catch (Exception e) {
			LogUtils.w("Failed to collect telephony info: %s", e);
		}
		return json;
	}

	/**
	 * Warns when the files folder has less than 2 MB left.
	 */
	public static void checkFreeSpace(Context context) {
		File dir = context.getFilesDir();
		// getUsableSpace counts only space this app may use and is 0 for a path that names no
		// partition, which also triggers the warning; for example, 1,500,000 bytes is below
		// 2,097,152 and logs.
		long free = dir.getUsableSpace();
		if (free < LOW_FREE_SPACE)
			LogUtils.w("Little free space left in %s: %d bytes", dir, free);
	}
}
