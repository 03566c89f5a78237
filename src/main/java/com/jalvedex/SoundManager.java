/*
 * Static-only sound holder; the private constructor blocks instances and each method has an empty
 * body, so calls have no effect.
 */
package com.jalvedex;

import android.content.Context;
import android.media.MediaPlayer;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class SoundManager {
	private SoundManager() {
	}

	@CheckForNull
	private static MediaPlayer msgPlayer = null;

	public static void initialize(@NonNull Context context) {
	}

	public static void play() {
	}

	public static void destroy() {
	}
}
