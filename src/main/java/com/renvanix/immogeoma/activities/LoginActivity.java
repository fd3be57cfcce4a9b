/*
 * Login screen offering email and password sign-in, a password reminder, Facebook sign-in,
 * registration and logout, with service calls going through the inherited _wsManager. Before each
 * call, _operation records which request is in flight. requestDidFinishOK parses the JSON reply
 * and branches on that field, stores the parsed User in _app, and routes onward through afterLogin
 * based on the "close" and "upload" intent extras. configureForm switches the form between
 * logged-out and logged-in layouts and runs on every resume and after login or logout. Views are
 * bound in onPostCreate, which precedes the onResume call to configureForm that needs them.
 */
package com.renvanix.immogeoma.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.FacebookUser;
import com.renvanix.immogeoma.model.entities.User;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fr_login, container, false);
			return rootView;
		}
	}

	/**
	 * The pattern for email adress validations.
	 */
	public final static String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private static final String TRUE = "true";

	/**
	 * The possible operations to send to the services.
	 * 
	 */
	public enum OperationRequested {
		/**
		 * The value stored in _operation before a request decides which branch of
		 * requestDidFinishOK handles the reply.
		 */
		LOGIN, REMEMBER_PASSWORD, REGISTER_TOKEN, SOCIAL_LOGIN
	}

	/**
	 * Login button
	 */
	private Button _btLogin;

	/**
	 * Register button
	 */
	private Button _btRegister;

	/**
	 * Add button
	 */
	private Button _btAd;

	/**
	 * logout button
	 */
	private Button _btLogout;

	/**
	 * Textbox for the user email.
	 */
	EditText _etLoginUser;

	/**
	 * Textbox for the user password.
	 */
	EditText _etLoginPassword;

	/**
	 * Label that starts the remember password operation when clicked.
	 */
	private TextView _etRememberPassword;

	/**
	 * Facebook user info.
	 */
	FacebookUser _fbUser;

	/**
	 * Type of operations to do after any service call success
	 */
	OperationRequested _operation;

	/**
	 * Set after a successful login or password reminder; onCancelDialog finishes the activity only
	 * when it is true.
	 */
	boolean _wasOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		// On recreation the fragment manager restores the fragment itself, so adding it again here
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		_etLoginPassword = (EditText) findViewById(R.id.etLoginPassword);
		_etLoginUser = (EditText) findViewById(R.id.etLoginUser);

		_btLogin = (Button) findViewById(R.id.btLoginLogin);
		_btLogout = (Button) findViewById(R.id.btLoginLogout);
		_btLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doLogin();
			}
		});
		_btLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the app's user, then rebuilds the form so it shows the logged-out state.
				_app.setUser(null);
				configureForm();
			}
		});
		_btRegister = (Button) findViewById(R.id.btLoginRegister);
		_btRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// This screen's extras, such as close, are passed to registration, and starting it
				// for a result lets onActivityResult forward a successful registration.
				final Intent intent = new Intent(LoginActivity.this, RegisterUserActivity.class);
				intent.putExtras(getIntent());
				startActivityForResult(intent, 0);

			}
		});
		_btAd = (Button) findViewById(R.id.btLoginAdd);
		_btAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				final Intent intent = new Intent(LoginActivity.this, Upload1Activity.class);
				startActivity(intent);

			}
		});

		_etRememberPassword = (TextView) findViewById(R.id.etLoginRememberPassword);
		_etRememberPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation first; only OK triggers the reminder request, and Cancel
				// just dismisses the dialog.
				final AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
				dialog.setTitle(R.string.renewPassword);
				dialog.setMessage(getString(R.string.renewPasswordConfirmation));
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						doRememberPassword();
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					}
				});
				dialog.show();
			}
		});

		findViewById(R.id.btLoginFacebook).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				requestMeData();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-run on every resume so the form reflects a login or logout that happened on another
		// screen.
		configureForm();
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

	private void configureForm() {

		// A null email selects the logged-out layout. Otherwise the email is shown read-only, the
		// password controls are hidden and Logout replaces Login.
		final String user = _app.getUserEmail();
		if (user == null) {
			_etLoginUser.setText("");
			_etLoginPassword.setText("");
			_etLoginPassword.setVisibility(View.VISIBLE);
			_etRememberPassword.setVisibility(View.VISIBLE);
			_btRegister.setVisibility(View.VISIBLE);
			_btAd.setVisibility(View.GONE);
			_btLogin.setText(R.string.login);
			_etLoginUser.setEnabled(true);
			findViewById(R.id.tvLoginPassword).setVisibility(View.VISIBLE);
			_btLogin.setVisibility(View.VISIBLE);
			_btLogout.setVisibility(View.GONE);
		} else {
			_etLoginUser.setText(user);
			findViewById(R.id.tvLoginPassword).setVisibility(View.GONE);
			_btRegister.setVisibility(View.GONE);
			_etLoginPassword.setVisibility(View.GONE);
			_etRememberPassword.setVisibility(View.GONE);
			_btAd.setVisibility(View.VISIBLE);
			_btLogin.setText(R.string.logout);
			_etLoginUser.setEnabled(false);
			_btLogin.setVisibility(View.GONE);
			_btLogout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void requestDidFinishOK(String pJsonResult) {
		super.requestDidFinishOK(pJsonResult);

		try {
			final JSONObject result = new JSONObject(pJsonResult);

			// If serviceError reports a failure, the reply is ignored here and _wasOK is left
			// unchanged.
			if (!serviceError(result)) {
				if (_operation == OperationRequested.LOGIN) {
					_wasOK = true;
					// The user is stored before configureForm runs so the form switches to the
					// logged-in layout; the password comes from the input field, not from the
					// reply.
					User user = JSON2Entity.parseUser(result);
					user.password = _etLoginPassword.getText().toString();
					_app.setUser(user);
					configureForm();
					afterLogin();
				} else if (_operation == OperationRequested.SOCIAL_LOGIN) {
					_wasOK = true;
					User user = JSON2Entity.parseUser(result);
					// Matches the fixed "MA" country sent with the social login request.
					user.countryCodeOfPhoneNumber = "MA";
					_app.setUser(user);
					configureForm();
					afterLogin();
				} else if (_operation == OperationRequested.REGISTER_TOKEN) {
					// Pushes progress to 100 and briefly shows the dialog before hiding it, then
					// hands RESULT_OK back only when "close" was requested.
					_progress = 100;
					showProgressDialog();
					hideProgressDialog(true);
					if (getIntent().getBooleanExtra("close", false)) {
						setResult(RESULT_OK);
						finish();
					}
				} else if (_operation == OperationRequested.REMEMBER_PASSWORD) {
					// The reminder reply carries a boolean result that selects the info or error
					// message and sets _wasOK to match.
					if (JSON2Entity.getBooleanResult(result)) {
						_wasOK = true;
						showMessage(getString(R.string.info), getString(R.string.passwordSentOK));
					} else {
						_wasOK = false;
						showMessage(getString(R.string.error), getString(R.string.passwordSentKO));
					}
				}
			}

		} catch (Exception ex) {
			// Any JSON parse failure or other exception in the handling above is shown as an error
			// dialog instead of propagating.
			showMessage(getString(R.string.error), ex.getMessage());
		}
	}

	/**
	 * Routing order is close, then upload, then home. For example, opened from the drawer's Add
	 * Property button with upload=true and no close, it starts Upload1Activity and finishes.
	 */
	private void afterLogin() {
		hideProgressDialog(true);
		if (getIntent().getBooleanExtra("close", false)) {
			setResult(RESULT_OK);
			finish();
		} else if (getIntent().getBooleanExtra("upload", false)) {
			final Intent intent = new Intent(this, Upload1Activity.class);
			startActivity(intent);
			setResult(RESULT_OK);
			finish();
		}
		else {
			final Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP finishes any activities stacked above an existing HomeActivity instead of
			// adding another copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCancelDialog() {
		if (_wasOK) {
			finish();
		}
	}

	private void doRememberPassword() {
		final String user = _etLoginUser.getText().toString();
		boolean checkOk = true;
		if (!user.matches(EMAIL_PATTERN)) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.userRequired));
		}
		if (checkOk) {
			_operation = OperationRequested.REMEMBER_PASSWORD;
			// The reminder uses an indeterminate progress indicator, while login uses a
			// determinate one starting at 0.
			_isIndeterminate = true;
			_wsManager.rememberPasswordUserPrivate(user);
		}
	}

	private void doLogin() {

		final String password = _etLoginPassword.getText().toString();
		final String user = _etLoginUser.getText().toString();

		boolean checkOk = true;

		if (!user.matches(EMAIL_PATTERN)) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.userRequired));
		} else if (password.length() < 6) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.passwordRequired));
		}

		if (checkOk) {
			_app.setPassword(_etLoginPassword.getText().toString());
			_operation = OperationRequested.LOGIN;
			_isIndeterminate = false;
			_progress = 0;
			_wsManager.login(user, password);
		}
	}

	@Override
	public void onMeRequestCompleted(FacebookUser user) {
		_fbUser = user;
		_operation = OperationRequested.SOCIAL_LOGIN;
		// The locale is cut at the first underscore, so "fr_FR" becomes "fr" and "en" stays "en".
		_wsManager.socialLogin(_fbUser.facebookId, _fbUser.email, _fbUser.name, _fbUser.accessToken, _fbUser.profileImageUrl,
				_fbUser.locale.replaceAll("_.*", ""), "MA", _app.getPhoneNumber());
	}



	@Override
	public void onBackPressed() {
		// With no user logged in, HomeActivity is brought to the front with CLEAR_TOP before the
		// default back handling finishes this screen.
		if (_app.getCurrentUser() == null) {
			Intent lIntent = new Intent(this, HomeActivity.class);
			lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
		}
		super.onBackPressed();
	}


}
