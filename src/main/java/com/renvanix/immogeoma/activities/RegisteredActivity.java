package com.renvanix.immogeoma.activities;

import android.os.Bundle;
import android.view.View;

import com.renvanix.immogeoma.R;

/**
 * Confirmation shown once an account has been created; its OK button closes it.
 */
public class RegisteredActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_registered);
		findViewById(R.id.btRegisteredOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
