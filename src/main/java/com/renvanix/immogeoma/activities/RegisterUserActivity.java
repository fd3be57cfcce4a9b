/*
 * Lets the user choose a private or professional account and opens RegisterAccountActivity for a
 * result, setting "userType" to match the choice. This screen's own intent extras, such as "close"
 * or "upload", are forwarded so that the account screen applies the same rules.
 */
package com.renvanix.immogeoma.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvanix.immogeoma.R;

public class RegisterUserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register_user);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		((Button) findViewById(R.id.btRegisterUserPrivate)).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {
				Intent intent = new Intent (RegisterUserActivity.this, RegisterAccountActivity.class);
				// The extras are copied first, so the "userType" put afterwards overrides any
				// incoming value.
				intent.putExtras(getIntent());
				intent.putExtra("userType", "private");
				// Request code 0 is never checked; onActivityResult reacts to any successful
				// result.
				startActivityForResult(intent, 0);
			}
		});

		((Button) findViewById(R.id.btRegisterUserProfesional)).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {
				Intent intent = new Intent (RegisterUserActivity.this, RegisterAccountActivity.class);
				intent.putExtras(getIntent());
				intent.putExtra("userType", "professional");
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * With "close", a registration's RESULT_OK is handed on to whoever opened this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && getIntent().getBooleanExtra("close", false)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_register_user, container, false);
			return rootView;
		}
	}
}
