/*
 * Runs the account sign-up form: a click on the create button validates the fields in doCheckUser,
 * copies them into _user and asks the web service whether the email is already registered. Each
 * reply comes back through requestDidFinishOK, which picks its branch from _operation, so
 * _operation must be set before every request. If the email is free, the user is registered as
 * professional or private. Once registration succeeds, the user is stored in the app and the
 * screen closes or moves on, depending on the "close" and "upload" intent extras.
 */
package com.renvanix.immogeoma.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.User;

import org.json.JSONObject;

public class RegisterAccountActivity extends BaseActivity {

	/**
	 * The OPERATION_ values only tell requestDidFinishOK which pending request a reply belongs to.
	 */
	private static final int OPERATION_REGISTER = 1;
	private static final int OPERATION_REGISTER_TOKEN = 2;

	/**
	 * The existence check uses this value for both private and professional users.
	 */
	static final int OPERATION_EXISTS_USER_PRIVATE = 0;

	/**
	 * Accepts a local part of letters, digits, "_", "-" or "+" with optional dot segments, then
	 * "@", then a domain whose last dot segment has at least two letters, so a domain without any
	 * dot fails.
	 */
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	// Form fields
	private EditText _etMail;
	private EditText _etName;
	private EditText _etPassword;
	private EditText _etPhone;
	private EditText _etRepeatPassword;
	private EditText _etSkype;

	private Spinner _spCountryCodes;
	private Spinner _spProfessionalType;

	/**
	 * Parallel to the spinner entries: the selected position indexes the code that is sent.
	 */
	private String[] _phoneCountryCodes;
	private String[] _professionalTypeCodes;

	// Operation attributes
	private int _operation;

	// Entity:
	private User _user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register_account);

		// The fragment is added only on first creation, because on recreation the fragment manager
		// restores it and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Form elements:
		_isIndeterminate = false;
		_etMail = (EditText) findViewById(R.id.etRegisterAccountEmail);
		_etName = (EditText) findViewById(R.id.etRegisterAccountName);
		_etPassword = (EditText) findViewById(R.id.etRegisterAccountPassword);
		_etPhone = (EditText) findViewById(R.id.etRegisterAccountPhone);
		_etRepeatPassword = (EditText) findViewById(R.id.etRegisterAccountRepeatPassword);
		_etSkype = (EditText) findViewById(R.id.etRegisterAccountSkype);

		// Spinner:
		_spCountryCodes = (Spinner) findViewById(R.id.spRegisterAccountCountryCodes);
		_spProfessionalType = (Spinner) findViewById(R.id.spRegisterAccountProfessionalType);
		_phoneCountryCodes = getResources().getStringArray(R.array.countryCodes);
		_professionalTypeCodes = getResources().getStringArray(R.array.professionalTypeCodes);

		((Button) findViewById(R.id.btRegisterAccountCreate)).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {
				doCheckUser();
			}

		});

		// The professional type row appears only for "professional", the value
		// RegisterUserActivity puts in "userType".
		if (getIntent().getStringExtra("userType").equals("professional"))
			findViewById(R.id.llRegisterAcountProfessionalType).setVisibility(View.VISIBLE);

		// Starts empty; it is filled from the form only after validation passes.
		_user = new User();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);
		try {
			JSONObject result = new JSONObject(jsonResult);
			if (!serviceError(result)) {
				switch (_operation) {
				case OPERATION_EXISTS_USER_PRIVATE:
					// A true result means the email is taken: an error is shown, nothing is sent
					// and _operation stays unchanged.
					if (JSON2Entity.getBooleanResult(result)) {
						showMessage(getString(R.string.error), getString(R.string.userAlreadyExists));
					} else {
						_progress = 33;

						// Switched before the call so that the registration reply reaches the
						// OPERATION_REGISTER branch.
						_operation = OPERATION_REGISTER;
						// Only the professional call sends userType, which holds the spinner's
						// code.
						if (_user.isProfessional())
							_wsManager.registerUserProfessional(_user.email, _user.name, _user.password, _user.skype, _user.phoneNumber, _user.countryCodeOfPhoneNumber, _user.userType);
						else
							_wsManager.registerUserPrivate(_user.email, _user.name, _user.password, _user.skype, _user.phoneNumber, _user.countryCodeOfPhoneNumber);
					}
					break;
				case OPERATION_REGISTER:
					_app.setUser(_user);

					// "close" wins over "upload"; every path sets RESULT_OK before finishing, so a
					// caller waiting for a result can react.
					if(getIntent().getBooleanExtra("close", false))
					{
						setResult(RESULT_OK);
						finish();
					}
					else if (getIntent().getBooleanExtra("upload", false)){
						Intent intent = new Intent(this, Upload1Activity.class);
						startActivity(intent);
						setResult(RESULT_OK);
						finish();
					}
					else {
						Intent intent = new Intent(this, HomeActivity.class);
						// If HomeActivity is already in the task, the activities above it are
						// cleared rather than a new copy being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						setResult(RESULT_OK);
						finish();
					}
					break;
				case OPERATION_REGISTER_TOKEN:
					_progress = 100;
					showProgressDialog();
					hideProgressDialog(true);

					Intent intent = new Intent(this, RegisteredActivity.class );
					startActivity(intent);
					break;
				}
			}
		} catch (Exception ex) {
			// Any failure, including malformed JSON, is shown as a message with the exception
			// text.
			showMessage(getString(R.string.error), ex.getMessage());
		}
	}

	/**
	 * Copies the raw text without trimming; a private user always gets type "2".
	 */
	protected void fillUserWithForm() {
		_user.password = _etPassword.getText().toString();
		_user.email = _etMail.getText().toString();
		_user.name = _etName.getText().toString();
		_user.skype = _etSkype.getText().toString();
		_user.phoneNumber = _etPhone.getText().toString();
		_user.countryCodeOfPhoneNumber = _phoneCountryCodes[_spCountryCodes.getSelectedItemPosition()];
		_user.userType = getIntent().getStringExtra("userType").equals("professional") ? _professionalTypeCodes[_spProfessionalType.getSelectedItemPosition()] : "2";
	}

	/**
	 * Rules are checked in order and only the first failing one is reported. A password must match
	 * its repeat and have at least 6 characters. With the first country code selected, the phone
	 * must have exactly 9 characters, so "12345" is rejected; any other code accepts any non-empty
	 * phone.
	 */
	private void doCheckUser() {
		String password1, password2, user, fullName, phone;
		password1 = _etPassword.getText().toString();
		password2 = _etRepeatPassword.getText().toString();
		user = _etMail.getText().toString();
		fullName = _etName.getText().toString();
		phone = _etPhone.getText().toString();
		boolean checkOk = true;

		if (!user.matches(EMAIL_PATTERN)) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.userRequired));
		} else if (!password1.equals(password2)) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.passwordsMustMatch));
		} else if (password1.length() < 6) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.passwordRequired));
		} else if (fullName.length() == 0) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.fullNameMandatory));
		} else if (phone.length() == 0) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.phoneMandatory));
		} else if (_spCountryCodes.getSelectedItemPosition() == 0 && phone.length() != 9) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.phoneWithWrongFormat));
		}

		if (checkOk) {
			// Progress restarts at 0 and goes to 33 once the email is found to be free.
			_progress = 0;
			fillUserWithForm();
			_operation = OPERATION_EXISTS_USER_PRIVATE;
			_wsManager.existsUser(user);

		}
	}

	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Only inflates the layout; the form fields are looked up through the activity in
			// onPostCreate.
			View rootView = inflater.inflate(R.layout.fr_register_account, container, false);
			return rootView;
		}
	}
}
