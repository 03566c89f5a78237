package com.jalvedex.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class LangUtils {
	private LangUtils() {
	}

	/**
	 * Formats with Locale.US so digits never depend on the device locale; returns fmt unchanged if
	 * formatting fails.
	 */
	public static String format(String fmt, Object... args) {
		try {
			return String.format(Locale.US, fmt, args);
		} catch (Exception e) {
			return fmt;
		}
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	/**
	 * A Number gives its int value, a String is parsed after trimming; anything else gives def.
	 */
	public static int intValue(Object o, int def) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static String nullAsEmpty(CharSequence s) {
		return s == null ? "" : s.toString();
	}

	public static void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// the caller's loop decides whether to go on
		}
	}

	public static Object sget(List list, int i) {
		return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
	}

	public static int sgetInt(List list, int i) {
		return intValue(sget(list, i));
	}

	/**
	 * Returns def for null bytes or bytes that are not valid UTF-8.
	 */
	public static String utf8String(byte[] bytes, String def) {
		if (bytes == null)
			return def;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return def;
		}
	}

	public static String toString(Object o, String def) {
		return o == null ? def : o.toString();
	}

	/**
	 * LangUtils keeps no cached state, so there is nothing to release.
	 */
	public static void clear() {
	}
}
