package com.jalvedex.location;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The own-location layer of the SDK's map page.
 */
public class PPYLocationOverlay extends MyLocationOverlay {
  public PPYLocationOverlay(Context context, MapView mapView) {
    super(context, mapView);
  }
}
