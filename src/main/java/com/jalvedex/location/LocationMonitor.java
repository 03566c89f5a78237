/*
 * Callbacks a monitor implements to resume its location tracking and receive each accepted best
 * fix.
 */
package com.jalvedex.location;

import android.location.Location;

public interface LocationMonitor {

  public void resumeMyLocation();

  public void onBestLocation(Location loc);
}
