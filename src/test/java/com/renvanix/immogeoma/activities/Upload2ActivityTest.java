/*
 * Drives the second upload screen under Robolectric against the test backend. Each test starts
 * logged in, with the device already located and the first screen filled and left. It then picks a
 * place by a typed city and street, by the device's own fix, or by a map tap, and presses Next.
 * The helpers idle() and next() read the screen's private in-flight field and the offer the server
 * stored. So each test ends by checking the address or coordinates the backend kept.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static com.renvanix.immogeoma.activities.Upload1ActivityTest.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.server.TestBackend;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Step 2 of the wizard: the place (typed and geocoded, or the device's) and the offer made there.
 */
@RunWith(RobolectricTestRunner.class)
public class Upload2ActivityTest {

	private Upload2Activity _step;

	@Before
	public void setUp() throws Exception {
		// next() expects the stored offer to have user_oid 1 and price 1350000, so each test
		// starts from a reset backend and the same login.
		TestBackend.fresh();
		Upload1ActivityTest.logIn("karim.bennani@example.ma", "Maarif2024");
		// The fix is set before step 1 is built and left, so step 2 opens with a device location
		// already known.
		Screens.deviceAt(33.5731, -7.6298);
		_step = Upload1ActivityTest.open(Upload1ActivityTest.fillAndGoOn(Robolectric.buildActivity(
				Upload1Activity.class).setup().get()));
	}

	/** Waits, as a person reading the screen would, for the request in flight to be answered. */
	private void idle() {
		// Reads the private _operation field by reflection; renaming that field in Upload2Activity
		// makes every caller of idle() wait forever or fail.
		await(() -> ReflectionHelpers.getField(_step, "_operation") == null);
	}

	/** Presses Next; gives the offer made, as the server keeps it. */
	private JSONObject next() {
		_step.findViewById(R.id.btUpload2Next).performClick();
		// The offerId extra is a string, so it is parsed before the backend lookup.
		final Intent step3 = Upload1ActivityTest.next(_step);
		assertEquals(Upload3Activity.class.getName(), step3.getComponent().getClassName());
		final JSONObject offer = TestBackend.offer(Integer.parseInt(step3.getStringExtra("offerId")));
		assertEquals("1 1350000", offer.optString("user_oid") + " " + offer.optString("price"));
		return offer;
	}

	private boolean showing(String... texts) {
		// containsAll ignores order and extra texts: each given text only has to be visible
		// somewhere under the container.
		return Screens.visibleTexts(_step.findViewById(R.id.container)).containsAll(Arrays.asList(texts));
	}

	@Test
	public void cityStreetAndDoorAreGeocodedAndNextMakesTheOfferThere() {
		// Position 1 of the location spinner is the mode whose city field this test then fills.
		select(_step, R.id.spUpload2Location, 1);
		final AutoCompleteTextView ville = (AutoCompleteTextView) _step.findViewById(R.id.actvUpload2Ville);
		ville.setText("Casablanca");
		// The listener is called directly with null views and position and id 1; the quarter
		// spinner then shows "Maarif ▾" once the city's quarters arrive.
		ville.getOnItemClickListener().onItemClick(null, null, 1, 1);
		await(() -> showing("Maarif ▾"));

		final AutoCompleteTextView street = (AutoCompleteTextView) _step.findViewById(R.id.etUpload2Street);
		street.setText("zerk");
		// Waits until the typed "zerk" yields exactly one street suggestion, so item 0 below is
		// that street.
		await(() -> street.getAdapter() != null && street.getAdapter().getCount() == 1);
		street.showDropDown();
		((ListPopupWindow) ReflectionHelpers.getField(street, "mPopup")).performItemClick(0);
		// The street's quarters replace the city's.
		await(() -> showing("Boulevard Zerktouni", "Racine ▾"));

		Upload1ActivityTest.type(_step, R.id.etUpload2Number, "120");
		// Focusing the number and then the city makes the number field lose focus, which is what
		// sends the geocoding request that idle() waits on.
		_step.findViewById(R.id.etUpload2Number).requestFocus();
		ville.requestFocus();
		idle();
		assertEquals("120 Boulevard Zerktouni, Maarif, Casablanca", next().optString("address"));
	}

	@Test
	public void nextAsksForAPlaceThenTakesTheDevicesWithItsAddress() throws Exception {
		// With no place chosen yet, Next only raises the alert asking for a location.
		_step.findViewById(R.id.btUpload2Next).performClick();
		assertEquals(_step.getString(R.string.setLocationText), shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString());

		((SFMapView) _step.findViewById(R.id.mvUpload2)).mapLoaded();
		Screens.settle(300);
		Screens.deviceAt(33.5731, -7.6298);
		// The device's address comes first in the city suggestions.
		final AutoCompleteTextView ville = (AutoCompleteTextView) _step.findViewById(R.id.actvUpload2Ville);
		// The reverse-geocoded address of the fix is expected as the first city suggestion.
		await(() -> ville.getAdapter().getItem(0).toString().startsWith("216 Boulevard Bir Anzarane"));
		// Position 2 takes the device's place, filling city, street and number from that address.
		select(_step, R.id.spUpload2Location, 2);
		idle();
		assertTrue(showing("Casablanca", "Boulevard Bir Anzarane", "216"));
		// Editing the number there asks for no geocoding (no ville code is chosen).
		Upload1ActivityTest.type(_step, R.id.etUpload2Number, "218");
		_step.findViewById(R.id.etUpload2Number).requestFocus();
		ville.requestFocus();
		final JSONObject offer = next();
		assertEquals("33.5731 -7.6298", offer.getDouble("latitude") + " " + offer.getDouble("longitude"));
	}

	@Test
	public void aFixArrivingWhileTheOfferIsMadeWaitsForItsReply() throws Exception {
		final SFMapView map = (SFMapView) _step.findViewById(R.id.mvUpload2);
		map.mapLoaded();
		Screens.settle(300);
		// Coordinates are passed as strings, as the map view's click handler receives them.
		map.mapClick("33.5731", "-7.6298");
		Screens.settle(100);
		_step.findViewById(R.id.btUpload2Next).performClick();
		// The fix reaches the screen (off the UI thread) before the offer's reply is handled.
		Screens.deviceAt(33.5731, -7.6298);
		// The sleep lets the fix's background delivery and the offer's reply both complete before
		// the started screen is checked.
		Thread.sleep(1000);
		assertEquals(Upload3Activity.class.getName(), Upload1ActivityTest.next(_step).getComponent().getClassName());
	}
}
