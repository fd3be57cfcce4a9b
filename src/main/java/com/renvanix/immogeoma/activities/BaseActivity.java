package com.renvanix.immogeoma.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.facebook.FacebookSignIn;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.VCLocationManager;
import com.renvanix.immogeoma.model.WSManager;
import com.renvanix.immogeoma.model.entities.FacebookUser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: it owns the web service manager and the location manager, receives their
 * replies, and offers the dialogs and parsing helpers the screens share.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Pictures are scaled down until neither side is above this many pixels.
	 */
	private static final int MAX_IMAGE_SIDE = 1024;
	private static final String NULL = "null";
	private static final String EMPTY = "";

	protected ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();
	protected WSManager _wsManager;
	protected VCLocationManager _vcLocationManager;
	protected Tracker mGaTracker;
	/**
	 * Progress shown by showProgressDialog, 0 to 100, unless _isIndeterminate.
	 */
	protected int _progress;
	protected boolean _isIndeterminate = true;
	private ProgressDialog _progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app.setCurrentActivity(this);
		_wsManager = new WSManager(this);
		_vcLocationManager = new VCLocationManager(this);
	}

	// -----------------------------------------------------------------------------------------
	// WEB SERVICE CALLBACKS (UI thread)
	// -----------------------------------------------------------------------------------------
	public void requestDidFinishOK(String response) {
		hideProgressDialog(true);
	}

	public void requestDidFailed(String message) {
		hideProgressDialog(true);
		showMessage(getString(R.string.error), message);
	}

	/**
	 * Shows the reply's error, if it has one.
	 * 
	 * @return Whether serviceresult.error was present.
	 */
	public boolean serviceError(JSONObject result) {
		try {
			final String error = JSON2Entity.getError(result);
			if (error.length() > 0) {
				showMessage(getString(R.string.error), error);
				return true;
			}
		}
		catch (Exception e) {
			showMessage(getString(R.string.error), e.getMessage());
			return true;
		}
		return false;
	}

	// -----------------------------------------------------------------------------------------
	// DIALOGS
	// -----------------------------------------------------------------------------------------
	/**
	 * Shows a message; dismissing it calls onCancelDialog.
	 */
	public void showMessage(String title, String msg) {
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				onCancelDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Called when a message shown by showMessage is dismissed.
	 */
	protected void onCancelDialog() {
	}

	public void showProgressDialog() {
		if (_progressDialog == null) {
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMessage(getString(R.string.loading));
		}
		_progressDialog.setIndeterminate(_isIndeterminate);
		_progressDialog.setProgress(_progress);
		if (!_progressDialog.isShowing()) {
			_progressDialog.show();
		}
	}

	/**
	 * Closes the progress dialog.
	 * 
	 * @param reset
	 *            Whether _progress starts again from 0.
	 */
	public void hideProgressDialog(boolean reset) {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		if (reset) {
			_progress = 0;
		}
	}

	// -----------------------------------------------------------------------------------------
	// LOCATION (the callbacks run off the UI thread)
	// -----------------------------------------------------------------------------------------
	public void startLocation() {
		startLocation(false);
	}

	/**
	 * @param fresh
	 *            Whether to wait for a new fix instead of taking the last known one.
	 */
	public void startLocation(boolean fresh) {
		_vcLocationManager.start(fresh);
	}

	public void updateLocation(Location location) {
	}

	public void updateLocationFailed(String message) {
	}

	// -----------------------------------------------------------------------------------------
	// PARSING HELPERS
	// -----------------------------------------------------------------------------------------
	/**
	 * @return The number, or 0 for null, "null" or text that is not a whole number.
	 */
	public int tryParseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return true only for "true" in any case.
	 */
	public boolean tryParseBoolean(String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return The text, or "" for null and "null".
	 */
	public String parseString(String value) {
		return value == null || NULL.equals(value) ? EMPTY : value;
	}

	/**
	 * @return The number without a trailing ".0" ("1200000.0" gives "1200000"), "" for null and
	 *         "null", and other text as it is.
	 */
	public String parseDoubleString(String value) {
		final String text = parseString(value);
		try {
			return new BigDecimal(text.trim()).stripTrailingZeros().toPlainString();
		}
		catch (NumberFormatException e) {
			return text;
		}
	}

	/**
	 * @return The label of a property type code (propertyCodes to propertyValues), or the code
	 *         when it is unknown.
	 */
	public String getString(String code) {
		final String[] codes = getResources().getStringArray(R.array.propertyCodes);
		final String[] values = getResources().getStringArray(R.array.propertyValues);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return values[i];
			}
		}
		return parseString(code);
	}

	/**
	 * Lists a getQuarters reply (a bare array of {id, name}) in the spinner, after the "quarter"
	 * placeholder, whose code is empty.
	 *
	 * @return The quarter codes, by spinner position.
	 */
	protected String[] showQuarters(String jsonResult, Spinner spinner) throws JSONException {
		final JSONArray quarters = new JSONArray(jsonResult);
		final String[] codes = new String[quarters.length() + 1];
		final String[] names = new String[quarters.length() + 1];
		codes[0] = "";
		names[0] = getString(R.string.quarter);
		for (int i = 0; i < quarters.length(); i++) {
			codes[i + 1] = "" + quarters.getJSONObject(i).getInt("id");
			names[i + 1] = quarters.getJSONObject(i).getString("name");
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return codes;
	}

	// -----------------------------------------------------------------------------------------
	// PICTURES
	// -----------------------------------------------------------------------------------------
	private String picturePath(Uri uri) {
		return "content".equals(uri.getScheme()) ? _app.getFilePathFromContentUri(uri, getContentResolver())
				: uri.getPath();
	}

	private InputStream openPicture(Uri uri) throws IOException {
		return "content".equals(uri.getScheme()) ? getContentResolver().openInputStream(uri)
				: new FileInputStream(uri.getPath());
	}

	/**
	 * Reads a picture (content:// or a plain path) whole, scales it down, turns it upright as its
	 * EXIF says, and gives it as JPEG bytes.
	 */
	public byte[] prepareImage(Uri uri) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = openPicture(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = openPicture(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap == null) {
			throw new IOException(getString(R.string.error));
		}
		bitmap = upright(bitmap, picturePath(uri));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * @return The picture at path, turned upright as its EXIF says.
	 */
	public Bitmap rotateImage(String path) {
		return upright(BitmapFactory.decodeFile(path), path);
	}

	private Bitmap upright(Bitmap bitmap, String path) {
		int degrees = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		}
		catch (Exception e) {
			// No EXIF to read: the picture stays as it is.
		}
		if (degrees == 0) {
			return bitmap;
		}
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public String getAppBaseFolder() {
		return _app.getAppBaseFolder();
	}

	// -----------------------------------------------------------------------------------------
	// ACCOUNT
	// -----------------------------------------------------------------------------------------
	public void goToMyProfile() {
		startActivity(new Intent(this, UserActivity.class));
	}

	/**
	 * Asks the Facebook sign-in for the person signed in; the answer reaches onMeRequestCompleted
	 * on the UI thread.
	 */
	public void requestMeData() {
		FacebookSignIn.requestMe(this, new FacebookSignIn.MeCallback() {
			@Override
			public void onCompleted(final JSONObject me) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (me == null) {
							showMessage(getString(R.string.error), getString(R.string.facebookLoginFailed));
							return;
						}
						final FacebookUser user = new FacebookUser();
						user.facebookId = me.optString("id");
						user.name = me.optString("name");
						user.email = me.optString("email");
						user.locale = me.optString("locale");
						user.profileImageUrl = me.optString("picture");
						user.accessToken = me.optString("token");
						onMeRequestCompleted(user);
					}
				});
			}
		});
	}

	public void onMeRequestCompleted(FacebookUser user) {
	}

	// -----------------------------------------------------------------------------------------
	// ANALYTICS
	// -----------------------------------------------------------------------------------------
	private void trackPremiumAdEvent(String action, String offerId) {
		mGaTracker = _app.getTracker(ImmogeoMobileApp.TrackerName.APP_TRACKER);
		mGaTracker.send(new HitBuilders.EventBuilder().setCategory("PremiumAd").setAction(action)
				.setLabel(offerId).build());
	}

	public void trackPremiumAd(String offerId) {
		trackPremiumAdEvent("view", offerId);
	}

	public void trackPremiumAdClick(String offerId) {
		trackPremiumAdEvent("click", offerId);
	}
}
