/*
 * Checks favourites and saved alerts through the real screens. Favourites ticked on offer details
 * must appear in the app's stored offer list, most recently ticked first. They are then listed,
 * opened and deleted in SavesAndAlertsActivity. Alerts saved from a search's menu are listed in
 * the second tab and run again from there. Both deletions go through
 * deleteFirstThroughARecycledRow, which rebinds one row view to several positions, so the check
 * fails if a selection follows the reused view instead of its position.
 */
package com.renvanix.immogeoma.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.entities.OfferDetails;
import com.renvanix.immogeoma.server.TestBackend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites: kept on an offer's details, listed, opened and deleted in the first tab. Alerts:
 * saved from a search, listed with summary and date in the second tab, run again from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SavesAndAlertsActivityTest {

	@Before
	public void setUp() throws Exception {
		// A fresh backend per test keeps favourites and alerts from earlier tests out of the
		// lists.
		TestBackend.fresh();
	}

	private static CheckBox favourite(String offerId) {
		// Each call builds a new details screen, so the box's state read afterwards comes from
		// what was stored, not from an earlier screen.
		return (CheckBox) OfferDetailsActivityTest.open(offerId).findViewById(R.id.cbOfferDetailsFavourite);
	}

	private static List<String> saved() {
		final List<String> ids = new ArrayList<String>();
		// Ids come in the order the app stores its offers. Ticking 3, 6 and then 1 is expected to
		// give 1, 6, 3.
		for (OfferDetails offer : ImmogeoMobileApp.getInstance().getOffers()) {
			ids.add(offer.id);
		}
		return ids;
	}

	/**
	 * Shows the row at the position in the given view, as a scrolling list recycles it, and clicks
	 * its checkbox.
	 */
	private static void tick(ListView list, int position, View row, int checkBox) {
		// Passing row as the convert view makes the adapter rebind that same view to the position
		// before the click.
		list.getAdapter().getView(position, row, list).findViewById(checkBox).performClick();
	}

	/**
	 * Edit mode on the list's first row view, recycled: ticks the second row, scrolls it away and
	 * back and unticks it, then ticks the first; deletes.
	 */
	private static void deleteFirstThroughARecycledRow(SavesAndAlertsActivity saves, ListView list, int checkBox) {
		// Edit mode must be on before the selection checkboxes are clicked, and populateItems
		// makes the list create child views to reuse.
		shadowOf(saves).clickMenuItem(R.id.action_edit);
		shadowOf(list).populateItems();
		final View row = list.getChildAt(0);
		tick(list, 1, row, checkBox);
		// Rebinding the view to position 0 stands in for scrolling row 1 away. The next tick
		// rebinds it to 1 and clicks again to untick, which leaves only position 0 selected.
		list.getAdapter().getView(0, row, list);
		tick(list, 1, row, checkBox);
		tick(list, 0, row, checkBox);
		shadowOf(saves).clickMenuItem(R.id.action_delete);
		// Repopulating after delete refreshes the child views that the callers count.
		shadowOf(list).populateItems();
	}

	@Test
	public void favouritesAreSavedUnsavedListedOpenedAndDeleted() {
		// setChecked on each details screen saves the offer as a favourite.
		for (String id : new String[] { "3", "6", "1" }) {
			favourite(id).setChecked(true);
		}
		final CheckBox six = favourite("6");
		assertEquals(asList(true, asList("1", "6", "3")), asList(six.isChecked(), saved()));
		// A click toggles the box off and removes offer 6 from the stored list.
		six.performClick();
		assertEquals(asList("1", "3"), saved());

		final SavesAndAlertsActivity saves = Robolectric.buildActivity(SavesAndAlertsActivity.class).setup().get();
		final ListView list = (ListView) saves.findViewById(R.id.lvSavesResults);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// The list holds offers 1 and 3, so the second child is offer 3. Its first three visible
		// texts are the subtype with the city, the operation and the price.
		assertEquals(asList("apartment in Casablanca", "Buy", "4200000"), Screens.visibleTexts(list.getChildAt(1)).subList(0, 3));
		shadowOf(list).performItemClick(1);
		final Intent offer = shadowOf(saves).getNextStartedActivity();
		assertEquals(OfferDetailsActivity.class.getName(), offer.getComponent().getClassName());
		// Opening a favourite passes its id and subtype, the same extras a search result passes.
		assertEquals(asList("3", "apartment"), asList(offer.getStringExtra("offerId"), offer.getStringExtra("subtype")));

		deleteFirstThroughARecycledRow(saves, list, R.id.cbItemSelected);
		// Offer 1 was first, so only offer 3 is left.
		assertEquals(asList("3"), saved());
		assertEquals(1, list.getChildCount());
	}

	@Test
	public void savedSearchIsListedWithSummaryAndDateAndRunsAgain() {
		// The alert saves the current search, a quick search for rentals.
		final SearchActivity rent = SearchActivityTest.quickSearch("fastSearch", "rent");
		shadowOf(rent).clickMenuItem(R.id.action_save_alert);

		final SavesAndAlertsActivity saves = Robolectric.buildActivity(SavesAndAlertsActivity.class).setup().get();
		saves.findViewById(R.id.btSavesTabAlerts).performClick();
		final ListView alerts = (ListView) saves.findViewById(R.id.lvSavesLast);
		shadowOf(alerts).populateItems();
		// The date cell shows today's date as dd/MM/yyyy.
		assertEquals(asList("All types, For rent", new SimpleDateFormat("dd/MM/yyyy").format(new Date())),
				Screens.visibleTexts(alerts.getChildAt(0)));

		shadowOf(alerts).performItemClick(0);
		// Running the alert again must list exactly the same offers as the search it was saved
		// from.
		final SearchActivity again = SearchActivityTest.run(shadowOf(saves).getNextStartedActivity());
		assertEquals(SearchActivityTest.ids(rent), SearchActivityTest.ids(again));

		shadowOf(SearchActivityTest.quickSearch("fastSearch", "share")).clickMenuItem(R.id.action_save_alert);
		// The test relies on pressing the alerts tab again to make the list include the newly
		// saved alert at position 1.
		saves.findViewById(R.id.btSavesTabAlerts).performClick();
		final String second = Screens.visibleTexts(alerts.getAdapter().getView(1, null, alerts)).get(0);
		deleteFirstThroughARecycledRow(saves, alerts, R.id.cbSelected);
		// After the first alert is deleted, the former second alert is the only row left.
		assertEquals(asList(second, 1), asList(Screens.visibleTexts(alerts.getChildAt(0)).get(0), alerts.getChildCount()));
	}
}
