/*
 * Exercises the map around an offer, with every WebView replaced by the MapPage shadow, which
 * records each URL that SFMapView loads and immediately plays the page's callbacks back. setUp
 * opens the screen at the property's coordinates, sets the visible box and waits for the category
 * bar. The tests then call SFMapView's page callbacks (mapClick, markerTaped, zoomEnd, mapDragEnd)
 * as the page would, and check the category buttons, the POI list, the pager and the recorded
 * javascript commands. Commands can be sent from background work, so checks on them go through
 * await.
 */
package com.renvanix.immogeoma.activities;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.renvanix.immogeoma.Screens.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.server.TestBackend;
import com.renvanix.immogeoma.widget.Location;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The map around offer 1 (Maarif, Casablanca), first showing a box 1.8 km corner to corner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfferDetailMapActivityTest.MapPage.class)
public class OfferDetailMapActivityTest {

	private OfferDetailMapActivity _screen;
	private SFMapView _map;
	private ListView _list;

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferDetailMapActivity.class);
		// The coordinates travel as strings in the lat2 and lon2 extras.
		_screen = Robolectric.buildActivity(OfferDetailMapActivity.class,
				intent.putExtra("lat2", "33.5822").putExtra("lon2", "-7.6385")).setup().get();
		_map = (SFMapView) _screen.findViewById(R.id.mvDetailMapMapDetailMap);
		_list = (ListView) _screen.findViewById(R.id.lvDetailMapPoiList);
		// The box is minLon,minLat,maxLon,maxLat: 0.015° of longitude at about 33.58° N is about
		// 1.39 km and 0.010° of latitude is about 1.11 km, giving the 1.8 km diagonal.
		_map.toBBoxString("-7.6450,33.5780,-7.6300,33.5880");
		// The category bar only becomes visible once the POIs for the box have been loaded.
		await(() -> shown(R.id.llDetailMapCat) == VISIBLE);
	}

	private boolean sent(String command) {
		// contains on the list matches whole URLs, so a command must be sent exactly as written.
		return MapPage.sent(_map).contains(command);
	}

	private int shown(int id) {
		return _screen.findViewById(id).getVisibility();
	}

	private int icon(int button) {
		// The resource id that the drawable was created from tells the plain icon and the selected
		// icon apart.
		return shadowOf(((ImageButton) _screen.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	private List<String> listed() {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < _list.getAdapter().getCount(); i++) {
			// Every row is built fresh from the adapter with no recycled view, so it shows the
			// adapter's current state.
			names.add(((TextView) _list.getAdapter().getView(i, null, _list)).getText().toString());
		}
		return names;
	}

	private boolean highlighted(int row) {
		// A row counts as highlighted when its background color equals poi_selected.
		return ((ColorDrawable) _list.getAdapter().getView(row, null, _list).getBackground()).getColor()
				== _screen.getResources().getColor(R.color.poi_selected);
	}

	private void click(int id) {
		_screen.findViewById(id).performClick();
	}

	@Test
	public void poisAreGroupedIntoCategoriesNearestFirstListedAndPaged() {
		// A button per category, ordered by its nearest POI; the nearest is chosen.
		assertEquals(asList("Services", "Transport", "Health", "Shopping", "Government", "Food and drinks",
				"Recreations", "Travel", "Auto", "Education", "Sports"), _screen._availableCats);
		// Eleven categories fill buttons 0 to 10; button 11 exists but stays invisible because
		// there is no twelfth category.
		assertEquals(asList(R.drawable.ic_cat_services_selected, R.drawable.ic_cat_transport, VISIBLE, INVISIBLE),
				asList(icon(R.id.ibtDetailMapCat0), icon(R.id.ibtDetailMapCat1), shown(R.id.ibtDetailMapCat10),
						shown(R.id.ibtDetailMapCat11)));
		assertEquals(asList("Attijariwafa bank Maarif", "Poste Maarif", "Banque Populaire Zerktouni"), listed());

		click(R.id.ibtDetailMapCat3);
		assertEquals(asList(R.drawable.ic_cat_services, R.drawable.ic_cat_shopping_selected),
				asList(icon(R.id.ibtDetailMapCat0), icon(R.id.ibtDetailMapCat3)));
		assertEquals(asList("Carrefour Market Maarif", "Marché de Maarif", "Twin Center"), listed());
		// The chosen category's pins are sent at once, with the property marker last.
		await(() -> sent("javascript:addCategoryLayer('shopping')") && MapPage.sent(_map).stream()
				.anyMatch(url -> url.endsWith(", null, false, 'shopping,shopping,shopping,')")));

		final ViewPager pager = (ViewPager) _screen.findViewById(R.id.pager);
		click(R.id.ibtDetailMapNext);
		click(R.id.ibtDetailMapNext);
		// Two Next clicks move the pager from page 0 to page 2; on the last page Prev is shown and
		// Next is hidden.
		assertEquals(asList(2, VISIBLE, INVISIBLE),
				asList(pager.getCurrentItem(), shown(R.id.ibtDetailMapPrev), shown(R.id.ibtDetailMapNext)));

		click(R.id.ibtDetailMapCat3); // chosen again: none chosen
		// With no category chosen, the list panel is gone and its adapter is empty.
		assertEquals(asList(GONE, 0), asList(shown(R.id.llDetailMapPoiList), _list.getAdapter().getCount()));
	}

	@Test
	public void aPoiChosenInTheListOnTheMapOrByItsMarkerIsHighlighted() {
		_list.getAdapter().getView(1, null, _list).performClick();
		assertTrue(highlighted(1));
		// The selected pin is drawn at the POI's own coordinates with the selected style of its
		// category.
		await(() -> sent("javascript:addMarkerList('33.5815,-7.6368,,', null, false, 'services-selected')"));

		_map.mapClick("33.58605", "-7.63295"); // 10 m from a POI of the category
		// The old selection's marker is removed, and the new one is drawn at the POI's coordinates
		// (33.586,-7.633), not at the clicked point.
		await(() -> highlighted(2) && !highlighted(1) && sent("javascript:removeMarker(33.5815,-7.6368)")
				&& sent("javascript:addMarkerList('33.586,-7.633,,', null, false, 'services-selected')"));

		// Tapping a marker at exactly row 0's coordinates selects that row.
		_map.markerTaped("33.5817", "-7.6392");
		await(() -> highlighted(0) && !highlighted(2));
	}

	@Test
	public void poisAreClearedPastSixKilometresAndReloadedWithin() {
		// Button 2 is Health in the nearest-first order checked above.
		click(R.id.ibtDetailMapCat2);
		assertEquals(asList("Pharmacie Maarif"), listed());

		// 0.0428° each way is about 3.97 km by 4.76 km, a diagonal of 6.2 km, which is past the
		// limit.
		_map.zoomEnd("-7.6599,33.5608,-7.6171,33.6036"); // 6.2 km
		await(() -> shown(R.id.llDetailMapCat) == GONE && sent("javascript:clearMarkers()"));
		// The property marker is drawn again after the clearing, not before it.
		await(() -> MapPage.sent(_map).indexOf("javascript:clearMarkers()")
				< MapPage.sent(_map).lastIndexOf("javascript:addMarker(33.5822, -7.6385)"));
		_map.mapClick("33.5817", "-7.6392"); // no category stays chosen: nothing happens
		// Gives the click time to act; nothing is asserted after it.
		Screens.settle(200);

		_map.zoomEnd("-7.6585,33.5622,-7.6185,33.6022"); // 5.8 km: the chosen category stays
		await(() -> shown(R.id.llDetailMapCat) == VISIBLE);
		// The larger box brings in two more Health POIs, and Health stays the chosen category.
		assertEquals(asList("Pharmacie Maarif", "Clinique Ghandi", "Clinique Badr"), listed());

		// The second argument is the box's centre.
		_map.mapDragEnd("-7.6000,33.6100,-7.5950,33.6150", "33.6125,-7.5975"); // a box without POIs
		await(() -> shown(R.id.llDetailMapCat) == GONE);
		_map.mapClick("33.6125", "-7.5975"); // no category is left chosen: nothing happens
		Screens.settle(200);
	}

	@Test
	public void commandsReachThePageInTheOrderSent() {
		final List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			_map.zoomTo(i, new Location(33.5822, -7.6385));
			expected.add("javascript:zoomTo(" + i + ",33.5822,-7.6385)");
		}
		final List<String> zooms = new ArrayList<String>();
		await(() -> {
			zooms.clear();
			// Only zoomTo URLs are kept, since MapPage also records every other command.
			MapPage.sent(_map).stream().filter(url -> url.startsWith("javascript:zoomTo(")).forEach(zooms::add);
			return zooms.size() == 20;
		});
		// The full sequence is compared, so any reordering of the twenty commands fails.
		assertEquals(expected, zooms);
	}

	private void pinch(int action, float spread) {
		// Builds a two-pointer event: pointer 0 at x 0 and pointer 1 at x spread, so spread is the
		// distance between the fingers.
		final MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		final MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[1].id = 1;
		at[1].x = spread;
		_map.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchingInZoomsOutOnceForEachThirdOfTheSpread() {
		_map.setClickable(true); // the pinch code reads only a clickable map
		pinch(MotionEvent.ACTION_DOWN, 0);
		// The second finger comes down 200 pixels from the first.
		pinch(MotionEvent.ACTION_POINTER_DOWN, 200);
		for (float spread : new float[] { 190, 175, 160, 145, 120 }) {
			pinch(MotionEvent.ACTION_MOVE, spread);
		}
		// Closing the fingers from 200 down to 120 must give exactly two zoomOut commands.
		assertEquals(2, MapPage.sent(_map).stream().filter(url -> url.equals("javascript:zoomOut()")).count());
	}

	/**
	 * Plays webmap.html under Robolectric: records what SFMapView sends it and answers as it does
	 * (setMap once loaded; mapLoaded() after the commands that end with it).
	 */
	@Implements(WebView.class)
	public static class MapPage extends ShadowWebView {

		/**
		 * The real WebView, used to tell SFMapView apart from other web views and to call back
		 * into it.
		 */
		@RealObject
		private WebView _view;

		/**
		 * Each WebView has its own shadow, so the commands of different views are never mixed.
		 */
		private final List<String> _sent = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Passes the URL to ShadowWebView as well, which keeps its own record of loaded URLs.
			super.loadUrl(url);
			_sent.add(url);
			// Loading the page file counts as finished at once, which lets SFMapView go on to set
			// up the map.
			if (_view instanceof SFMapView && url.endsWith("/webmap.html")) {
				getWebViewClient().onPageFinished(_view, url);
			}
			else if (_view instanceof SFMapView
					&& !url.matches("javascript:(addCategoryLayer|enableSelectedMarker|zoomIn|zoomOut)\\(.*")) {
				((SFMapView) _view).mapLoaded();
			}
		}

		/** The page's map fills the view. */
		@Implementation
		protected int getContentHeight() {
			return 640;
		}

		@Implementation
		protected float getScale() {
			// A fixed scale, so any size arithmetic based on it is the same on every run.
			return 1.5f;
		}

		static List<String> sent(WebView map) {
			// Shadow.extract returns this view's MapPage because the class is registered in
			// @Config.
			return ((MapPage) Shadow.extract(map))._sent;
		}
	}
}
