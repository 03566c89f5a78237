/*
 * Tests the singleton PPYLocationListener against Robolectric's shadowed LocationManager and a
 * shadow Geocoder. The SDK is initialized before each test with the GPS and network providers
 * enabled. Fixes reach the listener either through simulateLocation followed by idle, or directly
 * through onLocationChanged. A Monitor records each resume and each best fix it is handed, and the
 * tests compare those records with getPosition.
 */
package com.jalvedex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvedex.Papaya;
import com.jalvedex.SdkTestBase;
import com.jalvedex.social.internal.SocialInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The process-wide location listener on Robolectric's LocationManager. */
@Config(shadows = PPYLocationListenerTest.OneGeocoder.class)
public class PPYLocationListenerTest extends SdkTestBase {
	/** The device's geocoder: every Geocoder answers the same addresses. */
	@Implements(Geocoder.class)
	public static class OneGeocoder {
		/**
		 * Static, so what a test adds is what every Geocoder answers.
		 */
		static List<Address> answer = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Ignores the coordinates and the limit.
			return answer;
		}
	}

	/**
	 * Counts resumeMyLocation calls and keeps every fix handed to onBestLocation.
	 */
	static class Monitor implements LocationMonitor {
		int resumed;
		final List<Location> fixes = new ArrayList<>();

		public void resumeMyLocation() { resumed++; }

		public void onBestLocation(Location loc) { fixes.add(loc); }
	}

	private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
	private final PPYLocationListener listener = PPYLocationListener.getInstance();
	private ShadowLocationManager lm;

	@Before
	public void startSdk() {
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		lm = shadowOf((LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(GPS, true);
		lm.setProviderEnabled(NET, true);
		// Passive would hand on each fix twice.
		lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
	}

	/**
	 * Dates the fix ageMs before now; ageMs 1000 gives a fix one second old.
	 */
	static Location fix(String provider, long ageMs, float accuracy) {
		Location l = new Location(provider);
		l.setTime(System.currentTimeMillis() - ageMs);
		l.setAccuracy(accuracy);
		return l;
	}

	private void send(Location l) {
		lm.simulateLocation(l);
		// Runs the main looper so the listener has handled the fix before the test asserts.
		idle();
	}

	@Test
	public void monitorsFollowTheBestFixAndAddressAndDisabledNotice() {
		Monitor m = new Monitor();
		// register is expected to hand this last known fix to the monitor at once, along with one
		// resume.
		lm.setLastKnownLocation(GPS, fix(GPS, 1000, 0));
		listener.register(m);
		assertEquals(1, m.resumed);
		assertEquals(1, m.fixes.size());
		send(fix(NET, 0, 0));
		assertEquals(2, m.fixes.size());
		assertSame(m.fixes.get(1), listener.getPosition());

		// A paused monitor gets no fixes, and resume counts as a second resumeMyLocation.
		listener.pause(m);
		send(fix(NET, 0, 0));
		assertEquals(2, m.fixes.size());
		listener.resume(m);
		assertEquals(2, m.resumed);
		send(fix(NET, 0, 0));
		assertSame(listener.getPosition(), m.fixes.get(m.fixes.size() - 1));

		// Switching GPS off is expected to show the switched-off toast.
		lm.setProviderEnabled(GPS, false);
		idle();
		assertEquals("Location service is switched off.", ShadowToast.getTextOfLatestToast());

		listener.unregister(m);
		int seen = m.fixes.size();
		send(fix(NET, 0, 0));
		assertEquals(seen, m.fixes.size());

		// getCurrentAddress is expected to join the address lines with ", ".
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "1 Main St");
		a.setAddressLine(1, "Springfield");
		OneGeocoder.answer.add(a);
		assertEquals("1 Main St, Springfield", listener.getCurrentAddress());
	}

	@Test
	public void freshAccurateFixReplacesStaleDoesNot() {
		Location first = fix(GPS, 0, 0);
		listener.onLocationChanged(first);
		assertSame(first, listener.getPosition());
		// The current fix grows stale: a fresh one replaces it whatever its accuracy.
		first.setTime(System.currentTimeMillis() - 10 * 60000);
		Location rough = fix(NET, 0, 500);
		listener.onLocationChanged(rough);
		assertSame(rough, listener.getPosition());
		Location better = fix(GPS, 0, 20);
		listener.onLocationChanged(better);
		assertSame(better, listener.getPosition());
		// The fresh 50 m fix is rougher than the current 20 m one, and the 5 m fix is ten minutes
		// old, so neither replaces better.
		listener.onLocationChanged(fix(NET, 0, 50));
		listener.onLocationChanged(fix(GPS, 10 * 60000, 5));
		assertSame(better, listener.getPosition());
	}
}
