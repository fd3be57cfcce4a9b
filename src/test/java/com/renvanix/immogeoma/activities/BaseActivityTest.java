/*
 * Checks BaseActivity's parsing and label helpers, and NumberTextWatcher, through a
 * RegisteredActivity built with setup. The cases pin down the fallbacks. Unparsable input, "null"
 * and null give 0, false or "". parseDoubleString drops trailing zeros and passes non-numbers
 * through unchanged.
 */
package com.renvanix.immogeoma.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The helpers the screens share, on the values the server and the forms give them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * Each test method gets a fresh activity, because JUnit creates a new test instance per
	 * method.
	 */
	private final BaseActivity _activity = Robolectric.buildActivity(RegisteredActivity.class).setup().get();

	@Test
	public void parsingHelpersTakeServerValues() {
		assertEquals(12, _activity.tryParseInt("12"));
		assertEquals(0, _activity.tryParseInt("null"));
		assertEquals(0, _activity.tryParseInt(null));
		assertEquals(0, _activity.tryParseInt("12a"));

		assertTrue(_activity.tryParseBoolean("true"));
		assertFalse(_activity.tryParseBoolean("null"));
		assertFalse(_activity.tryParseBoolean(null));
		assertFalse(_activity.tryParseBoolean("yes"));

		assertEquals("", _activity.parseString(null));
		assertEquals("", _activity.parseString("null"));
		assertEquals("Rabat", _activity.parseString("Rabat"));

		assertEquals("1200000", _activity.parseDoubleString("1200000.0"));
		assertEquals("85.5", _activity.parseDoubleString("85.50"));
		assertEquals("", _activity.parseDoubleString(null));
		assertEquals("n/a", _activity.parseDoubleString("n/a"));
	}

	@Test
	public void typeLabelComesFromItsCode() {
		// getString takes a type code here. A known code maps to its label, and an unknown code
		// comes back as given.
		assertEquals("Villa", _activity.getString("villa"));
		assertEquals("unknownType", _activity.getString("unknownType"));
	}

	@Test
	public void numberTextWatcherGroupsDigitsAsTyped() {
		// The default locale is set to US so that grouping inserts ',' every three digits.
		Locale.setDefault(Locale.US);
		final EditText price = new EditText(RuntimeEnvironment.getApplication());
		price.addTextChangedListener(new NumberTextWatcher(price));
		// Appending one digit at a time makes the watcher reformat after each keystroke, as it
		// does while typing.
		for (char c : "1200000".toCharArray()) {
			price.append(String.valueOf(c));
		}
		assertEquals("1,200,000", price.getText().toString());
		// Text that contains a letter is left exactly as set, with no grouping.
		price.setText("12a3");
		assertEquals("12a3", price.getText().toString());
	}
}
