/*
 * Second step of an offer upload: the user sets where the property is, then the offer is sent with
 * coordinates. The position can come from the device, from a typed address (ville, street, number,
 * quarter) or from a tap on the map. Geocoding, device-address lookups, street autocomplete and
 * the upload all go through _wsManager. Each reply arrives in requestDidFinishOK, which parses it
 * by the current _operation and then clears it. The Next button uploads only once _locationIsSet
 * is true, and the offer fields come from the "filter" map in the starting intent. On success
 * Upload3Activity opens, and when it returns this activity finishes and passes back the offer id.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.CommuneGeocoding;
import com.renvanix.immogeoma.model.entities.ProvinceGeocoding;
import com.renvanix.immogeoma.widget.SFMapView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map listener so that map taps place the offer marker and onMapReady starts
 * location updates.
 */
public class Upload2Activity extends BaseActivity implements SFMapView.SFMapViewListener {

	/**
	 * Kinds of request tracked by _operation. All three geocoding calls (ville, street and number)
	 * use REVERSE_GEOCODING, so they share one reply parser.
	 */
	private enum Operation {
		REVERSE_GEOCODING, GET_ADDRESS, AUTOCOMPLETE, UPLOAD
	};

	/**
	 * Marks the one request in flight and picks how requestDidFinishOK parses the answer. It is
	 * cleared after every success or failure. New street autocompletes start only while it is
	 * null. Volatile, since the location fix and the street selection wait for it on other threads.
	 */
	private volatile Operation _operation;
	private boolean requestVilleGeo = false;
	private boolean requestStreetGeo = false;
	private boolean requestNumGeo = false;
	private boolean mapReady = false;
	private SFMapView _mapView;

	/**
	 * Address text from the last GET_ADDRESS reply. The reply handler writes it into slot 0 of the
	 * ville names array.
	 */
	private String _address;
	/**
	 * Coordinates, as strings, for the typed-address and map-tap paths. They are set by geocoding
	 * replies, quarter picks and map taps, and set to null when the address is cleared. doUpload
	 * sends them unless the spinner is on device position.
	 */
	private String _latitude;
	private String _longitude;
	private String _offerId;
	/**
	 * Read from resources as parallel arrays, so one index (_villePosition) picks the code, the
	 * name and the bounding box of the same ville.
	 */
	private String[] _provinceCodes;
	private String[] _provinceNames;
	private String[] _provinceBbox;
	/**
	 * Last geocoding result. Its communes fill the quarter spinner, and the spinner position
	 * indexes into the communes array.
	 */
	private ProvinceGeocoding _pg;

	private AutoCompleteTextView _actvVille;
	private AutoCompleteTextView _actStreet;
	private EditText _etNumber;
	private Spinner _spLocation;
	private Spinner _spQuarter;

	/**
	 * Positions in the location spinner: 0 hides the address rows, 1 is a typed address, 2 uses
	 * the device position.
	 */
	private final int LOCATION_UNDEF_IDX = 0;
	private final int LOCATION_ADDRESS_IDX = 1;
	private final int LOCATION_LOCATION_IDX = 2;

	/**
	 * Device fix as strings. They stay null until the first updateLocation.
	 */
	private String _myLatitude;
	private String _myLongitude;
	private String myLocationCommune = "";
	private String myLocationVille = "";
	private String myLocationNumber = "";
	private String myLocationStreet = "";
	private String currentAddressCommune = "";
	private String currentAddressVille = "";
	private String currentAddressNumber = "";
	private String currentAddressStreet = "";
	/**
	 * -1 means the quarter list has not been built for the current street. A geocoding reply
	 * rebuilds the quarter spinner only while it is negative.
	 */
	private int _lastQuarterSelection = -1;
	boolean _performNextOnSelectcommune = false;
	boolean _locationIsSet = false;

	/**
	 * Last values used, compared to skip repeat requests. requestVilleGeocoding sends nothing when
	 * the chosen code equals lastVilleCode. The street and number checks compare their text with
	 * lastStreet and lastNumber.
	 */
	private String lastVilleCode = "";
	private String lastStreet = "";
	private String lastNumber = "";
	/**
	 * Becomes true only after a street is picked from the autocomplete list, and any edit of the
	 * street text sets it back to false. It gates the number row and the street geocoding.
	 */
	private boolean streetSelected = false;

	/**
	 * Id of the chosen quarter, sent by requestNumberGeocoding. It is null until a quarter list is
	 * built.
	 */
	private String _quarterCode = null;
	private String _villeCode = "";
	private String _villeName = "";

	/**
	 * 13 after a ville request and 18 after street, number or quarter actions. A geocoding reply
	 * below 18 fits the ville's bounding box; at 18 it zooms to the result point.
	 */
	private int _zoomLevel = 5;
	/**
	 * Index into the parallel ville arrays, or -1 when no ville is chosen. The ville dismiss
	 * handler sets it to 0 after clearing the form.
	 */
	private int _villePosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_upload2);
		// The fragment is added only on first creation, because after a recreation the fragment
		// manager restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Fragments need a public no-argument constructor so the framework can re-create them.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager attaches the returned view
			// itself.
			View rootView = inflater.inflate(R.layout.fr_upload2, container,
					false);
			return rootView;
		}
	}

	/**
	 * Runs for every fix: it replaces the device coordinates, redraws the device marker and queues
	 * a device-address lookup. The lookup's reply fills the street, ville and number fields, but
	 * only in device mode.
	 */
	@Override
	public void updateLocation(Location location) {
		super.updateLocation(location);
		_mapView.enableSelectedMarker(false);
		_myLongitude = String.valueOf(location.getLongitude());
		_myLatitude = String.valueOf(location.getLatitude());
		// If device mode is already selected, the first fix is what makes the location count as
		// set.
		if (_spLocation != null
				&& _spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX)
			_locationIsSet = true;
		addMyMarker();
		// Replies are matched to requests only through _operation, and this runs off the UI thread:
		// it waits until the pending reply has been handled.
		while (_operation != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// _operation is set before the call so that the reply is parsed as an address.
		_operation = Operation.GET_ADDRESS;
		_wsManager.getAddress(_myLatitude, _myLongitude);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		_spLocation = (Spinner) findViewById(R.id.spUpload2Location);
		_spLocation
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						
						// Device mode shows the address rows only when a fix exists. Without one
						// nothing changes here, and the next updateLocation sets the location
						// instead.
						if (arg2 == LOCATION_LOCATION_IDX) { // localiser
							if (_myLatitude != null) {
								_locationIsSet = true;
								findViewById(R.id.llUpload2Address)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.llUpload2Street)
								.setVisibility(View.VISIBLE);
								findViewById(R.id.llUpload2Number)
								.setVisibility(View.VISIBLE);
								addMyMarker();
								fillMyLocationAddress();
							}
						} else {
							_locationIsSet = false;
							findViewById(R.id.llUpload2Address)
									.setVisibility(
											arg2 == LOCATION_UNDEF_IDX ? View.GONE
													: View.VISIBLE);
							findViewById(R.id.llUpload2Street)
							.setVisibility(View.GONE);
							findViewById(R.id.llUpload2Number)
							.setVisibility(View.GONE);
							_actvVille.setText("");
							_actStreet.setText("");
							_etNumber.setText("");
							if (mapReady) 
								_mapView.clearMarkers();
							_locationIsSet = false;
							_villeCode = "";
							_villePosition = -1;
							_villeName = "";
							_lastQuarterSelection = -1;
							lastVilleCode = "";
							lastStreet = "";
							lastNumber = "";
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		_mapView = (SFMapView) findViewById(R.id.mvUpload2);
		// resetMap needs only _mapView and the device fix, so it can run before the other views
		// are looked up.
		resetMap();

		_actvVille = (AutoCompleteTextView) findViewById(R.id.actvUpload2Ville);
		_etNumber = (EditText) findViewById(R.id.etUpload2Number);

		_actStreet = (AutoCompleteTextView) findViewById(R.id.etUpload2Street);

		_provinceCodes = getResources().getStringArray(R.array.villeCommuneCodes);
		_spQuarter = (Spinner) findViewById(R.id.spUpload2Commune);
		_spQuarter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips a position already handled. After a reply builds the list it sets
				// _lastQuarterSelection to 0, so the spinner's automatic report of position 0
				// matches, and no extra zoom or number request is sent.
				if (_lastQuarterSelection != position
						&& _pg != null && _pg.communes != null) {
					_lastQuarterSelection = position;
					_latitude = _pg.communes[position].latitude;
					_longitude = _pg.communes[position].longitude;
					_quarterCode = _pg.communes[position].id;
					_zoomLevel = 18;
					_mapView
							.zoomTo(_zoomLevel,
									new com.renvanix.immogeoma.widget.Location(Double.valueOf(_latitude),
											Double.valueOf(_longitude)));
					// With a number already typed, geocodes again using the newly chosen quarter
					// code.
					if (_etNumber.getText().length() > 0) {
						requestNumberGeocoding();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		_provinceCodes = getResources().getStringArray(R.array.villeCommuneCodes);
		_provinceNames = getResources().getStringArray(R.array.villeCommuneValues);
		_provinceBbox = getResources().getStringArray(R.array.villeBboxLonLat);

		// Suggestions come from the names array, so a chosen name's index also matches its code
		// and bounding box.
		ArrayAdapter<String> adapter = new ActvAdapter(this,
				android.R.layout.simple_list_item_1, _provinceNames);
		_actvVille.setAdapter(adapter);
		_actvVille.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				findViewById(R.id.llUpload2Street).setVisibility(
						View.VISIBLE);
				// requestVilleGeocoding finds the ville index from the field text, not from the
				// clicked position.
				requestVilleGeocoding();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_actvVille.getWindowToken(), 0);
			}
		});
		// OnDismissListener exists only from API 17, so on older devices the dismiss checks below
		// never run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			_actvVille
					.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Treats the list closing without a valid choice as clearing the
							// ville. This covers index 0, which the GET_ADDRESS reply overwrites
							// with the device address, and text that no longer matches the chosen
							// name. Everything that depends on the ville is then reset.
							if (_villePosition <= 0
									|| _villePosition != getVillePosition(_actvVille
											.getText().toString())) {
								_villePosition = 0;
								_actvVille.setText("");
								findViewById(R.id.llUpload2Street)
										.setVisibility(View.GONE);
								_mapView.clearMarkers();
								_latitude = null;
								_longitude = null;
								findViewById(R.id.llUpload2Number)
										.setVisibility(View.GONE);
								findViewById(R.id.llUpload2Commune)
										.setVisibility(View.GONE);
								_actStreet.setText("");
								_etNumber.setText("");
								lastVilleCode = "";
								lastNumber = "";
								lastStreet = "";
								_lastQuarterSelection = -1;
							}
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									_actvVille.getWindowToken(), 0);
						}
					});
		}

		// Picking a street first writes its text, which fires the text watcher and sets
		// streetSelected to false. This handler then sets it back to true once the autocomplete
		// reply has been handled.
		_actStreet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// wait until the pending request is done before handling the selection
				new Thread(new Runnable() {

					@Override
					public void run() {

						while (_operation != null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Runs on the UI thread because it touches views, and passing
								// false for hasFocus lets manageNumberVisibility send the street
								// geocoding.
								streetSelected = true;
								manageNumberVisibility(_actStreet, false);
							}

						});
					}
				}).start();
			}

		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			_actStreet
					.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Only a dismiss that follows a selection re-checks the number row. A
							// plain dismiss leaves the form as the text watcher set it.
							if (streetSelected) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										_actvVille.getWindowToken(), 0);
								manageNumberVisibility(_actStreet, false);
							}

						}
					});
		}
		_actStreet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Sends autocomplete only from three characters on and only when no request is
				// pending. For example, typing "rue" sends one request, and typing "rue d" while
				// it is pending sends nothing, so the list can lag behind the text.
				if (s.length() >= 3 && _operation == null) {
					_operation = Operation.AUTOCOMPLETE;
					_wsManager.getStreetsAutocomplete(_villeCode,
							s.toString());
				}
				// Every edit, including setText from fillMyLocationAddress, drops the street
				// selection and hides the number row again.
				streetSelected = false;
				manageNumberVisibility(_actStreet, false);
			}
		});
		_actStreet.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		_etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Acts only when the number field loses focus and a street is present.
				if (_actStreet.getText().length() > 0 && v == _etNumber
						&& !hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_etNumber.getWindowToken(), 0);
					// An unchanged number sends no new geocoding request, nor does one on the device
					// position, where no ville is chosen and the device position is sent.
					if (_etNumber.getText().toString().equals(lastNumber)
							|| _spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX)
						return;
					// _villeCode must hold a numeric code here, since Integer.valueOf throws on an
					// empty string. The code goes in the first or the last argument as in
					// requestVilleGeocoding.
					_zoomLevel = 18;
					_operation = Operation.REVERSE_GEOCODING;
					_wsManager.geocoding(
							Integer.valueOf(_villeCode) < 2120100 ? _villeCode
									: "-",
							_actStreet.getText().toString(), _etNumber
									.getText().toString(),
							Integer.valueOf(_villeCode) > 2120100 ? _villeCode
									: "-");
				}
			}
		});

		findViewById(R.id.btUpload2Next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a set location, only a prompt is shown.
						if (_locationIsSet)
							performNextAction();
						else
							showMessage(getString(R.string.setLocation),
									getString(R.string.setLocationText));
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a logged-in user, the login screen opens on top of this activity, which stays in
		// the back stack.
		if (_app.getCurrentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Parses the reply by the pending _operation. Every exception is swallowed, so a reply that
	 * arrives while _operation is null throws in the switch and is only ignored.
	 */
	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);

		try {
			switch (_operation) {
			case REVERSE_GEOCODING:
				try {
					// The previous quarter list is kept, because a later result may lack communes;
					// the else branch restores it.
					CommuneGeocoding[] prevCommunes = null;
					if (_pg != null)
						prevCommunes = _pg.communes;
					_pg = JSON2Entity.parseGetGeocoding(new JSONObject(
							jsonResult));
					_latitude = _pg.latitude;
					_longitude = _pg.longitude;

					// Builds the quarter list only when none has been built for the current street
					// and the first quarter has coordinates. The first quarter is preselected.
					if (_lastQuarterSelection < 0 && _pg.communes != null
							&& _pg.communes.length > 0
							&& _pg.communes[0].latitude != null) {
						_lastQuarterSelection = 0;
						findViewById(R.id.llUpload2Commune).setVisibility(
								View.VISIBLE);
						_quarterCode = _pg.communes[0].id;
						// With no number typed, the map centers on the first quarter instead of
						// the street point.
						if (_etNumber.getText().length() == 0) {
							_latitude = _pg.communes[0].latitude;
							_longitude = _pg.communes[0].longitude;
						}

						ArrayList<String> communeNames = new ArrayList<String>();
						for (CommuneGeocoding commune : _pg.communes) {
							communeNames.add(commune.name);
						}
						ArrayAdapter<String> adaptador = new ArrayAdapter<String>(
								this, android.R.layout.simple_spinner_item,
								communeNames);

						adaptador
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						_spQuarter.setAdapter(adaptador);
					} else {
						_pg.communes = prevCommunes;

						if (prevCommunes == null || prevCommunes.length == 0) {
							findViewById(R.id.llUpload2Commune).setVisibility(
									View.GONE);
						} else if (_etNumber.getText().length() == 0) {
							_latitude = _pg.communes[_spQuarter
									.getSelectedItemPosition()].latitude;
							_longitude = _pg.communes[_spQuarter
									.getSelectedItemPosition()].longitude;
						}
					}

					// Any geocoding reply clears the location; only a reply that has a number sets
					// it again below.
					_locationIsSet = false;
					_mapView.clearMarkers();
					// A ville request leaves _zoomLevel at 13, so the map fits that ville's box.
					// Each pair's second value goes first: "2.1 13.5,2.4 13.9" gives the corners
					// (13.5, 2.1) and (13.9, 2.4).
					if (_zoomLevel < 18) {

						// bbox is "lon lat,lon lat"
						String bbox = _provinceBbox[_villePosition];
						_mapView.fitBounds(
								new com.renvanix.immogeoma.widget.Location(Double.valueOf(bbox.split(",")[0]
										.split(" ")[1]), Double.valueOf(bbox
										.split(",")[0].split(" ")[0])),
								new com.renvanix.immogeoma.widget.Location(Double.valueOf(bbox.split(",")[1]
										.split(" ")[1]), Double.valueOf(bbox
										.split(",")[1].split(" ")[0])));
					} else {
						_mapView.zoomTo(_zoomLevel, new com.renvanix.immogeoma.widget.Location(Double
								.valueOf(_latitude), Double
								.valueOf(_longitude)));
					}
					// A number result places the single marker on the geocoded point and counts as
					// a set location.
					if (_etNumber.getText().length() > 0) {
						_mapView.clearMarkers();
						_mapView
								.addMarker(new com.renvanix.immogeoma.widget.Location(Double.valueOf(
										_latitude), Double
										.valueOf(_longitude)));
						_locationIsSet = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GET_ADDRESS:
				try {
					// Only the first element of the array is used. A missing key leaves its field
					// empty, and "door" is read as an int.
					JSONObject address = new JSONArray(jsonResult)
							.getJSONObject(0);
					myLocationVille = address.has("prov_name") ? address.getString("prov_name") : "";
					myLocationCommune = address.has("com_name") ? address.getString("com_name") : "";
					myLocationNumber = address.has("door") ? "" + address.getInt("door") : "";
					myLocationStreet = address.has("street") ? address.getString("street") : "";
					_address = address.has("address") ? address.getString("address") : "";
					
					fillMyLocationAddress();
				} catch (Exception e) {
					showMessage("error", "error");
				}
				// Slot 0 of the ville names is replaced by the device address, while its code
				// stays the same. This is why the ville dismiss handler treats index 0 as no
				// choice.
				if (_provinceNames == null)
					_provinceNames = new String[] { "" };
				_provinceNames[0] = _address;
				((ArrayAdapter<String>) _actvVille.getAdapter())
						.notifyDataSetChanged();
				break;
			case AUTOCOMPLETE:
				// Each element's "streetname" goes into a new adapter, which replaces the street
				// suggestions on every reply.
				JSONArray data = new JSONArray(jsonResult);
				ArrayList<String> streets = new ArrayList<String>();
				for (int i = 0; i < data.length(); i++) {
					String street = data.getJSONObject(i).getString(
							"streetname");
					streets.add(street);
				}
				String[] streetsArray = new String[streets.size()];
				streets.toArray(streetsArray);
				ArrayAdapter<String> adapter = new ActvAdapter(this,
						android.R.layout.simple_list_item_1, streetsArray);
				_actStreet.setAdapter(adapter);
				break;
			case UPLOAD:
				JSONObject result = new JSONObject(jsonResult);
				// On a successful upload the offer id is sent to the analytics tracker, with the
				// id in the screen name and the IMEI as client and user id. The photo step then
				// opens.
				if (!serviceError(result)) {
					int id = JSON2Entity.getIntegerResult(result);

					// Sends the data to ga
					mGaTracker = _app
							.getTracker(ImmogeoMobileApp.TrackerName.APP_TRACKER);
					mGaTracker.enableAdvertisingIdCollection(true);
					mGaTracker.setScreenName(getClass().getName() + " OID="
							+ id);
					mGaTracker.setClientId(_app.getIMEI());
					mGaTracker.set("&uid", _app.getIMEI());
					mGaTracker.send(new HitBuilders.AppViewBuilder().build());

					_offerId = String.valueOf(id);
					showUploadPhotos(id);
				}
				break;
			}
		} catch (Exception e) {

		}

		// Reached after every reply, including parse errors, because the inner and outer catches
		// all fall through. This is what releases waiting threads and later requests.
		_operation = null;
	}

	/**
	 * Passes the new offer id together with the type and operation from the "filter" extra.
	 * Request code 1 is what onActivityResult checks for.
	 */
	private void showUploadPhotos(int id) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) getIntent()
				.getSerializableExtra("filter");
		String type = data.get("type");
		Intent intent = new Intent(this, Upload3Activity.class);
		intent.putExtra("offerId", String.valueOf(id));
		intent.putExtra("type", type);
		intent.putExtra("operation", data.get("operation"));
		startActivityForResult(intent, 1);
	}

	/**
	 * Writes the device address only in device mode. Setting the street text fires the street
	 * watcher, which may send an autocomplete, but manageNumberVisibility does nothing in this
	 * mode.
	 */
	private void fillMyLocationAddress() {
		if (_spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX) {
			_actStreet.setText(myLocationStreet);
			_actvVille.setText(myLocationVille);
			_etNumber.setText(myLocationNumber);
		}
	}

	/**
	 * Clearing _operation on failure lets waiting threads and new autocompletes proceed.
	 */
	@Override
	public void requestDidFailed(String _message) {
		super.requestDidFailed(_message);

		_operation = null;
	}

	private void performNextAction() {
		doUpload();
	}

	/**
	 * Compares the ville field text, ignoring case, with each name and returns the first matching
	 * index, or -1. A name that throws while being compared is skipped.
	 */
	@SuppressLint("DefaultLocale")
	private int getVillePosition(String villeName) {

		for (int i = 0; i < _provinceNames.length; i++) {
			try {
				if (_actvVille.getText().toString().toLowerCase()
						.equals(_provinceNames[i].toLowerCase()))
					return i;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	/**
	 * Centers on the device fix, or on 0,0 before any fix, and registers this activity for map
	 * callbacks, onMapReady included.
	 */
	protected void resetMap() {
		_mapView.setCenter(new com.renvanix.immogeoma.widget.Location(Double.valueOf(_myLatitude != null ? _myLatitude : "0"), Double
				.valueOf(_myLongitude != null ? _myLongitude : "0")));
		_mapView.setZoomLevel(16);
		_mapView
				.setTileLayer("http://tiles.example/cache/tms/1.0.0/inmo@g/{z}/{x}/{y}.png");
		_mapView.showMap();
		_mapView.setListener(this);
	}

	@Override
	public void onMarkerTaped(String lat, String lng) {
	}

	@Override
	public void onMapMoved(String lat, String lng) {

	}

	@Override
	public void onMapDragEnd(String bbox, String center) {

	}

	/**
	 * A tap replaces the marker and becomes the upload position for the no-position and
	 * typed-address modes. In device mode doUpload ignores these coordinates.
	 */
	@Override
	public void onMapClick(String lat, String lng) {
		_mapView.clearMarkers();
		_mapView.addMarker(new com.renvanix.immogeoma.widget.Location(Double.valueOf(lat),
				Double.valueOf(lng)));
		_locationIsSet = true;
		_latitude = lat;
		_longitude = lng;
	}

	@Override
	public void onMapDragStart() {
	}

	/**
	 * Does nothing in device mode. Otherwise the number row shows only for a picked, non-empty
	 * street, and every caller passes false for hasFocus. When a street has been picked the street
	 * is geocoded; in every other case the number, the marker, the coordinates and the quarter
	 * state are reset.
	 */
	private void manageNumberVisibility(View v, boolean hasFocus) {
		if (_spLocation.getSelectedItemPosition() != LOCATION_LOCATION_IDX) {
			findViewById(R.id.llUpload2Number)
					.setVisibility(
							streetSelected && _actStreet.getText().length() > 0 ? View.VISIBLE
									: View.GONE);
			if (!streetSelected || _actStreet.getText().length() <= 0) {
				findViewById(R.id.llUpload2Commune).setVisibility(View.GONE);
			}

			if (streetSelected && _actStreet.getText().length() > 0 && v == _actStreet
					&& !hasFocus) {

				// An unchanged street sends no new request.
				if (_actStreet.getText().toString().equals(lastStreet))
					return;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_actStreet.getWindowToken(), 0);

				requestStreetGeocoding();
			} else {
				_mapView.clearMarkers();
				lastNumber = "";
				lastStreet = "";
				_lastQuarterSelection = -1;
				if (_etNumber != null)
					_etNumber.setText("");
				_latitude = null;
				_longitude = null;
			}
		}
	}

	/**
	 * _operation is set without waiting for a pending request, so the upload reply is parsed as
	 * UPLOAD. The coordinates come from the device fix in device mode and from _latitude and
	 * _longitude otherwise.
	 */
	private void doUpload() {
		@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) getIntent()
				.getSerializableExtra("filter");
		String type = data.get("type");

		_operation = Operation.UPLOAD;

		String latitude = _spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX ? _myLatitude : _latitude;
		String longitude = _spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX ? _myLongitude : _longitude;

		// The offer type picks the upload call, and any type not listed falls through to
		// upload1_1. Flags such as the one for rentPasdeporte are sent as the string "true" or
		// "false", depending on whether the key is present.
		if (type.equals("terrain")) {
			_wsManager.upload5(latitude, longitude,
					data.get("operation"), data.get("subtypes"),
					data.get("price"), data.get("size"),
					data.get("terrainSize"), data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"));
		} else if (type.equals("industrial")) {
			_wsManager.upload4(latitude, longitude,
					data.get("operation"), data.get("subtypes"),
					data.get("price"), data.get("size"), data.get("toilets"),
					data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"),
					data.get("percerntOfTurnover"));
		} else if (type.equals("villa")) {
			_wsManager.upload1_2(latitude, longitude,
					data.get("operation"), data.get("type"),
					data.get("subtypes"), data.get("price"),
					data.get("size"), data.get("terrainSize"),
					data.get("hasFurnitureS"), data.get("bedroms"),
					data.get("salons"), data.get("bathroomsMin"),
					data.get("kitchen"), data.get("toilets"),
					data.get("diningrooms"), data.get("bathtubs"),
					data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"));
		} else if (type.equals("bureau")) {
			_wsManager.upload2(latitude, longitude,
					data.get("operation"), data.get("subtypes"),
					data.get("price"), data.get("size"),
					data.get("ttc_hc"), data.get("hasFurnitureS"),
					data.get("arranged"), data.get("rooms"),
					data.get("bathroomsMin"), data.get("toilets"),
					data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"));
		} else if (type.equals("commercial") || type.equals("fondsCommerce") || type.equals("fondsCommerceCommercial")) {
			_wsManager.upload3(latitude, longitude,
					data.get("operation"), data.get("type"),
					data.get("subtypes"), data.get("price"),
					data.get("size"), data.get("rooms"),
					data.get("facades"), data.get("toilets"),
					data.get("facing_oid"),
					data.get("numberoffloors_oid"),
					data.get("arranged"), data.get("garret"),
					data.get("garretSize"),
					data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("pricecomm"),
					data.get("priceCommercialNegotiable"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"),
					data.get("formOfPayment"), data.get("turnover"),
					data.get("operatingprofit"),
					data.get("fondsyear"),
					data.get("monthlyRentFond"));
		} else {
			_wsManager.upload1_1(latitude, longitude,
					data.get("operation"), data.get("type"),
					data.get("subtypes"), data.get("price"),
					data.get("size"), data.get("hasFurnitureS"),
					data.get("bedroms"), data.get("salons"),
					data.get("bathroomsMin"), data.get("kitchen"),
					data.get("toilets"), data.get("diningrooms"),
					data.get("bathtubs"),
					data.get("advertiserProfile"),
					data.get("negociablePrice"), data.get("rentDay"),
					data.get("rentDeposit"), data.get("rentMonth"),
					data.get("rentWeek"),
					String.valueOf(data.get("rentPasdeporte") != null),
					data.get("rentPasdeporte"),
					String.valueOf(data.get("rentDeposit") != null),
					data.get("shareDeposit"),
					String.valueOf(data.get("shareDeposit") != null),
					data.get("rentMonthNegotiable"),
					data.get("rentDayNegotiable"),
					data.get("rentWeekNegotiable"),
					data.get("negociableRentDeposit"),
					data.get("negociableRentPasdeporte"),
					data.get("negociableShareDeposit"),
					data.get("shareMonth"), data.get("shareDay"),
					String.valueOf(data.get("sharePasdeporte") != null),
					data.get("shareMonthNegotiable"),
					data.get("negociableSharePasdeporte"),
					data.get("shareWeek"), data.get("sharePasdeporte"),
					data.get("shareWeekNegotiable"),
					data.get("shareDayNegotiable"), data.get("shareWeek"),
					data.get("longdurationrent"),
					data.get("shortdurationrent"),
					data.get("weekdurationrent"),
					data.get("daydurationrent"),
					data.get("longdurationshare"),
					data.get("shortdurationshare"),
					data.get("weekdurationshare"),
					data.get("daydurationshare"));
		}
	}

	/**
	 * Callers set _myLatitude and _myLongitude first, because Double.valueOf cannot parse null.
	 * The marker replaces any other marker, and the map zooms to 16.
	 */
	private void addMyMarker() {
		_mapView.clearMarkers();
		com.renvanix.immogeoma.widget.Location mapLocation = new com.renvanix.immogeoma.widget.Location(Double.valueOf(_myLatitude),
				Double.valueOf(_myLongitude));
		_mapView.addMarker(mapLocation);
		_mapView.zoomTo(16, mapLocation);
		if (_spLocation.getSelectedItemPosition() == LOCATION_LOCATION_IDX) {
			requestNumGeo = false;
			requestStreetGeo = false;
			requestVilleGeo = false;
		}
	}

	/**
	 * Sends a request only when the chosen ville differs from lastVilleCode, and that request
	 * clears the remembered street and number. A code below 2120100 goes in the first argument and
	 * one above it in the last, with "-" in the other slot. For example, 2120050 gives ("2120050",
	 * "", "-", "-") and 2120200 gives ("-", "", "-", "2120200").
	 */
	private void requestVilleGeocoding() {
		_villePosition = getVillePosition(_actvVille.getText().toString());
		_villeCode = _provinceCodes[_villePosition];
		currentAddressVille = _provinceNames[_villePosition];
		currentAddressNumber = "";
		currentAddressStreet = "";
		if (!lastVilleCode.equals(_villeCode)) {
			lastVilleCode = _villeCode;
			lastNumber = "";
			lastStreet = "";
			_villeName = _provinceNames[_villePosition];
			_zoomLevel = 13;
			_operation = Operation.REVERSE_GEOCODING;
			_wsManager.geocoding(
					Integer.valueOf(_villeCode) < 2120100 ? _villeCode : "-",
					"", "-",
					Integer.valueOf(_villeCode) > 2120100 ? _villeCode : "-");
		}
	}

	/**
	 * Sends the quarter code in place of the ville code, and null as the last argument. _zoomLevel
	 * stays at 18 from the quarter or street step, so the reply zooms to the number's point.
	 */
	private void requestNumberGeocoding() {
		currentAddressVille = _provinceNames[_villePosition];
		currentAddressStreet = _actStreet.getText().toString();
		currentAddressNumber = _etNumber.getText().toString();
		_operation = Operation.REVERSE_GEOCODING;
		_wsManager.geocoding(_quarterCode, _actStreet.getText().toString(),
				_etNumber.getText().toString(), null);
	}

	/**
	 * Resetting _lastQuarterSelection and _quarterCode makes the reply rebuild the quarter list
	 * for this street.
	 */
	private void requestStreetGeocoding() {
		_zoomLevel = 18;
		_lastQuarterSelection = -1;
		_quarterCode = null;
		currentAddressVille = _provinceNames[_villePosition];
		currentAddressStreet = _actStreet.getText().toString();
		currentAddressNumber = "";
		_operation = Operation.REVERSE_GEOCODING;
		_wsManager.geocoding(
				Integer.valueOf(_villeCode) < 2120100 ? _villeCode : "-",
				_actStreet.getText().toString(), "-",
				Integer.valueOf(_villeCode) > 2120100 ? _villeCode : "-");
	}

	/**
	 * Location updates start only once the map is ready, because each fix draws on the map.
	 */
	@Override
	public void onMapReady() {
		mapReady  = true;
		startLocation(true);
	}

	@Override
	public void onMapGetBBox(String _bbox) {

	}

	@Override
	public void onZoomEnd(String bounds) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the photo step returns, this screen finishes with RESULT_CANCELED and passes on the
		// offer id from the returned intent.
		if (requestCode == 1) {

			Intent intent = new Intent(this, Upload1Activity.class);
			intent.putExtra("offerId", data.getStringExtra("offerId"));
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
}
