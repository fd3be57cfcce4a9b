/*
 * Drives HomeActivity through Robolectric against the fake backend. Each test builds the activity
 * with setup, acts through views and listeners, and checks either what the backend recorded or the
 * intent Home starts next. The helpers act like a user: started() gets past the premium ad, and
 * choose and pick set spinners and auto-complete entries and then drain the main looper.
 * started(home, class) pops the next started intent and fails when its class differs. With no
 * phone number stored before Home is built, Home shows its phone prompt, as the prompt tests rely
 * on.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.entities.User;
import com.renvanix.immogeoma.server.TestBackend;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Home screen's jobs, through the real screen and the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The application singleton. Tests set the phone number, user and password on it before or
	 * while Home runs.
	 */
	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		Screens.deviceAt(33.5822, -7.6385);
	}

	@Test
	public void startRegistersLocatesAndShowsThePremiumAdOnce() throws Exception {
		// A stored number skips the phone prompt, so start-up goes on to register, send the
		// location and show the ad.
		_app.setPhoneNumber("0612345678");
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		await(() -> home.findViewById(R.id.llHomePremiumAd).getVisibility() == View.VISIBLE);
		assertTrue(_app.getRegistrationId().length() > 0);
		// Exactly one registration and one ad view are expected, so any duplicate request during
		// start-up fails here.
		assertEquals(1, TestBackend.devices().size());
		assertEquals("33.5822", TestBackend.locations().get(0).getString("latitude"));
		assertEquals(1, TestBackend.adViews("1"));
		// The nearest street point's address, without its door number.
		assertEquals("Boulevard Brahim Roudani, Maarif, Casablanca", home._provinceValues[0]);

		// A click on the ad is reported to the backend and also opens the ad's offer. The click
		// count is awaited because it goes out on a worker thread.
		home.findViewById(R.id.ivHomePremiumAd).performClick();
		await(() -> TestBackend.adClicks("1") == 1);
		final Intent offer = shadowOf(home).getNextStartedActivity();
		assertEquals(OfferDetailsActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals("1", offer.getStringExtra("offerId"));

		// Later fixes still reach the address once the ad has been shown.
		Screens.deviceAt(33.5905, -7.644);
		// startLocation is called by hand after each new fix. The address must change with the
		// first fix and return with the second, after the ad has already been shown.
		home.startLocation();
		await(() -> !"Boulevard Brahim Roudani, Maarif, Casablanca".equals(home._provinceValues[0]));
		Screens.deviceAt(33.5822, -7.6385);
		home.startLocation();
		await(() -> "Boulevard Brahim Roudani, Maarif, Casablanca".equals(home._provinceValues[0]));
		// Locating again does not show the ad again, so its view count stays 1.
		assertEquals(1, TestBackend.adViews("1"));
	}

	@Test
	public void serverMinimumAboveTheAppAsksForAnUpgrade() throws Exception {
		// The backend demands version 2, which is above the app's own version, so Home must show
		// the upgrade dialog.
		TestBackend.setMinVersion(2);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The dialog appears only after the version reply, so the latest dialog is polled until
		// one exists.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade required", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void phonePromptAcceptsTenDigitsAndRefusesThree() {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// No phone number is stored in this test, so the prompt is shown.
		assertEquals(View.VISIBLE, home.findViewById(R.id.llHomePhone).getVisibility());

		((TextView) home.findViewById(R.id.etHomePhone)).setText("123");
		home.findViewById(R.id.btHomeValidate).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvHomePhoneError).getVisibility());

		((TextView) home.findViewById(R.id.etHomePhone)).setText("0612345678");
		home.findViewById(R.id.btHomeValidate).performClick();
		assertEquals("0612345678", _app.getPreferencesPhoneNumber());
		assertEquals(View.GONE, home.findViewById(R.id.llHomePhone).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.left_drawer).getVisibility());
		// A valid number hides the prompt and reveals the drawer and the action bar.
		assertTrue(home.getSupportActionBar().isShowing());
	}

	@Test
	public void phoneNumbersOfNineToThirteenCharactersAreAccepted() {
		// The lengths are 8, 13, 9 and 14 characters, spaces included. The bounds 9 and 13 are
		// inclusive, so the first and last numbers are refused.
		for (String phone : Arrays.asList("06123456", "+212 61234567", "061234567", "+212 612345678")) {
			// The stored number is cleared before every build, so each iteration starts at the
			// prompt and a refusal leaves the number empty.
			_app.setPhoneNumber("");
			final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			((TextView) home.findViewById(R.id.etHomePhone)).setText(phone);
			home.findViewById(R.id.btHomeValidate).performClick();
			final boolean accepted = phone.length() >= 9 && phone.length() <= 13;
			// The phone string is the assertion message, so a failure names the case that broke.
			assertEquals(phone, accepted ? phone : "", _app.getPreferencesPhoneNumber());
			assertEquals(phone, accepted ? View.GONE : View.VISIBLE, home.findViewById(R.id.tvHomePhoneError).getVisibility());
		}
	}

	@Test
	public void searchAroundMeHoldsTheTypeItsRowsPriceAndSize() {
		final HomeActivity home = started();
		// Position 1 is around me, and the address line shows the address resolved from the fix.
		choose(home, R.id.spHomeLocation, 1);
		assertEquals("Boulevard Brahim Roudani, Maarif, Casablanca", text(home, R.id.tvAddress));
		// Property position 5 with Rent gives the office type, saved as "bureau" below.
		choose(home, R.id.spHomeProperty, 5);
		// The Rent button, not a second transaction control, switches the rows and prices.
		assertEquals(View.GONE, home.findViewById(R.id.spHomeTransaction).getVisibility());
		home.findViewById(R.id.btHomeRent).performClick();
		// The office's own rows, and its rent prices and sizes from the assets.
		assertEquals(Arrays.asList("Rooms", "Any ▾", "Bathrooms", "Any ▾", "Toilets", "Any ▾", "Furnished"),
				Screens.visibleTexts(home.findViewById(R.id.vHomeFilters)));
		// Row 1 holds the lowest rent price and size taken from the assets.
		assertEquals("3000 DH", item(home, R.id.spPriceFrom, 1));
		assertEquals("20 m²", item(home, R.id.spSizeSizeMin, 1));
		// Price positions 2 and 4 and size position 1 come out as 5000, 12000 and 20 in the filter
		// below. Bathrooms position 2 gives a minimum of 2.
		choose(home, R.id.spPriceFrom, 2);
		choose(home, R.id.spPriceTo, 4);
		choose(home, R.id.spSizeSizeMin, 1);
		choose(home, R.id.spHomeBathroomsMin, 2);

		final HashMap<String, String> filter = search(home);
		assertEquals("rent bureau 5000 12000 20 2", filter.get("operation") + " " + filter.get("type") + " "
				+ filter.get("min_budget") + " " + filter.get("max_budget") + " " + filter.get("sizemin") + " "
				+ filter.get("bathroomsMin"));
		// An around-me search sends the fix's coordinates together with a radius of 500.
		assertEquals("33.5822 -7.6385 500", filter.get("latitude") + " " + filter.get("longitude") + " " + filter.get("radius"));
		assertEquals("Boulevard Brahim Roudani, Maarif, Casablanca", filter.get("address"));
	}

	@Test
	public void searchInACityHoldsItsQuarterFromTheServer() {
		final HomeActivity home = started();
		choose(home, R.id.spHomeLocation, 2);
		pick((AutoCompleteTextView) home.findViewById(R.id.actvHomeProvince), "Casablanca");
		final Spinner quarters = (Spinner) home.findViewById(R.id.spHomeQuarter);
		// The town's quarters come from the server, so the count of eight is awaited before the
		// list is read.
		await(() -> quarters.getCount() == 8);
		assertEquals(View.VISIBLE, quarters.getVisibility());
		assertEquals("Racine", quarters.getItemAtPosition(3));
		choose(home, R.id.spHomeQuarter, 3);

		final HashMap<String, String> filter = search(home);
		// The province code, its name and the code of the quarter at row 3 all go into the filter.
		assertEquals("2120101 Casablanca 212010103", filter.get("province") + " " + filter.get("provinceName") + " "
				+ filter.get("quarter"));
		assertEquals("Apartment in Casablanca", filter.get("filterSummary"));
	}

	@Test
	public void searchByAgencyNeedsOneFromTheServerList() {
		final HomeActivity home = started();
		// Position 3 is the agency search. Its list comes from the server, so the adapter is
		// awaited.
		choose(home, R.id.spHomeLocation, 3);
		final AutoCompleteTextView agencies = (AutoCompleteTextView) home.findViewById(R.id.actvHomeAgencies);
		await(() -> agencies.getAdapter() != null);
		// A search with no agency chosen is refused. No screen starts, and the field's hint takes
		// the required-field colour.
		home.findViewById(R.id.btHomeSearch).performClick();
		assertHighlighted(home, agencies);

		// "<id>-<name>" splits at the first '-': the name keeps its own.
		pick(agencies, "Dar Al-Boughaz");
		assertEquals("5", search(home).get("agency"));
		// The first of the list, kept when its list closes.
		agencies.setText("Atlas");
		// Auto-complete filtering runs off the main thread, so the single remaining entry is
		// awaited before picking.
		await(() -> agencies.getAdapter().getCount() == 1);
		pick(agencies, "Atlas Immobilier");
		// The drop-down is opened and dismissed without a tap, and the choice made before must
		// survive that.
		agencies.showDropDown();
		agencies.dismissDropDown();
		assertEquals("1", search(home).get("agency"));
	}

	@Test
	public void aProjectOrAReferenceOpensItsOffer() {
		final HomeActivity home = started();
		// Position 4 is the project search and position 5 the reference search. Both open offer
		// details directly instead of a result list.
		choose(home, R.id.spHomeLocation, 4);
		final AutoCompleteTextView projects = (AutoCompleteTextView) home.findViewById(R.id.actvHomeProjects);
		await(() -> projects.getAdapter() != null);
		home.findViewById(R.id.btHomeSearch).performClick();
		assertHighlighted(home, projects);
		// The first of the list, kept when its list closes.
		pick(projects, "Résidence Les Jardins de Racine");
		projects.showDropDown();
		projects.dismissDropDown();
		home.findViewById(R.id.btHomeSearch).performClick();
		Intent offer = started(home, OfferDetailsActivity.class);
		assertEquals("8 8", offer.getStringExtra("offerId") + " " + offer.getStringExtra("project"));

		choose(home, R.id.spHomeLocation, 5);
		final TextView reference = (TextView) home.findViewById(R.id.etHomeReference);
		home.findViewById(R.id.btHomeSearch).performClick();
		assertHighlighted(home, reference);
		// A typed reference goes straight into the offerId extra.
		reference.setText("16");
		home.findViewById(R.id.btHomeSearch).performClick();
		assertEquals("16", started(home, OfferDetailsActivity.class).getStringExtra("offerId"));
	}

	@Test
	public void drawerEntriesOpenTheirScreensAndFollowTheLoginState() {
		// The controller is kept so the lifecycle can be paused and resumed after the login state
		// changes.
		final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity home = controller.get();
		assertEquals("Log in", text(home, R.id.btLogin));
		assertEquals(View.GONE, home.findViewById(R.id.btMyAds).getVisibility());
		// Each drawer entry starts SearchActivity with its own extra. started() pops the intents
		// in order, so each click's intent is checked right away.
		home.findViewById(R.id.btPropertyForSale).performClick();
		assertEquals("sell", started(home, SearchActivity.class).getStringExtra("fastSearch"));
		home.findViewById(R.id.btPropertyForRent).performClick();
		assertEquals("rent", started(home, SearchActivity.class).getStringExtra("fastSearch"));
		home.findViewById(R.id.btPropertyForCollocation).performClick();
		assertEquals("share", started(home, SearchActivity.class).getStringExtra("fastSearch"));
		home.findViewById(R.id.btProjects).performClick();
		assertTrue(started(home, SearchActivity.class).getBooleanExtra("byProjects", false));
		home.findViewById(R.id.btRecentlyVisited).performClick();
		assertTrue(started(home, SearchActivity.class).getBooleanExtra("recentlyOffers", false));
		home.findViewById(R.id.btFavorites).performClick();
		started(home, SavesAndAlertsActivity.class);
		home.findViewById(R.id.btLogin).performClick();
		// The plain login entry starts LoginActivity without the upload flag. Adding a property,
		// from either place, sets the flag to true.
		assertFalse(started(home, LoginActivity.class).hasExtra("upload"));
		// Adding a property asks for login first, from the drawer and from the action bar.
		home.findViewById(R.id.btAddProperties).performClick();
		assertTrue(started(home, LoginActivity.class).getBooleanExtra("upload", false));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_advertise));
		assertTrue(started(home, LoginActivity.class).getBooleanExtra("upload", false));

		// Logging in is simulated by setting a user and a password on the app, with no server
		// call.
		final User user = new User();
		user.email = "karim.bennani@example.ma";
		user.name = "Karim Bennani";
		_app.setUser(user);
		_app.setPassword("Maarif2024");
		// A pause and resume cycle makes Home read the new login state for its drawer labels.
		controller.pause().resume();
		assertEquals("My account", text(home, R.id.btLogin));
		home.findViewById(R.id.btMyAds).performClick();
		assertTrue(started(home, SearchActivity.class).getBooleanExtra("userOffers", false));
		home.findViewById(R.id.btLogin).performClick();
		started(home, UserActivity.class);
		// Once logged in, both add-property routes open the first upload screen directly.
		home.findViewById(R.id.btAddProperties).performClick();
		started(home, Upload1Activity.class);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_advertise));
		started(home, Upload1Activity.class);
	}

	// -----------------------------------------------------------------------------------------
	// A person at the screen
	// -----------------------------------------------------------------------------------------
	/**
	 * Home once started with a phone number stored: the ad seen and closed, the address known.
	 */
	private HomeActivity started() {
		_app.setPhoneNumber("0612345678");
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The ad must appear before it can be closed, so tests begin with Home's form in front of
		// them.
		await(() -> home.findViewById(R.id.llHomePremiumAd).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.ibtHomePremiumAdClose).performClick();
		return home;
	}

	private static void choose(HomeActivity home, int spinner, int position) {
		((Spinner) home.findViewById(spinner)).setSelection(position);
		// Selection callbacks are posted to the main looper. Idling runs them so dependent views
		// update before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String item(HomeActivity home, int spinner, int position) {
		// String.valueOf turns a null item into "null" instead of throwing.
		return String.valueOf(((Spinner) home.findViewById(spinner)).getItemAtPosition(position));
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the entry in the field's drop-down list.
	 */
	private static void pick(AutoCompleteTextView field, String entry) {
		// A throwaway ListView carries the field's adapter, so the listener receives a parent
		// whose getItemAtPosition resolves the entry, as the real drop-down would.
		final ListView dropDown = new ListView(field.getContext());
		dropDown.setAdapter(field.getAdapter());
		for (int i = 0; i < dropDown.getCount(); i++) {
			if (entry.equals(dropDown.getItemAtPosition(i))) {
				// No row view is passed, and the position doubles as the id.
				field.getOnItemClickListener().onItemClick(dropDown, null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when the adapter does not hold the exact entry text, for example before the
		// server's list has loaded.
		fail(entry + " not offered");
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> search(HomeActivity home) {
		home.findViewById(R.id.btHomeSearch).performClick();
		// The filter map travels as a Serializable extra, and this cast is unchecked.
		return (HashMap<String, String>) started(home, SearchActivity.class).getSerializableExtra("filter");
	}

	private static Intent started(HomeActivity home, Class<?> screen) {
		final Intent intent = shadowOf(home).getNextStartedActivity();
		// A missing intent compares as null against the expected class name, so the assertion
		// reports it instead of a NullPointerException being thrown.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	private static void assertHighlighted(HomeActivity home, TextView field) {
		// A refused search starts nothing, and the field's hint is tinted with the required-field
		// colour.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getResources().getColor(R.color.requiredFieldHighlight), field.getCurrentHintTextColor());
	}
}
