/*
 * Opens the map page in a host activity before each test and stops location afterwards. Each test
 * renders the MapView into a 200 x 160 bitmap to check where the overlays land, and native
 * graphics mode makes the canvas produce real pixels for this. One test goes from a simulated GPS
 * fix, through centring and three markers, to pixel checks of an avatar icon, a drawn count and a
 * drawable. It then loads an icon from the web cache, hides the map, and checks location listening
 * and canStartGPS. The other test checks which overlay indices removeOverlay accepts.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.maps.MapView;
import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.R;
import com.jalvedex.SdkTestBase;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.social.internal.SocialInternal;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/** The map page on the Maps stand-in, inside the top web view of an owner activity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewMapControllerTest extends SdkTestBase {
	private WebViewMapController map;
	private ShadowLocationManager lm;

	@Before
	public void openPage() {
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		// The shadow lets the test feed location fixes and see which listeners are registered.
		lm = shadowOf((LocationManager) Papaya.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
		map = new WebViewMapController();
		map.setOwnerActivity(host);
		// The web view goes into the activity before showMap; the test later expects it to be the
		// MapView's parent.
		host.setContentView(map.newWebView());
		// The test expects 10 and 20 back as the layout x and y; the last two values match the
		// size that draw() renders.
		map.showMap(10, 20, 200, 160);
	}

	@After
	public void closePage() {
		// Runs after every test, including one that has already called stopLocation(false), so a
		// second stop must not fail.
		map.stopLocation(true);
	}

	/**
	 * Measures and lays out the view at exactly 200 x 160 before drawing. Without that its width
	 * and height would be 0, and the projection's centre would not be (100, 80).
	 */
	private static Bitmap draw(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 200, 160);
		Bitmap bm = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	@Test
	public void showsMapWithMarkersThenHidesAndStops() throws Exception {
		MapView view = map.mapView;
		assertSame(map.getTopWebView(), view.getParent());
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(10, lp.x);
		assertEquals(20, lp.y);
		// Opening the page alone is enough to register the location listener.
		assertTrue(lm.getLocationUpdateListeners().contains(PPYLocationListener.getInstance()));

		// The first fix moves the map there.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		here.setTime(System.currentTimeMillis());
		lm.simulateLocation(here);
		idle();
		draw(view);

		// Centre (100, 80); 644 microdegrees of longitude are 60 px at zoom 17.
		map.animateTo(31230000, 121470000);
		WebViewMapController.MapOverlay icon = map.addOverlay(31230000, 121470000, "getavatarhead?uid=1", 1);
		// At zoom 17 one degree is 256 × 2^17 / 360, about 93207 px, so 644 microdegrees east
		// gives x = 100 + 60 = 160 on row 80. The count 3 is then searched for as black pixels in
		// columns 147 to 174.
		map.addOverlay(31230000, 121470644, null, 3);
		// 644 microdegrees west puts this marker at (40, 80), the pixel that the drawable check
		// below reads.
		map.addOverlay(31230000, 121469356, null, 1);
		// The avatar arrives asynchronously over HTTP, so the test waits for the bitmap before
		// drawing.
		waitFor(() -> icon.userIcon != null);
		Bitmap bm = draw(view);
		// The icon's pixel is expected at (100, 47), 33 px above the anchor row 80.
		assertEquals(icon.userIcon.getPixel(8, 8), bm.getPixel(100, 47));
		boolean text = false;
		for (int x = 147; x < 175; x++)
			for (int y = 30; y < 47; y++)
				text |= bm.getPixel(x, y) == Color.BLACK;
		assertTrue("count drawn", text);
		Bitmap dot = BitmapFactory.decodeResource(host.getResources(), R.drawable.mylocation);
		assertEquals(dot.getPixel(8, 8), bm.getPixel(40, 80));

		// Writes the loaded icon into the cache directory as a lossless PNG, so reading it back
		// should give the same pixels.
		File f = new File(CacheManager.getWebCache().getCacheDir(), "pin.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			icon.userIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// For a web-cache URL the icon is read with no wait, and it must match the written one
		// pixel for pixel.
		assertTrue(icon.userIcon.sameAs(map.addOverlay(0, 0, WebConstants.CONTENT_WEB_CACHE_PREFIX + "pin.png", 1).userIcon));

		map.hideMap();
		assertNull(view.getParent());
		map.stopLocation(false);
		assertFalse(lm.getLocationUpdateListeners().contains(PPYLocationListener.getInstance()));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// canStartGPS follows the network provider here: true while it is enabled, false once it
		// is disabled.
		assertTrue(map.canStartGPS());
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(map.canStartGPS());
	}

	@Test
	public void refusesMarkerIndexOutOfRange() {
		map.addOverlay(31230000, 121470000, null, 2);
		// Index 0 is the location overlay, 1 the marker.
		assertFalse(map.removeOverlay(2));
		assertFalse(map.removeOverlay(-1));
		// Index 1 is removed once; the second attempt fails because only the location overlay at 0
		// is left.
		assertTrue(map.removeOverlay(1));
		assertFalse(map.removeOverlay(1));
		assertEquals(1, map.mapView.getOverlays().size());
	}
}
