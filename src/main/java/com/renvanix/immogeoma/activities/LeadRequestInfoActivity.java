/*
 * Collects a contact request for a listing and sends it as a lead by loading a built link in a
 * WebView. onCreate adds the layout fragment and reads the site and visual ids from the intent.
 * onPostCreate runs after that fragment exists: it looks up the views, prefills them from _app,
 * shows the fields that suit the "leadtype" extra and wires the send button. On send, the lead
 * type picks one of five link shapes, each built only when validateForm passes, and the entries
 * are saved back to _app once a link exists. Type 4 then opens a brochure, while the others show
 * the page in a dialog, and a phone page can call MyJavaScriptInterface to open the dialer.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The intent must carry a leadtype from 1 to 5; any other value leaves the title unchanged and
 * never builds a link, so Send does nothing.
 */
public class LeadRequestInfoActivity extends BaseActivity {
	
	Button _btSend;
	TextView _etVisit;		
	EditText _etPhone, _etName, _etMail;
	CheckBox _cbPrice, _cbSituation, _cbAvailability, _cbPlans, _cbPayment, _cbSize, _cbDelivery, _cbOwner, _cbOther;
	Spinner _spPhoneCountryCode;
	/**
	 * _idSite and _idVisuel are appended unencoded as the last two path segments of every lead
	 * link; a missing extra is concatenated as the text "null".
	 */
	String _idSite;
	String _idVisuel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_lead_request_info);
		// The fragment is added only on a first start, because after a recreation the
		// FragmentManager restores it, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		 _idSite = getIntent().getStringExtra("idSite");
		 _idVisuel = getIntent().getStringExtra("idVisuel");
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);	
		_etName = (EditText)findViewById(R.id.etName);
		_etPhone = (EditText)findViewById(R.id.etPhone);
		_etVisit = (TextView) findViewById(R.id.etVisit);
		_etMail = (EditText) findViewById(R.id.etMail);
		_cbAvailability = (CheckBox)findViewById(R.id.cbAvailability);			
		_cbDelivery = (CheckBox)findViewById(R.id.cbDelivery);
		_cbOther = (CheckBox)findViewById(R.id.cbOther);
		_cbOwner = (CheckBox)findViewById(R.id.cbOwner);
		_cbPayment = (CheckBox)findViewById(R.id.cbPayment);
		_cbPlans = (CheckBox)findViewById(R.id.cbPlans);
		_cbPrice = (CheckBox)findViewById(R.id.cbPrice);
		_cbSituation = (CheckBox)findViewById(R.id.cbSituation);
		_cbSize = (CheckBox)findViewById(R.id.cbSize);
		_spPhoneCountryCode = (Spinner) findViewById(R.id.spPhoneCountryCode);
		// A stored name replaces the layout's text only when it is non-empty; phone and mail are
		// always set.
		if (_app.getName().length() > 0) _etName.setText(_app.getName());
		_etPhone.setText(_app.getPhoneNumber());
		_etMail.setText(_app.getPrimaryAccount());
		_btSend = (Button)findViewById(R.id.btSend);
		_btSend.setOnClickListener(new View.OnClickListener() {							
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onClick(View v) {
				String url = "";
				// The code chosen now; it is stored below once the link is built.
				final String countryCode = _spPhoneCountryCode.getSelectedItem().toString();
				// The try is needed because URLEncoder.encode declares
				// UnsupportedEncodingException; if anything throws before url is assigned, url
				// stays empty and nothing is sent.
				try {
					switch (getIntent().getIntExtra("leadtype", 0)) {
					case 1:
						// Phone leads put a literal P before the encoded number and send an empty
						// country code as "-"; the second dash fills the slot that info leads use
						// for options and visit leads use for the date.
						if (validateForm()) 
							url = "https://www.lead-portal.example/fr/action-modal/phone/"
									+ getIntent().getStringExtra("offerId")
									+ "/"
									+ URLEncoder.encode(_etMail.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etName.getText().toString(), "utf-8")
									+ "/P"
									+ URLEncoder.encode(_etPhone.getText().toString(), "utf-8")
									+ "/"
									+ ((countryCode.length() > 0) ? countryCode : "-") + "/-/-/" + _idSite + "/" + _idVisuel;			
						break;
					case 2:						
						// Each ticked box adds its number with a leading underscore, and the
						// substring drops the first one, so Price and Plans give "1_4".
						String options = "";
						if (_cbPrice.isChecked()) options += "_1";
						if (_cbSituation.isChecked()) options += "_2";
						if (_cbAvailability.isChecked()) options += "_3";
						if (_cbPlans.isChecked()) options += "_4";
						if (_cbPayment.isChecked()) options += "_5";
						if (_cbSize.isChecked()) options += "_6";
						if (_cbDelivery.isChecked()) options += "_7";
						if (_cbOwner.isChecked()) options += "_8";
						if (_cbOther.isChecked()) options += "_9";
						if (options.length() > 0) options = options.substring(1);
						// validateForm runs first, so its messages still appear; if the form is
						// valid but no option is ticked, no link is built and no message is shown.
						if (validateForm() && options.length() > 0) 
							url = "https://www.lead-portal.example/fr/action-modal/info/"
									+ getIntent().getStringExtra("offerId")
									+ "/"
									+ URLEncoder.encode(_etMail.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etName.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etPhone.getText().toString(), "utf-8")
									+ "/"
									+ ((countryCode.length() > 0) ? countryCode : "-") + "/" + "-" + "/" + options + "/" + _idSite + "/" + _idVisuel;
						break;
					case 3:
						// A visit lead also needs a chosen date, and encoding turns its slashes
						// into %2F so the date stays inside one path segment.
						if (validateForm() && _etVisit.getText().length() > 0)
							url = "https://www.lead-portal.example/fr/action-modal/visit/" 
									+ getIntent().getStringExtra("offerId")									
									+ "/"
									+ URLEncoder.encode(_etMail.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etName.getText().toString(), "utf-8")
									+ "/P"
									+ URLEncoder.encode(_etPhone.getText().toString(), "utf-8")
									+ "/"
									+ ((countryCode.length() > 0) ? countryCode : "-") + "/-/"
									+ URLEncoder.encode(_etVisit.getText().toString(), "utf-8") + "/" + _idSite + "/" + _idVisuel;
						break;
					case 4:
						// The brochure lead uses the phone endpoint without the P before the
						// number.
						if (validateForm())
							url = "https://www.lead-portal.example/fr/action-modal/phone/" 
									+ getIntent().getStringExtra("offerId")
									+ "/"
									+ URLEncoder.encode(_etMail.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etName.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etPhone.getText().toString(), "utf-8")
									+ "/"
									+ ((countryCode.length() > 0) ? countryCode : "-") + "/" + "-" + "/" + "-" + "/" + _idSite + "/" + _idVisuel;
						break;
					case 5:
						// The direct phone lead is addressed to the agencyId extra instead of
						// offerId.
						if (validateForm())
							url = "https://www.lead-portal.example/fr/action-modal/direct_phone/" 
									+ getIntent().getStringExtra("agencyId")
									+ "/"
									+ URLEncoder.encode(_etMail.getText().toString(), "utf-8")
									+ "/"
									+ URLEncoder.encode(_etName.getText().toString(), "utf-8")
									+ "/P"
									+ URLEncoder.encode(_etPhone.getText().toString(), "utf-8")
									+ "/"
									+ ((countryCode.length() > 0) ? countryCode : "-") + "/-/-/" + _idSite + "/" + _idVisuel;
						break;
					}
				} catch (Exception e){}
				// A non-empty url means the form passed; only then are name, phone and code saved
				// to _app, which onPostCreate reads to prefill the fields and select the spinner
				// next time.
				if (url.length() > 0) {
					_app.setPhoneNumber(_etPhone.getText().toString());
					_app.setPhoneCountryCode(_spPhoneCountryCode.getSelectedItem().toString());
					_app.setName(_etName.getText().toString());					
					// A brochure lead loads its link in a WebView that is never shown, then hands
					// the fixed brochure link to whatever app handles ACTION_VIEW.
					if (getIntent().getIntExtra("leadtype", 0) == 4) {
						// The lead is sent before the brochure opens.
						new WebView(LeadRequestInfoActivity.this).loadUrl(url);
						url = "http://images.lead-portal.example/upload/att000/2014/5/files/Brochure%20web%20Project.pdf?att=1";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else {
						WebView wbLead = new WebView(LeadRequestInfoActivity.this);
						// JavaScript is enabled here so the returned page can run scripts; the
						// brochure WebView does not enable it.
						wbLead.getSettings().setJavaScriptEnabled(true);
						wbLead.setWebViewClient(new ImmogeoWebClient(LeadRequestInfoActivity.this, 
								false, false));
						wbLead.loadUrl(url);
						// Of the lead types that reach this branch, only type 1 matches, since
						// "direct_phone" has no slash before "phone"; that page may then call
						// HTMLOUT.processHTML.
						if (url.contains("/phone/"))
							wbLead.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
						
						// The WebView becomes the dialog's body, and the dialog takes its title
						// from the action bar title set for the lead type.
						new AlertDialog.Builder(LeadRequestInfoActivity.this)
						.setTitle(getSupportActionBar().getTitle())
						.setView(wbLead)
						.create()
						.show();
					}						
				
				}
			}
		});
		// The title and visible fields follow the lead type: only type 3 shows the date field and
		// only type 2 shows the option boxes in llOptions.
		switch (getIntent().getIntExtra("leadtype", 0)) {
		case 1:
		case 5:
			getSupportActionBar().setTitle(R.string.showPhoneNumber);			
			_etName.setVisibility(View.VISIBLE);
			_etMail.setVisibility(View.VISIBLE);
			_spPhoneCountryCode.setVisibility(View.VISIBLE);
			_etPhone.setVisibility(View.VISIBLE);
			break;
		case 2:
			getSupportActionBar().setTitle(R.string.sendMail);
			_etPhone.setVisibility(View.VISIBLE);
			_etMail.setVisibility(View.VISIBLE);
			_etName.setVisibility(View.VISIBLE);
			_spPhoneCountryCode.setVisibility(View.VISIBLE);
			findViewById(R.id.llOptions).setVisibility(View.VISIBLE);
			break;
		case 3:
			getSupportActionBar().setTitle(R.string.visitProperty);
			_etMail.setVisibility(View.VISIBLE);
			_etName.setVisibility(View.VISIBLE);
			_spPhoneCountryCode.setVisibility(View.VISIBLE);
			_etPhone.setVisibility(View.VISIBLE);
			_etVisit.setVisibility(View.VISIBLE);
			
			break;
		case 4:
			getSupportActionBar().setTitle(R.string.brochure);
			_etName.setVisibility(View.VISIBLE);
			_etMail.setVisibility(View.VISIBLE);
			_spPhoneCountryCode.setVisibility(View.VISIBLE);
			_etPhone.setVisibility(View.VISIBLE);
			break;
		}
		
		// c is read once here, so the picker always opens on the day the screen was set up, not on
		// the last date chosen.
		final Calendar c = Calendar.getInstance();

		_etVisit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
		    	    @Override
		    	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    	        // monthOfYear is zero-based like Calendar.MONTH, so it is set as is; day 5
		    	        // with month index 2 is shown as "05/03/" followed by the year.
		    	        Calendar newDate = Calendar.getInstance();
		    	        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    	        newDate.set(Calendar.MONTH, monthOfYear);
		    	        newDate.set(Calendar.YEAR, year);
		    	        _etVisit.setText(String.format("%s",
		    	                new SimpleDateFormat("dd/MM/yyyy").format(newDate.getTime())));
		    	    }
		    	}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		// The index found in countryCodes is applied to the spinner directly; with no match the
		// spinner keeps its current selection.
		String[] codes = getResources().getStringArray(R.array.countryCodes);
		for (int i = 0; i < codes.length; i++){
			if (codes[i].equals(_app.getPhoneCountryCode())) {
				_spPhoneCountryCode.setSelection(i);
				break;
			}
		}
		
		
	}

	private boolean validateForm(){
		if(!_etMail.getText().toString().matches("^[_A-Za-z0-9-\\+]+"
			      + "(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
			showMessage(getString(R.string.error), getString(R.string.userRequired));
		} else if (_etPhone.getText().length() == 0) {
			showMessage(getString(R.string.error), getString(R.string.phoneMandatory));
		} else if (_etName.getVisibility() == View.VISIBLE && _etName.getText().toString().trim().length() == 0) {
			showMessage(getString(R.string.error), getString(R.string.nameMandatory));
		} else
			return true;
		
		return false;
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * A fragment needs a public no-argument constructor so the system can recreate it after a
		 * restore.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the FragmentManager adds the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fr_lead_request_info,
					container, false);
			return rootView;
		}
	}
	
	class MyJavaScriptInterface {
	     
	    @SuppressWarnings("unused")

	    @JavascriptInterface
	    public void processHTML(String html)
	    {
	        // extract the mobile number from the page and open the dialer with it
	    	String tel = html.substring(html.indexOf("<strong> Numero du Tel Mobile: </strong><span>")).replace("<strong> Numero du Tel Mobile: </strong><span>", "");
	    	// Everything after the label up to the next tag is taken as the number, so "<span>12
	    	// 34</span>" yields "12 34".
	    	tel = tel.substring(0, tel.indexOf("<"));
	    	// ACTION_DIAL only prefills the dialer and the user still places the call, so no call
	    	// permission is needed.
	    	Intent callIntent = new Intent(Intent.ACTION_DIAL);
	        callIntent.setData(Uri.parse("tel:"+tel));
	        startActivity(callIntent);
	    }
	 
	}
	
}
