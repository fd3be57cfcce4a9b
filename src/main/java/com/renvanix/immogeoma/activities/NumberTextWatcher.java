package com.renvanix.immogeoma.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Groups the digits of an amount with the locale's grouping separator as the user types
 * ("1200000" shows as "1,200,000" in English). Anything else ("12.5") is left as typed, for the
 * form's checks to refuse.
 */
public class NumberTextWatcher implements TextWatcher {

	private final EditText _editText;

	public NumberTextWatcher(EditText editText) {
		_editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String digits = s.toString().replace(
				String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator()), "");
		if (!digits.matches("[0-9]*")) {
			return;
		}
		final String grouped = digits.length() == 0 ? "" : NumberFormat.getIntegerInstance(Locale.getDefault())
				.format(Long.parseLong(digits));
		if (!grouped.equals(s.toString())) {
			// Removed while rewriting, so the change below does not come back here.
			_editText.removeTextChangedListener(this);
			_editText.setText(grouped);
			_editText.setSelection(grouped.length());
			_editText.addTextChangedListener(this);
		}
	}
}
