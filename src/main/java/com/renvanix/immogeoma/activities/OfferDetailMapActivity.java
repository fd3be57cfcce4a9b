/*
 * Shows a property's location on a map together with nearby points of interest, grouped into
 * category buttons, a scrolling list and a swipeable pager. Map callbacks such as drag end, zoom
 * end and bounding-box reports call requestPois, which marks GET_POIS as the pending operation and
 * asks _wsManager for POIs. requestDidFinishOK parses the JSON into _pois, and managePOIs sorts
 * them by distance from the property before showAvailableCategories groups them and reselects a
 * category through onCategoryClick. The selected category index is shared state read by both
 * adapters, the pin drawing and the prev/next buttons, with -1 meaning none.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.POI;
import com.renvanix.immogeoma.widget.Location;
import com.renvanix.immogeoma.widget.Marker;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the map view's listener so taps, drags, zoom changes and bounding boxes from the map
 * are routed to the handlers below once onPostCreate registers it.
 */
public class OfferDetailMapActivity extends BaseActivity implements
		SFMapView.SFMapViewListener {

	/**
	 * Records which request is pending, so requestDidFinishOK knows how to read the JSON it
	 * receives.
	 */
	private static enum Operation{
		GET_POIS
	}
	
	/**
	 * In REQUEST_POI mode onMapGetBBox fetches fresh POIs; in any other mode it filters the POIs
	 * already loaded to the reported box.
	 */
	private static enum PoiStatus{
		REQUEST_POI,
		REVIEW_POI
	}
	
	/**
	 * Replaced wholesale on each response or filter pass and kept sorted by distance from the
	 * property by managePOIs.
	 */
	private List<POI> _pois;
	/**
	 * The POI picked from the list or the map, drawn with the selected pin style; managePOIs looks
	 * it up again by coordinates after each reload and drops it if it is gone.
	 */
	private POI _currentSelectedPOI;
	private SFMapView _mapView;

	private Operation _operation;

	/**
	 * Maps each main_class to its POIs in distance order; _availableCats holds the same keys in
	 * first-seen order, and position i in it is shown by button _ibtIds[i].
	 */
	private HashMap<String, List<POI>> _catPois;
	List<String> _availableCats;
	
	private ListView _lvPois;

	private Location propertyLocation;
	
	String lastLat = "";
	String lastLon = "";
	
	/**
	 * Row of the current category that is highlighted in the list and drawn with the "-selected"
	 * pin class; -1 means no row.
	 */
	int _selectedListItem = -1;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that provides a
	 * fragment for each POI of the selected category.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	/**
	 * Category name to the class name handed to the map view for its pins and layer; the keys must
	 * match the main_class values in the POI data and the keys of both icon maps.
	 */
	private HashMap<String, String> mapPinClasses;
	private String mPrevCat = null;
	PoiStatus _poiStatus = PoiStatus.REQUEST_POI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_offer_detail_map);

		// On recreation the fragment manager restores the existing placeholder, so it is added
		// only on first creation to avoid a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		mapPinClasses = new HashMap<String, String>();
		mapPinClasses.put("Auto", "auto");
		mapPinClasses.put("Education", "education");
		mapPinClasses.put("Government", "government");
		mapPinClasses.put("Health", "health");
		mapPinClasses.put("Leisure", "leisure");
		mapPinClasses.put("Recreations", "recreation");
		mapPinClasses.put("Transport", "transport");
		mapPinClasses.put("Travel", "travel");
		mapPinClasses.put("Sports", "sports");
		mapPinClasses.put("Shopping", "shopping");
		mapPinClasses.put("Services", "services");
		mapPinClasses.put("Food and drinks", "food");
		
		// Unselected icon per category; onCategoryClick swaps between these and the selected icons
		// below.
		drawableIds.put("Auto", R.drawable.ic_cat_auto);
		drawableIds.put("Education", R.drawable.ic_cat_education);
		drawableIds.put("Government", R.drawable.ic_cat_government);
		drawableIds.put("Health", R.drawable.ic_cat_health);
		drawableIds.put("Leisure", R.drawable.ic_cat_leisure);
		drawableIds.put("Recreations", R.drawable.ic_cat_recreation);
		drawableIds.put("Transport", R.drawable.ic_cat_transport);
		drawableIds.put("Travel", R.drawable.ic_cat_travel);
		drawableIds.put("Sports", R.drawable.ic_cat_sport);
		drawableIds.put("Shopping", R.drawable.ic_cat_shopping);
		drawableIds.put("Services", R.drawable.ic_cat_services);
		drawableIds.put("Food and drinks", R.drawable.ic_cat_food);
		
		selectedDrawableIds.put("Auto", R.drawable.ic_cat_auto_selected);
		selectedDrawableIds.put("Education",
				R.drawable.ic_cat_education_selected);
		selectedDrawableIds.put("Government",
				R.drawable.ic_cat_government_selected);
		selectedDrawableIds.put("Health", R.drawable.ic_cat_health_selected);
		selectedDrawableIds.put("Leisure", R.drawable.ic_cat_leisure_selected);
		selectedDrawableIds.put("Recreations",
				R.drawable.ic_cat_recreation_selected);
		selectedDrawableIds.put("Transport",
				R.drawable.ic_cat_transport_selected);
		selectedDrawableIds.put("Travel", R.drawable.ic_cat_travel_selected);
		selectedDrawableIds.put("Sports", R.drawable.ic_cat_sport_selected);
		selectedDrawableIds.put("Shopping", R.drawable.ic_cat_shopping_selected);
		selectedDrawableIds.put("Services", R.drawable.ic_cat_services_selected);
		selectedDrawableIds.put("Food and drinks",
				R.drawable.ic_cat_food_selected);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setTitle(getString(R.string.propertyLocation));

		_lvPois = (ListView) findViewById(R.id.lvDetailMapPoiList);

		_mapView = (SFMapView) findViewById(R.id.mvDetailMapMapDetailMap);

		// The property coordinates arrive as string extras and must be present and numeric for
		// Double.valueOf to parse them.
		final String propertyLat = getIntent().getStringExtra("lat2");
		final String propertyLon = getIntent().getStringExtra("lon2");
		
		propertyLocation = new Location(Double.valueOf(propertyLat), Double.valueOf(propertyLon));

		lastLat = getIntent().getStringExtra("lat2");
		lastLon = getIntent().getStringExtra("lon2");
		
		// Registers this activity for the map callbacks; onMapReady then places the property
		// marker.
		_mapView.setListener(this);
		
		_mapView.setCenter(propertyLocation);
		_mapView.setZoomLevel(18);
		_mapView.setTileLayer("http://tiles.example/cache/tms/1.0.0/default/{z}/{x}/{y}.png");
		_mapView.showMap();
		
		// The list adapter has an empty backing array; its getCount and getItem read the selected
		// category instead, so the list stays empty until a category is chosen.
		_lvPois.setAdapter(new PoiListAdapter());

		// Create the adapter that will return a fragment for each POI of the
		// selected category.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Each page change refreshes the prev/next buttons and redraws the pins of the selected
		// category.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						checkPageButtonsVisibility();
						showPins();
					}
				});

		findViewById(R.id.ibtDetailMapPrev).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only steps back when not already on page 0.
						if (mViewPager.getCurrentItem() >= 1) {
							mViewPager.setCurrentItem(mViewPager
									.getCurrentItem() - 1);
						}
					}
				});

		findViewById(R.id.ibtDetailMapNext).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Needs a selected category; checkPageButtonsVisibility hides this button
						// on the last page.
						if (_currentCategorySelectedIdx >= 0
								&& mViewPager.getCurrentItem() < _catPois.get(
										_availableCats
												.get(_currentCategorySelectedIdx))
										.size()) {
							mViewPager.setCurrentItem(mViewPager
									.getCurrentItem() + 1);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The pending _operation chosen by requestPois decides how the JSON is handled; any parse or
	 * processing failure is reported through showMessage with the exception text.
	 */
	@Override
	public void requestDidFinishOK(final String jsonResult) {
		super.requestDidFinishOK(jsonResult);
		try {
			final JSONObject result = new JSONObject(jsonResult);
			switch (_operation) {
			case GET_POIS:
				// Removes the old selected marker while _currentSelectedPOI still holds its
				// coordinates; managePOIs looks that POI up again afterwards.
				clearCurrentPin();
				_pois = JSON2Entity.parsePOI(result);
				managePOIs();
				break;

			default:
				break;
			}
		} catch (final Exception ex) {
			showMessage("error", ex.toString());
		}
	}

	/**
	 * Rebuilds the category grouping, button icons and visibility, map height and selection from
	 * _pois. For classes [Health, Food and drinks, Health], _availableCats becomes [Health, Food
	 * and drinks], buttons 0 and 1 show those icons, and buttons 2 to 11 are hidden.
	 */
	private void showAvailableCategories() {

		_catPois = new HashMap<String, List<POI>>();
		_availableCats = new ArrayList<String>();

		for (final POI poi : _pois) {
			// The first POI of a class creates its bucket and appends the class to the order list;
			// later ones join that bucket, and because _pois is already sorted each bucket stays
			// in distance order.
			if (_catPois.get(poi.main_class) == null) {
				_catPois.put(poi.main_class, new ArrayList<POI>());
				_availableCats.add(poi.main_class);
			}
			_catPois.get(poi.main_class).add(poi);
		}

		// A category's icon is only set when it appears in the poiCategoryCodes resource array;
		// the button is made visible either way.
		final String[] catCodes = getResources().getStringArray(
				R.array.poiCategoryCodes);

		int i = 0;
		// The number of categories must not exceed the twelve button ids in _ibtIds, since button
		// i is looked up for each category.
		for (; i < _availableCats.size(); i++) {
			final ImageButton ibt = (ImageButton) findViewById(_ibtIds[i]);

			for (int j = 0; j < catCodes.length; j++) {
				if (_availableCats.get(i).equals(catCodes[j])) {
					ibt.setImageDrawable(getResources().getDrawable(
							drawableIds.get(_availableCats.get(i))));
					break;
				}
			}
			ibt.setVisibility(View.VISIBLE);
		}

		// Continues from where the first loop stopped and hides the buttons with no category.
		for (; i < _ibtIds.length; i++) {
			findViewById(_ibtIds[i]).setVisibility(View.INVISIBLE);
		}

		findViewById(R.id.llDetailMapCat).setVisibility(
				_availableCats.size() == 0 ? View.GONE : View.VISIBLE);
		
		// Both rows are looked up with a null check so a layout without them still works; the
		// second row appears only past 8 categories, so 9 categories show both rows and 8 show
		// only the first.
		if (findViewById(R.id.llDetailMapCat1) != null)
		findViewById(R.id.llDetailMapCat1).setVisibility(
				_availableCats.size() > 0 ? View.VISIBLE : View.GONE);
		
		if (findViewById(R.id.llDetailMapCat2) != null)
			findViewById(R.id.llDetailMapCat2).setVisibility(
					_availableCats.size() > 8 ? View.VISIBLE : View.GONE);

		if (_availableCats.size() > 0) {

			// Resetting to -1 first makes the simulated click below count as
			// clicked-and-not-selected, so it selects the button instead of toggling it off.
			_currentCategorySelectedIdx = -1;
			// Keeps the previously chosen category across reloads at its new index when it still
			// exists; otherwise the first category is selected.
			if (_currentCategoryKey != null && _availableCats.contains(_currentCategoryKey)) {
				View curBtn = findViewById(_ibtIds[_availableCats.indexOf(_currentCategoryKey)]);
				onCategoryClick(curBtn);
			} else {
				_currentCategoryKey = _availableCats.get(0);
				onCategoryClick(findViewById(_ibtIds[0]));
			}

			((PoiListAdapter) _lvPois.getAdapter()).notifyDataSetChanged();
		}

		// With no categories the map takes the full screen height; otherwise it is 200 dp,
		// converted to pixels by the density, so density 2.0 gives 400 px.
		if (_availableCats.size() == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			ViewGroup.LayoutParams ll = _mapView.getLayoutParams();
			ll.height = metrics.heightPixels;
			_mapView.setLayoutParams(ll);
			// No category is left to be chosen: the pager and the list empty.
			_currentCategorySelectedIdx = -1;
			mViewPager.getAdapter().notifyDataSetChanged();
			((PoiListAdapter) _lvPois.getAdapter()).notifyDataSetChanged();
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			ViewGroup.LayoutParams ll = _mapView.getLayoutParams();
			ll.height = (int) (200 * metrics.density);
			_mapView.setLayoutParams(ll);
		}

	}

	/**
	 * Matches the tapped marker by exact string equality of coordinates, then highlights and
	 * scrolls to that row; with no category selected the lookup throws and the tap is ignored.
	 */
	@Override
	public void onMarkerTaped(String lat, String lng) {
		try {
			List<POI> pois = _catPois.get(_availableCats.get(_currentCategorySelectedIdx));
			int i = 0;
			for (POI p: pois) {
				if (p.latitude.equals(lat) && p.longitude.equals(lng)) {
					_selectedListItem = i;
					_lvPois.setSelection(i);
					((BaseAdapter) _lvPois.getAdapter()).notifyDataSetChanged();
					showLayerPins();
					
					break;
				}
				i++;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onMapMoved(String lat, String lng) {
	}

	@Override
	public void onMapDragEnd(String bbox, String center) {
		// Each finished drag fetches POIs for the new visible box.
		requestPois(bbox);
	}
	
	@Override
	public void onMapClick(String lat, String lng) {
		// Nothing to match until categories exist and one is selected.
		if (_catPois == null || _availableCats == null || _currentCategorySelectedIdx <= -1) {
			return;
		}
		
		List<POI> pois = _catPois.get(_availableCats.get(_currentCategorySelectedIdx));
		int i = 0;
		for (POI p: pois) {
			// Coordinates are scaled by 10000 and truncated, and a POI matches when both axes
			// differ by at most 1 unit: lat 41.38512 gives 413851, a click at 41.38527 gives
			// 413852, difference 1, so it matches. The first match in distance order wins.
			int lat1 = (int) (Double.valueOf(p.latitude) * 10000);
			int lat2 = (int) (Double.valueOf(lat) * 10000);
			int lon1 = (int) (Double.valueOf(p.longitude) * 10000);
			int lon2 = (int) (Double.valueOf(lng) * 10000);

			if (Math.abs(lat1 - lat2) <= 1 && Math.abs(lon1 - lon2) <= 1) {

				// The previous selected marker is removed before the new selection is drawn.
				clearCurrentPin();
				_selectedListItem = i;
				_currentSelectedPOI = _catPois.get(_availableCats.get(_currentCategorySelectedIdx)).get(_selectedListItem);
				showCurrentPin();
				((PoiListAdapter) _lvPois.getAdapter()).notifyDataSetChanged();
				break;
			}
			i++;
		}
		
	}

	@Override
	public void onMapDragStart() {
	}

	@Override
	public void onMapReady() {
		// Adds the property marker once the map reports it is ready.
		_mapView.enableSelectedMarker(false);
		_mapView.addMarker(propertyLocation);
	}

	/**
	 * Twelve category buttons; button i shows _availableCats.get(i).
	 */
	private int[] _ibtIds = { R.id.ibtDetailMapCat0, R.id.ibtDetailMapCat1,
			R.id.ibtDetailMapCat2, R.id.ibtDetailMapCat3, R.id.ibtDetailMapCat4,
			R.id.ibtDetailMapCat5, R.id.ibtDetailMapCat6, R.id.ibtDetailMapCat7,
			R.id.ibtDetailMapCat8, R.id.ibtDetailMapCat9, R.id.ibtDetailMapCat10,
			R.id.ibtDetailMapCat11 };

	HashMap<String, Integer> drawableIds = new HashMap<String, Integer>();
	HashMap<String, Integer> selectedDrawableIds = new HashMap<String, Integer>();

	/**
	 * Name of the selected category, used to find it again after reloads shift indexes; null when
	 * none is selected.
	 */
	private String _currentCategoryKey = null;
	
	/**
	 * Toggles a category: tapping an unselected button selects it, tapping the selected one clears
	 * the selection, and every other visible button gets its normal icon. With category 2
	 * selected, tapping button 2 sets the index to -1 and hides the list; tapping button 3 selects
	 * 3 instead.
	 */
	public void onCategoryClick(final View v) {
		for (int i = 0; i < _ibtIds.length && i < _availableCats.size(); i++) {
			boolean clickedAndNotSelected =
					(v.getId() == _ibtIds[i] && i != _currentCategorySelectedIdx);

			boolean clickedAndSelected =
					(v.getId() == _ibtIds[i] && i == _currentCategorySelectedIdx);

			((ImageButton) findViewById(_ibtIds[i])).setImageDrawable(getResources()
					.getDrawable(
							clickedAndNotSelected ? selectedDrawableIds.get(_availableCats
									.get(i)) : drawableIds.get(_availableCats
									.get(i))));

			if (clickedAndSelected) {
				_currentCategorySelectedIdx = -1;
				_currentCategoryKey = null;
			}

			if (clickedAndNotSelected) {
				_currentCategorySelectedIdx = i;
				_currentCategoryKey = _availableCats.get(i);
			}
			
			// Set on every pass, so after the loop the panel matches the final selection.
			findViewById(R.id.llDetailMapPoiList).setVisibility(_currentCategorySelectedIdx >= 0 ? View.VISIBLE : View.GONE);
			_lvPois.setVisibility(_currentCategorySelectedIdx >= 0 ? View.VISIBLE : View.GONE);
			clearCurrentPin();
		}
		
		// After the selection changes, the pager is rebuilt and set to page 0, the list highlight
		// is cleared, and the layer and pins are redrawn for the new category.
		checkPageButtonsVisibility();

		/* Recalculate Page/Fragment data */
		mViewPager.getAdapter().notifyDataSetChanged();
		if (mViewPager.getAdapter().getCount() > 0) {
			mViewPager.setCurrentItem(0);
		}
		
		_selectedListItem = -1;
		((BaseAdapter) _lvPois.getAdapter()).notifyDataSetChanged();
		showLayerPins();
		// The pager fires no page change when it is already on page 0, so the pins are sent here.
		showPins();
	}

	/**
	 * Builds parallel marker and class-name lists with the same index: one entry per POI of the
	 * selected category, then the property with an empty class name last. For Health with row 1
	 * selected the names are health, health-selected, ..., then an empty string.
	 */
	void showPins() {
		
		if (_currentCategorySelectedIdx < 0 || _currentCategorySelectedIdx >= _availableCats.size()) {
			return;
		}
		
		List<Marker> ms = new ArrayList<Marker>();

		List<String> ids = new ArrayList<String>();
		
		String currentClassName = mapPinClasses.get(_availableCats.get(_currentCategorySelectedIdx));
		
		int i = 0;
		for (POI p: _catPois.get(_availableCats.get(_currentCategorySelectedIdx))) {
			Marker m = new Marker(new Location(Double.valueOf(p.latitude), Double.valueOf(p.longitude)), "", "");
			ms.add(m);
			ids.add(_selectedListItem == i ? currentClassName + "-selected" : currentClassName);
			i++;
		}

		Marker m = new Marker(propertyLocation, "", "");
		ms.add(m);
		ids.add("");
		
		_mapView.addMarkerList(ms, null, false, ids);
	}

	/**
	 * Draws only the selected POI's pin and expects a selected category, since it indexes
	 * _availableCats with the current index.
	 */
	void showCurrentPin() {
		if (_currentSelectedPOI == null) {
			return;
		}
		
		List<Marker> ms = new ArrayList<Marker>();

		List<String> ids = new ArrayList<String>();
		
		String currentClassName = mapPinClasses.get(_availableCats.get(_currentCategorySelectedIdx));
		
		Marker m = new Marker(new Location(Double.valueOf(_currentSelectedPOI.latitude), Double.valueOf(_currentSelectedPOI.longitude)), "", "");
		ms.add(m);
		ids.add(currentClassName + "-selected");
		
		_mapView.addMarkerList(ms, null, false, ids);
	}
	
	/**
	 * Switches the map's category layer to the selected category's class name.
	 */
	void showLayerPins() {
		if (_currentCategorySelectedIdx < 0 || _currentCategorySelectedIdx >= _availableCats.size()) {
			return;
		}

		String currentClassName = mapPinClasses.get(_availableCats.get(_currentCategorySelectedIdx));
		
		mPrevCat = currentClassName;
		_mapView.addCategoryLayer(currentClassName);
	}

	/**
	 * The box string is read as minLon,minLat,maxLon,maxLat; filtering keeps POIs inside it,
	 * bounds included. With "2.1,41.3,2.2,41.4", a POI at 41.35, 2.15 is kept.
	 */
	@Override
	public void onMapGetBBox(String bbox) {
		
		if (_poiStatus != PoiStatus.REQUEST_POI) {
			final Double minLat = Double.valueOf(bbox.split(",")[1]);
			final Double minLon = Double.valueOf(bbox.split(",")[0]);
			final Double maxLat = Double.valueOf(bbox.split(",")[3]);
			final Double maxLon = Double.valueOf(bbox.split(",")[2]);
			List<POI> filtered = new ArrayList<POI>();
			for (POI poi : _pois) {
				final Double lat = Double.valueOf(poi.latitude);
				final Double lon = Double.valueOf(poi.longitude);
				if (lat >= minLat && lat <= maxLat &&
					lon >= minLon && lon <= maxLon) {
					filtered.add(poi);
				}
			}
			_pois = filtered;
			managePOIs();
		} else {
			requestPois(bbox);
		}
	}

	private void managePOIs() {
		// Sorts POIs by distance in metres from the property; a POI whose coordinates fail to
		// parse compares equal to the other one, and the sort is stable so such ties keep their
		// order.
		Collections.sort(_pois, new Comparator<POI>() {
			@Override
			public int compare(final POI item1, final POI item2) {
				try {
					final double lat = propertyLocation.getLatitude();
					final double lon = propertyLocation.getLongitude();

					final double lat1 = Double.valueOf(item1.latitude);
					final double lon1 = Double.valueOf(item1.longitude);
					final double lat2 = Double.valueOf(item2.latitude);
					final double lon2 = Double.valueOf(item2.longitude);

					// The single-slot result array is reused, so the first distance is copied out
					// before the second call overwrites it.
					float[] results = new float[1];
					android.location.Location.distanceBetween(lat, lon, lat1,
							lon1, results);
					final float distance1 = results[0];
					android.location.Location.distanceBetween(lat, lon, lat2,
							lon2, results);
					final float distance2 = results[0];

					return Float.valueOf(distance1).compareTo(distance2);
				} catch (final Exception ex) {
				}

				return 0;
			}
		});
		
		// Grouping runs after sorting so every category bucket is in distance order.
		showAvailableCategories();
		
		//Recover the _currentSelectedPOI 
		if (_currentSelectedPOI != null) {
			double lat = Double.valueOf(_currentSelectedPOI.latitude);
			double lon = Double.valueOf(_currentSelectedPOI.longitude);
			
			POI current = null;
			
			// Stays -1 when the old selection is not found, which clears both the highlighted row
			// and the selected POI below.
			int i = -1;
			if (_availableCats != null && _availableCats.size() > 0 && _currentCategorySelectedIdx != -1) {
					// Looks up by _currentCategoryKey because showAvailableCategories has just
					// reselected that category, possibly at a different index.
					List<POI> pois = _catPois.get(_currentCategoryKey);
					int index = 0;
					for (final POI poi : pois) {
						if (Double.valueOf(poi.latitude) == lat
								&& Double.valueOf(poi.longitude) == lon) {
							current = poi;
							_selectedListItem = i = index;
							break;
						}
						index++;
					}
			}
			
			_currentSelectedPOI = current;
			_selectedListItem = i;
			
			if (_currentSelectedPOI != null) {
				showCurrentPin();
			}
		}
	}
	
	private void requestPois(String bbox) {
		// Set before the request so requestDidFinishOK routes the response to POI handling.
		_operation = Operation.GET_POIS;
		
		String[] coords = bbox.split(",");

		float[] results = new float[1];
		android.location.Location.distanceBetween(Double.valueOf(coords[1]),
				Double.valueOf(coords[0]), Double.valueOf(coords[3]),
				Double.valueOf(coords[2]), results);
		
		// The comma-separated box becomes a slash-separated path for the request, so
		// "2.1,41.3,2.2,41.4" becomes "2.1/41.3/2.2/41.4".
		_wsManager.poiByBBox(bbox.replace(",", "/"));
	}
	

	@Override
	public void onZoomEnd(String bbox) {
		String[] coords = bbox.split(",");

		float[] results = new float[1];
		// Measures the box diagonal in metres from corner to corner; at 6000 m or less POIs are
		// fetched, so a 4500 m diagonal fetches and an 8000 m one clears.
		android.location.Location.distanceBetween(Double.valueOf(coords[1]),
				Double.valueOf(coords[0]), Double.valueOf(coords[3]),
				Double.valueOf(coords[2]), results);
		if (results[0] <= 6000) {
			_poiStatus = PoiStatus.REQUEST_POI;
			requestPois(bbox);	
		} else {
			// Zoomed out, the map keeps only the property marker and no category stays chosen.
			_mapView.clearMarkers();
			_mapView.addMarker(propertyLocation);
			// With the selection cleared and an empty list, showAvailableCategories hides the
			// buttons, empties the pager and list and gives the map the full screen height.
			_currentCategorySelectedIdx = -1;
			_pois = new ArrayList<POI>();
			showAvailableCategories();
		}
	}

	/**
	 * One pager page showing a POI's category, name, class and address taken from the arguments
	 * set by SectionsPagerAdapter.getItem.
	 */
	public static class PoiPlaceholderFragment extends android.support.v4.app.Fragment {

		TextView tvTitle, tvLine1, tvLine2, tvLine3;

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.ll_poi, container,
					false);

			tvTitle = (TextView) rootView.findViewById(R.id.tvPoiClass);
			tvLine1 = (TextView) rootView.findViewById(R.id.tvPoiLine1);
			tvLine2 = (TextView) rootView.findViewById(R.id.tvPoiLine2);
			tvLine3 = (TextView) rootView.findViewById(R.id.tvPoiLine3);

			tvTitle.setText(getArguments().getString("title"));
			tvLine1.setText(getArguments().getString("line1"));
			tvLine2.setText(getArguments().getString("line2"));
			final String line3 = getArguments().getString("line3");
			// The address is skipped when it is absent or is the literal text "null".
			if (line3 != null && !"null".equals(line3)) {
				tvLine3.setText(line3);
			}

			return rootView;
		}
	}

	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment for each POI
	 * of the selected category.
	 */
	private class SectionsPagerAdapter extends
			FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
				final Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * Needs a selected category; page position indexes that category's distance-sorted POIs.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PoiPlaceholderFragment (defined as a static inner class
			// above).
			Fragment fragment = new PoiPlaceholderFragment();

			Bundle args = new Bundle();
			args.putString("title",
					_availableCats.get(_currentCategorySelectedIdx));
			POI poi = _catPois.get(
					_availableCats.get(_currentCategorySelectedIdx)).get(
					position);
			args.putString("line1", poi.name);
			args.putString("line2", poi.name_class);
			args.putString("line3", poi.address);
			args.putString("line4", "");
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which is needed
			// because switching category changes the content at the same positions.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// Zero pages when no category is selected or the lookup fails.
			try {
				return _currentCategorySelectedIdx >= 0 && _catPois != null
						&& _catPois.get(_availableCats.get(_currentCategorySelectedIdx)) != null ? _catPois
						.get(_availableCats.get(_currentCategorySelectedIdx))
						.size() : 0;
			} catch (Exception ex) {
				return 0;
			}

		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "POI";
		}
	}
	
	/**
	 * Index of the selected category in _availableCats and _ibtIds; -1 when none is selected.
	 */
	private int _currentCategorySelectedIdx = -1;

	/**
	 * A placeholder fragment for the activity container.
	 */
	public static class PlaceholderFragment extends android.support.v4.app.Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_offer_detail_map,
					container, false);

			return rootView;
		}

	}

	/**
	 * Check if the index page based on pager has more than 0 elements. Also if
	 * the index page is between 1 and the last one. If not will not to be
	 * visualized
	 */
	private void checkPageButtonsVisibility() {
		// Prev shows only after the first page and Next hides on the last page: with 3 POIs, page
		// 2 hides Next and shows Prev.
		findViewById(R.id.ibtDetailMapPrev)
				.setVisibility(
						_currentCategorySelectedIdx >= 0 && mViewPager.getCurrentItem() > 0 ? View.VISIBLE
								: View.INVISIBLE);

		findViewById(R.id.ibtDetailMapNext)
				.setVisibility(
						_currentCategorySelectedIdx < 0
								|| mViewPager.getCurrentItem() >= _catPois
										.get(_availableCats
												.get(_currentCategorySelectedIdx))
										.size() - 1 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Caches the row's text view so recycled rows skip findViewById.
	 */
	static class PoiHolder {
		public TextView tvPoi;
	}

	/**
	 * Keeps an empty backing array but overrides getCount and getItem to read the selected
	 * category's POIs.
	 */
	private class PoiListAdapter extends ArrayAdapter<Object> {

		public PoiListAdapter() {
			super(OfferDetailMapActivity.this, R.layout.li_filter,
					R.id.tvDescription, new Object[0]);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			PoiHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.li_poi,
						parent, false);
				holder = new PoiHolder();
				holder.tvPoi = (TextView) convertView
						.findViewById(R.id.tvPoiName);
				convertView.setTag(holder);
			} else {
				holder = (PoiHolder) convertView.getTag();
			}

			final TextView tv = holder.tvPoi;

			try {
				POI poi = _currentCategorySelectedIdx >= 0 && _catPois != null &&
							_catPois.get(_availableCats.get(_currentCategorySelectedIdx)) != null ?
							_catPois.get(_availableCats.get(_currentCategorySelectedIdx)).get(position) : null;
				tv.setText(getString(R.string.poiItem, poi.name));
				// The listener captures this row's position, makes it the selected POI, redraws
				// its pin and refreshes the highlight.
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearCurrentPin();
						try {
							_selectedListItem = position;
							_currentSelectedPOI = _catPois
									.get(_availableCats.get(_currentCategorySelectedIdx))
									.get(_selectedListItem);
							
							showCurrentPin();
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyDataSetChanged();
					}
				});
			} catch (Exception e) {

			}

			// Only the selected row gets the highlight colour; recycled rows are reset to white.
			if (position == _selectedListItem) {
				tv.setBackgroundColor(getResources().getColor(R.color.poi_selected));
			} else {
				tv.setBackgroundColor(getResources().getColor(R.color.white));
			}

			return tv;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			_lvPois.setSelection(_selectedListItem);
		}

		@Override
		public int getCount() {
			try {
				return _currentCategorySelectedIdx >= 0 && _catPois != null &&
						_catPois.get(_availableCats.get(_currentCategorySelectedIdx)) != null ?
						_catPois.get(_availableCats.get(_currentCategorySelectedIdx)).size() : 0;
			} catch (Exception ex) {
				return 0;
			}

		}

		@Override
		public POI getItem(int position) {
			try {
				return _currentCategorySelectedIdx >= 0 && _catPois != null &&
						_catPois.get(_availableCats.get(_currentCategorySelectedIdx)) != null ?
						_catPois.get(_availableCats.get(_currentCategorySelectedIdx)).get(position) : null;
			} catch (Exception ex) {
				return null;
			}

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
	
	/**
	 * Removes the selected POI's marker by its coordinates; does nothing when none is selected,
	 * and failures are only printed.
	 */
	private void clearCurrentPin() {
		try {
			if (_currentSelectedPOI != null) _mapView.clearMarker(_currentSelectedPOI.latitude, _currentSelectedPOI.longitude);	
		} catch (Exception ex) {ex.printStackTrace();}
	}
}
