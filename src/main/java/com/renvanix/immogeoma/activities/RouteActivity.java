/*
 * Shows a route between two points whose coordinates arrive as the string extras lat1/lon1 and
 * lat2/lon2. The route is requested in onPostCreate, and the reply in requestDidFinishOK is parsed
 * into _itinerary rows plus total time and length. The same reply is then drawn on the map with a
 * marker at each end, and the itinerary list is filled. The list adapter reads _itinerary
 * directly, so the parse must finish before the adapter is set. Two buttons switch between the map
 * and the itinerary list.
 */
package com.renvanix.immogeoma.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.widget.Location;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteActivity extends BaseActivity implements SFMapView.SFMapViewListener {

	/**
	 * Each row holds street, time, length and angle as strings; a JSON null becomes the text
	 * "null".
	 */
	ArrayList<String[]> _itinerary = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_route);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		_wsManager.getRoute(getIntent().getStringExtra("lat1"), getIntent().getStringExtra("lon1"),
				getIntent().getStringExtra("lat2"), getIntent().getStringExtra("lon2"));

		final Button _btMap = (Button) findViewById(R.id.btRouteMap);
		final Button _btRoute = (Button) findViewById(R.id.btRouteItinerary);
		// The map view is selected by default.
		_btMap.setSelected(true);

		_btRoute.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				_btRoute.setSelected(true);
				_btMap.setSelected(false);
				findViewById(R.id.llRouteItinerary).setVisibility(View.VISIBLE);
				findViewById(R.id.mvRouteMapRoute).setVisibility(View.GONE);
			}
		});

		_btMap.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				_btRoute.setSelected(false);
				_btMap.setSelected(true);
				findViewById(R.id.llRouteItinerary).setVisibility(View.GONE);
				findViewById(R.id.mvRouteMapRoute).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);

		// A null reply leaves the screen untouched: no map, list or summary.
		if (jsonResult != null) {
			JSONArray features;
			// Replaced on each reply, so a repeated reply does not append rows.
			_itinerary = new ArrayList<String[]>();
			double longitud = 0, tiempo = 0;
			try {
				features = new JSONObject(jsonResult).getJSONArray("features");
				JSONObject itAct;

				for (int i = 0; i< features.length(); i++) {
					itAct = features.getJSONObject(i).getJSONObject("properties");
					// The street name "NO NAME" is shown as the localized unnamed-street text.
					_itinerary.add(new String[] { itAct.getString("streetname").equals("NO NAME") ? getString(R.string.streetWithoutName) : itAct.getString("streetname"), (itAct.get("tiempo") + ""),
							(itAct.get("longitud") + ""), itAct.get("angulo") + "" });
					// A missing or non-numeric value makes getDouble throw; it is swallowed, so
					// that segment adds nothing to the totals.
					try { tiempo += itAct.getDouble("tiempo"); } catch (Exception e) { }
					try { longitud += itAct.getDouble("longitud"); } catch (Exception e) { }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			SFMapView _mapView = (SFMapView) findViewById(R.id.mvRouteMapRoute);

			// Center and tile layer are set before showMap, and the listener is attached
			// afterwards.
			_mapView.setCenter(new Location(33.584623,-7.620382));
			_mapView.setTileLayer("http://tiles.example/cache/tms/1.0.0/inmo@g/{z}/{x}/{y}.png");
			_mapView.showMap();
			_mapView.setListener(this);

			// The whole reply is handed to the map view to draw.
			_mapView.addJsonObject(jsonResult);

			// Both markers parse the same string extras that were sent with the route request.
			_mapView.addMarker(new Location(Double.valueOf(getIntent().getStringExtra("lat1")), Double.valueOf(getIntent().getStringExtra("lon1"))));
			_mapView.addMarker(new Location(Double.valueOf(getIntent().getStringExtra("lat2")), Double.valueOf(getIntent().getStringExtra("lon2"))));

			// The summary below truncates length to whole metres and switches time to minutes from
			// 60 s on: 150 s and 1234.7 m give "1234 m. - 2.5 min." in the default locale's number
			// format.
			ListView lvIt = (ListView) findViewById(R.id.lvRouteItinerary);
			lvIt.setAdapter(new ItineraryAdapter());

			((TextView) findViewById(R.id.tvRouteDistTime)).setText(String.format(
					tiempo >= 60 ? "%d m. - %.1f min." : "%d m. - %.1f s.", (int)longitud, tiempo >= 60 ? (float)tiempo/60f : (float)tiempo ));
		}
	}

	/**
	 * The map's event callbacks are not used on this screen and do nothing.
	 */
	@Override
	public void onMarkerTaped(String lat, String lng) {}

	@Override
	public void onMapMoved(String lat, String lng) {}

	@Override
	public void onMapDragEnd(String lat, String lng) {}

	@Override
	public void onMapClick(String lat, String lng) {}

	@Override
	public void onMapDragStart() {}

	@Override
	public void onMapReady() {}

	@Override
	public void onZoomEnd(String bbox) {}

	@Override
	public void onMapGetBBox(String bbox) {	}

	// Maps a turn angle in degrees to its direction icon
	int imageAngle(double angle) {
		// Ranges are tested in order: 45 gives angle_tslr, 200 gives angle_tshl, and exactly 180
		// gives angle_tu because equality is tested before the 180–210 range. Negative values and
		// values of 330 or more fall through to angle_n.
		return angle >= 0 && angle < 30 ? R.drawable.angle_n :
			angle >= 30 && angle < 60 ? R.drawable.angle_tslr :
				angle >= 60 && angle < 120 ? R.drawable.angle_e :
					angle >= 120 && angle < 150 ? R.drawable.angle_tshr:
						angle >= 150 && angle < 180 ? R.drawable.angle_tshr :
							angle == 180 ? R.drawable.angle_tu:
								angle >= 180 && angle < 210 ? R.drawable.angle_tshl :
									angle >= 210 && angle < 240 ? R.drawable.angle_tshl :
										angle >= 240 && angle < 300 ? R.drawable.angle_tl:
											angle >= 300 && angle < 330 ? R.drawable.angle_tsll: R.drawable.angle_n;
	}

	private class ItineraryAdapter extends ArrayAdapter<String[]> {

		public ItineraryAdapter ()
		{
			// The adapter's own list stays empty; getCount, getItem and getView read _itinerary
			// instead.
			super(RouteActivity.this, R.layout.li_it);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItineraryViewHolder holder;
			// A new row is inflated only when no recycled view exists; otherwise the cached holder
			// is reused.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.li_it, parent, false);
				holder = new ItineraryViewHolder();

				holder.txtNo = (TextView) convertView.findViewById(R.id.tvNo);
				holder.txtStreet = (TextView) convertView.findViewById(R.id.tvStreet);
				convertView.setTag(holder);
			} else {
				holder = (ItineraryViewHolder) convertView.getTag();
			}

			// Steps are numbered from 1.
			holder.txtNo.setText(String.valueOf(position + 1));
			// Shows street, length and time. A time of 60 s or more is shown in minutes ("120"
			// gives "2.0min"); a shorter one, or one that was JSON null, keeps its raw text plus "s".
			holder.txtStreet.setText(String.format("%s %sm. %s", _itinerary.get(position)[0], _itinerary.get(position)[2], !_itinerary.get(position)[1].equals("null") && Float.valueOf(_itinerary.get(position)[1]) >= 60 ?
					String.format("%.1fmin", Float.valueOf(_itinerary.get(position)[1])/60f) : String.format("%ss", _itinerary.get(position)[1])));
			// A null angle is treated as 0, which shows the north icon.
			holder.txtStreet.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
					imageAngle(_itinerary.get(position)[3].equals("null") ? 0 : Double.valueOf(_itinerary.get(position)[3]))), null, null, null);
			return convertView;
		}

		@Override
		public int getCount() {
			return _itinerary != null ? _itinerary.size() : 0;
		}

		@Override
		public String[] getItem(int position) {
			return _itinerary.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Caches the row's two text views so that recycled rows skip findViewById.
	 */
	static class ItineraryViewHolder {
		TextView txtNo, txtStreet;
	}

	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_route, container, false);
			return rootView;
		}
	}
}
