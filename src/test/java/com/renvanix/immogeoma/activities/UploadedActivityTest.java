/*
 * Checks the screen shown after an upload, for two users in turn. Its profile button opens the
 * account screen. Its property button lists the logged-in user's offers, or, for a user with none,
 * shows a no-results alert and starts nothing.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.server.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * After an upload: the account screen, and the user's own offers.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadedActivityTest {

	@Test
	public void profileOpensTheAccountAndPropertyListsTheUsersOffersOrSaysThereAreNone() throws Exception {
		TestBackend.fresh();
		Upload1ActivityTest.logIn("karim.bennani@example.ma", "Maarif2024");
		// The reset backend gives this user five offers, the first with id 20.
		UploadedActivity done = Robolectric.buildActivity(UploadedActivity.class).setup().get();
		done.findViewById(R.id.btUploadedGoToProfile).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent()
				.getClassName());

		done.findViewById(R.id.btUploadedGoToProperty).performClick();
		final SearchActivity mine = Upload1ActivityTest.open(Upload1ActivityTest.next(done));
		final ListView offers = (ListView) mine.findViewById(R.id.lvSearchResults);
		assertEquals(5, offers.getCount());
		shadowOf(offers).performItemClick(0);
		final Intent details = shadowOf(mine).getNextStartedActivity();
		assertEquals("20", details.getStringExtra("offerId"));
		// Details opened from this list are flagged as the user's own offers.
		assertTrue(details.getBooleanExtra("userOffers", false));

		// A newly added user has no offers, so the property button yields the alert instead of a
		// list.
		TestBackend.addUser("nadia.tazi@example.ma", "Hassan2024");
		Upload1ActivityTest.logIn("nadia.tazi@example.ma", "Hassan2024");
		done = Robolectric.buildActivity(UploadedActivity.class).setup().get();
		done.findViewById(R.id.btUploadedGoToProperty).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(done.getString(R.string.noResults), shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString());
		// Null here means the empty result started no screen.
		assertNull(shadowOf(done).getNextStartedActivity());
	}
}
