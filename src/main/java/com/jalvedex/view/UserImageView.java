package com.jalvedex.view;

import android.content.Context;

/** A LazyImageView for a user's avatar. */
public class UserImageView extends LazyImageView {
	public UserImageView(Context context) {
		super(context);
	}
}
