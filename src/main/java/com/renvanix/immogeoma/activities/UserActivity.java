/*
 * Shows and edits the signed-in user's profile. onCreate adds a fragment holding the form, and
 * onPostCreate binds its widgets, wires the Cancel and OK buttons and fills the form from the
 * app's current user. OK validates the fields, copies them into that user and sends a professional
 * or private update through the web-service manager. requestDidFinishOK then stores the user in
 * the app and reports the outcome, while onResume opens login whenever the app has no current
 * user.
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
import com.renvanix.immogeoma.model.entities.User;

import org.json.JSONObject;

public class UserActivity extends BaseActivity {
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	private User _user;
	
	private EditText   _etMail;
	private EditText   _etName;
	private EditText   _etPhone;
	private EditText   _etSkype;
	private Spinner    _spCountryCodes;
	private Spinner    _spProfessionalType;
	
	/**
	 * Indexed like the spinners: spinner position i maps to element i when reading and writing the
	 * form.
	 */
	private String[] _phoneCountryCodes;
	private String[] _professionalTypeCodes;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user);
		if (savedInstanceState == null) 
		{
			// Only on a fresh start, because after recreation the fragment manager restores the
			// fragment itself and adding it again would stack a second form.
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// These widgets belong to the fragment's layout, so they are looked up here, after the
		// fragment transaction from onCreate has had a chance to inflate them, rather than in
		// onCreate.
		_etMail = (EditText) findViewById(R.id.etUserEmail);
		_etName = (EditText) findViewById(R.id.etUserFullName);
		_etPhone = (EditText) findViewById(R.id.etUserPhone);
		_etSkype = (EditText) findViewById(R.id.etUserSkype);
		_spCountryCodes = (Spinner)findViewById(R.id.spUserCountryCodes);
		_spProfessionalType = (Spinner)findViewById(R.id.spUserProfessionalType);
		
		_phoneCountryCodes = getResources().getStringArray(R.array.countryCodes);
		_professionalTypeCodes = getResources().getStringArray(R.array.professionalTypeCodes);
		
		findViewById(R.id.btUserCancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
		public void onClick(View v) 
			{
				// Cancel drops the current user and returns to HomeActivity, clearing any
				// activities above it in the task.
				_app.setUser(null);
				Intent intent = new Intent(UserActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		
		((Button) findViewById(R.id.btUserOk)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				doUpdateUser();
			}
		});
		_user = _app.getCurrentUser();
		// With no user there is nothing to show: onResume opens the login screen.
		if (_user == null) return;
		
		// The professional-type row is revealed only for professional users; fillUserWithForm
		// reads that spinner only for them.
		if (_user.isProfessional()) 
		{
			findViewById(R.id.llRegisterAcountProfessionalType).setVisibility(View.VISIBLE);
		}
		fillFormWithUser();
	}
	
	public void requestDidFinishOK(String jsonResult) 
	{
		super.requestDidFinishOK(jsonResult);
		try
		{
			JSONObject result = new JSONObject(jsonResult);
			// _user already holds the form values from fillUserWithForm, and it is stored in the
			// app only when the service reports no error.
			if (!serviceError(result)) 
			{
				_app.setUser(_user);
				showMessage(getString(R.string.info), getString(R.string.updateOK));
			} 
			else 
			{
				showMessage(getString(R.string.info), getString(R.string.updateKO));
			}
		} 
		catch (Exception ex) 
		{
			// A malformed response, for example non-JSON text, lands here and its exception text
			// is shown.
			showMessage(getString(R.string.error), ex.toString());
		}
	}
	
	private void fillFormWithUser() 
	{
		_etMail.setText(_user.email);
		_etName.setText(_user.name);
		_etPhone.setText(_user.phoneNumber);
		_etSkype.setText(_user.skype);
		// No break, so with duplicate codes the last match wins; if nothing matches, the spinner
		// keeps its current selection.
		for(int i=0; i<_phoneCountryCodes.length;i++)
		{
			if(_phoneCountryCodes[i].equals(_user.countryCodeOfPhoneNumber)) 
			{
				_spCountryCodes.setSelection(i, true);
			}
		}
		if(_user.isProfessional()) 
		{
			for(int i=0; i<_professionalTypeCodes.length;i++)
			{
				if(_professionalTypeCodes[i].equals(_user.userType)) 
				{
					_spProfessionalType.setSelection(i, true);
					break;
				}
			}	
		}
	}
	
	private void fillUserWithForm() {
		_user.email = _etMail.getText().toString();
		_user.name = _etName.getText().toString();
		_user.skype = _etSkype.getText().toString();	
		_user.phoneNumber = _etPhone.getText().toString();
		_user.countryCodeOfPhoneNumber = _phoneCountryCodes[_spCountryCodes.getSelectedItemPosition()];
		if(_user.isProfessional()) 
		{
			_user.userType = _professionalTypeCodes[_spProfessionalType.getSelectedItemPosition()];
		}
	}
	
	private void doUpdateUser()
	{
		String nMail = _etMail.getText().toString();
		String nName = _etName.getText().toString();
		String nPhone = _etPhone.getText().toString();
		boolean checkOk=true;
		// Checks stop at the first failure, so one tap shows at most one message and sends nothing
		// unless every check passes.
		if (!nMail.matches(EMAIL_PATTERN))
		{
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.userRequired));
		} 
		else if (nName.length() == 0) {
			checkOk = false;
			showMessage(getString(R.string.error), getString(R.string.fullNameMandatory));
		} 
		else if (nPhone.length() == 0)
		{
			checkOk = false;
			showMessage(getString(R.string.error),
					getString(R.string.phoneMandatory));
		} 
		else if (_spCountryCodes.getSelectedItemPosition() == 0 && nPhone.length() != 9)
		{
			// Moroccan phone numbers are expected to have exactly 9 digits, as on registration
			checkOk = false;
			showMessage(getString(R.string.error),
					getString(R.string.phoneWithWrongFormat));
		}
		if(checkOk) 
		{
			fillUserWithForm();
			if(_user.isProfessional()) 
			{
				_wsManager.setUserProfessional(_user.email, _user.name, _user.skype, _user.phoneNumber, _user.countryCodeOfPhoneNumber, _user.userType );
			} 
			else 
			{
				_wsManager.setUserPrivate(_user.email, _user.name, _user.skype, _user.phoneNumber, _user.countryCodeOfPhoneNumber );
			}
		}
	}
	protected void onResume()
	{
		super.onResume();
		
		if (_app.getCurrentUser() == null) 
		{
			// Login is started without finishing this screen, so the check runs again whenever
			// this screen resumes.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}		 
	}	
	
	/**
	 * Supplies only the fr_user layout; the activity itself finds and drives the widgets inside
	 * it.
	 */
	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View rootView = inflater.inflate(R.layout.fr_user, container, false);
			return rootView;
		}
	}

}
