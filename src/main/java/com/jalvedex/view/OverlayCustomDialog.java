/*
 * Builds an alert-style dialog from plain views in the constructor and shows it by adding a
 * full-screen frame to the content view of the activity that PPYActivityManager reports as active,
 * rather than opening a window. The setters fill in the title row, message, custom view and
 * buttons, which stay hidden until set, and they change the views on the calling thread. show,
 * hide and the loading toggle post their work through ViewUtils.runInHandlerThread. show and hide
 * also report the dialog to PPYActivityManager.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import static com.jalvedex.utils.ViewUtils.rp;

/**
 * A dialog drawn as a view over the active activity's content: title row, message, custom view,
 * loading bar and a row of up to three buttons. setButton clicks only call the listener;
 * setPositiveButton/setNegativeButton also hide the dialog afterwards.
 */
public class OverlayCustomDialog {
	/**
	 * which is the DialogInterface button constant that was given to setButton, so one listener
	 * can tell the buttons apart.
	 */
	public interface OnClickListener {
		void onClick(OverlayCustomDialog dialog, int which);
	}

	private final FrameLayout frame;
	private final LinearLayout titleRow;
	private final ImageView iconView;
	private final TextView titleView;
	private final TextView messageView;
	private final FrameLayout content;
	private final ProgressBar loading;
	/** Indexed by -which - 1: positive, negative, neutral. */
	private final Button[] buttons = new Button[3];

	public OverlayCustomDialog(Context context) {
		frame = new FrameLayout(context);
		// Half-transparent black covers the whole activity, and the white box is centred on it.
		frame.setBackgroundColor(0x80000000);
		frame.setClickable(true); // keeps touches from the activity below
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		box.setPadding(rp(10), rp(10), rp(10), rp(10));
		FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// The box is MATCH_PARENT wide less these margins, which leaves a gap of rp(20) on each
		// side.
		boxLp.leftMargin = boxLp.rightMargin = rp(20);
		frame.addView(box, boxLp);

		titleRow = new LinearLayout(context);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		// The row stays hidden until setTitle or setIcon is called, and the icon inside it has its
		// own visibility.
		titleRow.setVisibility(View.GONE);
		iconView = new ImageView(context);
		iconView.setVisibility(View.GONE);
		titleRow.addView(iconView, new LinearLayout.LayoutParams(rp(24), rp(24)));
		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setPadding(rp(5), 0, 0, 0);
		titleRow.addView(titleView);
		box.addView(titleRow);

		messageView = new TextView(context);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setVisibility(View.GONE);
		box.addView(messageView);
		content = new FrameLayout(context);
		box.addView(content);
		loading = new ProgressBar(context);
		loading.setIndeterminate(true);
		loading.setVisibility(View.GONE);
		box.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttonRow = new LinearLayout(context);
		box.addView(buttonRow);
		// The buttons are added left to right as positive, neutral, negative, and each has weight
		// 1, so the visible ones share the row equally.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE }) {
			Button b = new Button(context);
			b.setVisibility(View.GONE);
			// DialogInterface uses -1 for positive, -2 for negative and -3 for neutral, so -which
			// - 1 gives slots 0, 1 and 2.
			buttons[-which - 1] = b;
			buttonRow.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setView(View view) {
		// Any earlier custom view is replaced, and null just empties the slot.
		content.removeAllViews();
		if (view != null)
			content.addView(view);
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
		// Resource id 0 hides the icon but still reveals the title row.
		iconView.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
		titleRow.setVisibility(View.VISIBLE);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleRow.setVisibility(View.VISIBLE);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
	}

	public void setButton(final int which, CharSequence text, final OnClickListener listener) {
		// Only the three DialogInterface button constants are valid here; any other which, such as
		// 1, gives an index outside 0 to 2 and throws. A second call for the same which replaces
		// the text and the listener.
		Button b = buttons[-which - 1];
		b.setText(text);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(OverlayCustomDialog.this, which);
			}
		});
	}

	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, hiding(listener));
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, hiding(listener));
	}

	/**
	 * The wrapped listener runs first and the dialog is hidden after it; with a null listener the
	 * click only hides.
	 */
	private static OnClickListener hiding(final OnClickListener listener) {
		return new OnClickListener() {
			public void onClick(OverlayCustomDialog dialog, int which) {
				if (listener != null)
					listener.onClick(dialog, which);
				dialog.hide();
			}
		};
	}

	/**
	 * A subclass can override this to attach the frame with a different visibility.
	 */
	protected int getPreferredVisibility() {
		return View.VISIBLE;
	}

	/** Shown over the active activity; without one the dialog is not shown. */
	public void show() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity a = PPYActivityManager.getActiveActivity();
				if (a == null) {
					LogUtils.w("No active activity to show the dialog over");
					return;
				}
				// The frame is detached first so show can be called again while it is shown, or
				// after the active activity has changed, because a view that has a parent can't be
				// added again.
				ViewUtils.removeFromSuperView(frame);
				((ViewGroup) a.findViewById(android.R.id.content)).addView(frame,
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				frame.setVisibility(getPreferredVisibility());
				PPYActivityManager.onDialogShown(OverlayCustomDialog.this);
			}
		});
	}

	public void hide() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ViewUtils.removeFromSuperView(frame);
				// The manager is told even when the frame was not attached.
				PPYActivityManager.onDialogHidden(OverlayCustomDialog.this);
			}
		});
	}

	/** Shows the loading bar and disables the buttons until hideLoading. */
	public void showLoading() {
		setLoading(true);
	}

	public void hideLoading() {
		setLoading(false);
	}

	private void setLoading(final boolean on) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				loading.setVisibility(on ? View.VISIBLE : View.GONE);
				// All three buttons are toggled, hidden ones too, so a button set during loading
				// starts out disabled.
				for (Button b : buttons)
					b.setEnabled(!on);
			}
		});
	}
}
