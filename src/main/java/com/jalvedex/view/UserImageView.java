package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;

/** A LazyImageView for a user's avatar. */
public class UserImageView extends LazyImageView {
	public UserImageView(Context context) {
		super(context);
	}

	public UserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
