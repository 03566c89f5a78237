package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

/**
 * Logs under PapayaConfig.TAG; levels below PapayaConfig.MIN_LOG_LEVEL are dropped. The message is
 * formatted only when arguments are given, so a lone message may contain '%'.
 */
public final class LogUtils {
	private LogUtils() {
	}

	public static void d(String fmt, Object... args) {
		log(Log.DEBUG, null, fmt, args);
	}

	public static void i(String fmt, Object... args) {
		log(Log.INFO, null, fmt, args);
	}

	public static void w(String fmt, Object... args) {
		log(Log.WARN, null, fmt, args);
	}

	public static void w(Throwable t, String fmt, Object... args) {
		log(Log.WARN, t, fmt, args);
	}

	public static void e(String fmt, Object... args) {
		log(Log.ERROR, null, fmt, args);
	}

	public static void e(Throwable t, String fmt, Object... args) {
		log(Log.ERROR, t, fmt, args);
	}

	private static void log(int level, Throwable t, String fmt, Object... args) {
		if (level < PapayaConfig.MIN_LOG_LEVEL)
			return;
		String msg = args != null && args.length > 0 ? LangUtils.format(fmt, args) : String.valueOf(fmt);
		if (t != null)
			msg = msg + '\n' + Log.getStackTraceString(t);
		Log.println(level, PapayaConfig.TAG, msg);
	}
}
