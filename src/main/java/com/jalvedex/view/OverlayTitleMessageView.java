/*
 * Lays out an overlay message as one horizontal row on a mostly opaque black background: an
 * rp(32)-square image, then white text rp(6) to its right. The type parameter lets a caller keep
 * its own ImageView subclass and use it through getImageView without a cast.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static com.jalvedex.utils.ViewUtils.rp;

/** An overlay message body: the image on the left, the text on its right. */
public class OverlayTitleMessageView<T extends ImageView> extends LinearLayout {
	private final T imageView;
	private final TextView textView;

	public OverlayTitleMessageView(Context context, T imageView) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xCC000000);
		setPadding(rp(6), rp(6), rp(6), rp(6));
		this.imageView = imageView;
		addView(imageView, new LayoutParams(rp(32), rp(32)));
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = rp(6);
		addView(textView, lp);
	}

	public T getImageView() {
		return imageView;
	}

	public TextView getTextView() {
		return textView;
	}
}
