/*
 * Tests the profile screen through the real activity and the test backend. Each test resets the
 * backend, then profile() puts a built User into the app singleton before the screen is created,
 * as a completed login would. save() fills the four fields and presses OK. Each test then checks
 * the message shown, the user row the backend holds, and the app's current user. Empty names and
 * short phone numbers are refused before any request, and a taken email is refused by the server.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static com.renvanix.immogeoma.activities.LoginActivityTest.KARIM;
import static com.renvanix.immogeoma.activities.LoginActivityTest.message;
import static com.renvanix.immogeoma.activities.LoginActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.entities.User;
import com.renvanix.immogeoma.server.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile of the logged-in user, through the real screen and the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	/**
	 * The app singleton holds the current user that the screen reads and that saving or cancelling
	 * changes.
	 */
	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
	}

	/**
	 * Logs the user in as the login screen leaves it, then opens the profile.
	 */
	private UserActivity profile(String id, String email, String password, String name, String phone, String type,
			String country) {
		final User user = new User();
		user.id = id;
		user.email = email;
		user.password = password;
		user.name = name;
		user.phoneNumber = phone;
		user.countryCodeOfPhoneNumber = country;
		user.userType = type;
		// The user must be set before the activity is built, because the screen reads it as it is
		// created.
		_app.setUser(user);
		return Robolectric.buildActivity(UserActivity.class).setup().get();
	}

	private static void save(UserActivity profile, String email, String name, String phone, String skype) {
		((TextView) profile.findViewById(R.id.etUserEmail)).setText(email);
		((TextView) profile.findViewById(R.id.etUserFullName)).setText(name);
		((TextView) profile.findViewById(R.id.etUserPhone)).setText(phone);
		((TextView) profile.findViewById(R.id.etUserSkype)).setText(skype);
		// Validation runs on this click, so messages for local checks can be read without waiting.
		profile.findViewById(R.id.btUserOk).performClick();
	}

	@Test
	public void showsTheStoredUserAndSavesChangesOnServerAndPhone() throws Exception {
		final UserActivity profile = profile("1", KARIM, "Maarif2024", "Karim Bennani", "661234567", "2", "MA");
		// User type "2" keeps the professional type row hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.llRegisterAcountProfessionalType).getVisibility());
		assertTrue(Screens.visibleTexts(profile.findViewById(R.id.container))
				.containsAll(java.util.Arrays.asList(KARIM, "Karim Bennani", "661234567")));

		save(profile, KARIM, "Karim El Bennani", "662000111", "kbennani");
		// Saving goes through the backend, so the test waits for the result message.
		await(() -> message().equals("Your details have been updated."));
		final JSONObject stored = TestBackend.users(KARIM).get(0);
		assertEquals("Karim El Bennani", stored.getString("name"));
		assertEquals("662000111", stored.getString("phoneNumber"));
		assertEquals("kbennani", stored.getString("skype"));
		// A successful save also updates the user kept on the phone, not only the server row.
		assertEquals("Karim El Bennani", _app.getCurrentUser().name);
		assertEquals("kbennani", _app.getCurrentUser().skype);
	}

	@Test
	public void professionalSavesTheTypeChosen() throws Exception {
		final String salma = "salma@atlas-immobilier.example.ma";
		final UserActivity profile = profile("2", salma, "Atlas2024", "Salma El Idrissi", "522254180", "3", "MA");
		assertEquals(View.VISIBLE, profile.findViewById(R.id.llRegisterAcountProfessionalType).getVisibility());
		// Here user type "3" selects position 1, and choosing position 2 below is saved as "4".
		assertEquals(1, ((Spinner) profile.findViewById(R.id.spUserProfessionalType)).getSelectedItemPosition());

		((Spinner) profile.findViewById(R.id.spUserProfessionalType)).setSelection(2);
		save(profile, salma, "Salma Idrissi", "522254180", "");
		await(() -> message().equals("Your details have been updated."));
		assertEquals("Salma Idrissi", TestBackend.users(salma).get(0).getString("name"));
		assertEquals("4", TestBackend.users(salma).get(0).getString("userType"));
	}

	@Test
	public void emptyNameShortPhoneAndTakenEmailAreRefused() throws Exception {
		final UserActivity profile = profile("1", KARIM, "Maarif2024", "Karim Bennani", "661234567", "2", "MA");
		// An empty name is refused at once, with no wait and no request.
		save(profile, KARIM, "", "661234567", "");
		assertEquals("Please enter your full name.", message());
		// Eight digits, one short of the stored nine, fail the Moroccan length check.
		save(profile, KARIM, "Karim Bennani", "66123456", "");
		assertEquals("The phone number is not valid.", message());

		// The email belongs to another account, so the server refuses, and both the local email
		// and the stored name stay as they were.
		save(profile, "youssef.alaoui@example.ma", "Karim Bennani", "661234567", "");
		await(() -> message().equals("Your details could not be updated."));
		assertEquals(KARIM, _app.getUserEmail());
		assertEquals("Karim Bennani", TestBackend.users(KARIM).get(0).getString("name"));
	}

	@Test
	public void aFrenchNumberShowsFranceAndIsSavedWithoutTheMoroccanLength() throws Exception {
		// With country FR, the ten-digit number is accepted and the country picker shows France.
		final UserActivity profile = profile("1", KARIM, "Maarif2024", "Karim Bennani", "0612345678", "2", "FR");
		assertTrue(Screens.visibleTexts(profile.findViewById(R.id.container)).contains("France (+33) ▾"));
		save(profile, KARIM, "Karim Bennani", "0612345679", "");
		await(() -> message().equals("Your details have been updated."));
		assertEquals("0612345679 FR", TestBackend.users(KARIM).get(0).getString("phoneNumber") + " "
				+ TestBackend.users(KARIM).get(0).getString("countryCodeOfPhoneNumber"));
	}

	@Test
	public void withNoUserTheLoginScreenOpens() {
		// With no current user, the screen hands over to login instead of showing a profile.
		_app.setUser(null);
		final UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started(profile).getComponent().getClassName());
	}

	@Test
	public void cancelLogsOutAndReturnsHome() {
		final UserActivity profile = profile("1", KARIM, "Maarif2024", "Karim Bennani", "661234567", "2", "MA");
		profile.findViewById(R.id.btUserCancel).performClick();
		assertNull(_app.getCurrentUser());
		final Intent home = started(profile);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP is expected on the home intent, and the profile itself finishes.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(profile.isFinishing());
	}
}
