// Stand-in for the Maps add-on (com.google.android.maps), served by no registry: only what this SDK calls.
package com.google.android.maps;

/** Holds the map's centre and zoom; moves are immediate. */
public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		center = point;
		mapView.postInvalidate();
	}

	public void setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.postInvalidate();
	}
}
