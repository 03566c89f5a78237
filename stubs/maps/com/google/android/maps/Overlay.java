// Stand-in for the Maps add-on (com.google.android.maps), served by no registry: only what this SDK calls.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn on a MapView, in the order of MapView.getOverlays(). */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to ask for another frame; this one draws once and returns false. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
