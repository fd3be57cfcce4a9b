/*
 * Tests step 1 of the offer upload wizard. setUp resets the backend, stores a user as logged in
 * and builds a blank Upload1Activity. Spinner selections, typed text and ticks then change which
 * panels show. Pressing Next either shows an alert and starts nothing, or starts the next step.
 * Edit tests load an existing offer from TestBackend, change a field and check what
 * TestBackend.offer holds afterwards. The static helpers are shared with the other wizard tests.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.entities.User;
import com.renvanix.immogeoma.server.TestBackend;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Step 1 of the wizard, the login every step asks for, and what the wizard's tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class Upload1ActivityTest {

	/**
	 * The screen under test. setUp builds a blank one, and the edit tests replace it with one
	 * built for an existing offer.
	 */
	private Upload1Activity _step;

	/** Stores the user as LoginActivity does. */
	static void logIn(String email, String password) {
		// Only the email is set on the user. The password is stored separately on the app.
		final User user = new User();
		user.email = email;
		ImmogeoMobileApp.getInstance().setUser(user);
		ImmogeoMobileApp.getInstance().setPassword(password);
	}

	static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// The spinner tells its listener at the next layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	static void tick(Activity screen, int box, boolean checked) {
		((CheckBox) screen.findViewById(box)).setChecked(checked);
	}

	static boolean shown(Activity screen, int id) {
		// findViewById gives null for an id not in this screen's layout, and that counts as not
		// shown. isShown also needs every ancestor to be visible.
		return screen.findViewById(id) != null && screen.findViewById(id).isShown();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// The class is resolved from the intent's component name. The unchecked cast lets the
		// caller choose T, so a wrong T fails with ClassCastException at the call site.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	static Intent next(Activity screen) {
		// peek leaves the intent in place while waiting, and only then is it taken. Next may start
		// the following step only after the backend answers.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Fills step 1 for a 110 m² duplex for sale at 1350000 and presses Next. */
	static Intent fillAndGoOn(Upload1Activity step) {
		select(step, R.id.spUpload1Type, 1);
		select(step, R.id.spUpload1Subtype, 2);
		select(step, R.id.spUpload1TypeOfTransaction, 1);
		type(step, R.id.etUpload1Price, "1350000");
		type(step, R.id.etUpload1Size, "110");
		step.findViewById(R.id.btUpload1Next).performClick();
		// Unlike next(), this does not wait, so it returns null if nothing has started by the time
		// the click returns.
		return shadowOf(step).getNextStartedActivity();
	}

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		logIn("karim.bennani@example.ma", "Maarif2024");
		_step = Robolectric.buildActivity(Upload1Activity.class).setup().get();
	}

	@Test
	public void eachTypeFamilyShowsItsPanel() {
		select(_step, R.id.spUpload1TypeOfTransaction, 2);
		// type position, a view it shows, a view it hides
		final int[][] panels = { { 1, R.id.spUpload1Bedooms, R.id.llUpload1TerrainSize },
				{ 2, R.id.llUpload1TerrainSize, R.id.spUpload1Rooms }, { 5, R.id.llUpload1Ttchc, R.id.spUpload1Bedooms },
				{ 6, R.id.cbUpload1Garret, R.id.llUpload1Ttchc }, { 7, R.id.llUpload1PaymentMode, R.id.llUpload1RentDuration },
				{ 8, R.id.llUpload1ComPrice, R.id.llUpload1Price }, { 9, R.id.spUpload1Toilets, R.id.spUpload1Rooms },
				{ 10, R.id.llUpload1TerrainSize, R.id.llUpload1More } };
		for (int[] panel : panels) {
			select(_step, R.id.spUpload1Type, panel[0]);
			// The failure message is the type position, so a failure names the panel that went
			// wrong.
			assertTrue(panel[0] + "", shown(_step, panel[1]) && !shown(_step, panel[2]));
			// A business with its premises is only sold.
			assertEquals(panel[0] != 8, _step.findViewById(R.id.spUpload1TypeOfTransaction).isEnabled());
		}
	}

	@Test
	public void eachTransactionShowsItsTerms() {
		select(_step, R.id.spUpload1Type, 1);
		select(_step, R.id.spUpload1TypeOfTransaction, 1);
		assertTrue(shown(_step, R.id.etUpload1Price) && !shown(_step, R.id.llUpload1RentDuration));
		select(_step, R.id.spUpload1TypeOfTransaction, 2);
		select(_step, R.id.spUpload1RentDuration, 1);
		assertTrue(shown(_step, R.id.etUpload1RentWeek) && !shown(_step, R.id.etUpload1RentMonth));
		tick(_step, R.id.cbUpload1RentPasdeporte, true);
		assertTrue(shown(_step, R.id.etUpload1RentPasdeporte) && !shown(_step, R.id.etUpload1RentDeposit));
		select(_step, R.id.spUpload1TypeOfTransaction, 3);
		select(_step, R.id.spUpload1ShareDuration, 2);
		tick(_step, R.id.cbUpload1ShareDeposit, true);
		assertTrue(shown(_step, R.id.etUpload1ShareDay) && shown(_step, R.id.etUpload1ShareDeposit));
		// After switching to share, the sell terms and the rent duration panel are both hidden.
		assertFalse(shown(_step, R.id.llUpload1Sell) || shown(_step, R.id.llUpload1RentDuration));
	}

	private void nextRefused(int message) {
		nextRefused(_step.getString(message));
	}

	/**
	 * Dismissing the dialog and checking that no activity started shows the click was refused, not
	 * accepted with a warning.
	 */
	private void nextRefused(String message) {
		_step.findViewById(R.id.btUpload1Next).performClick();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertNull(shadowOf(_step).getNextStartedActivity());
	}

	@Test
	public void missingChoicesAndWrongAmountsAreRefused() {
		// Each refusal is fixed in turn, so every call checks the next rule in the order the
		// screen validates them.
		nextRefused(R.string.typeIsMandatory);
		select(_step, R.id.spUpload1Type, 7);
		nextRefused(R.string.subtypeIsMandatory);
		select(_step, R.id.spUpload1Subtype, 1);
		nextRefused(R.string.transactionIsMandatory);
		select(_step, R.id.spUpload1TypeOfTransaction, 1);
		type(_step, R.id.etUpload1Size, "60");
		// A decimal price is refused even though the size given is valid.
		type(_step, R.id.etUpload1Price, "12.5");
		nextRefused(R.string.priceNotValid);
		select(_step, R.id.spUpload1TypeOfTransaction, 2);
		nextRefused(R.string.formOfPaymentRequired);
		select(_step, R.id.spUpload1PaymentMode, 2);
		// 150 is refused as a percentage of turnover and 15 is accepted, so the check moves on to
		// the founding year.
		type(_step, R.id.etUpload1PercentOfTurnover, "150");
		nextRefused(R.string.percentOfTurnoverNotValid);
		type(_step, R.id.etUpload1PercentOfTurnover, "15");
		type(_step, R.id.etUpload1YearOfFundation, "1899");
		// This refusal uses a literal message, not a string resource.
		nextRefused("wrong year of fundation");
	}

	@Test
	public void editFromTheDetailsLoadsTheOfferThenSavesItAndGoesToThePictures() throws Exception {
		// userOffers=true on offer 7's details gives the edit menu that starts step 1 for that
		// offer.
		final OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class,
				new Intent().putExtra("offerId", "7").putExtra("userOffers", true)).setup().get();
		shadowOf(details).clickMenuItem(R.id.action_edit);
		_step = open(shadowOf(details).getNextStartedActivity());
		final TextView rent = (TextView) _step.findViewById(R.id.etUpload1ShareMonth);
		// The offer loads asynchronously. The monthly share rent appearing as "2,200", with a
		// grouping comma, marks the form as filled.
		await(() -> rent.isShown() && rent.getText().toString().equals("2,200"));
		assertTrue(Screens.visibleTexts(_step.findViewById(R.id.container)).containsAll(Arrays.asList("Apartment ▾",
				"Share ▾", "120", "3 ▾", "Private owner ▾")));
		assertTrue(((CheckBox) _step.findViewById(R.id.cbUpload1HasFurniture)).isChecked()
				&& !_step.findViewById(R.id.spUpload1Type).isEnabled());

		type(_step, R.id.etUpload1ShareMonth, "2400");
		_step.findViewById(R.id.btUpload1Next).performClick();
		final Intent pictures = next(_step);
		assertEquals("7 apartment share", pictures.getStringExtra("offerId") + " " + pictures.getStringExtra("type")
				+ " " + pictures.getStringExtra("operation"));
		// A rent typed as "2400" without grouping is stored as "2400".
		assertEquals("2400", TestBackend.offer(7).getString("monthlyrentshare"));
		// Deposit and key money boxes left unticked.
		assertEquals("false false", TestBackend.offer(7).getString("depositshare") + " "
				+ TestBackend.offer(7).getString("pasdeporteshare"));
	}

	@Test
	public void editingARentalStoresTheKeyMoneyTickedNotNegotiableAndNoDeposit() throws Exception {
		// Starting step 1 with an offerId loads that offer for editing, as opening it from details
		// would.
		_step = Robolectric.buildActivity(Upload1Activity.class, new Intent().putExtra("offerId", "2")).setup().get();
		final TextView rent = (TextView) _step.findViewById(R.id.etUpload1RentMonth);
		await(() -> rent.isShown() && rent.getText().toString().equals("4,500"));
		tick(_step, R.id.cbUpload1RentPasdeporte, true);
		type(_step, R.id.etUpload1RentPasdeporte, "20000");
		_step.findViewById(R.id.btUpload1Next).performClick();
		next(_step);
		final org.json.JSONObject offer = TestBackend.offer(2);
		// The stored offer must show deposit false, key money true at 20000, and not negotiable.
		assertEquals("false true 20000 false", offer.getString("deposit") + " " + offer.getString("pasdeporte") + " "
				+ offer.getString("locationamount") + " " + offer.getString("pasdeportenegotiable"));
	}

	@Test
	public void everyStepSendsToLoginWithoutAUser() {
		// Clearing the user makes every step send the person to LoginActivity as soon as it is
		// created.
		ImmogeoMobileApp.getInstance().setUser(null);
		final Intent offer = new Intent().putExtra("offerId", "2").putExtra("type", "apartment")
				.putExtra("operation", "rent");
		for (Class<? extends Activity> step : Arrays.asList(Upload1Activity.class, Upload2Activity.class,
				Upload4Activity.class, Upload3Activity.class)) {
			// Step 1 needs no extras. The later steps get the offer's id, type and operation.
			final Activity screen = Robolectric.buildActivity(step, step == Upload1Activity.class ? new Intent() : offer)
					.setup().get();
			assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent()
					.getClassName());
			// Step 3 still shows the pictures.
			await(() -> shown(screen, R.id.ivUpload3im1) || step != Upload3Activity.class);
		}
	}
}
