/*
 * Checks that what the app stores on the phone reads back as stored: favourite offers, alerts,
 * offer alerts, last searches, recently visited offers, provinces and encrypted text. All of these
 * go through one app singleton that the test host creates. Provinces and encryption are also read
 * through the storage managers built on that app.
 */
package com.renvanix.immogeoma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.renvanix.immogeoma.model.entities.OfferDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app saves on the phone comes back as saved. The host creates the Application, as a
 * phone does.
 */
@RunWith(RobolectricTestRunner.class)
public class ImmogeoMobileAppStorageTest {

	/**
	 * One application instance serves the whole class.
	 */
	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	private static OfferDetails offer(String id) {
		final OfferDetails o = new OfferDetails();
		o.id = id;
		o.price = "1200000";
		return o;
	}

	/**
	 * Takes alternating keys and values; an odd count makes keyValues[i + 1] throw on the last
	 * key.
	 */
	private static HashMap<String, String> map(String... keyValues) {
		final HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	@Test
	public void favouritesAreSavedFoundAndReplaced() {
		_app.saveOffer(offer("11"));
		_app.saveOffer(offer("12"));
		assertTrue(_app.offerSaved("12"));
		assertFalse(_app.offerSaved("13"));
		// Both saved offers have the same price, so this checks the stored field, not the list
		// order.
		assertEquals("1200000", _app.getOffers().get(0).price);

		final ArrayList<OfferDetails> kept = new ArrayList<OfferDetails>();
		kept.add(offer("12"));
		// saveOffers replaces the whole list: offer 11 is gone and one offer remains.
		_app.saveOffers(kept);
		assertFalse(_app.offerSaved("11"));
		assertEquals(1, _app.getOffers().size());
	}

	@Test
	public void alertsOfferAlertsAndLastSearchesComeBack() {
		// The date is stored as a plain string value.
		_app.saveAlert(map("operation", "rent", "filterSummary", "Apartment, Rabat", "date", "16/12/2026"));
		_app.saveOfferAlert(map("offerId", "42", "price", "900000"));
		_app.saveLastSearch(map("operation", "sell", "type", "villa"));

		assertEquals("Apartment, Rabat", _app.getAlerts().get(0).get("filterSummary"));
		assertEquals("rent", _app.getAlerts().get(0).get("operation"));
		assertEquals("42", _app.getOfferAlerts().get(0).get("offerId"));
		assertEquals("villa", _app.getLastSearches().get(0).get("type"));
	}

	@Test
	public void recentlyVisitedKeepsTheNewestTenWithoutRepeats() {
		// Offers 1 to 12 are saved, then 5 again. Offer 5 moves to the front, 12 follows, and the
		// oldest two, 1 and 2, fall out, leaving ten.
		for (int i = 1; i <= 12; i++) {
			_app.saveRecentlyVisitedOffer(offer(String.valueOf(i)));
		}
		_app.saveRecentlyVisitedOffer(offer("5"));

		final List<OfferDetails> recent = _app.getRecentlyVisitedOffers();
		assertEquals(10, recent.size());
		assertEquals("5", recent.get(0).id);
		assertEquals("12", recent.get(1).id);
		for (OfferDetails o : recent) {
			assertFalse(o.id.equals("1") || o.id.equals("2"));
		}
	}

	@Test
	public void offerPictureUrlsComeBackFromItsMap() {
		final OfferDetails o = offer("7");
		o.imageUrls.addAll(Arrays.asList("http://pics/a.jpg", "http://pics/b.jpg", "http://pics/c.jpg"));
		// The picture URLs survive a round trip through toMap and the map constructor, in order.
		assertEquals(o.imageUrls, new OfferDetails(o.toMap()).imageUrls);
	}

	@Test
	public void provincesAreEmptyUntilSavedThenComeBackPaired() {
		// A separate manager over the same app reads what saveProvinces writes.
		final SharedPreferencesDBManager db = new SharedPreferencesDBManager(_app);
		// A sum of 0 shows that both code and value arrays are empty before anything is saved.
		assertEquals(0, db.getProvinceCodes().length + db.getProvinceValues().length);
		_app.saveProvinces(new String[] { "6", "2" }, new String[] { "Casablanca", "Rabat" });
		assertEquals("[6, 2] [Casablanca, Rabat]", Arrays.toString(db.getProvinceCodes()) + " "
				+ Arrays.toString(db.getProvinceValues()));
	}

	@Test
	public void encryptedTextIsNewEachTimeReadsBackAndRefusesAlteration() {
		final SharedPreferencesManager prefs = new SharedPreferencesManager(_app);
		final String once = prefs.encrypt("seed", "Maarif2024 Maarif2024 Maarif2024");
		final String twice = prefs.encrypt("seed", "Maarif2024 Maarif2024 Maarif2024");
		// Two encryptions of the same text with the same seed must give different results.
		assertFalse(once.equals(twice));
		assertEquals("Maarif2024 Maarif2024 Maarif2024", prefs.decrypt("seed", twice));
		final byte[] altered = Base64.decode(once, Base64.DEFAULT);
		// Flipping one bit of the last decoded byte must make decrypt give null instead of altered
		// text.
		altered[altered.length - 1] ^= 1;
		assertNull(prefs.decrypt("seed", Base64.encodeToString(altered, Base64.DEFAULT)));
	}
}
