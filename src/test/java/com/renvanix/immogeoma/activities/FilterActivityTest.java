/*
 * Exercises FilterActivity. A search is started from Home or from a quick search, using helpers
 * shared from SearchActivityTest, and the filter is opened through the results' Refine menu item.
 * The test changes fields and then saves. The two activities are built separately, so save hands
 * the result to the SearchActivity explicitly. save then returns the filter map so tests can check
 * keys such as subtypes, quarter and filterSummary. Each test then awaits the new result list,
 * because the re-run search answers on another thread.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static com.renvanix.immogeoma.activities.SearchActivityTest.home;
import static com.renvanix.immogeoma.activities.SearchActivityTest.homeSearch;
import static com.renvanix.immogeoma.activities.SearchActivityTest.ids;
import static com.renvanix.immogeoma.activities.SearchActivityTest.pick;
import static com.renvanix.immogeoma.activities.SearchActivityTest.quickSearch;
import static com.renvanix.immogeoma.activities.SearchActivityTest.select;
import static com.renvanix.immogeoma.activities.SearchActivityTest.total;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.server.TestBackend;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Refining a search: FilterActivity opened from the results on their filter, what it gives back
 * and the summary it words.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	/**
	 * Each test starts from a fresh backend, the phone at one fixed point and a stored phone
	 * number, all set before any screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		Screens.deviceAt(33.5822, -7.6385);
		ImmogeoMobileApp.getInstance().setPhoneNumber("0612345678");
	}

	@Test
	public void refineOpensOnTheFilterAndSearchesAgainWithTheChanges() {
		final HomeActivity home = home();
		// Location position 2 is the town search, which needs a province to be picked.
		select(home, R.id.spHomeLocation, 2);
		pick(home, R.id.actvHomeProvince, "Casablanca");
		select(home, R.id.spPriceTo, 7);
		select(home, R.id.spSizeSizeMin, 5);
		final SearchActivity search = homeSearch(home);
		assertEquals(asList("1", "9", "8"), ids(search));

		// The filter opens pre-filled with Home's choices. This shows that the criteria travel in
		// the Refine intent.
		final FilterActivity filter = refine(search);
		assertEquals("Apartment", spinner(filter, R.id.spFilterType).getSelectedItem());
		assertEquals("Casablanca", ((TextView) filter.findViewById(R.id.actvFilterProvince)).getText().toString());
		assertEquals("3000000 DH", spinner(filter, R.id.spPriceTo).getSelectedItem());
		assertEquals("80 m²", spinner(filter, R.id.spSizeMin).getSelectedItem());

		// Each section button is clicked before its check boxes, the way a user opens a section
		// first.
		filter.findViewById(R.id.ddBtSubtype).performClick();
		filter.findViewById(R.id.cbSubAppAppartement).performClick();
		filter.findViewById(R.id.cbSubAppDuplex).performClick();
		filter.findViewById(R.id.ddBtOthersPhotoVideo).performClick();
		filter.findViewById(R.id.cbOthersHasPhoto).performClick();
		// Order position 1 gives the cheapest-first sort seen in the results below.
		select(filter, R.id.spFilterOrder, 1);
		final HashMap<String, String> back = save(filter, search);
		// Ticked subtypes are saved as codes joined by commas, with no spaces.
		assertEquals("apartment,duplex", back.get("subtypes"));

		// Offer 9 has no picture; the others come cheapest first.
		await(() -> ids(search).size() == 2);
		// The change of size marks the new reply, since the old list had three entries. Only then
		// is the exact order checked.
		assertEquals(asList("8", "1"), ids(search));
		assertEquals("Offers found: 2", total(search));
	}

	@Test
	public void refiningToAnotherTownSearchesItAndTheQuarterChosenThere() {
		final HomeActivity home = home();
		select(home, R.id.spHomeLocation, 2);
		pick(home, R.id.actvHomeProvince, "Rabat");
		// Waiting for six entries ensures that this town's quarter list is in place before
		// position 1 is chosen.
		await(() -> spinner(home, R.id.spHomeQuarter).getCount() == 6);
		select(home, R.id.spHomeQuarter, 1);
		final SearchActivity search = homeSearch(home);
		assertEquals(asList("11"), ids(search));

		final FilterActivity filter = refine(search);
		pick(filter, R.id.actvFilterProvince, "Casablanca");
		await(() -> spinner(filter, R.id.spFilterQuarter).getCount() == 8);
		// Changing the town clears the quarter picked for the earlier town. The saved quarter is
		// empty, so the new search covers every quarter of the new town.
		assertEquals("", save(filter, search).get("quarter"));
		await(() -> ids(search).size() == 4);
		// containsAll rather than equals: only which offers appear is fixed here, not their order.
		assertTrue(ids(search).containsAll(asList("1", "3", "8", "9")));

		final FilterActivity fes = refine(search);
		// In this second refine, both the type and the town change.
		select(fes, R.id.spFilterType, 4);
		pick(fes, R.id.actvFilterProvince, "Fès");
		// The new town's list is recognised by its second entry rather than by its size, because
		// counts alone could match across towns.
		await(() -> "Ville Nouvelle".equals(spinner(fes, R.id.spFilterQuarter).getItemAtPosition(1)));
		select(fes, R.id.spFilterQuarter, 1);
		save(fes, search);
		// Offer 26, a riad in Fès el-Bali, is left out.
		await(() -> ids(search).equals(asList("24")));
	}

	@Test
	public void refiningAnAroundMeSearchKeepsItsPosition() {
		// Moves the phone before Home is built, overriding the position from setUp, so the
		// around-me search is centred here.
		Screens.deviceAt(33.5905, -7.644);
		final HomeActivity home = home();
		// Location position 1 is the around-me search, which takes the device's position.
		select(home, R.id.spHomeLocation, 1);
		final SearchActivity search = homeSearch(home);
		final List<String> near = ids(search);
		assertEquals(asList("3", "9", "8"), near);

		final FilterActivity filter = refine(search);
		// The filter hides the province field for an around-me search. The reversed order below
		// shows that the stored position is still used.
		assertEquals(View.GONE, filter.findViewById(R.id.actvFilterProvince).getVisibility());
		select(filter, R.id.spFilterOrder, 1);
		save(filter, search);
		// Waits for any change from the first list, then checks the same three offers in the other
		// order.
		await(() -> !ids(search).equals(near));
		assertEquals(asList("8", "9", "3"), ids(search));
	}

	@Test
	public void summaryWordsEachSectionAndSubtypesAreJoined() {
		// A quick search for sale, the same extra the drawer's For sale entry sends, so no Home
		// criteria are preset.
		final SearchActivity search = quickSearch("fastSearch", "sell");
		final FilterActivity filter = refine(search);
		select(filter, R.id.spFilterType, 1);
		filter.findViewById(R.id.ddBtSubtype).performClick();
		filter.findViewById(R.id.cbSubAppDuplex).performClick();
		filter.findViewById(R.id.cbSubAppLoft).performClick();
		select(filter, R.id.spPriceTo, 5);
		select(filter, R.id.spSizeMax, 6);
		select(filter, R.id.spStateState, 1);
		filter.findViewById(R.id.cbFeatHasKitchen).performClick();
		select(filter, R.id.spCadreParkingConditions, 2);
		// Clicking the section button a second time closes it, and its summary line then reads the
		// ticked option.
		final View photoVideo = filter.findViewById(R.id.ddBtOthersPhotoVideo);
		photoVideo.performClick();
		filter.findViewById(R.id.cbOthersHasPhoto).performClick();
		photoVideo.performClick();
		assertEquals("Photo", ((TextView) filter.findViewById(R.id.tvOthersPhotoVideoSummary)).getText().toString());

		// Captured before saving so that the await below can detect the re-run through a changed
		// total.
		final String before = total(search);
		final HashMap<String, String> back = save(filter, search);
		assertEquals("duplex,loft", back.get("subtypes"));
		// The year left at "Any" sets no limit.
		assertEquals("", back.get("plannedConstructionCompletionMax"));
		// A range with only a maximum is worded with a leading " – " and no lower value, as price
		// position 5 gives " – 1500000 DH". Each section ends in ". ", so the double space comes
		// from that ending followed by the range's leading space.
		assertEquals("Duplex, Loft.  – 1500000 DH.  – 100 m². State: Built. Fitted kitchen. "
				+ "Parking: Included in the price. Photo. ", back.get("filterSummary"));
		// The search runs again before the screen is left.
		await(() -> !total(search).equals(before));
	}

	@Test
	public void storedLimitsAreShownAndATypeWithoutListsSavesNone() {
		final HomeActivity home = home();
		select(home, R.id.spPriceTo, 7);
		select(home, R.id.spSizeSizeMin, 5);
		select(home, R.id.spHomeToiletsMin, 2);
		final SearchActivity search = homeSearch(home);
		final FilterActivity filter = refine(search);
		// The toilet minimum chosen on Home is carried over and shown in the filter as "2+".
		assertEquals("2+", spinner(filter, R.id.spFeatToiletsMin).getSelectedItem());

		// The empty type has neither prices nor surfaces: its one size row is "Any".
		select(filter, R.id.spFilterType, 0);
		// The last size row is chosen. With the empty type it is the only row.
		select(filter, R.id.spSizeMin, spinner(filter, R.id.spSizeMin).getCount() - 1);
		final String before = total(search);
		final HashMap<String, String> back = save(filter, search);
		// A missing key would concatenate as "null" and fail, so both keys must be present and
		// empty, even though Home had set a price and a size.
		assertEquals("", back.get("max_budget") + back.get("sizemin"));
		await(() -> !total(search).equals(before));
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	/**
	 * Chooses Refine in the results' menu and runs the FilterActivity it starts.
	 */
	private static FilterActivity refine(SearchActivity search) {
		// clickMenuItem calls the options handler directly. The intent it starts is taken from the
		// shadow's queue rather than launched.
		shadowOf(search).clickMenuItem(R.id.action_refine);
		final Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
		// The filter is built from that intent so that it receives the extras the search sent.
		return Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
	}

	/**
	 * Chooses Save and hands the result back to the search.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, String> save(FilterActivity filter, SearchActivity search) {
		shadowOf(filter).clickMenuItem(R.id.action_save);
		// Save must finish the filter. The result intent is read from the shadow, because
		// finishing does not deliver it to the search.
		assertTrue(filter.isFinishing());
		final Intent back = shadowOf(filter).getResultIntent();
		// Delivers the result to the search with the same request intent, which triggers its
		// result handling and the new search.
		shadowOf(search).receiveResult(filter.getIntent(), Activity.RESULT_OK, back);
		// An unchecked cast. An extra of any other type would fail here with a ClassCastException.
		return (HashMap<String, String>) back.getSerializableExtra("filter");
	}
}
