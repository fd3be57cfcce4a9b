/*
 * Drives RouteActivity under Robolectric with two coordinate pairs passed as string extras. It
 * waits until the total distance and time line is filled, then reads three things: the itinerary
 * rows, the total, and the commands the map's WebView received through the MapPage shadow. Helpers
 * turn each row into its text plus its icon's resource id and unwrap the single quoted argument of
 * a page command, so assertions compare plain text. Tab state is read as one triple: itinerary
 * visibility, map visibility and map button selection.
 */
package com.renvanix.immogeoma.activities;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.renvanix.immogeoma.Screens.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.activities.OfferDetailMapActivityTest.MapPage;
import com.renvanix.immogeoma.server.TestBackend;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MapPage is installed as a shadow so that MapPage.sent can hand back the commands given to the
 * map's WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class RouteActivityTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh test backend, so data left by another test cannot change
		// the route it gets back.
		TestBackend.fresh();
	}

	/**
	 * setup() runs the activity through create, start and resume. The method only returns once the
	 * route response has filled the total, so callers can read steps without racing the request.
	 */
	private static RouteActivity route(String lat1, String lon1, String lat2, String lon2) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		intent.putExtra("lat1", lat1).putExtra("lon1", lon1).putExtra("lat2", lat2).putExtra("lon2", lon2);
		final RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
		await(() -> total(route).length() > 0);
		return route;
	}

	private static String total(RouteActivity route) {
		return ((TextView) route.findViewById(R.id.tvRouteDistTime)).getText().toString();
	}

	/**
	 * @return Each step's text and turn icon.
	 */
	private static List<String> steps(RouteActivity route) {
		final ListView list = (ListView) route.findViewById(R.id.lvRouteItinerary);
		final List<String> steps = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final TextView step = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvStreet);
			// The turn icon is the left compound drawable, index 0. Its shadow gives the resource
			// id it was built from, so a row reads like "Boulevard d'Anfa 741m. 1.5min " followed
			// by the id of angle_tl.
			steps.add(step.getText() + " " + shadowOf(step.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		return steps;
	}

	/** The text a page command's one script string gives the page. */
	private static String script(String command) throws JSONException {
		// Takes the text between the first '(' and the last character, wraps it in brackets and
		// parses it as a JSON array. The JSON parser therefore unescapes the quoted argument. For
		// example, a command ending in ("{\"a\":1}") yields {"a":1}.
		return new JSONArray("[" + command.substring(command.indexOf('(') + 1, command.length() - 1) + "]").getString(0);
	}

	private static List<Object> tabs(RouteActivity route) {
		return asList(route.findViewById(R.id.llRouteItinerary).getVisibility(),
				route.findViewById(R.id.mvRouteMapRoute).getVisibility(), route.findViewById(R.id.btRouteMap).isSelected());
	}

	@Test
	public void showsStepsAndTotalsDrawsTheRouteAndSwitchesTabs() throws Exception {
		// Offer 1 (Maarif) to offer 3 (Racine): north on Roudani, then left into d'Anfa.
		final RouteActivity route = route("33.5822", "-7.6385", "33.5908", "-7.6445");
		assertEquals(asList("Boulevard Brahim Roudani 1334m. 2.7min " + R.drawable.angle_n,
				"Boulevard d'Anfa 741m. 1.5min " + R.drawable.angle_tl), steps(route));
		assertEquals("2075 m. - 4.2 min.", total(route));

		// The page, its map, the route and a marker at each end.
		final List<String> sent = MapPage.sent((WebView) route.findViewById(R.id.mvRouteMapRoute));
		// Commands reach the page asynchronously, so the list must reach five entries before the
		// route command is looked for.
		await(() -> sent.size() == 5);
		// findFirst().get() throws if no addJsonObject command was sent, which fails the test.
		final String drawn = sent.stream().filter(c -> c.startsWith("javascript:addJsonObject(")).findFirst().get();
		// The route travels as a quoted script string: the street's apostrophe must not end it.
		assertEquals("Boulevard d'Anfa", new JSONObject(script(drawn)).getJSONArray("features").getJSONObject(1)
				.getJSONObject("properties").getString("streetname"));
		// This text holds both an apostrophe and a newline. script() must give back exactly this
		// text, so quoting and line breaks must both survive the trip to the page.
		final String text = "{\"type\":\"FeatureCollection\",\"name\":\"Rue d'Agadir\",\n\"features\":[]}";
		((SFMapView) route.findViewById(R.id.mvRouteMapRoute)).addJsonObject(text);
		await(() -> sent.size() == 6);
		assertEquals(text, script(sent.get(5)));

		// Pressing the itinerary tab shows the list, hides the map and unselects the map button.
		// Pressing the map tab reverses all three.
		route.findViewById(R.id.btRouteItinerary).performClick();
		assertEquals(asList(VISIBLE, GONE, false), tabs(route));
		route.findViewById(R.id.btRouteMap).performClick();
		assertEquals(asList(GONE, VISIBLE, true), tabs(route));
	}

	@Test
	public void sameCornerGivesNoStepsAndATotalInSecondsAndEachAngleItsIcon() {
		// The two points are about 0.0001 degrees apart. The expected route has no steps, and its
		// total uses the seconds form.
		final RouteActivity route = route("33.5815", "-7.6390", "33.5816", "-7.6389");
		assertEquals(asList(), steps(route));
		assertEquals("0 m. - 0.0 s.", total(route));

		// A step whose time and angle are JSON null is still listed.
		route.requestDidFinishOK("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
				+ "\"properties\":{\"streetname\":\"Rue Ibnou Mounir\",\"tiempo\":null,\"longitud\":14,\"angulo\":null}}]}");
		assertEquals(asList("Rue Ibnou Mounir 14m. nulls " + R.drawable.angle_n), steps(route));

		// Each entry is "degrees suffix", and the drawable imageAngle returns must be named
		// "angle_" plus the suffix. Both -10 and 330 give angle_n, so angles just either side of
		// zero count as straight on.
		for (String turn : "-10 n,30 tslr,60 e,120 tshr,180 tu,200 tshl,240 tl,300 tsll,330 n".split(",")) {
			final int icon = route.imageAngle(Double.parseDouble(turn.split(" ")[0]));
			assertEquals(turn, "angle_" + turn.split(" ")[1], route.getResources().getResourceEntryName(icon));
		}
	}
}
