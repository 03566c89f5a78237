/*
 * Shows a given view over the active activity's content and takes it down after a delay, like a
 * toast that can be clicked. show posts its work through ViewUtils.runInHandlerThread, places the
 * view by gravity and offset, and schedules its removal with ViewUtils.postDelayed. The two static
 * helpers build the view for a server message and attach a click that opens the message's URL. One
 * helper builds it here from an OverlayTitleMessageView with a LazyImageView; the other builds it
 * through SocialInternal.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/** A view shown over the active activity for a while, like a toast that can be clicked. */
public class OverlayMessage {
	private final View view;

	public OverlayMessage(Context context, View view) {
		this.view = view;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		view.setOnClickListener(listener);
	}

	/** yOffset is the margin (before rp) from the edge that gravity names. */
	public void show(final int duration, final int gravity, final int yOffset) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity a = PPYActivityManager.getActiveActivity();
				if (a == null) {
					LogUtils.w("No active activity to show the message over");
					return;
				}
				int g = gravity;
				// A gravity with no horizontal part is centred, so Gravity.TOP becomes TOP |
				// CENTER_HORIZONTAL.
				if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == 0)
					g |= Gravity.CENTER_HORIZONTAL;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, g);
				// Both margins get the offset, so it applies to whichever of top or bottom the
				// gravity names.
				lp.topMargin = lp.bottomMargin = ViewUtils.rp(yOffset);
				// The view is detached first so the same message can be shown again while it is
				// still on screen.
				ViewUtils.removeFromSuperView(view);
				((ViewGroup) a.findViewById(android.R.id.content)).addView(view, lp);
				ViewUtils.postDelayed(new Runnable() {
					public void run() {
						ViewUtils.removeFromSuperView(view);
					}
				}, duration);
			}
		});
	}

	/** Server payload 5: icon, bold title over the message; a click opens url when there is one. */
	public static void showTitleMessage(final String iconUrl, String title, String message,
			final String url, final int duration, final int gravity, final int yOffset) {
		final SpannableStringBuilder text = new SpannableStringBuilder(LangUtils.nullAsEmpty(title));
		// The bold span covers only the title, and EXCLUSIVE_EXCLUSIVE keeps appended text out of
		// it. Title "Hi" and message "there" give a bold "Hi", a newline and a plain "there". When
		// the title is empty, no newline is added.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (LangUtils.isNotEmpty(message))
			text.append(text.length() > 0 ? "\n" : "").append(message);
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				Context c = Papaya.getApplicationContext();
				OverlayTitleMessageView<LazyImageView> v = new OverlayTitleMessageView<LazyImageView>(c,
						new LazyImageView(c));
				v.getImageView().setImageUrl(iconUrl);
				// An empty iconUrl hides the image, so the text sits alone.
				v.getImageView().setVisibility(LangUtils.isEmpty(iconUrl) ? View.GONE : View.VISIBLE);
				v.getTextView().setText(text);
				OverlayMessage m = new OverlayMessage(c, v);
				m.setOnClickListener(opener(url));
				m.show(duration, gravity, yOffset);
			}
		});
	}

	/** Server payload 6: icon and message; a click opens url when there is one. */
	public static void showMessage(final String iconUrl, final String message, final String url,
			final int duration, final int gravity, final int yOffset) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				SocialInternal.getInstance().createOverlayMessage(iconUrl, message, opener(url))
						.show(duration, gravity, yOffset);
			}
		});
	}

	private static View.OnClickListener opener(final String url) {
		// An empty url gives a null listener, so a click has nothing to open.
		return LangUtils.isEmpty(url) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PPYActivityManager.openPRIALink(null, url);
			}
		};
	}
}
