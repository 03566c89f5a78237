/*
 * Embeds a map view inside the top web view and places markers on it for the page. showMap
 * registers with the shared location listener and builds the map on first use, with one location
 * overlay kept at index 0 of the overlay list. addOverlay then adds markers after it, and
 * removeOverlay removes them by list index. addOverlay and removeOverlay use mapView without a
 * null check, so showMap must run first. stopLocation pauses or unregisters location updates, and
 * hideMap only detaches the view.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.location.LBSWrapper;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.location.PPYLocationOverlay;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.List;

import static com.jalvedex.utils.ViewUtils.rp;

public class WebViewMapController extends WebViewController  {

	PPYLocationOverlay overlay;
	
	MapView mapView = null;

	/**
	 * 重置用户当前位置
	 */
	public void resumeMyLocation() {
		// overlay is created together with mapView in showMap, so checking mapView also covers
		// overlay.
		if (mapView != null) {
			overlay.enableMyLocation();
		}
	}

	/**
	 * 停止地图
	 * 
	 * @param unregister
	 *            true:注销 false:中止
	 */
	@Override
	public void stopLocation(boolean unregister) {
		if (mapView != null) {
			overlay.disableMyLocation();
			overlay.disableCompass();
			if (unregister) {
				// mapView stays set after this, so the next showMap takes its reuse branch and
				// restores only the location overlay; earlier markers are gone.
				mapView.getOverlays().clear();
				ViewUtils.removeFromSuperView(mapView);
			}
		}
		// Runs even if the map was never shown, so the listener is always paused or released.
		if (unregister)
			PPYLocationListener.getInstance().unregister(this);
		else
			PPYLocationListener.getInstance().pause(this);
	}

	/**
	 * 中心点改变
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	@Override
	public void animateTo(int latitude, int longitude) {
		if (mapView != null) {
			// Coordinates are in microdegrees, as GeoPoint expects, and the zoom is reset to 17 on
			// every call.
			GeoPoint p = new GeoPoint(latitude, longitude);
			mapView.getController().animateTo(p);
			mapView.getController().setZoom(17);
		}
	}

	/**
	 * 获取网络定位状态
	 */
	@Override
	public boolean canStartGPS() {
		LocationManager lm = (LocationManager) Papaya.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// Reports whether the network location provider is enabled.
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void hideMap() {
		// Only detaches the view; overlays and location updates keep running.
		ViewUtils.removeFromSuperView(mapView);
	}

	@Override
	public void showMap(final int x, final int y, final int w, final int h) {
		PPYLocationListener.getInstance().register(this);
		if (mapView == null) {
			mapView = new MapView(getOwnerActivity(), LBSWrapper.getInstance().androidMapsAPIKey);
			mapView.setEnabled(true);
			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(true);
			overlay = new PPYLocationOverlay(getOwnerActivity(), mapView);
			List<Overlay> listOfOverlays = mapView.getOverlays();
			listOfOverlays.add(overlay);
			// The first-fix callback can run off the UI thread, so the move to the user's position
			// is posted to the handler thread.
			overlay.runOnFirstFix(new Runnable() {
				public void run() {
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							WebViewMapController.this.mapView.getController().animateTo(overlay.getMyLocation());
						}
					});
				}});
		} else {
			List<Overlay> listOfOverlays = mapView.getOverlays();
			// Drops every marker, then puts the location overlay back at index 0.
			listOfOverlays.clear();
			listOfOverlays.add(overlay);
			
			// A view can have only one parent, so it is detached here before addView below
			// attaches it again.
			ViewUtils.removeFromSuperView(mapView);
		}
		mapView.invalidate();
		resumeMyLocation();
		mapView.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
		PPYWebView topWebView = getTopWebView();
		// With no top web view the map is set up but never shown.
		if (topWebView != null) {
			topWebView.addView(mapView);
		}
		Location point = PPYLocationListener.getInstance().getPosition();
		if (point != null) {
			// Converts degrees to microdegrees; for example a latitude of 37.5 becomes 37500000.
			GeoPoint geoPoint = new GeoPoint((int) (point.getLatitude() * 1E6),
					 (int) (point.getLongitude() * 1E6));
			mapView.getController().animateTo(geoPoint); 
		}
		mapView.getController().setZoom(17);
	}

	/**
	 * 增加Overlay
	 */
	@Override
	public MapOverlay addOverlay(int latitude, int longitude, String userurl,
			int pnum) {
		GeoPoint p = new GeoPoint(latitude, longitude);
		MapOverlay mapOverlay = new MapOverlay(p, userurl, pnum);
		List<Overlay> listOfOverlays = mapView.getOverlays();
		// The marker is appended after the location overlay, so its list index at this moment is
		// what removeOverlay expects; earlier removals shift later indices down.
		listOfOverlays.add(mapOverlay);
		mapView.invalidate();
		return mapOverlay;
	}

	/**
	 * 删除Overlay
	 */
	public boolean removeOverlay(int id) {
		List<Overlay> list = mapView.getOverlays();
		// An index outside the list returns false and leaves the overlays unchanged.
		if (id >= 0 && id < list.size()) {
			list.remove(id);
			mapView.invalidate();
			return true;
		}
		return false;
	}

	/** Map Overlay Implement */
	class MapOverlay extends Overlay implements UrlConnection.Delegate,
			MainThreadCallback {
		String userurl;
		int pnum;
		Bitmap userIcon = null;

		private UrlRequest request;

		GeoPoint p;

		private Bitmap bmUnder;

		private Bitmap bmMylocation;

		public MapOverlay(GeoPoint p, String userurl, int pnum) {
			this.p = p;
			this.userurl = userurl;
			this.pnum = pnum;
			// The icon comes from the web cache file, from a cached bitmap, or from a background
			// download. If none applies, it stays null and draw shows a fallback.
			if (WebCache.isContentUrl(userurl)) {
				userIcon = ViewUtils.bitmapFromFD(CacheManager.getWebCache()
						.fdFromContentUrl(userurl));
			} else {
				Bitmap bm = UrlConnection.getCachedBitmap(userurl);
				if (bm == null) {
					URL url = WebUtils.createURL(userurl);
					if (url != null) {
						// No session id is sent, and this overlay receives the result through
						// connectionFinished.
						request = new UrlRequest(url, true);
						request.setRequireSid(false);
						request.setDelegate(this);
						request.start(false);
					}
				} else
					userIcon = bm;
			}
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(22);
			Point screenPts = new Point();
			mapView.getProjection().toPixels(p, screenPts);
			// Screen coordinates are scaled through rp, like every offset below.
			int spx = rp(screenPts.x);
			int spy = rp(screenPts.y);
			if (bmUnder == null) {
				bmUnder = BitmapFactory.decodeResource(Papaya
						.getApplicationContext().getResources(), RR
						.drawableID("lbs_header"));
			}
			if (userIcon != null) {
				// The frame is 46 by 56 units with its bottom edge at the point; with rp returning
				// its input and spx = 100, it spans 77 to 123 horizontally. The icon goes inside
				// it, inset 4 on the left, 5 on the top and right, and 15 on the bottom.
				canvas.drawBitmap(
						bmUnder,
						null,
						new Rect(spx - rp(23), spy - rp(56), rp(23) + spx, spy),
						null);
				canvas.drawBitmap(userIcon, null, new Rect(spx - rp(23) + rp(4),
						spy - rp(56) + rp(5), rp(23) + spx - rp(5), spy
								- rp(10) - rp(5)), null);
			} else if (pnum > 1) {
				canvas.drawBitmap(
						bmUnder,
						null,
						new Rect(spx - rp(23), spy - rp(56), rp(23) + spx, spy),
						null);
				// With no icon, a count of 3 is drawn as "3+" on the empty frame.
				canvas.drawText(pnum + "+", spx - rp(23) + rp(10), spy - rp(33),
						paint);
			} else {
				if (bmMylocation == null) {
					bmMylocation = BitmapFactory.decodeResource(Papaya
							.getApplicationContext().getResources(), RR
							.drawableID("mylocation"));
				}
				// The single-point fallback is centred on the point, not hung above it.
				canvas.drawBitmap(bmMylocation, (spx - rp(bmMylocation.getWidth()) / 2), (spy - (rp(bmMylocation.getHeight()) / 2)), null);
			}
			return true;
		}

		@Override
		public void connectionFailed(UrlConnection connection, int statusCode) {
		}

		@Override
		public void connectionFinished(UrlConnection connection) {
			// Results from any other request are ignored, and a failed download leaves the
			// fallback drawing in place.
			if (connection.getRequest() == request)
				try {
					request = null;
					userIcon = connection.getBitmap();
					// This is the outer controller's map view, so the whole map redraws with the
					// new icon.
					mapView.invalidate();
				} catch (Exception e) {
					LogUtils.w("Failed to execute bitmap callback: %s", e);
				}
		}
	}
}
