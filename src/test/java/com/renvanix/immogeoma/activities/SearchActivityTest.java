/*
 * Exercises searches end to end. Home's form and drawer entries start SearchActivity through
 * intents, run() builds that activity and waits for its total, and ids, rows and total read what
 * it shows. found() skips the screens: it passes a filter map as a "filter" extra to check the
 * backend's filtering rules directly. setUp resets the backend, places the device at a fixed point
 * and sets a phone number before any screen opens. The package-visible helpers are reused by other
 * tests.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.entities.Offer;
import com.renvanix.immogeoma.server.TestBackend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Searches started from Home's form and drawer, listed by SearchActivity from the backend
 * replacement, and the filter rules the backend applies to them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		// Searches around the device use this point. homeSearchAroundMeWithASizeRange moves it
		// again before Home starts.
		Screens.deviceAt(33.5822, -7.6385);
		ImmogeoMobileApp.getInstance().setPhoneNumber("0612345678");
	}

	@Test
	public void homeSearchByCityQuarterPriceAndBedrooms() {
		final HomeActivity home = home();
		// Spinner positions index the form's option lists. The comments on the expected results
		// say what each search amounts to.
		select(home, R.id.spHomeLocation, 2);
		pick(home, R.id.actvHomeProvince, "Casablanca");
		// Quarters load only after a city is picked. The wait ends once there is more than one
		// entry, so selecting position 3 does not hit an empty spinner.
		await(() -> ((Spinner) home.findViewById(R.id.spHomeQuarter)).getCount() > 1);
		select(home, R.id.spHomeQuarter, 3);
		select(home, R.id.spPriceTo, 7);
		select(home, R.id.spHomeBedroomsMin, 2);
		final SearchActivity search = homeSearch(home);
		// Racine apartments for sale up to 3,000,000 DH: not 1 (Maarif) nor 3 (4,200,000 DH)
		assertEquals("Offers found: 2", total(search));
		assertEquals(asList("2950000 DH | Apartment | 67 Boulevard d'Anfa, Racine, Casablanca | 160 m²",
				"1450000 DH | Apartment | 64 Boulevard d'Anfa, Racine, Casablanca | 85 m²"), rows(search));
	}

	@Test
	public void homeSearchAroundMeWithASizeRange() {
		// The device must move before home() runs, since Home locates itself while starting.
		Screens.deviceAt(33.5905, -7.644);
		final HomeActivity home = home();
		select(home, R.id.spHomeLocation, 1);
		select(home, R.id.spSizeSizeMin, 5);
		select(home, R.id.spSizeSizeMax, 9);
		// Within 500 m, 80 to 200 m²: not 3 (210 m²) nor 1 (1.1 km away)
		assertEquals(asList("9", "8"), ids(homeSearch(home)));
	}

	@Test
	public void homeSearchByAgencyThenAnEmptyResultSaysSo() {
		final HomeActivity home = home();
		select(home, R.id.spHomeLocation, 3);
		// The agency suggestions adapter is set asynchronously, and pick needs it to find a
		// position.
		await(() -> ((AutoCompleteTextView) home.findViewById(R.id.actvHomeAgencies)).getAdapter() != null);
		pick(home, R.id.actvHomeAgencies, "Anfa Prestige");
		assertEquals(asList("3", "9", "8"), ids(homeSearch(home)));

		// Switching to rent keeps the same agency, which should match nothing. That path leaves
		// the list empty and shows the no-results text.
		home.findViewById(R.id.btHomeRent).performClick();
		final SearchActivity none = homeSearch(home);
		assertEquals("No results found.", total(none));
		assertEquals(0, ids(none).size());
	}

	@Test
	public void drawerQuickSearches() {
		final HomeActivity home = home();
		assertEquals("Offers found: 16", total(drawer(home, R.id.btPropertyForSale)));
		assertEquals("Offers found: 7", total(drawer(home, R.id.btPropertyForRent)));
		assertEquals(asList("7", "16", "20"), ids(drawer(home, R.id.btPropertyForCollocation)));
		assertEquals(asList("8"), ids(drawer(home, R.id.btProjects)));
	}

	@Test
	public void aResultOpensItsDetailsAndIsThenRecentlyVisited() {
		final HomeActivity home = home();
		final SearchActivity search = drawer(home, R.id.btProjects);
		((ListView) search.findViewById(R.id.lvSearchResults)).performItemClick(null, 0, 0);
		final Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(OfferDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("8", details.getStringExtra("offerId"));
		assertEquals("apartment", details.getStringExtra("subtype"));

		final OfferDetailsActivity offer = Robolectric.buildActivity(OfferDetailsActivity.class, details).setup().get();
		// Waiting for the price makes sure the details have loaded, and so the visit has been
		// handled, before the recently visited list is read.
		await(() -> ((TextView) offer.findViewById(R.id.tvOfferDetailsPrice)).getText().length() > 0);
		final SearchActivity recent = drawer(home, R.id.btRecentlyVisited);
		assertEquals(asList("8"), ids(recent));
		assertEquals("Offers found: 1", total(recent));
	}

	@Test
	public void myAdsListTheLoggedInUsersOffersForEditing() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etLoginUser)).setText("karim.bennani@example.ma");
		((EditText) login.findViewById(R.id.etLoginPassword)).setText("Maarif2024");
		login.findViewById(R.id.btLoginLogin).performClick();
		// The login screen finishing is the sign the credentials were accepted and the user
		// stored.
		await(() -> login.isFinishing());

		final SearchActivity mine = drawer(home(), R.id.btMyAds);
		assertEquals(asList("20", "16", "7", "6", "2"), ids(mine));
		((ListView) mine.findViewById(R.id.lvSearchResults)).performItemClick(null, 1, 1);
		final Intent details = shadowOf(mine).getNextStartedActivity();
		assertEquals("16", details.getStringExtra("offerId"));
		assertTrue(details.getBooleanExtra("userOffers", false));
	}

	@Test
	public void myAdsWhenNotLoggedInShowTheRefusal() {
		// Starting the My Ads search directly with no user stored is expected to show a refusal
		// dialog instead of results.
		final SearchActivity mine = Robolectric.buildActivity(SearchActivity.class, intent("userOffers", true))
				.setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please log in first", shadowOf(dialog).getMessage().toString());
		assertEquals(0, ids(mine).size());
	}

	@Test
	public void budgetAndSizeBoundsAreInclusiveOnTheAskingPriceOrLandSize() {
		// Each found() call is one quick search whose filter map is built from the key and value
		// pairs given.
		assertEquals(asList("1", "8"), found("operation", "sell", "type", "apartment", "min_budget", "1450000",
				"max_budget", "1850000"));
		// A rent is asked for by the month
		assertEquals(asList("2", "23", "25"), found("operation", "rent", "max_budget", "5000"));
		// Land has no usable size: its built size counts
		assertEquals(asList("10"), found("type", "terrain", "sizemin", "600", "sizemax", "600"));
	}

	@Test
	public void radiusIsInMetresAroundThePoint() {
		// 0 to 850 m away; offer 4 is 1,081 m away
		assertEquals(asList("7", "1", "6", "10"), found("latitude", "33.5822", "longitude", "-7.6385", "radius", "1000"));
	}

	@Test
	public void joinedSubtypesKeepEachKindAndRoomsFallBackToBedrooms() {
		assertEquals(asList("16", "2", "3"), found("type", "apartment", "subtypes", "studio,penthouse"));
		// Offer 5 has 4 rooms; 17 and 4 have no room count but 5 bedrooms
		assertEquals(asList("17", "4"), found("roomsMin", "5"));
	}

	// -----------------------------------------------------------------------------------------
	// What a person does and sees, shared with the Filter and Saves tests
	// -----------------------------------------------------------------------------------------
	/**
	 * Home started, located, its premium ad closed.
	 */
	static HomeActivity home() {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The premium ad appears asynchronously once Home has loaded. The wait is needed because
		// the close button is pressed only after the ad shows.
		await(() -> home.findViewById(R.id.llHomePremiumAd).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.ibtHomePremiumAdClose).performClick();
		return home;
	}

	/**
	 * Presses Home's search button and runs the search it starts.
	 */
	static SearchActivity homeSearch(HomeActivity home) {
		home.findViewById(R.id.btHomeSearch).performClick();
		// getNextStartedActivity removes the intent it returns, so each search helper takes the
		// intent its own click started.
		return run(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Presses a drawer entry of Home and runs the search it starts.
	 */
	static SearchActivity drawer(HomeActivity home, int entry) {
		home.findViewById(entry).performClick();
		return run(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Runs SearchActivity started with one extra.
	 */
	static SearchActivity quickSearch(String extra, Serializable value) {
		return run(intent(extra, value));
	}

	private static Intent intent(String extra, Serializable value) {
		// The value is typed Serializable so both a String and the HashMap filter go through the
		// same putExtra overload.
		return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(extra, value);
	}

	/**
	 * The offers a search with this filter lists.
	 */
	private static List<String> found(String... pairs) {
		// pairs alternate key and value, so found("roomsMin", "5") gives {roomsMin=5}. An odd
		// count throws ArrayIndexOutOfBoundsException on the last key.
		final HashMap<String, String> filter = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			filter.put(pairs[i], pairs[i + 1]);
		}
		return ids(quickSearch("filter", filter));
	}

	static void select(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		// Letting pending work run makes sure the spinner's selection has been handled before the
		// next step.
		Screens.settle(50);
	}

	/**
	 * Types a suggestion's text and picks it from the list.
	 */
	static void pick(Activity activity, int id, String text) {
		// A throwaway ListView on the field's own adapter finds the suggestion's position by item
		// equality. The field's click listener is then called as a tap on that suggestion would
		// call it.
		final AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(id);
		field.setText(text);
		final ListView list = new ListView(activity);
		list.setAdapter(field.getAdapter());
		// If the text is not among the suggestions, indexOf gives -1, and that value is passed on
		// to the listener.
		final int position = items(list).indexOf(text);
		field.getOnItemClickListener().onItemClick(list, null, position, position);
		Screens.settle(50);
	}

	private static List<Object> items(ListView list) {
		final List<Object> items = new ArrayList<Object>();
		// Reads adapter items, not views, so every item counts whether or not it has been laid
		// out.
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItemAtPosition(i));
		}
		return items;
	}

	/**
	 * Runs SearchActivity as started by the intent, until its total shows.
	 */
	static SearchActivity run(Intent intent) {
		// Fails at once if the intent targets another screen, instead of building the wrong
		// activity.
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// Either "Offers found: n" or "No results found." ends the wait, so empty searches return
		// too.
		await(() -> total(search).length() > 0);
		return search;
	}

	static String total(SearchActivity search) {
		return ((TextView) search.findViewById(R.id.tvSearchTotal)).getText().toString();
	}

	/**
	 * The ids of the listed offers, top down.
	 */
	static List<String> ids(SearchActivity search) {
		final List<String> ids = new ArrayList<String>();
		for (Object offer : items((ListView) search.findViewById(R.id.lvSearchResults))) {
			// Every list item is cast to Offer, so the results adapter must hold Offer objects.
			ids.add(((Offer) offer).id);
		}
		return ids;
	}

	/**
	 * The texts of each listed row.
	 */
	private static List<String> rows(SearchActivity search) {
		final ListView list = (ListView) search.findViewById(R.id.lvSearchResults);
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row's visible texts are joined with " | ", which gives strings like those
			// expected in homeSearchByCityQuarterPriceAndBedrooms.
			rows.add(String.join(" | ", Screens.visibleTexts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}
}
