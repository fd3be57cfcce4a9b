package com.renvanix.immogeoma.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.IDownloadImageListener;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.OfferDetails;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Details of one offer ("offerId"; "subtype" titles the screen until they arrive): price, type,
 * address, size, description, pictures, more information and features. Opening it records the offer as recently visited. A
 * checkbox keeps it among the favourites; buttons show it on the map, route to it from the current
 * position and contact its advertiser (one button per lead type). The brochure button shows for a
 * project ("project" extra) or an offer with a brochure. With "userOffers" the menu edits the
 * offer in the upload wizard.
 */
public class OfferDetailsActivity extends BaseActivity {

	private static final String TRUE = "true";
	private static final String EMPTY = "";
	/**
	 * Side of a picture, in dp.
	 */
	private static final int PICTURE_SIZE = 120;
	/**
	 * The contact buttons, by lead type: position i opens LeadRequestInfoActivity with leadtype
	 * i + 1 (phone number, e-mail, visit, brochure, advertiser's phone).
	 */
	private static final int[] LEAD_BUTTONS = { R.id.btOfferDetailsPhone, R.id.btOfferDetailsMail,
			R.id.btOfferDetailsVisit, R.id.btOfferDetailsBrochure, R.id.btOfferDetailsCallAdvertiser };

	private TextView _tvPrice;
	private TextView _tvType;
	private TextView _tvAddress;
	private TextView _tvSize;
	private TextView _tvDescription;
	private TextView _tvMoreInfo;
	private TextView _tvFeatures;
	private LinearLayout _llPictures;
	private CheckBox _cbFavourite;

	/**
	 * The offer asked for.
	 */
	private String _offerId;

	/**
	 * The offer's details; null until the reply arrives, and the buttons do nothing until then.
	 */
	private OfferDetails _details;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_offer_details);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The fragment committed in onCreate has its views by now.
		super.onPostCreate(savedInstanceState);

		_tvPrice = (TextView) findViewById(R.id.tvOfferDetailsPrice);
		_tvType = (TextView) findViewById(R.id.tvOfferDetailsType);
		_tvAddress = (TextView) findViewById(R.id.tvOfferDetailsAddress);
		_tvSize = (TextView) findViewById(R.id.tvOfferDetailsSize);
		_tvDescription = (TextView) findViewById(R.id.tvOfferDetailsDescription);
		_tvMoreInfo = (TextView) findViewById(R.id.tvOfferDetailsMoreInfo);
		_tvFeatures = (TextView) findViewById(R.id.tvOfferDetailsFeatures);
		_llPictures = (LinearLayout) findViewById(R.id.llOfferDetailsPictures);
		_cbFavourite = (CheckBox) findViewById(R.id.cbOfferDetailsFavourite);

		if (getIntent().hasExtra("subtype")) {
			setTitle(getString(getIntent().getStringExtra("subtype")));
		}

		findViewById(R.id.btOfferDetailsMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_details != null) {
					final Intent intent = new Intent(OfferDetailsActivity.this, OfferDetailMapActivity.class);
					intent.putExtra("lat2", _details.latitude);
					intent.putExtra("lon2", _details.longitude);
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.btOfferDetailsRoute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_details != null) {
					route();
				}
			}
		});

		for (int i = 0; i < LEAD_BUTTONS.length; i++) {
			final int leadType = i + 1;
			findViewById(LEAD_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_details != null) {
						final Intent intent = new Intent(OfferDetailsActivity.this, LeadRequestInfoActivity.class);
						intent.putExtra("leadtype", leadType);
						intent.putExtra("offerId", _offerId);
						// The advertiser of the offer is the agency asked for the direct phone.
						intent.putExtra("agencyId", _details.userId);
						startActivity(intent);
					}
				}
			});
		}

		_offerId = getIntent().getStringExtra("offerId");
		showProgressDialog();
		_wsManager.offerDetail(_offerId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the user's own offers can be edited.
		if (getIntent().getBooleanExtra("userOffers", false)) {
			getMenuInflater().inflate(R.menu.ac_offer_details, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			final Intent intent = new Intent(this, Upload1Activity.class);
			intent.putExtra("offerId", _offerId);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);
		try {
			final JSONObject result = new JSONObject(jsonResult);
			if (!serviceError(result)) {
				final OfferDetails details = JSON2Entity.parseOfferDetail(result);
				if (details == null) {
					showMessage(getString(R.string.info), getString(R.string.noResults));
				} else {
					showDetails(details);
				}
			}
		} catch (Exception e) {
			showMessage(getString(R.string.error), e.getMessage());
		}
	}

	/**
	 * Shows the offer, records it as recently visited and sets the favourite checkbox from the
	 * saved offers.
	 */
	private void showDetails(OfferDetails details) {
		_details = details;
		_app.saveRecentlyVisitedOffer(_details);

		setTitle(getString(_details.subtype));
		_tvPrice.setText(getString(R.string.quantityItemFormat, parseDoubleString(_details.price), _app.getCurrency()));
		_tvType.setText(getString(_details.subtype));
		_tvAddress.setText(parseString(_details.address));
		final String size = parseDoubleString(_details.size);
		_tvSize.setText(size.length() > 0 ? getString(R.string.surfaceFormat, size) : EMPTY);
		_tvDescription.setText(parseString(_details.description));
		_tvMoreInfo.setText(parseString(_details.moreInfo));
		_tvFeatures.setText(parseString(_details.features));

		if (getIntent().hasExtra("project") || TRUE.equals(_details.hasBrochure)) {
			findViewById(R.id.btOfferDetailsBrochure).setVisibility(View.VISIBLE);
		}

		final int side = (int) (PICTURE_SIZE * getResources().getDisplayMetrics().density);
		_llPictures.removeAllViews();
		for (String pictureUrl : _details.imageUrls) {
			final ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			_llPictures.addView(image, new LinearLayout.LayoutParams(side, side));
			_app.downloadImage(pictureUrl, new IDownloadImageListener() {
				@Override
				public void downloadImageDidFinish(String url, String filePath) {
					// A failed download leaves a file that does not decode: the view stays empty.
					final BitmapDrawable picture = new BitmapDrawable(getResources(), filePath);
					if (picture.getBitmap() != null) {
						image.setImageDrawable(picture);
					}
				}
			});
		}

		// Set before the listener, so showing the saved state saves nothing.
		_cbFavourite.setChecked(_app.offerSaved(_details.id));
		_cbFavourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					_app.saveOffer(_details);
				} else {
					final ArrayList<OfferDetails> offers = _app.getOffers();
					// OfferDetails are equal by id.
					offers.remove(_details);
					// saveOffers replaces the whole list, putting each offer first in turn: given
					// in reverse, the remaining offers keep their order.
					Collections.reverse(offers);
					_app.saveOffers(offers);
				}
			}
		});
	}

	/**
	 * Opens the route from the last known position to the offer, or says the position is unknown.
	 */
	private void route() {
		final Location here = _vcLocationManager.getLastKnownLocation();
		if (here == null) {
			showMessage(getString(R.string.info), getString(R.string.unavailableLocation));
			return;
		}
		final Intent intent = new Intent(this, RouteActivity.class);
		intent.putExtra("lat1", String.valueOf(here.getLatitude()));
		intent.putExtra("lon1", String.valueOf(here.getLongitude()));
		intent.putExtra("lat2", _details.latitude);
		intent.putExtra("lon2", _details.longitude);
		startActivity(intent);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_offer_details, container, false);
			return rootView;
		}
	}
}
