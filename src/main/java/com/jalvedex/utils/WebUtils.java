package com.jalvedex.utils;

import android.net.Uri;
import android.util.Base64;

import com.jalvedex.base.PapayaConfig;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebUtils {
	private WebUtils() {
	}

	/**
	 * Resolves against PapayaConfig.DEFAULT_WEB_URL; an absolute URL stays as it is.
	 */
	public static URL createURL(String url) {
		return createURL(url, PapayaConfig.DEFAULT_WEB_URL);
	}

	/**
	 * Returns null when the URL cannot be built.
	 */
	public static URL createURL(String url, URL base) {
		try {
			return base == null ? new URL(url) : new URL(base, url);
		} catch (Exception e) {
			LogUtils.w("Failed to create url from %s: %s", url, e);
			return null;
		}
	}

	/**
	 * path?k=v&k=v with the values Uri-encoded; entries with a null value are left out.
	 */
	public static String compositeUrl(String path, Map<String, ?> params) {
		StringBuilder b = new StringBuilder(path);
		char sep = path.indexOf('?') >= 0 ? '&' : '?';
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() != null) {
					b.append(sep).append(e.getKey()).append('=').append(Uri.encode(String.valueOf(e.getValue())));
					sep = '&';
				}
			}
		}
		return b.toString();
	}

	// Shared with the server: UTF-8 bytes XOR this key (cycled), then URL-safe Base64 without padding.
	private static final byte[] KEY = "papaya social".getBytes(StandardCharsets.UTF_8);

	private static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= KEY[i % KEY.length];
		return data;
	}

	public static String encrypt(String plain) {
		return Base64.encodeToString(xor(LangUtils.getBytes(plain)),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Returns null for null input, Base64 of a bad length or a result that is not UTF-8; characters
	 * outside the alphabet are skipped.
	 */
	public static String decrypt(String cipher) {
		if (cipher == null)
			return null;
		try {
			return LangUtils.utf8String(xor(Base64.decode(cipher.trim(), Base64.URL_SAFE)), null);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static JSONObject parseJsonObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, 0);
	}

	public static int getJsonInt(JSONObject json, String key, int def) {
		return json == null ? def : json.optInt(key, def);
	}

	/**
	 * null when the key is absent or JSON null.
	 */
	public static String getJsonString(JSONObject json, String key) {
		return json == null || json.isNull(key) ? null : json.optString(key);
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static Object getJsonObject(JSONObject json, String key) {
		return json == null ? null : json.opt(key);
	}

	public static JSONObject getJsonObject(JSONArray array, int i) {
		return array == null ? null : array.optJSONObject(i);
	}

	/**
	 * WebUtils keeps no cached state, so there is nothing to release.
	 */
	public static void clear() {
	}
}
