/*
 * Confirmation screen with two actions: opening the user's profile, or requesting the user's
 * offers through _wsManager. When the request completes, the result is parsed and, if it holds any
 * offers, passed to SearchActivity along with this activity's extras. Otherwise, or on any error,
 * a message is shown.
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
import com.renvanix.immogeoma.model.Constants;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.OfferResults;

import org.json.JSONObject;

public class UploadedActivity extends BaseActivity {
	
	private boolean _wasOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_uploaded);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		Button tmpButton = (Button) findViewById(R.id.btUploadedGoToProfile);
		tmpButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goToMyProfile();
			}});

		tmpButton = (Button) findViewById(R.id.btUploadedGoToProperty);
		tmpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Requests the user's offers from offset "0" with the shared limit; the reply
				// arrives in requestDidFinishOK.
				_wsManager.userOffers("0", Constants.LIMIT_STR);
			}});
		
		
	}
	
	@Override
	protected void onResume() {
		
		
		
		super.onResume();
	}

	@Override
	protected void onCancelDialog() {
		if(_wasOK){
			this.finish();
		}
	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		
		try{
			super.requestDidFinishOK(jsonResult);
			
			JSONObject result = new JSONObject(jsonResult);
			// When serviceError flags the result, nothing further happens here.
			if(serviceError(result)){ return ; }

			OfferResults or = JSON2Entity.parseSearchX(result);
			// totalOffers is parsed as an integer: "12" opens the search, "0" shows the no-results
			// message, and a non-numeric value throws into the catch below.
			if(Integer.valueOf(or.totalOffers) > 0){
				getIntent().putExtra("userOffers", or);
				Intent searchIntent = new Intent(UploadedActivity.this, SearchActivity.class);
				// Copies every extra of this activity's intent, including the userOffers just
				// added, into the search intent.
				searchIntent.putExtras(getIntent());
				startActivity(searchIntent);
			}else{
				showMessage(getString(R.string.info), getString(R.string.noResults));
			}
			
		} catch (Exception e) {
			// Any failure, whether in JSON parsing, entity parsing or the count, is reported with
			// the exception's message.
			showMessage(getString(R.string.error), e.getMessage());
		}
		
	}
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_uploaded, container,
					false);
			return rootView;
		}
	}

}
