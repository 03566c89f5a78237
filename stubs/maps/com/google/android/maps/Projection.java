// Stand-in for the Maps add-on (com.google.android.maps), served by no registry: only what this SDK calls.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Equirectangular mapping around the controller's centre, which sits in the middle of the view;
 * at zoom z the whole world (360 degrees) is 256 * 2^z pixels wide.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		MapController c = mapView.getController();
		double pixelsPerDegree = 256.0 * Math.pow(2, c.zoom) / 360.0;
		double dLon = (in.getLongitudeE6() - c.center.getLongitudeE6()) / 1E6;
		double dLat = (in.getLatitudeE6() - c.center.getLatitudeE6()) / 1E6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + dLon * pixelsPerDegree);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - dLat * pixelsPerDegree);
		return out;
	}
}
