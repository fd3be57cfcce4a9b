package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Home screen's jobs, through the real screen and the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		Screens.deviceAt(33.5822, -7.6385);
	}

	@Test
	public void startRegistersLocatesAndShowsThePremiumAdOnce() throws Exception {
		_app.setPhoneNumber("0612345678");
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		await(() -> home.findViewById(R.id.llHomePremiumAd).getVisibility() == View.VISIBLE);
		assertTrue(_app.getRegistrationId().length() > 0);
		assertEquals(1, TestBackend.devices().size());
		assertEquals("33.5822", TestBackend.locations().get(0).getString("latitude"));
		assertEquals(1, TestBackend.adViews("1"));
		assertTrue(home._provinceValues[0].length() > 0);

		home.findViewById(R.id.ivHomePremiumAd).performClick();
		await(() -> TestBackend.adClicks("1") == 1);
		final Intent offer = shadowOf(home).getNextStartedActivity();
		assertEquals(OfferDetailsActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals("1", offer.getStringExtra("offerId"));
	}

	@Test
	public void serverMinimumAboveTheAppAsksForAnUpgrade() throws Exception {
		TestBackend.setMinVersion(2);
		Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade required", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void phonePromptAcceptsTenDigitsAndRefusesThree() {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.llHomePhone).getVisibility());

		((TextView) home.findViewById(R.id.etHomePhone)).setText("123");
		home.findViewById(R.id.btHomeValidate).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvHomePhoneError).getVisibility());

		((TextView) home.findViewById(R.id.etHomePhone)).setText("0612345678");
		home.findViewById(R.id.btHomeValidate).performClick();
		assertEquals("0612345678", _app.getPreferencesPhoneNumber());
		assertEquals(View.GONE, home.findViewById(R.id.llHomePhone).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.left_drawer).getVisibility());
		assertTrue(home.getSupportActionBar().isShowing());
	}
}
