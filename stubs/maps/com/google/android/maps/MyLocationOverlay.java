// Stand-in for the Maps add-on (com.google.android.maps), served by no registry: only what this SDK calls.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Follows the device location through the enabled providers; no compass in this stand-in. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private volatile GeoPoint myLocation;
	private final List<Runnable> firstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/** Asks every enabled provider for updates; false when none is enabled. */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		for (String p : providers)
			lm.requestLocationUpdates(p, 0, 0, this);
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}

	/** The stand-in has no compass, so there is nothing to stop. */
	public void disableCompass() {
	}

	/** Runs r now when a fix is known (returns true), else after the first fix. */
	public boolean runOnFirstFix(Runnable r) {
		synchronized (firstFix) {
			if (myLocation == null) {
				firstFix.add(r);
				return false;
			}
		}
		r.run();
		return true;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		List<Runnable> pending;
		synchronized (firstFix) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			pending = new ArrayList<Runnable>(firstFix);
			firstFix.clear();
		}
		for (Runnable r : pending)
			r.run();
		mapView.postInvalidate();
	}
}
