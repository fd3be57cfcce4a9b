/*
 * A manual launcher run under Robolectric. It resets the fake backend, places the phone at a fixed
 * point and builds Home through setup. After three seconds of settling it prints Home's visible
 * texts.
 */
package com.renvanix.immogeoma;

import com.renvanix.immogeoma.activities.HomeActivity;
import com.renvanix.immogeoma.server.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the backend replacement, then the app as Android starts it
 * (ImmogeoMobileApp, then the launcher HomeActivity) under Robolectric, on a phone in
 * Casablanca; it prints what the Home screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestBackend.fresh();
		Screens.deviceAt(33.5890, -7.6325);
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A fixed wait rather than await: nothing specific is expected, so whatever has arrived
		// within 3 s is printed.
		Screens.settle(3000);
		System.out.println("=== Home screen ===");
		for (String text : Screens.visibleTexts(home.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
