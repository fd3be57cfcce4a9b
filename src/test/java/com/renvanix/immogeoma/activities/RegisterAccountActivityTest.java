/*
 * Walks through signing up: the login screen starts RegisterUserActivity, which starts
 * RegisterAccountActivity, each built from the intent that the previous screen started, so extras
 * given to the login screen travel along the chain. The tests check the fields the backend
 * replacement stored, the session kept in the app singleton, the screen that comes next, and the
 * message of each form check. Dialog messages and started intents are read through
 * LoginActivityTest's helpers.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static com.renvanix.immogeoma.activities.LoginActivityTest.message;
import static com.renvanix.immogeoma.activities.LoginActivityTest.started;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.server.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing up from the login screen: the account kind is picked (RegisterUserActivity), then the
 * form is filled in (RegisterAccountActivity), through the real screens and the backend
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAccountActivityTest {

	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
	}

	/**
	 * Opens the login screen with the caller's extras, then Register, then the given kind.
	 */
	private static RegisterAccountActivity form(Intent caller, int kind) {
		// Each screen is built from the intent started by the one before it, as the system would
		// do.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, caller).setup().get();
		login.findViewById(R.id.btLoginRegister).performClick();
		final RegisterUserActivity chooser = Robolectric.buildActivity(RegisterUserActivity.class, started(login))
				.setup().get();
		chooser.findViewById(kind).performClick();
		return Robolectric.buildActivity(RegisterAccountActivity.class, started(chooser)).setup().get();
	}

	private static void fill(RegisterAccountActivity form, String email, String password, String repeat, String name,
			int country, String phone) {
		((TextView) form.findViewById(R.id.etRegisterAccountEmail)).setText(email);
		((TextView) form.findViewById(R.id.etRegisterAccountPassword)).setText(password);
		((TextView) form.findViewById(R.id.etRegisterAccountRepeatPassword)).setText(repeat);
		((TextView) form.findViewById(R.id.etRegisterAccountName)).setText(name);
		((Spinner) form.findViewById(R.id.spRegisterAccountCountryCodes)).setSelection(country);
		((TextView) form.findViewById(R.id.etRegisterAccountPhone)).setText(phone);
		// Every call submits the form, so each call is one attempt at creating the account.
		form.findViewById(R.id.btRegisterAccountCreate).performClick();
	}

	@Test
	public void privateAccountIsCreatedAndLoggedInThenHome() throws Exception {
		final RegisterAccountActivity form = form(new Intent(), R.id.btRegisterUserPrivate);
		// Country index 0 is stored as "MA" and index 1 as "FR", as the asserts below show.
		fill(form, "nadia.tazi@example.ma", "Nadia2024", "Nadia2024", "Nadia Tazi", 0, "661112233");

		final Intent home = started(form);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP sends the user back to the existing home screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		final JSONObject user = TestBackend.users("nadia.tazi@example.ma").get(0);
		assertEquals("Nadia2024", user.getString("password"));
		// The chooser's private button gives userType "2"; the professional button gives "3".
		assertEquals("2", user.getString("userType"));
		assertEquals("MA", user.getString("countryCodeOfPhoneNumber"));
		// The session keeps the address and password that were typed, ready for later requests.
		assertEquals("nadia.tazi@example.ma", _app.getUserEmail());
		assertEquals("Nadia2024", _app.getPassword());
	}

	@Test
	public void professionalAccountAbroadGoesOnToTheWizard() throws Exception {
		// With the upload extra on the login intent, a professional account goes on to
		// Upload1Activity instead of Home.
		final RegisterAccountActivity form = form(new Intent().putExtra("upload", true), R.id.btRegisterUserProfesional);
		((Spinner) form.findViewById(R.id.spRegisterAccountProfessionalType)).setSelection(1);
		fill(form, "agence@riad-conseil.example.fr", "Riad2024", "Riad2024", "Riad Conseil", 1, "0612345678");

		assertEquals(Upload1Activity.class.getName(), started(form).getComponent().getClassName());
		final JSONObject user = TestBackend.users("agence@riad-conseil.example.fr").get(0);
		assertEquals("3", user.getString("userType"));
		assertEquals("FR", user.getString("countryCodeOfPhoneNumber"));
		assertTrue(_app.getCurrentUser().isProfessional());
	}

	@Test
	public void withCloseTheNewAccountIsReportedBackThroughTheChooserAndLogin() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("close", true))
				.setup().get();
		login.findViewById(R.id.btLoginRegister).performClick();
		final Intent toChooser = started(login);
		final RegisterUserActivity chooser = Robolectric.buildActivity(RegisterUserActivity.class, toChooser).setup().get();
		chooser.findViewById(R.id.btRegisterUserPrivate).performClick();
		final Intent toForm = started(chooser);
		final RegisterAccountActivity form = Robolectric.buildActivity(RegisterAccountActivity.class, toForm).setup().get();
		fill(form, "nadia.tazi@example.ma", "Nadia2024", "Nadia2024", "Nadia Tazi", 0, "661112233");
		// With the close extra, the form finishes itself after creating the account.
		await(form::isFinishing);

		// Each result is delivered as Android does, to the screen that asked for it.
		shadowOf(chooser).receiveResult(toForm, shadowOf(form).getResultCode(), null);
		shadowOf(login).receiveResult(toChooser, shadowOf(chooser).getResultCode(), null);
		// Both screens closed, and the login screen reports RESULT_OK to its caller.
		assertEquals(asList(true, true, Activity.RESULT_OK),
				asList(chooser.isFinishing(), login.isFinishing(), shadowOf(login).getResultCode()));
	}

	@Test
	public void takenEmailSaysSoAndCreatesNothing() {
		final RegisterAccountActivity form = form(new Intent(), R.id.btRegisterUserPrivate);
		// KARIM is already registered, so the backend refuses the address.
		fill(form, LoginActivityTest.KARIM, "Other2024", "Other2024", "Karim B", 0, "661112233");
		await(() -> message().equals("An account with this e-mail address already exists."));
		assertNull(_app.getCurrentUser());
		// The refused attempt left the existing account as the only one with that address.
		assertEquals(1, TestBackend.users(LoginActivityTest.KARIM).size());
	}

	@Test
	public void formChecksEachShowTheirMessage() {
		final RegisterAccountActivity form = form(new Intent(), R.id.btRegisterUserPrivate);
		// Each call below changes exactly one field from valid values: the address lacks a dot in
		// its domain, the repeat differs, the password has five characters, the name is empty, the
		// phone is empty, and the phone has a leading 0.
		fill(form, "nadia@example", "Nadia2024", "Nadia2024", "Nadia Tazi", 0, "661112233");
		assertEquals("Please enter a valid e-mail address.", message());
		fill(form, "nadia@example.ma", "Nadia2024", "Nadia2025", "Nadia Tazi", 0, "661112233");
		assertEquals("The passwords do not match.", message());
		fill(form, "nadia@example.ma", "Nadia", "Nadia", "Nadia Tazi", 0, "661112233");
		assertEquals("Please enter your password.", message());
		fill(form, "nadia@example.ma", "Nadia2024", "Nadia2024", "", 0, "661112233");
		assertEquals("Please enter your full name.", message());
		fill(form, "nadia@example.ma", "Nadia2024", "Nadia2024", "Nadia Tazi", 0, "");
		assertEquals("Please enter your phone number.", message());
		fill(form, "nadia@example.ma", "Nadia2024", "Nadia2024", "Nadia Tazi", 0, "0661112233");
		// The nine-digit number is accepted, but the ten-digit one with a leading 0 is not.
		assertEquals("The phone number is not valid.", message());
		// Leaves time for any request to reach the backend, so the zero count shows that none was
		// sent.
		com.renvanix.immogeoma.Screens.settle(300);
		assertEquals(0, TestBackend.users("nadia@example.ma").size());
	}
}
