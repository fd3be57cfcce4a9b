/*
 * Drives the login screen under Robolectric against the backend replacement: each test opens
 * LoginActivity (or HomeActivity) with its real layout, types into the fields, clicks, and waits
 * with Screens.await for the asynchronous reply to show up as a dialog message or a started
 * intent. Every test starts from a reset backend and a fixed device position, but all of them
 * share the ImmogeoMobileApp singleton, which holds the session after a login. The message and
 * started helpers are package-visible so that RegisterAccountActivityTest can reuse them.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.server.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging in with e-mail and password or with Facebook, and the password reminder, through the
 * real screens and the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * An account that a fresh backend is expected to hold already: logging in with it succeeds,
	 * and RegisterAccountActivityTest expects registering it again to be refused.
	 */
	static final String KARIM = "karim.bennani@example.ma";

	/**
	 * The singleton outlives every screen, so the tests read from it what the screens stored after
	 * logging in.
	 */
	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		// Clears what earlier tests created, such as new users and sent reminders, before any
		// screen is opened.
		TestBackend.fresh();
		Screens.deviceAt(33.5822, -7.6385);
	}

	private static LoginActivity open(Intent intent) {
		// setup() runs create, start and resume, so the views exist and their listeners are
		// attached before the test clicks.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void fill(LoginActivity login, String email, String password) {
		((TextView) login.findViewById(R.id.etLoginUser)).setText(email);
		((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
	}

	/**
	 * @return The message of the latest dialog, "" before any.
	 */
	static String message() {
		// Before any dialog the latest one is null; returning "" lets await predicates call equals
		// on the result without a null check.
		final android.app.Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/**
	 * Waits for the screen to start another one, and gives that one's intent.
	 */
	static Intent started(android.app.Activity activity) {
		// The next screen may be started only after a background reply, so this polls with peek,
		// which does not consume the intent; get then removes it, so a later call sees the screen
		// started after it.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loginFromTheDrawerThenOffersMyAccountAndMyAds() {
		// The controller is kept so that the same home screen can be paused and resumed after the
		// login.
		final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity home = controller.get();
		final Button btLogin = (Button) home.findViewById(R.id.btLogin);
		assertEquals("Log in", btLogin.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.btMyAds).getVisibility());
		btLogin.performClick();

		// The intent that Home started is handed to a real LoginActivity, as the system would do.
		final LoginActivity login = open(started(home));
		fill(login, KARIM, "Maarif2024");
		login.findViewById(R.id.btLoginLogin).performClick();
		final Intent back = started(login);
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP brings back the existing home screen instead of stacking a second one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(login.isFinishing());
		assertEquals("Karim Bennani", _app.getCurrentUser().name);
		assertEquals("Maarif2024", _app.getPassword());

		// The drawer only reflects the login after this pause and resume, so the button label and
		// the visibility of My ads are checked after it.
		controller.pause().resume();
		assertEquals("My account", btLogin.getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btMyAds).getVisibility());
		btLogin.performClick();
		assertEquals(UserActivity.class.getName(), started(home).getComponent().getClassName());
	}

	@Test
	public void badEmailAndShortPasswordAreRefusedBeforeAnyCallAWrongOneByTheServer() {
		// Plus signs, hyphens and multi-part domains are accepted; the rejected cases below lack a
		// dot in the domain, have a one-letter last label, contain a space, or have nothing before
		// the @.
		assertTrue("karim.bennani@example.ma".matches(LoginActivity.EMAIL_PATTERN));
		assertTrue("a+b.c@x-y.co.ma".matches(LoginActivity.EMAIL_PATTERN));
		for (String bad : new String[] { "karim@example", "karim@example.m", "karim bennani@example.ma", "@example.ma" }) {
			assertFalse(bad, bad.matches(LoginActivity.EMAIL_PATTERN));
		}

		final LoginActivity login = open(new Intent());
		fill(login, "karim@example", "Maarif2024");
		login.findViewById(R.id.btLoginLogin).performClick();
		// These checks run synchronously on the click, so the message can be asserted without
		// await.
		assertEquals("Please enter a valid e-mail address.", message());
		// Five characters give the password message, while six pass the local check, so six is the
		// shortest length the form accepts.
		fill(login, KARIM, "12345");
		login.findViewById(R.id.btLoginLogin).performClick();
		assertEquals("Please enter your password.", message());
		// _operation staying null shows that the refused input started no request.
		assertNull(login._operation);

		fill(login, KARIM, "123456");
		login.findViewById(R.id.btLoginLogin).performClick();
		// Six characters pass the local checks, so only the backend can refuse this password,
		// which is why the test waits.
		await(() -> message().equals("Wrong e-mail or password"));
		assertNull(_app.getCurrentUser());
		assertFalse(login.isFinishing());
	}

	@Test
	public void facebookSignInLogsTheDevicesPersonInAndFindsThemAgain() {
		LoginActivity login = open(new Intent());
		login.findViewById(R.id.btLoginFacebook).performClick();
		// With no account on the device, the Facebook button ends in a failure dialog.
		await(() -> message().equals("Facebook sign-in failed."));

		// The device account's name becomes the e-mail address that the sign-in uses.
		shadowOf(AccountManager.get(login)).addAccount(new Account("nadia.tazi@example.ma", "com.google"));
		login.findViewById(R.id.btLoginFacebook).performClick();
		assertEquals(HomeActivity.class.getName(), started(login).getComponent().getClassName());
		final String id = _app.getCurrentUser().id;
		assertEquals("Nadia Tazi", _app.getCurrentUser().name);
		assertEquals("MA", _app.getCurrentUser().countryCodeOfPhoneNumber);

		_app.setUser(null);
		// With the close extra the login screen finishes itself instead of starting Home, so the
		// test waits for isFinishing.
		login = open(new Intent().putExtra("close", true));
		login.findViewById(R.id.btLoginFacebook).performClick();
		await(login::isFinishing);
		assertEquals(id, _app.getCurrentUser().id);
		// The second sign-in found the user created by the first one instead of creating another.
		assertEquals(1, TestBackend.users("nadia.tazi@example.ma").size());
	}

	@Test
	public void facebookSignInOfAPasswordAccountAfterAMistypedPasswordReachesItsOwnData() {
		final LoginActivity login = open(new Intent());
		// The password differs from the account's by one character, so the login is refused.
		fill(login, KARIM, "Maarif2025");
		login.findViewById(R.id.btLoginLogin).performClick();
		await(() -> message().equals("Wrong e-mail or password"));
		// This device account has the same e-mail address as the password account that just
		// failed.
		shadowOf(AccountManager.get(login)).addAccount(new Account(KARIM, "com.google"));
		login.findViewById(R.id.btLoginFacebook).performClick();
		// Only waits for the navigation; the intent itself is not checked.
		started(login);

		// The ids in My ads must be the password account's own ads, which shows that the social
		// sign-in reached that account.
		assertEquals(java.util.Arrays.asList("20", "16", "7", "6", "2"),
				SearchActivityTest.ids(SearchActivityTest.drawer(SearchActivityTest.home(), R.id.btMyAds)));
		// Saving the details succeeds with the session that the social sign-in left behind.
		Robolectric.buildActivity(UserActivity.class).setup().get().findViewById(R.id.btUserOk).performClick();
		await(() -> message().equals("Your details have been updated."));
	}

	@Test
	public void reminderSaysNotSentForAnUnknownEmailAndSentForAKnownOne() {
		LoginActivity login = remind("nobody@example.ma");
		await(() -> message().startsWith("The password could not be sent"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Runs the dismiss handling on the main looper; for an unknown address the screen stays
		// open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());

		login = remind(KARIM);
		await(() -> message().startsWith("A new password has been sent"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// For a known address, dismissing the confirmation closes the login screen.
		await(login::isFinishing);
		// Only the known address reached the backend as a reminder.
		assertEquals(java.util.Arrays.asList(KARIM), TestBackend.reminders());
	}

	private static LoginActivity remind(String email) {
		final LoginActivity login = open(new Intent());
		// The password field is left empty because the reminder needs only the address.
		fill(login, email, "");
		login.findViewById(R.id.etLoginRememberPassword).performClick();
		// Clicking the reminder field first shows a confirmation dialog, and its positive button
		// sends the request.
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return login;
	}
}
