/*
 * Keeps one shared Android location listener that picks a best fix and passes it to registered
 * monitors. register adds a monitor, seeds from each enabled provider's last known location and
 * requests updates from those providers; onLocationChanged sends each fix through updateLocation,
 * which decides whether it replaces mLastLocation and reaches every listening monitor. pause and
 * resume move a monitor between the listening and paused lists, and updates stop once no monitor
 * is listening. getAddress reverse-geocodes a fix into one comma-joined string.
 */
package com.jalvedex.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PPYLocationListener implements LocationListener {

  /**
   * listening monitors get every accepted fix; pause remembers monitors taken off through pause so
   * that resume can put them back.
   */
  private ArrayList<LocationMonitor> listening = new ArrayList<LocationMonitor>(4),
      pause = new ArrayList<LocationMonitor>(4);

  /**
   * A fix counts as fresh only if its timestamp is at most 300000 ms before now.
   */
  public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 1000 * 60 * 5; // 5min
  public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50; // 50m
  public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 1000 * 60 * 5; // 5min
  /**
   * Zero time and distance ask providers for updates as often as they can deliver them.
   */
  public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
  public static final long LOCATION_UPDATE_MIN_TIME = 0;

  private static PPYLocationListener instance = new PPYLocationListener();

  public static PPYLocationListener getInstance() {
    return instance;
  }

  /**
   * Last accepted fix; stays null until the first non-null fix arrives, and is kept after
   * unregistering.
   */
  private Location mLastLocation;

  /**
   * Null fixes are ignored and the first non-null fix is always taken. After that, a fresh fix
   * wins if it is at least as accurate, or if the current best has gone stale. Example: best is 8
   * min old with 20 m accuracy, new fix is 1 min old without accuracy; it loses on accuracy but
   * wins because the old fix is stale.
   */
  private void updateLocation(Location location) {
    if (null != location && null == mLastLocation) {
      onBestLocationChanged(location);
      return;
    }
    if (null != location) {
      final long now = new Date().getTime();
      final long locationUpdateDelta = now - location.getTime();
      final long lastLocationUpdateDelta = now - mLastLocation.getTime();
      final boolean locationIsInTimeThreshold =
          locationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
      final boolean lastLocationIsInTimeThreshold =
          lastLocationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;

      boolean accuracyComparable = false;
      boolean locationIsMostAccurate = false;

      // When neither fix reports accuracy, only the staleness branch below can accept the new fix.
      if (location.hasAccuracy() || mLastLocation.hasAccuracy()) {
        accuracyComparable = true;
      }
      if (accuracyComparable) {
        if (location.hasAccuracy() && !mLastLocation.hasAccuracy()) {
          locationIsMostAccurate = true;
        } else if (!location.hasAccuracy() && mLastLocation.hasAccuracy()) {
          locationIsMostAccurate = false;
        } else {
          // Accuracy is a radius in metres, so the smaller value wins and a tie goes to the new
          // fix.
          locationIsMostAccurate =
              location.getAccuracy() <= mLastLocation.getAccuracy();
        }
      }

      if (accuracyComparable && locationIsMostAccurate && locationIsInTimeThreshold) {
        onBestLocationChanged(location);
      } else if (locationIsInTimeThreshold && !lastLocationIsInTimeThreshold) {
        onBestLocationChanged(location);
      }

    }
  }

  /**
   * A monitor already listening is ignored, so repeated calls add no duplicates and request no
   * extra updates.
   */
  public synchronized void register(final LocationMonitor controller) {
    if (listening.indexOf(controller) == -1) {
      if (pause.indexOf(controller) != -1) {
        pause.remove(controller);
      }
      // Added before seeding, so a last known location accepted below is also delivered to this
      // monitor; a seed no better than the current best reaches nobody.
      listening.add(controller);
      LocationManager lm =
          (LocationManager) Papaya.getApplicationContext().getSystemService(
              Context.LOCATION_SERVICE);
      controller.resumeMyLocation();
      // Only enabled providers are returned; each gets this listener registered for updates.
      List<String> providers = lm.getProviders(true);
      for (int i = 0; i < providers.size(); i++) {
        String providerName = providers.get(i);

        if (lm.isProviderEnabled(providerName)) {
          updateLocation(lm.getLastKnownLocation(providerName));
        }

        lm.requestLocationUpdates(providerName, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
      }
    }
  }

  /**
   * Only monitors that were paused are registered again; any other monitor is ignored.
   */
  public void resume(final LocationMonitor controller) {
    if (pause.indexOf(controller) != -1) {
      register(controller);
    }
  }

  /**
   * Only a monitor that is currently listening is recorded as paused, but unregister runs in every
   * case.
   */
  public void pause(final LocationMonitor controller) {
    if (listening.indexOf(controller) != -1 && pause.indexOf(controller) == -1) {
      pause.add(controller);
    }
    unregister(controller);
  }

  /**
   * Dropping the last listener stops all provider updates; errors from the location service are
   * swallowed.
   */
  public synchronized void unregister(LocationMonitor controller) {
    listening.remove(controller);
    try {
      if (listening.isEmpty()) {
        LocationManager lm =
            (LocationManager) Papaya.getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        lm.removeUpdates(this);
      }
    } catch (Exception e) {

    }
  }

  @CheckForNull
  public Location getPosition() {
    return mLastLocation;
  }

  public String getCurrentAddress() {
    return getAddress(mLastLocation);
  }

  /**
   * Returns an empty string for a null location, no geocoder match or a lookup error, which is
   * logged.
   */
  public String getAddress(Location location) {

    String add = "";
    if (location != null) {
      Geocoder geoCoder =
          new Geocoder(Papaya.getApplicationContext(), Locale.getDefault());

      try {

        List<Address> addresses =
            geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        // Lines of the first match are joined with ", ", so "1 Main St" and "Springfield" give "1
        // Main St, Springfield".
        if (addresses.size() > 0) {
          // getMaxAddressLineIndex returns the highest index in use, not the count
          int len = addresses.get(0).getMaxAddressLineIndex() + 1;
          for (int i = 0; i < len; i++) {
            add += addresses.get(0).getAddressLine(i);
            if (i != len - 1) {
              add += ", ";
            }
          }
        }

      } catch (Exception e) {
        LogUtils.e(e, "Failed in getAddress");
      }
    }
    LogUtils.i("Map view get addess:%s", add);

    return add;
  }

  private void onBestLocationChanged(Location location) {
    if (null != location) {
      // Stored before notifying, so a monitor calling getPosition inside its callback sees the new
      // fix; paused monitors are not notified.
      mLastLocation = location;
      for (int i = 0; i < listening.size(); i++) {
        listening.get(i).onBestLocation(location);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    updateLocation(location);
  }

  @Override
  public void onProviderDisabled(String provider) {
    // Any provider turning off shows the "gps_dis" message; other provider events are ignored.
    PPYActivityManager.showInfo(Papaya.getString("gps_dis"));
  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }
}
