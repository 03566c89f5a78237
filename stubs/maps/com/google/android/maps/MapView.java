// Stand-in for the Maps add-on (com.google.android.maps), served by no registry: only what this SDK calls.
// It draws no map tiles, only its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	/** The key is not needed: the stand-in loads no tiles. */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	/** Draws the children, then every overlay; an overlay that returns true asks for another frame. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay o : new ArrayList<Overlay>(overlays))
			again |= o.draw(canvas, this, false, when);
		if (again)
			postInvalidate();
	}
}
