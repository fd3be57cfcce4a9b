/*
 * Static helpers that drive Robolectric the way a user would. deviceAt feeds a GPS fix to the
 * shadow LocationManager, and await and settle pump the main looper while replies from worker
 * threads arrive. visibleTexts walks a view tree into the strings a person would read. await and
 * settle both poll every 20 ms in real wall-clock time, so tests that use them take as long as the
 * replies do. Tests call deviceAt before building the screen that reads the position.
 */
package com.renvanix.immogeoma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do as a person with a phone: set the device's position, wait for the server's
 * replies to reach the screen, read what the screen shows.
 */
public final class Screens {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private Screens() {
	}

	/**
	 * Turns on the GPS with a fix at the given place.
	 */
	public static void deviceAt(double latitude, double longitude) {
		final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the fix is simulated, so the position is offered as
		// coming from an active GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// The fix carries the current wall-clock time instead of a zero timestamp.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * Runs the main thread's pending work until the condition holds (replies arrive from other
	 * threads), failing after 10 s.
	 */
	public static void await(Callable<Boolean> condition) {
		// This is a wall-clock deadline: the condition is checked about every 20 ms until 10 000
		// ms have passed.
		final long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				// Runs every task already posted to the main looper, so results posted from worker
				// threads reach the views before the condition reads them.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// A real sleep rather than a shadow clock advance, because the replies come from
				// other threads and need real time.
				Thread.sleep(20);
			}
		}
		catch (Exception e) {
			// An exception thrown by the condition, or an interrupted sleep, becomes an
			// AssertionError that wraps it as the cause.
			throw new AssertionError(e);
		}
		// This is reached only when the deadline passes without the condition ever holding.
		fail("condition not met in time");
	}

	/**
	 * Lets running requests finish: the main thread's work is run for the given time.
	 */
	public static void settle(long millis) {
		// Unlike await, there is no condition. It always idles for the full time, rounded up to
		// the next 20 ms tick, and it never fails.
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				// An interrupt ends the wait early without failing the test.
				return;
			}
		}
	}

	/**
	 * @return The texts a person sees under the view: shown text views and spinners' choices.
	 */
	public static List<String> visibleTexts(View view) {
		final List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * A depth-first walk in child order. Visibility is checked first, so a hidden or gone view
	 * leaves out its whole subtree.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView, including its subclasses such as EditText and Button, gives its text. When
		// the text is empty it gives its hint in brackets, so an empty field hinted "Price" yields
		// "[Price]". A view with neither adds nothing.
		if (view instanceof TextView) {
			final CharSequence t = ((TextView) view).getText();
			final CharSequence hint = ((TextView) view).getHint();
			if (t != null && t.length() > 0) {
				texts.add(t.toString());
			}
			else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
			texts.add(((Spinner) view).getSelectedItem() + " ▾");
		}
		else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
