/*
 * Covers the last upload screen's rows and then the whole wizard. The first test builds the screen
 * directly for offer 7 with different type and operation extras, and checks which rows appear as
 * sections open and choices change. The second test runs steps 1 to 4 in order, passing each
 * started intent to the next screen. It then reads the saved offer from the backend, opens its
 * details, and finds it through a sell search.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static com.renvanix.immogeoma.activities.Upload1ActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.entities.Offer;
import com.renvanix.immogeoma.server.TestBackend;
import com.renvanix.immogeoma.widget.SFMapView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Step 4 of the wizard, and the whole wizard, whose offer is then shown and found.
 */
@RunWith(RobolectricTestRunner.class)
public class Upload4ActivityTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		// Uses the same login as the other wizard tests, so the offer the wizard makes belongs to
		// that account.
		logIn("karim.bennani@example.ma", "Maarif2024");
	}

	private static Upload4Activity step4(String type, String operation) {
		// The type and operation extras alone decide which rows the screen offers.
		return Robolectric.buildActivity(Upload4Activity.class, new Intent().putExtra("offerId", "7")
				.putExtra("type", type).putExtra("operation", operation)).setup().get();
	}

	@Test
	public void rowsFollowTheTypeTheOperationAndTheChoices() {
		final Upload4Activity villa = step4("villa", "sell");
		// A section's rows are only shown after its drop-down button is pressed.
		villa.findViewById(R.id.ibtUpload4DdCadre).performClick();
		tick(villa, R.id.cbUpload4PartOfComplex, true);
		assertTrue(shown(villa, R.id.cbUpload4Pool) && shown(villa, R.id.etUpload4PartOfComplexComplexName));
		villa.findViewById(R.id.ibtUpload4DdState).performClick();
		select(villa, R.id.spUpload4StateNewSecond, 1);
		// After the state section is opened, the cadre rows are no longer shown.
		assertTrue(shown(villa, R.id.etUpload4StateDeliveryYear) && !shown(villa, R.id.llUpload4Cadre));
		villa.findViewById(R.id.ibtUpload4DdMoreInfo).performClick();
		// Profitability position 2 is the choice that reveals the monthly pension field.
		select(villa, R.id.spUpload4Profitability, 2);
		tick(villa, R.id.cbUpload4Parking, true);
		assertTrue(shown(villa, R.id.etUpload4MonthlyPension) && shown(villa, R.id.spUpload4ParkingPlaces));
		// Unticking storage space also clears its titled box, so the titled box is never left
		// checked alone.
		tick(villa, R.id.cbUpload4StorageSpace, true);
		tick(villa, R.id.cbUpload4StorageSpaceTitled, true);
		tick(villa, R.id.cbUpload4StorageSpace, false);
		assertFalse(((CheckBox) villa.findViewById(R.id.cbUpload4StorageSpaceTitled)).isChecked());

		// For a shared apartment, pets is offered and profitability is not.
		final Upload4Activity shared = step4("apartment", "share");
		shared.findViewById(R.id.ibtUpload4DdMoreInfo).performClick();
		assertTrue(shown(shared, R.id.cbUpload4Pets) && !shown(shared, R.id.spUpload4Profitability));
	}

	@Test
	public void wizardsOfferIsSavedThenShownAndFoundBySearch() throws Exception {
		final Upload2Activity step2 = open(fillAndGoOn(Robolectric.buildActivity(Upload1Activity.class).setup()
				.get()));
		((SFMapView) step2.findViewById(R.id.mvUpload2)).mapClick("33.5893", "-7.6342");
		// The short settle lets the map click's place reach the screen before Next is pressed.
		Screens.settle(50);
		step2.findViewById(R.id.btUpload2Next).performClick();
		final Upload3Activity step3 = open(next(step2));
		// The id is kept to read the saved offer and to match the first search result.
		final String id = step3.getIntent().getStringExtra("offerId");
		step3.findViewById(R.id.btUpload3Next).performClick();
		final Upload4Activity step4 = open(shadowOf(step3).getNextStartedActivity());
		tick(step4, R.id.cbUpload4Elevator, true);
		type(step4, R.id.etUpload4CommunialMaintenance, "800");
		step4.findViewById(R.id.btUpload4Done).performClick();
		final Intent toDetails = next(step4);
		final JSONObject saved = TestBackend.offer(Integer.parseInt(id));
		// Parking was never ticked, so it is stored as false next to the ticked elevator and the
		// typed 800.
		assertEquals("true 800 false", saved.getString("elevator") + " " + saved.getString("communialmaintenance")
				+ " " + saved.getString("parking"));

		final OfferDetailsActivity details = open(toDetails);
		final TextView price = (TextView) details.findViewById(R.id.tvOfferDetailsPrice);
		// Details load from the backend, so the test waits for the price text before reading the
		// other rows.
		await(() -> price.getText().toString().startsWith("1350000"));
		assertTrue(Screens.visibleTexts(details.findViewById(R.id.container)).containsAll(asList("110 m²", "Elevator")));

		// A sell fast search is expected to list the new offer first.
		final SearchActivity search = open(new Intent(details, SearchActivity.class).putExtra("fastSearch", "sell"));
		final ListView results = (ListView) search.findViewById(R.id.lvSearchResults);
		await(() -> results.getCount() > 0);
		assertEquals(id, ((Offer) results.getItemAtPosition(0)).id);
	}
}
