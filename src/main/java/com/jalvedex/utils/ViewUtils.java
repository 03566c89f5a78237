package com.jalvedex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.web.UrlConnection;

import java.util.Locale;

/**
 * Main-thread helpers (a Handler on the main Looper) and small view utilities.
 */
public final class ViewUtils {
	public static float DENSITY = 1;

	private static Handler handler;

	private ViewUtils() {
	}

	public static synchronized void initialize() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Drops every Runnable still waiting on the handler.
	 */
	public static synchronized void destroy() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	public static void forceClearBitmap() {
		UrlConnection.BM_CACHE.clear();
	}

	private static Handler handler() {
		initialize();
		return handler;
	}

	public static int rp(int v) {
		return Math.round(v * DENSITY);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void post(Runnable r) {
		handler().post(r);
	}

	/**
	 * A CancelableTask can be passed; cancelling it makes the later run do nothing.
	 */
	public static void postDelayed(Runnable r, long delayMillis) {
		handler().postDelayed(r, delayMillis);
	}

	/**
	 * Runs at once on the main thread, otherwise posts to it.
	 */
	public static void runInHandlerThread(Runnable r) {
		if (isMainThread())
			r.run();
		else
			post(r);
	}

	public static void showToast(final String msg, final int duration) {
		runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Context c = Papaya.getApplicationContext();
				if (c != null)
					Toast.makeText(c, msg, duration).show();
			}
		});
	}

	/**
	 * Names such as "top", "bottom|right" or "center"; null or an unknown name gives def.
	 */
	public static int toGravity(String name, int def) {
		if (name == null)
			return def;
		int g = 0;
		for (String part : name.split("\\|")) {
			switch (part.trim().toLowerCase(Locale.US)) {
			case "top": g |= Gravity.TOP; break;
			case "bottom": g |= Gravity.BOTTOM; break;
			case "left": g |= Gravity.LEFT; break;
			case "right": g |= Gravity.RIGHT; break;
			case "center": g |= Gravity.CENTER; break;
			case "center_vertical": g |= Gravity.CENTER_VERTICAL; break;
			case "center_horizontal": g |= Gravity.CENTER_HORIZONTAL; break;
			default: return def;
			}
		}
		return g;
	}

	public static Activity contextAsActivity(Context context) {
		return context instanceof Activity ? (Activity) context : null;
	}

	public static void removeFromSuperView(View view) {
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(view);
		}
	}

	@SuppressWarnings("deprecation")
	public static ViewGroup.LayoutParams rawAbsoluteLayoutParams(Activity activity, int w, int h, int x, int y) {
		return new AbsoluteLayout.LayoutParams(rp(w), rp(h), rp(x), rp(y));
	}

	/**
	 * The drawable, sized w x h, drawn in front of the text.
	 */
	public static CharSequence prefixWithDrawable(Drawable d, String text, int w, int h) {
		SpannableStringBuilder b = new SpannableStringBuilder(" ");
		d.setBounds(0, 0, w, h);
		b.setSpan(new ImageSpan(d), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.append(text);
		return b;
	}

	/** null when the file cannot be read or does not hold an image. */
	public static Bitmap bitmapFromFD(CacheFileDescriptor fd) {
		byte[] b = IOUtils.dataFromStream(fd.openInput());
		return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}
