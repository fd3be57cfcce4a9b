/*
 * Wraps a WebView that shows a map page from the app's assets and drives it by loading javascript:
 * URLs. Map commands are queued on a single-thread executor. Each command first waits in
 * manageLock until the page has signalled through mapLoaded, and it uses up that signal, so the
 * next command waits for a fresh one. The page reaches Java through the jsNativeInterface bridge.
 * Bridge methods pack an event number and strings into a Message for mHandler, which calls the
 * matching SFMapViewListener method on the handler's thread. Pinch gestures become zoomIn and
 * zoomOut calls on the page.
 */
package com.renvanix.immogeoma.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SFMapView extends WebView {
	/**
	 * Start position passed to setMap by showMap; it must be set before the page finishes loading,
	 * because its latitude and longitude are read then.
	 */
	private Location center;

	private String tileLayer;

	/**
	 * Set by the first mapLoaded call only, so onMapReady reaches the listener once per view even
	 * if the page signals again.
	 */
	boolean ready = false;

	/**
	 * Sent to setMap as the initial zoom.
	 */
	private int zoomLevel = 13;

	public interface SFMapViewListener {
		public void onMarkerTaped(String lat, String lng);

		public void onMapMoved(String lat, String lng);

		public void onMapDragEnd(String bounds, String center);

		public void onMapReady();

		public void onMapClick(String lat, String lng);

		public void onMapDragStart();

		public void onMapGetBBox(String bbox);

		public void onZoomEnd(String bbox);
	}

	private SFMapViewListener listener;
	Application app;
	/**
	 * Monitor shared by mapLoaded and manageLock; isLoaded is read and written only while holding
	 * it.
	 */
	Object lock = new Object();
	/**
	 * Runs the map commands one at a time, in the order they are called; its thread ends when no
	 * command is left.
	 */
	private final ExecutorService commands = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	// PARA ZOOM

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Gesture state: DRAG after the first finger goes down, ZOOM once a second finger lands more
	 * than 5 px away, NONE when any finger lifts.
	 */
	int mode = NONE;
	Context mContext;
	/**
	 * Finger spacing when the pinch started; the divisor for scale.
	 */
	float oldDist = 1f;
	float scale = 0;
	/**
	 * Scale at the last zoom step, so a new step fires only after the scale moves more than 0.3
	 * from it.
	 */
	float oldscale = 0;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	int displayHeight;

	@SuppressLint("HandlerLeak")
	public SFMapView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		configure();
	}

	public SFMapView(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		configure();
	}

	public SFMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		configure();
	}

	/**
	 * True when the page has signalled through mapLoaded and no queued command has used that
	 * signal yet.
	 */
	boolean isLoaded;

	public void setListener(SFMapViewListener listener) {
		this.listener = listener;
	}

	Handler mHandler;

	@SuppressLint("SetJavaScriptEnabled")
	protected void configure() {

		// The no-argument Handler binds to the looper of the thread running configure, normally
		// the UI thread building the view, so listener callbacks run there. setListener must be
		// called before any event arrives. Event numbers match those set by the bridge methods; 1
		// and 2 both reach onMarkerTaped.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.getData().getInt("event")) {
				case 1:
					listener.onMarkerTaped(msg.getData().getString("lat"), msg
							.getData().getString("lng"));
					break;
				case 2:
					listener.onMarkerTaped(msg.getData().getString("lat"), msg
							.getData().getString("lng"));
					break;
				case 3:
					listener.onMapMoved(msg.getData().getString("lat"), msg
							.getData().getString("lng"));
					break;
				case 4:
					listener.onMapDragEnd(msg.getData().getString("bbox"), msg
							.getData().getString("center"));
					break;
				case 5:
					listener.onMapClick(msg.getData().getString("lat"), msg
							.getData().getString("lng"));
					break;
				case 6:
					listener.onMapDragStart();
					break;
				case 7:
					listener.onMapReady();
					break;
				case 8:
					listener.onMapGetBBox(msg.getData().getString("bbox"));
					break;
				case 9:
					listener.onZoomEnd(msg.getData().getString("bbox"));
					break;
				default:
					break;

				}
			}
		};

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);

		// Replaced by showMap's one-shot client once the map is shown.
		this.setWebViewClient(new WebClient());

		// Exposes this object's public methods to page scripts under the name jsNativeInterface.
		// WebView calls such methods off the UI thread, which is why the bridge methods hop
		// through mHandler.
		this.addJavascriptInterface(this, "jsNativeInterface");
	}

	public String getTileLayer() {
		return tileLayer;
	}

	public void setTileLayer(String tileLayer) {
		this.tileLayer = tileLayer;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public Location getCenter() {
		return center;
	}

	public void setCenter(Location center) {
		this.center = center;
	}

	public void showMap() {
		String urlStr = "file:///android_asset/webmap.html";
		// One-shot client. On the first page finish it swaps itself for a plain WebViewClient, so
		// later loads, including javascript: calls, don't rerun setMap. For center 40.4, -3.7,
		// zoom 13 and layer osm it sends javascript:setMap(40.4, -3.7, 13, 'osm').
		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				SFMapView.this.setWebViewClient(new WebViewClient());
				String javascript = String.format(
						"javascript:setMap(%s, %s, %s, '%s')",
						String.valueOf(center.getLatitude()),
						String.valueOf(center.getLongitude()),
						String.valueOf(zoomLevel), tileLayer);
				SFMapView.this.loadUrl(javascript);
			}
		});
		this.loadUrl(urlStr);
	}

	public void addJsonObject(final String json) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();
				// JSONObject.quote wraps and escapes the text, so the payload arrives as a single
				// JavaScript string literal.
				String url = "javascript:addJsonObject(" + JSONObject.quote(json) + ")";
				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void addMarker(Location l) {
		addMarker(new Marker(l, null, null));
	}

	public void addMarkerList(final List<Marker> markerList, final Marker me) {
		// Defaults to fitting the map to the markers, with no classes.
		addMarkerList(markerList, me, true, null);
	}

	public void addMarkerList(final List<Marker> markerList, final Marker me,
			final boolean fitToBounds, final List<String> classes) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();
				// Markers are joined with ';' and classes with ','; each trailing separator is
				// then cut off. Example: markers a and b, classes x and y, me null give
				// addMarkerList('a;b', null, true, 'x,y').
				String markerListStr = "";
				for (Marker m : markerList) {
					markerListStr = markerListStr + m.toString() + ";";
				}
				String _classes = "";
				if (classes != null) {
					for (String c : classes) {
						_classes += c + ",";
					}
					if (_classes.endsWith(",")) {
						_classes = _classes.substring(0, _classes.length() - 1);
					}
				}
				// An empty list sends nothing, but manageLock has still used up a load signal.
				if (markerList.size() > 0) {
					String url = String.format(
							"javascript:addMarkerList('%s', %s, %s, '%s')",
							markerListStr.substring(0,
									markerListStr.length() - 1),
							(me != null ? ("'" + me.toString() + "'") : "null"),
							fitToBounds + "", _classes);
					SFMapView.this.loadUrl(url);

				}
			}
		});
	}

	public void addMarker(final Marker marker) {

		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				// Only the marker's location is sent to the page.
				String url = "javascript:addMarker("
						+ marker.getLocation().getLatitude() + ", "
						+ marker.getLocation().getLongitude() + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void addLayer(final String layer) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();
				String url = "javascript:setLayer(" + JSONObject.quote(layer) + ")";
				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void removeLayer(final String layer) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();
				String url = "javascript:removeLayer(" + JSONObject.quote(layer) + ")";
				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void removeCategoryLayer(final String category) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();
				// The category goes inside single quotes as given, without the escaping used by
				// addLayer.
				String url = "javascript:removeCategoryLayer('" + category
						+ "')";
				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void addCategoryLayer(final String categoryLayer) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				// This command and enableSelectedMarker skip manageLock, so they run as soon as
				// the executor reaches them, without waiting for a load signal.
				String url = "javascript:addCategoryLayer('" + categoryLayer
						+ "')";
				SFMapView.this.loadUrl(url);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The WebView handles the event first, and its result is returned; the code below only
		// adds page-side zoom calls.
		boolean b = super.onTouchEvent(event);
		if (isClickable()){
		// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			mode = DRAG;

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Ignores fingers 5 px or less apart, which also keeps oldDist well above zero for the
			// division below.
			if (oldDist > 5f) {
				midPoint(mid, event);
				mode = ZOOM;
			}

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				// pinch zooming
				float newDist = spacing(event);
				if (newDist > 5f) {
					// Example: oldDist 100 and newDist 140 give scale 1.4. With oldscale 0 the
					// difference is 1.4, so zoomIn fires and oldscale becomes 1.4.
					scale = newDist / oldDist; // setting the scaling

					if (scale > 1){
						if (Math.abs(oldscale - scale) > 0.3) {
							zoomIn();
							oldscale = scale;
						}
					}
					System.out.println(scale);
					// Zooming out also requires the scaled content height to exceed displayHeight.
					if (scale < 1 && Math.abs(oldscale - scale) > 0.3
							&& getContentHeight() * getScale() > displayHeight) { // zoomout
						zoomOut();
						oldscale = scale;
						System.out.println(getScale());
					}
				}
			}

			break;
		}
		
		}
		return b;
	}

	@Override
	public boolean zoomIn() {
		// Sent directly, not through the command queue or manageLock.
		this.loadUrl("javascript:zoomIn()");
		return true;

	}

	@Override
	public boolean zoomOut() {
		this.loadUrl("javascript:zoomOut()");
		return true;

	}

	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public void showToast(String text) {
		Toast.makeText(mContext, text,
				Toast.LENGTH_SHORT).show();
	}

	// operaciones sincronizadas

	public synchronized void mapLoaded() {
		// Only the first call posts mapReady. isLoaded is set and one waiting command is woken
		// only when no unused signal is pending, so several calls before a command runs count as
		// one.
		synchronized (lock) {
			if (!ready) {
				ready = true;
				mapReady();
			}
			if (!isLoaded) {
				isLoaded = true;
				lock.notify();
			}
		}
	}

	public void toBBoxString(String bbox) {
		// The bridge callbacks below each pack an event number and strings into a Bundle for
		// mHandler. The number must match the switch in configure; 8 is onMapGetBBox.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 8);
		data.putString("bbox", bbox);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void zoomEnd(String bbox) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 9);
		data.putString("bbox", bbox);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void markerTaped(String lat, String lng) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 2);
		data.putString("lat", lat);
		data.putString("lng", lng);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void mapClick(String lat, String lng) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 5);
		data.putString("lat", lat);
		data.putString("lng", lng);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void mapReady() {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 7);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void mapMoved(String lat, String lng) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 3);
		data.putString("lat", lat);
		data.putString("lng", lng);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void mapDragEnd(String bbox, String center) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 4);
		data.putString("bbox", bbox);
		data.putString("center", center);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void showCenterMarker(final boolean flag) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				String url = "javascript:showCenterMarker(" + flag + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void panTo(final Location location) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				String url = "javascript:panTo(" + location.getLatitude() + ","
						+ location.getLongitude() + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void zoomTo(final int zoomLevel, final Location location) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				String url = "javascript:zoomTo(" + zoomLevel + ","
						+ location.getLatitude() + ","
						+ location.getLongitude() + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void fitBounds(final Location southWest, final Location northEast) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				String url = "javascript:fitBounds("
						+ southWest.getLatitude() + ","
						+ southWest.getLongitude() + ","
						+ northEast.getLatitude() + ","
						+ northEast.getLongitude() + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	public void clearMarkers() {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				String url = "javascript:clearMarkers()";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	@Override
	public void loadUrl(final String url) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("MAP URL", url);
				SFMapView.super.loadUrl(url);
			}
		});

	}

	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load javascript: URLs itself; other URLs get the
			// default handling.
			if (url.startsWith("javascript:")) {
				return false;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	public void mapDragStart() {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("event", 6);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void enableSelectedMarker(final boolean flag) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				String url = "javascript:enableSelectedMarker(" + flag + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}

	private void manageLock() {
		// Blocks the executor thread until isLoaded is true, then clears it, so each command uses
		// up exactly one mapLoaded signal and commands keep pace with the page. If the wait is
		// interrupted, the trace is printed and the command still runs.
		synchronized (lock) {
			// Espero a que la página cargue
			if (!isLoaded) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isLoaded = false;
		}
	}

	public void clearMarker(final String latitude, final String longitude) {
		commands.execute(new Runnable() {

			@Override
			public void run() {
				manageLock();

				// The coordinates are inserted as given, so they must already be numeric text.
				String url = "javascript:removeMarker(" + latitude + ","
						+ longitude + ")";

				SFMapView.this.loadUrl(url);
			}
		});
	}
}
