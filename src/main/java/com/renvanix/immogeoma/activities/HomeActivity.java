/*
 * Drives a property-search home screen. It turns the location, property type, transaction, price
 * and size choices into a string map (_filter) and hands that map to SearchActivity, or opens
 * OfferDetailsActivity directly for a project or reference lookup. Web calls go through the
 * inherited _wsManager and every reply arrives in requestDidFinishOK, so the _operation field tags
 * the one request in flight and the switch there parses the JSON by that tag. onCreate loads the
 * resource arrays and seeds _filter before onPostCreate wires the views. Choosing a property type
 * inflates a type-specific block of spinners and rebinds the matching fields, which the save
 * methods read, writing an empty string for any field left null.
 */
package com.renvanix.immogeoma.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.Constants;
import com.renvanix.immogeoma.model.IDownloadImageListener;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.PremiumAd;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on BaseActivity, from which _wsManager, _app, _vcLocationManager, _progress,
 * startLocation, showQuarters, serviceError and the tracking methods come. The calls made right
 * after super.onCreate rely on those being set by then.
 */
@SuppressLint("DefaultLocale")
public class HomeActivity extends BaseActivity {

	private static final String			EMPTY						= "";

	/**
	 * Asset file name picked by the currency code from _app.getCurrencyCode(). For a code "ABC",
	 * loadPriceValues opens "prices-ABC.properties", so each currency needs its own asset.
	 */
	private final static String			PRICES_PROPERTIES			= "prices-%s.properties";
	/**
	 * Key inside the price file: property code, a hyphen, then the transaction. Property "terrain"
	 * while renting looks up "terrain-rent".
	 */
	private final static String			KEY_PRICE_FORMAT			= "%s-%s";

	/**
	 * One surface file serves every currency. Its keys are property codes alone, with "undefined"
	 * used when the code is empty.
	 */
	private final static String			SURFACE_PROPERTIES			= "surface.properties";

	private final static String			FILTER_SEPARATOR_COLON		= ": ";
	private final static String			FILTER_DESC_SEPARATOR		= ", ";
	/**
	 * Summaries longer than this are cut to 50 characters plus "...", so a shown summary is at
	 * most 53 characters.
	 */
	private final static int			FILTER_DESCRIPTION_MAX_LENGTH	= 50;

	/**
	 * Set to -1 after the location spinner changes, 0 once a province lookup fails or is dismissed
	 * without a match, and above 0 when it indexes a real entry of _provinceValues and
	 * _provinceCodes. Slot 0 is the address line, so only positive values count as a chosen
	 * province.
	 */
	int									_provincePosition			= -1;

	/**
	 * Tag for the single outstanding web request. requestDidFinishOK switches on it, and each
	 * branch either clears it to null or swaps in the next chained request.
	 */
	private enum Operation {
		GET_ADDRESS, GET_QUARTERS, GET_AGENCIES, GET_PROJECTS, REGISTER_LOCATION, MIN_VERSION, PREMIUM_AD
	};

	private Button						_btSearch;
	private Button						_btRent;
	private Button						_btSell;
	private Button						_btShare;
	private Spinner						_spTransaction;

	private Spinner _spBedroom;

	private Spinner _spLocation;
	private Spinner _spQuarters;
	private AutoCompleteTextView _actvProvinces;
	private Spinner _spType;
	private Spinner _spPriceFrom;
	private Spinner _spPriceTo;
	private Spinner _spSizeMin;
	private Spinner _spSizeMax;
	private Spinner _spTurnover;
	private Spinner _spBathroom;
	private Spinner _spToilet;
	private Spinner _spRoom;
	private Button						_btMoreFilters;

	private CheckBox					_cbFurniture;
	private CheckBox					_cbArranged;

	/**
	 * Parallel arrays from resources: the same index gives a province code and its display text.
	 * Index 0 of the values is overwritten with the unavailable-location label or the resolved
	 * address.
	 */
	protected String[]					_provinceCodes;
	protected String[]					_provinceValues;
	private String[]					_quarterCodes;
	/**
	 * Surface and budget arrays are parallel per kind. Index i of a code array is the value sent
	 * for spinner position i, and index 0 is the no-limit entry with an empty code.
	 */
	private String[]					_surfaceCodes;
	private String[]					_surfaceMinValues;
	private String[]					_surfaceMaxValues;
	private String[]					_budgetCodes;
	private String[]					_budgetMinValues;
	private String[]					_budgetMaxValues;

	/**
	 * Search parameters keyed by name, all values strings. saveBaseFilter replaces the whole map
	 * on each search, and showFiltersByType writes "type" into whichever map is current at that
	 * moment.
	 */
	private HashMap<String, String>		_filter;
	/**
	 * null means no request is pending. updateLocation polls this field and will not issue its
	 * address request until it is null.
	 */
	private Operation					_operation;
	private String						_address;

	public ListView						_lvFilters;

	/**
	 * Kept as strings for the web calls. They are null before any fix and "0" when no location was
	 * found, and the search button treats both as unknown.
	 */
	private String						_latitude;
	private String						_longitude;

	
	private LeftMenuHandler				_leftMenuHandler;

	private AutoCompleteTextView		_actvAgency;

	private AutoCompleteTextView		_actvProject;

	private EditText					_etReference;
	/**
	 * Offer id of the premium ad last parsed, used by the ad's click handler and its view
	 * tracking.
	 */
	private String						_premiumAd;

	/**
	 * Backing list for FilterListAdapter, which reads it directly by index. Each Holder carries
	 * the filter map to replay.
	 */
	private ArrayList<Holder>			_filtersSrc					= new ArrayList<HomeActivity.Holder>();
	/**
	 * Indexes into agencyIds and projectIds. -1 means no valid pick, which blocks the agency and
	 * project searches.
	 */
	private int							_agencyIndex				= -1;
	private int							_projectIndex				= -1;

	/**
	 * Always one of "sell", "rent" or "share". It is set by the transaction spinner and the three
	 * buttons, and written to the filter's "operation" key.
	 */
	private String						_transaction = "sell";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_home);
		
       // Device registration and device info logging run at the start of every creation, before
       // any view exists.
       _wsManager.registerDevice();
       
       _app.logDeviceInfo();

		// The fragment is added only on a fresh start. After recreation the FragmentManager
		// restores it, and replacing it again would build a second instance.
		if (savedInstanceState == null) {
			Fragment fragment = new PlaceholderFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}

		// Must run here, before onPostCreate: the province adapter built there reads
		// _provinceValues, and showFiltersByType writes into _filter, both of which loadResources
		// sets up.
		loadResources();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// _leftMenuHandler exists by now because onPostCreate runs before onResume in the activity
		// lifecycle.
		this._leftMenuHandler.refreshMenu();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// All view wiring lives here. Listeners attached below read fields such as _spLocation and
		// _btSearch when they fire, not when they are attached, so those fields only need to be
		// set before the first event.
		this._leftMenuHandler = new LeftMenuHandler(this);

		this._actvAgency = (AutoCompleteTextView) findViewById(R.id.actvHomeAgencies);

		this._actvProject = (AutoCompleteTextView) findViewById(R.id.actvHomeProjects);

		this._etReference = (EditText) findViewById(R.id.etHomeReference);

		this._actvAgency.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit resets the hint from the required-field highlight colour, which the
				// search button sets when no agency was picked.
				HomeActivity.this._actvAgency.setHintTextColor(getResources().getColor(R.color.primaryHint));
				// While location position 3 is selected, the search label is recoloured only once
				// the agency field has text. On any other position every edit recolours it.
				if (HomeActivity.this._spLocation.getSelectedItemPosition() != 3 || s.length() > 0) {
					((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
				}
			}
		});

		this._etReference.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				HomeActivity.this._etReference.setHintTextColor(getResources().getColor(R.color.primaryHint));
				// Same pattern for the reference field, keyed to location position 5; it also
				// re-enables the search button.
				if (HomeActivity.this._spLocation.getSelectedItemPosition() != 5 || s.length() > 0) {
					HomeActivity.this._btSearch.setEnabled(true);
					((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
				}
			}
		});

		this._actvProject.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				HomeActivity.this._actvProject.setHintTextColor(getResources().getColor(R.color.primaryHint));
				// Same pattern for the project field, keyed to location position 4.
				if (HomeActivity.this._spLocation.getSelectedItemPosition() != 4 || s.length() > 0) {
					HomeActivity.this._btSearch.setEnabled(true);
					((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
				}
			}
		});

		this._spType = (Spinner) findViewById(R.id.spHomeProperty);

		this._actvProvinces = (AutoCompleteTextView) findViewById(R.id.actvHomeProvince);
		this._actvProvinces.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed, by hiding the keyboard. Any other action
				// returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_actvProvinces.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		// The dismiss listener exists from API 17 on. On older devices, free text left in the
		// province field is not cleared when the dropdown closes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this._actvProvinces.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Keeps the pick only when a province above 0 was chosen and the text still
					// resolves to that same index. For example, choosing index 7 and then editing
					// one letter makes the lookup return -1, so the field, the quarters and the
					// label are reset.
					boolean sameSelection = HomeActivity.this._provincePosition > 0 && HomeActivity.this._provincePosition == getProvincePosition(HomeActivity.this._actvProvinces.getText()
							.toString());
					if (!sameSelection) {
						// mark spinner not selected
						_provincePosition = 0;
						// reset autoCompleteTextView
						_actvProvinces.setText(EMPTY);
						// hide quarters
						_spQuarters.setVisibility(View.GONE);
						// reset label button
						((TextView) findViewById(R.id.foreground)).setText(R.string.search);

					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_actvProvinces.getWindowToken(), 0);
				}
			});
		}

		

		this._spQuarters = (Spinner) findViewById(R.id.spHomeQuarter);

		// Every type change rebuilds the type-specific filter block and reloads the price and size
		// lists.
		this._spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showFiltersByType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		this._actvProvinces.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		this._actvProvinces.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked item's text is written back first so that bindSelectedProvinceData
				// can resolve the index by text. The dropdown position is not used, because it
				// counts within the filtered suggestion list.
				HomeActivity.this._actvProvinces.setText(EMPTY + parent.getItemAtPosition(position));
				bindSelectedProvinceData();
			}
		});

		this._btSearch = (Button) findViewById(R.id.btHomeSearch);

		// Branches on the location spinner position. Only position 0, position 2, and positions 1
		// and 3 once their requirement is met reach the generic search that builds the filter.
		this._btSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (HomeActivity.this._spLocation.getSelectedItemPosition() == 4) {
					// A project search skips SearchActivity and sends the project id as both
					// "offerId" and "project" to the details screen. Without a pick, only the hint
					// is highlighted.
					if (HomeActivity.this._projectIndex >= 0) {
						Intent intent = new Intent(HomeActivity.this, OfferDetailsActivity.class);
						intent.putExtra("offerId", projectIds.get(HomeActivity.this._projectIndex));
						intent.putExtra("project", projectIds.get(HomeActivity.this._projectIndex));
						startActivity(intent);
					} else {
						_actvProject.setHintTextColor(getResources().getColor(R.color.requiredFieldHighlight));
					}
				} else if (HomeActivity.this._spLocation.getSelectedItemPosition() == 5) {
					// A non-empty reference is passed as the offer id exactly as typed, with no
					// further check.
					if (HomeActivity.this._etReference.getText().length() > 0) {
						Intent intent = new Intent(HomeActivity.this, OfferDetailsActivity.class);
						intent.putExtra("offerId", HomeActivity.this._etReference.getText().toString());
						startActivity(intent);
					} else {
						_etReference.setHintTextColor(getResources().getColor(R.color.requiredFieldHighlight));
					}
				} else if (HomeActivity.this._spLocation.getSelectedItemPosition() == 3 && HomeActivity.this._agencyIndex < 0) {
					// Agency mode with no resolved agency only highlights the field; nothing is
					// launched.
					_actvAgency.setHintTextColor(getResources().getColor(R.color.requiredFieldHighlight));
				} else if (HomeActivity.this._spLocation.getSelectedItemPosition() == 1 && (HomeActivity.this._latitude == null && HomeActivity.this._longitude == null || "0".equals(HomeActivity.this._latitude)&&"0".equals(HomeActivity.this._longitude))) {
					// In position 1 with no coordinates (both null, or both "0" after a failed
					// fix), the tap only starts location and no search is launched.
					HomeActivity.this.startLocation(true);
				} else {
					// The generic path rebuilds the filter from the current widgets and passes the
					// HashMap as a Serializable extra.
					Intent intent = new Intent(HomeActivity.this, SearchActivity.class);

					saveFilter();
					if (_spTransaction.getSelectedItemPosition() == 0) {
						if (_spTransaction.getSelectedItemPosition() == 1) {
							_filter.put("radius", _filter.get("radius"));
						}
					}
					intent.putExtra("filter", _filter);

					// Request code 0; onActivityResult here only defers to the superclass.
					startActivityForResult(intent, 0);
				}
			}
		});

		this._lvFilters = (ListView) findViewById(R.id.lvHomeLast);

		this._lvFilters.setAdapter(new FilterListAdapter());

		// Tapping a saved search replays its stored filter map as is, without rebuilding it from
		// the current widgets.
		this._lvFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);

				intent.putExtra("filter", ((Holder) parent.getItemAtPosition(position)).filter);

				startActivityForResult(intent, 0);
			}
		});

		this._spLocation = (Spinner) findViewById(R.id.spHomeLocation);

		// Each location change resets the province state and shows only the input for the new
		// position: 1 the address text, 2 the province field, 3 agencies, 4 projects, 5 reference.
		this._spLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Location is started for position 1 when the location manager is off or no
				// latitude has been stored yet.
				if (position == 1 && (!HomeActivity.this._vcLocationManager.isEnabled() || HomeActivity.this._latitude == null)) {
					HomeActivity.this.startLocation();
				}
				// Clearing the text and setting -1 means a province chosen before switching away
				// must be picked again.
				HomeActivity.this._actvProvinces.setText(EMPTY);
				HomeActivity.this._provincePosition = -1;
				findViewById(R.id.actvHomeProvince).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
				findViewById(R.id.spHomeQuarter).setVisibility(View.GONE);
				HomeActivity.this._actvAgency.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
				HomeActivity.this._actvProject.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
				HomeActivity.this._etReference.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
				findViewById(R.id.tvAddress).setVisibility(position == 1 ? View.VISIBLE : View.GONE);

				((TextView) findViewById(R.id.foreground)).setText(position == 1 ? R.string.searchAroundMe : R.string.search);

				// actualizar opciones de autocompletar
				if (position == 3) {
					// Agencies are fetched once. A null list means not loaded yet, so the request
					// is tagged GET_AGENCIES and the reply binds the results; later visits rebind
					// from the cached lists.
					if (agencyIds == null) {
						HomeActivity.this._operation = Operation.GET_AGENCIES;
						HomeActivity.this._wsManager.getAgencies();
					} else {
						HomeActivity.this.bindAgencies();
					}
					if (_actvAgency.getText().length() > 0) {
						HomeActivity.this._btSearch.setEnabled(true);
						((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
					}
				} else if (position == 4) {
					// Projects follow the same fetch-once rule under GET_PROJECTS.
					if (projectIds == null) {
						HomeActivity.this._operation = Operation.GET_PROJECTS;
						HomeActivity.this._wsManager.getProjects();
						if (_actvProject.getText().length() > 0) {
							HomeActivity.this._btSearch.setEnabled(true);
							((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
						}
					} else {
						HomeActivity.this.bindProjects();
					}
				} else if (position == 5) {
					if (HomeActivity.this._etReference.getText().length() > 0) {
						HomeActivity.this._btSearch.setEnabled(true);
						((TextView) findViewById(R.id.foreground)).setTextColor(getResources().getColor(R.color.primaryBtnTextColor));
					}
				} else {
					if (position == 2 && HomeActivity.this._actvProvinces.getText().length() > 0) {
						bindSelectedProvinceData();
					} 
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Built from _provinceValues after loadResources filled it. Slot 0 is later rewritten and
		// the adapter is notified so the first entry redraws.
		ActvAdapter adaptador = new ActvAdapter(this, android.R.layout.simple_spinner_item, _provinceValues);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this._actvProvinces.setAdapter(adaptador);
		

		this._spBathroom = (Spinner) findViewById(R.id.spHomeBathroomsMin);
		this._spBedroom = (Spinner) findViewById(R.id.spHomeBedroomsMin);
		this._spRoom = (Spinner) findViewById(R.id.spHomeRoomsMin);
		this._spTurnover = (Spinner) findViewById(R.id.spHomeTurnOverMin);
		this._spToilet = (Spinner) findViewById(R.id.spHomeToiletsMin);

		this._btRent = (Button) findViewById(R.id.btHomeRent);
		this._btShare = (Button) findViewById(R.id.btHomeShare);
		this._btSell = (Button) findViewById(R.id.btHomeSell);
		// Sell starts selected to match the initial _transaction value.
		this._btSell.setSelected(true);

		this._spTransaction = (Spinner) findViewById(R.id.spHomeTransaction);

		// Position i picks entry i of {"sell","rent","share"}, so this spinner's entries must keep
		// that order and number no more than three. For example, position 1 yields "rent".
		this._spTransaction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Aqui definimos el tipo de transaccion
				HomeActivity.this._transaction = new String[]{"sell", "rent", "share" }[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// The three buttons act as one radio group: each click selects itself, clears the other
		// two and sets _transaction. Prices depend on the transaction, so the price lists are
		// reloaded whenever a type at position 1 or above is selected.
		this._btSell.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.this._btSell.setSelected(true);
				HomeActivity.this._btRent.setSelected(false);
				HomeActivity.this._btShare.setSelected(false);
				HomeActivity.this._transaction = "sell";
				if (HomeActivity.this._spType.getSelectedItemPosition() >= 1) {
					loadPriceValues();
					configurePrix();
				}
			}
		});

		this._btRent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.this._btSell.setSelected(false);
				HomeActivity.this._btRent.setSelected(true);
				HomeActivity.this._btShare.setSelected(false);
				HomeActivity.this._transaction = "rent";
				if (HomeActivity.this._spType.getSelectedItemPosition() >= 1) {
					loadPriceValues();
					configurePrix();
				}
			}
		});

		this._btShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.this._btSell.setSelected(false);
				HomeActivity.this._btRent.setSelected(false);
				HomeActivity.this._btShare.setSelected(true);
				HomeActivity.this._transaction = "share";
				if (HomeActivity.this._spType.getSelectedItemPosition() >= 1) {
					loadPriceValues();
					configurePrix();
				}
			}
		});

		loadFilters();

		this._btMoreFilters = (Button) findViewById(R.id.btHomeMoreFilters);

		// Toggles the extra filter block and flips the button label between its show and hide
		// texts.
		this._btMoreFilters.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup) findViewById(R.id.llHomeMoreFilters);
				if (vg.getVisibility() == View.VISIBLE) {
					vg.setVisibility(View.GONE);
					HomeActivity.this._btMoreFilters.setText(R.string.moreFilters);
				} else {
					vg.setVisibility(View.VISIBLE);
					HomeActivity.this._btMoreFilters.setText(R.string.hideFilters);
				}
			}
		});

		// Prefilled with the number reported by _app, for the phone gate below.
		EditText et = (EditText) findViewById(R.id.etHomePhone);
		et.setText(this._app.getDevicePhoneNumber());

		// Type 1 is preselected and showFiltersByType is called directly, so the type block and
		// the price and size spinners exist at once rather than after the selection callback.
		this._spType.setSelection(1, true);
		showFiltersByType(1);

		findViewById(R.id.btHomeValidate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.etHomePhone);
				// Accepts 9 to 13 characters inclusive, counting any symbols typed. A 14-character
				// entry shows the error text instead.
				if (et.getText().length() >= 9 && et.getText().length() <= 13) {
					HomeActivity.this._app.setPhoneNumber(et.getText().toString());
					findViewById(R.id.left_drawer).setVisibility(View.VISIBLE);
					findViewById(R.id.llHomePhone).setVisibility(View.GONE);
					// Rebuilding the options menu makes onPrepareOptionsMenu show the advertise
					// item now that a phone number is set.
					supportInvalidateOptionsMenu();
					// On this path, location starts only after a valid phone entry. The version
					// check below is the other starting point.
					HomeActivity.this.startLocation();
					// The action bar stays hidden while the premium ad panel covers the screen.
					if (findViewById(R.id.llHomePremiumAd).getVisibility() != View.VISIBLE) {
						getSupportActionBar().show();
					}
				} else {
					findViewById(R.id.tvHomePhoneError).setVisibility(View.VISIBLE);
				}
			}
		});

		// Background thread: polls every 100 ms while the device-token check holds, then registers
		// the last known location without UI feedback. With no last location, both coordinates
		// become "0". It writes _latitude and _longitude, the same fields the location callbacks
		// set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while ("" == HomeActivity.this._app.getDeviceToken()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Location last = HomeActivity.this._vcLocationManager.getLastKnownLocation();
				HomeActivity.this._latitude = last != null ? "" + last.getLatitude() : "0";
				HomeActivity.this._longitude = last != null ? "" + last.getLongitude() : "0";
				HomeActivity.this._wsManager.registerLocationSilent(HomeActivity.this._latitude, HomeActivity.this._longitude);
			}
		}).start();
		// A stored phone number unlocks the drawer at once. Otherwise the drawer and action bar
		// stay hidden and only the phone panel shows until validation succeeds.
		if (this._app.getPreferencesPhoneNumber()!=null && this._app.getPreferencesPhoneNumber().length() > 0) {
			findViewById(R.id.left_drawer).setVisibility(View.VISIBLE);
			findViewById(R.id.llHomePhone).setVisibility(View.GONE);
			if (findViewById(R.id.llHomePremiumAd).getVisibility() != View.VISIBLE) {
				getSupportActionBar().show();
			}
		} else {
			findViewById(R.id.left_drawer).setVisibility(View.GONE);
			findViewById(R.id.llHomePhone).setVisibility(View.VISIBLE);
			getSupportActionBar().hide();
		}

		// The tag is set before the call so the reply is routed to the MIN_VERSION branch.
		this._operation = Operation.MIN_VERSION;
		this._wsManager.minVersion();
		// Closing the ad restores the action bar that showing the ad hid.
		findViewById(R.id.ibtHomePremiumAdClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.llHomePremiumAd).setVisibility(View.GONE);
				getSupportActionBar().show();
			}
		});
		findViewById(R.id.ivHomePremiumAd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is tracked twice, once through the inherited tracking method and once
				// through the web service, before the offer opens.
				trackPremiumAdClick(_premiumAd);
				Intent intent = new Intent(HomeActivity.this, OfferDetailsActivity.class);
				HomeActivity.this._wsManager.trackPremiumAdClick(_premiumAd);
				intent.putExtra("offerId", _premiumAd);
				startActivity(intent);
			}
		});
	}

	private void loadResources() {
		// Resets the transaction to match the Sell button preselected in onPostCreate.
		this._transaction = "sell";

		this._provinceCodes = getResources().getStringArray(R.array.villeCommuneCodes);
		this._provinceValues = getResources().getStringArray(R.array.villeCommuneValues);
		// Slot 0 shows the unavailable-location label until an address reply replaces it.
		this._provinceValues[0] = getString(R.string.unavailableLocation);

		this._defaultNumberFeatureCodes = getResources().getStringArray(R.array.defaultNumberFeatureCodes);
		this._defaultNumberFeatureValues = getResources().getStringArray(R.array.defaultNumberFeatureValues);
		this._propertyCodes = getResources().getStringArray(R.array.propertyCodes);
		this._operationCodes = getResources().getStringArray(R.array.operationCodes);
		this._operationValues = getResources().getStringArray(R.array.operationValues);

		// loadArrays reloads the default number feature arrays as well; both copies come from the
		// same resources.
		loadArrays();

		// A fresh map seeded with every Constants key, so get calls on those keys return "" rather
		// than null.
		this._filter = new HashMap<String, String>();
		prepareFilter();

	}

	/**
	 * Puts every key declared in {@link Constants} into the filter with an empty value.
	 */
	private void prepareFilter() {
		@SuppressWarnings("rawtypes")
		Class c = Constants.class;
		try {
			// f.get(null) reads static fields only. An instance field throws NullPointerException
			// and an inaccessible one IllegalAccessException; either one ends the loop, so the
			// remaining fields add no keys.
			for (Field f : c.getDeclaredFields()) {
				f = c.getDeclaredField(f.getName());
				String key = String.valueOf(f.get(null));
				this._filter.put(key, EMPTY);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
		}

	}

	protected String generateFilterSummary() {
		StringBuffer filterDesc = new StringBuffer();

		String province = _filter.get("provinceName");
		// A positive _provincePosition picks the province wording with type and province name.
		// Anything else uses the radius wording with radiusDesc and address, which saveBaseFilter
		// fills only for location position 1.
		if (this._provincePosition > 0) {
			filterDesc.append(String.format(getResources().getString(R.string.filterDescriptionProvinceFormatString), getString(_filter.get("type")), province));
		} else {// near me
			filterDesc.append(String.format(getResources().getString(R.string.filterDescriptionRadiusFormatString), getString(_filter.get("type")), _filter.get("radiusDesc"),
					_filter.get("address")));
		}

		return filterDesc.toString();
	}

	private void loadFilters() {
	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);
		// A reply with no tag, such as one arriving after a failure cleared it, gets only the
		// superclass handling.
		if (this._operation != null) {
			
			switch (this._operation) {
			case GET_ADDRESS:
				try {
					// Takes "address" from the first array element. An address starting with a
					// digit or '-' loses its first word, so "12 Harbour Road" becomes "Harbour
					// Road". An empty string, or a leading number with no space, throws inside the
					// inner try and the text is kept unchanged.
					JSONArray result = new JSONArray(jsonResult);
					this._address = result.getJSONObject(0).getString("address");
					try {
						if (String.valueOf(_address.charAt(0)).matches("[\\-0-9]")) {
							_address = _address.substring(_address.indexOf(" ")).trim();
						};
					} catch (Exception ex) {

					}
					((TextView) findViewById(R.id.tvAddress)).setText(this._address);
				} catch (Exception ex) {
					showMessage("error", "error");
				}
				if (this._provinceValues == null) {
					this._provinceValues = new String[] { EMPTY };
				}
				// Slot 0 of the province list becomes the resolved address, so the first dropdown
				// entry shows the current address.
				this._provinceValues[0] = this._address;
				((ArrayAdapter<String>) this._actvProvinces.getAdapter()).notifyDataSetChanged();
				// The premium ad is requested only while _app.premiumAdShown is false and a phone
				// number is set. In that case the tag becomes PREMIUM_AD; otherwise it is cleared
				// so updateLocation can proceed.
				if (this._app.getPhoneNumber() != null && !EMPTY.equals(this._app.getPhoneNumber())) {
					if (!this._app.premiumAdShown) {
						this._operation = Operation.PREMIUM_AD;
						this._wsManager.premiumAd(this._latitude, this._longitude);
					} else {
						_operation = null;
					}
				} else {
					_operation = null;
				}
				break;
			case GET_QUARTERS:
				this._operation = null;
				// The tag is cleared first so a parsing failure still leaves no request pending.
				// On failure the quarter spinner is hidden.
				try {
					this._quarterCodes = showQuarters(jsonResult, this._spQuarters);
					this._spQuarters.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					this._spQuarters.setVisibility(View.GONE);
				}
				break;
			case GET_AGENCIES:
				this._operation = null;
				try {
					JSONObject result = new JSONObject(jsonResult);
					if(!serviceError(result)){
						// Each result is "id-name", split at the first hyphen: "12-North Office"
						// gives id "12" and name "North Office", and the name may contain further
						// hyphens. A result with no hyphen throws, so the lists keep only the
						// entries before it and are not bound here.
						List<String> results = JSON2Entity.getStringArrayResult(result);
						agencyIds = new ArrayList<String>();
						agencyNames = new ArrayList<String>();
						for (String s : results) {
							agencyIds.add(s.substring(0, s.indexOf("-")));
							agencyNames.add(s.substring(s.indexOf("-") + 1));
						}
						this.bindAgencies();
					}
				} catch (Exception ex) {
				}
				break;
			case GET_PROJECTS:
				this._operation = null;
				try {
					JSONObject result = new JSONObject(jsonResult);
					if (!serviceError(result)) {
						List<String> results = JSON2Entity.getStringArrayResult(result);
						projectIds = new ArrayList<String>();
						projectNames = new ArrayList<String>();
						for (String s : results) {
							projectIds.add(s.substring(0, s.indexOf("-")));
							projectNames.add(s.substring(s.indexOf("-") + 1));
						}
						bindProjects();
					}
				} catch (Exception ex) {
				}
				break;
			// A location registration reply is not parsed; the tag is only cleared.
			case REGISTER_LOCATION:

				this._operation = null;

				break;
			case MIN_VERSION:
				this._operation = null;

				try {
					JSONObject result = new JSONObject(jsonResult);

					// Compares this build's versionCode with the integer the service returns. A
					// lower local code shows a dialog that cannot be cancelled.
					int currentVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
					if (currentVersion < Integer.valueOf(JSON2Entity.getStringResult(result))) {
						new AlertDialog.Builder(this).setCancelable(false).setTitle("Upgrade required").setMessage("You need to update Immogeo to continue . Do you want to update this app right now in Google Play?")
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										final String appPackageName = HomeActivity.this.getPackageName();
										try {
											// Tries the market: scheme first and falls back to the
											// https store page when no activity can open it.
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining the update closes this screen.
										HomeActivity.this.finish();
									}
								}).create().show();
					} else {
						// Only a current version starts location. A reply that fails to parse is
						// swallowed, and location is not started from here.
						this.startLocation();
					}
				} catch (Exception ex) {
				}

				break;
			case PREMIUM_AD:
				this._operation = null;

				try {
					JSONObject json = new JSONObject(jsonResult);

					final PremiumAd ad = JSON2Entity.parsePremiumAd(json);

					// Marked shown before the image arrives, so a later address reply does not
					// request another ad even if the download never completes.
					_app.premiumAdShown = true;

					_premiumAd = ad.offerId;

					this._app.downloadImage(ad.imageUrl, new IDownloadImageListener() {
						@Override
						public void downloadImageDidFinish(String url, String path) {
							BitmapDrawable image = new BitmapDrawable(getResources(), path);
							ImageView imageView = ((ImageView) findViewById(R.id.ivHomePremiumAd));
							// A file that does not decode leaves the image view unchanged, but the
							// panel is still shown and the view still tracked.
							if (image.getBitmap() != null) {
								imageView.setImageDrawable(image);
							}

							getSupportActionBar().hide();
							findViewById(R.id.llHomePremiumAd).setVisibility(View.VISIBLE);
							trackPremiumAd(ad.offerId);
							_wsManager.trackPremiumAdView(_premiumAd);
						}
					});
				} catch (Exception ignored) {
				}
				break;
			}
		}

	}

	@Override
	public void requestDidFailed(String message) {
		super.requestDidFailed(message);
		// No reply will come for the outstanding request, so updateLocation must not wait for it.
		this._operation = null;
	}

	/**
	 * Stores the new coordinates, then blocks the calling thread in 100 ms steps until no request
	 * is pending. This keeps the address request from overwriting another request's tag.
	 */
	@Override
	public void updateLocation(Location location) {
		super.updateLocation(location);

		this._longitude = String.valueOf(location.getLongitude());
		this._latitude = String.valueOf(location.getLatitude());
		this._progress = 66;
		while (this._operation != null) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
		this._operation = Operation.GET_ADDRESS;
		this._wsManager.getAddress(this._latitude, this._longitude);

	}

	@Override
	public void updateLocationFailed(String message) {
		super.updateLocationFailed(message);
		// Zero coordinates mark the location as unknown: the search button restarts location for
		// position 1, and saveBaseFilter stores them as null.
		this._latitude = "0";
		this._longitude = "0";
		this._provinceValues[0] = getString(R.string.unavailableLocation);
		((ArrayAdapter<String>) this._actvProvinces.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Joins every account name that matches the e-mail pattern with "|", so two matches give
	 * "first|second". With no match the result is "".
	 */
	public String getPrimaryAccount() {
		String result = EMPTY;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				if (result.length() > 0) {
					result += "|";
				}
				result += possibleEmail;
			}
		}
		return result;
	}

	/**
	 * Also true before onPostCreate has looked up the list, while _lvFilters is still null.
	 */
	public boolean isLastMode() {
		return this._lvFilters == null || this._lvFilters.getVisibility() == View.VISIBLE;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_home, container, false);
			return rootView;
		}
	}

	/**
	 * Row view cache stored as the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView	txtDescription;
		TextView	txtDate;
	}

	/**
	 * One saved-search row: formatted text, a date string and the filter map replayed on tap.
	 */
	static class Holder {
		Holder(Spanned text, String date, HashMap<String, String> filter) {
			this.text = text;
			this.date = date;
			this.filter = filter;
		}

		Spanned						text;
		String						date;
		HashMap<String, String>		filter;
	}

	private class FilterListAdapter extends ArrayAdapter<Holder> {

		/**
		 * Passes _filtersSrc to the superclass, but the overrides below read the field directly,
		 * so the rows always mirror that list.
		 */
		public FilterListAdapter() {
			super(HomeActivity.this, R.layout.li_filter, R.id.tvDescription, _filtersSrc);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.li_filter, parent, false);
				holder = new ViewHolder();
				holder.txtDescription = (TextView) convertView.findViewById(R.id.tvDescription);
				holder.txtDate = (TextView) convertView.findViewById(R.id.tvDate);
				convertView.setTag(holder);
			} else {
				// A recycled row already carries the ViewHolder from its first inflation.
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtDescription.setText(_filtersSrc.get(position).text);
			holder.txtDate.setText(_filtersSrc.get(position).date);

			return convertView;
		}

		@Override
		public int getCount() {
			int res = 0;
			if (_filtersSrc != null) {
				res = _filtersSrc.size();
			}
			return res;
		}

		@Override
		public Holder getItem(int position) {
			return _filtersSrc.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ac_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The drawer handler sees the item first. Only items it does not consume fall through to
		// the cases below.
		if (!this._leftMenuHandler.onOptionsItemSelected(item) ) {
			int id = item.getItemId();
			switch (id) {
			case android.R.id.home:
				this._leftMenuHandler.openMenu();
				break;
			case R.id.action_advertise:
				// Advertising needs a logged-in user. Without one, login opens with "upload" set
				// to true.
				if (this._app.getCurrentUser() != null) {
					Intent intent = new Intent(this, Upload1Activity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("upload", true);
					startActivity(intent);
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The advertise item appears only once a phone number is set. getPhoneNumber must not
		// return null here, since its length is read.
		menu.findItem(R.id.action_advertise).setVisible(this._app.getPhoneNumber().length() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the budget spinner arrays for the current type and transaction. A property row
	 * "100000,250000" gives codes {"", "100000", "250000"}. The min labels put the budgetMin text
	 * first and format each amount with the currency; the max labels copy them with budgetMax
	 * first. A missing file or key leaves one "indifferent" entry with an empty code.
	 */
	private void loadPriceValues() {
		String currency = this._app.getCurrencyCode();
		String currencyValue = this._app.getCurrency();
		// The type spinner position indexes _propertyCodes, so that array and the spinner entries
		// must line up.
		String property = this._propertyCodes[this._spType.getSelectedItemPosition()];
		String operation = this._transaction;

		Properties _priceProperties = new Properties();
		try {
			InputStream in = getAssets().open(String.format(PRICES_PROPERTIES, currency));
			_priceProperties.load(in);
			in.close();
			String[] _priceValues = _priceProperties.getProperty(String.format(KEY_PRICE_FORMAT, property, operation)).split(",");

			this._budgetCodes = new String[_priceValues.length + 1];
			this._budgetMinValues = new String[_priceValues.length + 1];
			this._budgetMaxValues = new String[_priceValues.length + 1];

			this._budgetCodes[0] = EMPTY;
			this._budgetMinValues[0] = getString(R.string.budgetMin);
			for (int i = 1; i < this._budgetMinValues.length; i++) {
				this._budgetCodes[i] = _priceValues[i - 1];
				// quantityItemFormat receives the amount first and the currency display value
				// second.
				this._budgetMinValues[i] = String.format(getString(R.string.quantityItemFormat), this._budgetCodes[i], currencyValue);
			}
			System.arraycopy(this._budgetMinValues, 0, this._budgetMaxValues, 0, this._budgetMinValues.length);
			this._budgetMaxValues[0] = getString(R.string.budgetMax);

		} catch (Exception ex) {
			this._budgetCodes = new String[] { EMPTY };
			this._budgetMinValues = new String[] { getString(R.string.indifferent) };
			this._budgetMaxValues = new String[] { getString(R.string.indifferent) };
		}
	}

	/**
	 * Builds the surface arrays the same way, but from one file keyed by property code. A row
	 * "50,100" gives codes {"", "50", "100"}, with labels from the surfaceFormat text. Any failure
	 * leaves one "indifferent" entry.
	 */
	private void loadSizeValues() {
		String property = this._propertyCodes[this._spType.getSelectedItemPosition()];

		Properties _surfaceProperties = new Properties();
		try {
			InputStream in = getAssets().open(SURFACE_PROPERTIES);
			_surfaceProperties.load(in);
			in.close();
			// An empty or null property code falls back to the row keyed "undefined".
			if (property == null || property.length() <= 0) {
				property = "undefined";
			}
			String[] _surface = _surfaceProperties.getProperty(property).split(",");

			this._surfaceCodes = new String[_surface.length + 1];
			this._surfaceMinValues = new String[_surface.length + 1];
			this._surfaceMaxValues = new String[_surface.length + 1];

			this._surfaceCodes[0] = EMPTY;
			this._surfaceMinValues[0] = getString(R.string.surfaceMin);
			for (int i = 1; i < this._surfaceMinValues.length; i++) {
				this._surfaceCodes[i] = _surface[i - 1];
				this._surfaceMinValues[i] = String.format(getString(R.string.surfaceFormat), this._surfaceCodes[i]);
			}
			System.arraycopy(this._surfaceMinValues, 0, this._surfaceMaxValues, 0, this._surfaceMinValues.length);
			this._surfaceMinValues[0] = getString(R.string.surfaceMax);

		} catch (Exception ex) {
			this._surfaceCodes = new String[] { EMPTY };
			this._surfaceMinValues = new String[] { getString(R.string.indifferent) };
			this._surfaceMaxValues = new String[] { getString(R.string.indifferent) };
		}

	}

	/**
	 * Code and value arrays come in pairs: spinner position i shows values[i] and saves codes[i].
	 */
	protected String[] _defaultNumberFeatureCodes;
	protected String[] _defaultNumberFeatureValues;
	protected String[] _propertyCodes;
	protected String[] _propertyValues;

	protected String[] _operationCodes;
	protected String[] _operationValues;

	protected String[] _lastUpdateCodes;
	protected String[] _lastUpdateValues;

	protected String[] _developmentStateCodes;
	protected String[] _developmentStateValues;

	protected String[] _parkingConditionsCodes;
	protected String[] _parkingConditionsValues;

	protected String[] _stateCodes;
	protected String[] _stateValues;

	protected String[] _builtStateCodes;
	protected String[] _builtStateValues;

	protected String[] _viewQualityCodes;
	protected String[] _viewQualityValues;

	protected String[] _deliveryStateCodes;
	protected String[] _deliveryStateValues;

	protected String[] _floorHeightMinCodes;
	protected String[] _floorHeightMinValues;

	private Spinner _spLastUpdate;

	private Spinner _spParkingConditions;
	private Spinner _spParkingPlaces;

	private Spinner _spYearBuiltMin;

	private Spinner _spSalon;

	private Spinner _spFloorHeightMin;

	private Spinner _spViewQuality;

	private ImageButton _ddBtCadre;

	private ImageButton _ddBtFeatures;
	private ImageButton _ddBtFeatMore;

	private ImageButton _ddBtState;

	private ImageButton _ddBtOthers;
	private ImageButton _ddBtOthersPhotoVideo;

	private Spinner _spState;
	private Spinner _spBuiltState;
	private Spinner _spDeliveryState;
	private Spinner _spDevelopmentState;

	/**
	 * Fills each code/value pair from resources and builds the year list in code. The save methods
	 * index these arrays by spinner position, so each pair must have matching lengths.
	 */
	private void loadArrays() {

		this._lastUpdateCodes = getResources().getStringArray(R.array.lastUpdateCodes);
		this._parkingConditionsCodes = getResources().getStringArray(R.array.parkingConditionsCodes);
		this._defaultNumberFeatureCodes = getResources().getStringArray(R.array.defaultNumberFeatureCodes);
		this._viewQualityCodes = getResources().getStringArray(R.array.viewQualityCodes);
		this._floorHeightMinCodes = getResources().getStringArray(R.array.floorHeightMinCodes);
		this._developmentStateCodes = getResources().getStringArray(R.array.developmentStateCodes);
		this._stateCodes = getResources().getStringArray(R.array.stateCodes);
		this._builtStateCodes = getResources().getStringArray(R.array.builtStateCodes);
		this._deliveryStateCodes = getResources().getStringArray(R.array.deliveryStateCodes);
		// 101 slots: the "indifferent" entry plus 100 years.
		this._plannedConstructionValues = new String[101];
		this._plannedConstructionCodes = new String[101];
		this._plannedConstructionCodes[0] = "";
		this._plannedConstructionValues[0] = this.getString(R.string.indifferent);
		// Entry 0 is "indifferent" with an empty code. If the current year is Y, entries 1 to 100
		// run from Y-99 to Y.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 100;
		for (int i = 1; i <= 100; i++) {
			this._plannedConstructionCodes[i] = "" + (year + i);
			_plannedConstructionValues[i] = "" + (year + i);
		}

		this._defaultNumberFeatureValues = getResources().getStringArray(R.array.defaultNumberFeatureValues);
		this._lastUpdateValues = getResources().getStringArray(R.array.lastUpdateValues);
		this._parkingConditionsValues = getResources().getStringArray(R.array.parkingConditionsValues);
		this._viewQualityValues = getResources().getStringArray(R.array.viewQualityValues);
		this._floorHeightMinValues = getResources().getStringArray(R.array.floorHeightMinValues);
		this._developmentStateValues = getResources().getStringArray(R.array.developmentStateValues);
		this._stateValues = getResources().getStringArray(R.array.stateValues);
		this._builtStateValues = getResources().getStringArray(R.array.builtStateValues);
		this._deliveryStateValues = getResources().getStringArray(R.array.deliveryStateValues);
		this._propertyValues = getResources().getStringArray(R.array.propertyValues);
	}

	void configureOthers() {
		this._ddBtOthers = (ImageButton) findViewById(R.id.ddBtOthers);
		this._ddBtOthers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each drop-down button toggles its own selected state and its section. Collapsing
				// a section is when its summary is computed and its header coloured, using the
				// selected colour when the summary is non-empty.
				_ddBtOthers.setSelected(!_ddBtOthers.isSelected());
				View ll = findViewById(R.id.llOthers);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
					String text = generateOthersSummary();
					((TextView) findViewById(R.id.tvOthersSummary)).setText(text);
					((TextView) findViewById(R.id.tvOthersOthers)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});

		this._spLastUpdate = (Spinner) findViewById(R.id.spOthersLastUpdate);

		this._ddBtOthersPhotoVideo = (ImageButton) findViewById(R.id.ddBtOthersPhotoVideo);
		this._ddBtOthersPhotoVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_ddBtOthersPhotoVideo.setSelected(!_ddBtOthersPhotoVideo.isSelected());
				View ll1 = findViewById(R.id.llOthersHasPhoto);
				View ll2 = findViewById(R.id.llOthersHasVideo);
				if (ll1.getVisibility() == View.GONE) {
					ll1.setVisibility(View.VISIBLE);
					ll2.setVisibility(View.VISIBLE);
				} else {
					ll1.setVisibility(View.GONE);
					ll2.setVisibility(View.GONE);
					// Joins the photo label, a separator and the video label for whichever boxes
					// are checked. The trailing separator left when only photo is checked is cut.
					String text = EMPTY;
					text += ((CheckBox) findViewById(R.id.cbOthersHasPhoto)).isChecked() ? getString(R.string.photo) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbOthersHasVideo)).isChecked() ? getString(R.string.video) : EMPTY;
					if (text.endsWith(FILTER_DESC_SEPARATOR)) {
						text = text.substring(0, text.length() - 2);
					}
					((TextView) findViewById(R.id.tvOthersPhotoVideoSummary)).setText(text);
					((TextView) findViewById(R.id.tvOthersPhotoVideo)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});
	}

	void configureCadre() {
		this._ddBtCadre = (ImageButton) findViewById(R.id.ddBtCadre);
		this._ddBtCadre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_ddBtCadre.setSelected(!_ddBtCadre.isSelected());
				View ll = findViewById(R.id.llCadre);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
					String text = generateCadreSummary();
					((TextView) findViewById(R.id.tvCadreSummary)).setText(text);
					((TextView) findViewById(R.id.tvCadreCadre)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});

		this._spParkingConditions = (Spinner) findViewById(R.id.spCadreParkingConditions);

		// Amenity rows shown per type: terrain gets gym, golf and tennis; the commercial types get
		// restaurant; industrial gets restaurant and gym; any other type gets pool, spa,
		// playground, gym, golf and tennis. Rows are only ever made visible here, never hidden.
		int[] cadreTerrain = new int[] { R.id.llCadreGym, R.id.llCadreGolf, R.id.llCadreTennis };
		int[] cadreCommercial = new int[] { R.id.llCadreRestaurant };
		int[] cadreIndustrial = new int[] { R.id.llCadreRestaurant, R.id.llCadreGym };
		int[] cadreNonCommercial = new int[] { R.id.llCadreSwimmingPool, R.id.llCadreSpa, R.id.llCadrePlayground, R.id.llCadreGym, R.id.llCadreGolf, R.id.llCadreTennis };

		// Reads the type stored by showFiltersByType; a null type would throw on equals.
		String property = this._filter.get("type");

		if (property.equals("terrain")) {
			for (int i = 0; i < cadreTerrain.length; i++) {
				findViewById(cadreTerrain[i]).setVisibility(View.VISIBLE);
			}
		} else if (property.equals("commercial") || property.equals("fondsCommerce") || property.equals("fondsCommerceCommercial")) {
			for (int i = 0; i < cadreCommercial.length; i++) {
				findViewById(cadreCommercial[i]).setVisibility(View.VISIBLE);
			}
		} else if (property.equals("industrial")) {
			for (int i = 0; i < cadreIndustrial.length; i++) {
				findViewById(cadreIndustrial[i]).setVisibility(View.VISIBLE);
			}
		} else { // by default is non commercial property
			for (int i = 0; i < cadreNonCommercial.length; i++) {
				findViewById(cadreNonCommercial[i]).setVisibility(View.VISIBLE);
			}
		}
	}

	void configureFeatures() {
		this._ddBtFeatures = (ImageButton) findViewById(R.id.ddBtFeature);
		this._ddBtFeatures.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_ddBtFeatures.setSelected(!_ddBtFeatures.isSelected());
				View ll = findViewById(R.id.llFeature);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
					String text = generateFeaturesSummary();
					((TextView) findViewById(R.id.tvFeatSummary)).setText(text);
					((TextView) findViewById(R.id.tvFeature)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});

		this._ddBtFeatMore = (ImageButton) findViewById(R.id.ddBtFeatMore);
		this._ddBtFeatMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v2) {
				_ddBtFeatMore.setSelected(!_ddBtFeatMore.isSelected());
				View ll = findViewById(R.id.llFeatMore);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
					String text = EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatAirConditioning)).isChecked() ? getString(R.string.airConditioning) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHasFurniture)).isChecked() ? getString(R.string.hasFurniture) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHasKitchen)).isChecked() ? getString(R.string.hasKitchen) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHeating)).isChecked() ? getString(R.string.heating) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatStorageSpace)).isChecked() ? getString(R.string.storageSpace) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatTerracesOrBalconies)).isChecked() ? getString(R.string.terracesOrBalconies) + FILTER_DESC_SEPARATOR : EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatUtilityRoom)).isChecked() ? getString(R.string.utilityRoom) + FILTER_DESC_SEPARATOR : EMPTY;
					if (text.endsWith(FILTER_DESC_SEPARATOR)) {
						text = text.substring(0, text.length() - 2);
					}
					if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
						text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH) + "...";
					}
					((TextView) findViewById(R.id.tvFeatMoreSummary)).setText(text);
					((TextView) findViewById(R.id.tvFeatMore)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});
		
		this._spFloorHeightMin = (Spinner) findViewById(R.id.spFeatFloorHeightMin);
		this._spViewQuality = (Spinner) findViewById(R.id.spFeatViewQuality);
		this._spSalon = (Spinner) findViewById(R.id.spFeatNumberOfSalonsMin);
		this._spParkingPlaces = (Spinner) findViewById(R.id.spFeatParkingPlaces);
		
		String property = this._filter.get("type");
		// Terrain and industrial drop the air conditioning, floor height, salons and utility room
		// rows. Terrain also drops the whole "more" header, and industrial the terrace, furniture,
		// kitchen and heating rows.
		if (property.equals("terrain") || property.equals("industrial")) {
			findViewById(R.id.llFeatAirConditioning).setVisibility(View.GONE);
			findViewById(R.id.llFeatFloorHeightMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatNumberOfSalonsMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatUtilityRoom).setVisibility(View.GONE);
			if (property.equals("terrain")) {
				findViewById(R.id.llFeatMoreHeader).setVisibility(View.GONE);
			} else {
				findViewById(R.id.llFeatTerracesOrBalconies).setVisibility(View.GONE);
				findViewById(R.id.llFeatHasFurniture).setVisibility(View.GONE);
				findViewById(R.id.llFeatHasKitchen).setVisibility(View.GONE);
				findViewById(R.id.llFeatHeating).setVisibility(View.GONE);
			}
		} else if (property.equals("internat")) {
			// This type hides the entire feature section.
			findViewById(R.id.llFeatureAll).setVisibility(View.GONE);
		} else if (property.equals("commercial") || property.equals("fondsCommerce") || property.equals("fondsCommerceCommercial") || property.equals("bureau")) {
			// Office types keep the furniture row and the other commercial types lose it. All of
			// them lose the storage, terraces, utility room and salons rows.
			if (!property.equals("bureau")) {
				findViewById(R.id.llFeatHasFurniture).setVisibility(View.GONE);
			}
			findViewById(R.id.llFeatStorageSpace).setVisibility(View.GONE);
			findViewById(R.id.llFeatTerracesOrBalconies).setVisibility(View.GONE);
			findViewById(R.id.llFeatUtilityRoom).setVisibility(View.GONE);
			findViewById(R.id.llFeatNumberOfSalonsMin).setVisibility(View.GONE);
		}
		
		// Separately, industrial loses the view-quality row and terrain the parking-places row.
		if (property.equals("industrial")) {
			findViewById(R.id.llFeatViewQuality).setVisibility(View.GONE);
		}else if(property.equals("terrain")){
			findViewById(R.id.llFeatParkingPlaces).setVisibility(View.GONE);
		}
		
		// The bedroom and bathroom rows here are hidden for every type.
		findViewById(R.id.llFeatBedroomsMin).setVisibility(View.GONE);
		findViewById(R.id.llFeatBathroomsMin).setVisibility(View.GONE);

	}

	protected String generateOthersSummary() {
		String text = EMPTY;

		// Adds the last-update label only when an option past the first is chosen. For example,
		// last update set plus photo checked gives "<lastUpdate>: <choice>, <photo>".
		text += _spLastUpdate.getSelectedItemPosition() >= 1 ? getString(R.string.lastUpdate) + FILTER_SEPARATOR_COLON + _spLastUpdate.getSelectedItem() + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbOthersHasPhoto)).isChecked() ? getString(R.string.photo) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbOthersHasVideo)).isChecked() ? getString(R.string.video) + FILTER_DESC_SEPARATOR : EMPTY;
		// Every piece ends with ", ", so removing the last two characters drops exactly the
		// trailing separator.
		if (text.endsWith(FILTER_DESC_SEPARATOR)) {
			text = text.substring(0, text.length() - 2);
		}

		return text;
	}

	protected String generateStateSummary() {
		String text = EMPTY;

		// Nothing is summarised unless a state past the first is chosen. The sub-spinners and the
		// road, water and sanitation boxes are then appended in that order, and the result is cut
		// to 50 characters plus "...".
		if (this._spState.getSelectedItemPosition() > 0) {
			text += getString(R.string.state) + FILTER_SEPARATOR_COLON + _stateValues[_spState.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			if (this._spBuiltState.getSelectedItemPosition() > 0) {
				text += getString(R.string.built) + FILTER_SEPARATOR_COLON + _builtStateValues[_spBuiltState.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			}
			if (this._spDeliveryState.getSelectedItemPosition() > 0) {
				text += getString(R.string.deliveryState) + FILTER_SEPARATOR_COLON + _deliveryStateValues[_spDeliveryState.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			}
			if (this._spDevelopmentState.getSelectedItemPosition() > 0) {
				text += getString(R.string.developmentState) + FILTER_SEPARATOR_COLON + _developmentStateValues[_spDevelopmentState.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			}
			if (this._spYearBuiltMin.getSelectedItemPosition() > 0) {
				text += getString(R.string.plannedConstructionCompletionMax) + FILTER_SEPARATOR_COLON + _plannedConstructionValues[_spYearBuiltMin.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			}

			text += ((CheckBox) findViewById(R.id.cbStateRoad)).isChecked() ? getString(R.string.road) + FILTER_DESC_SEPARATOR : EMPTY;
			text += ((CheckBox) findViewById(R.id.cbStateWater)).isChecked() ? getString(R.string.water) + FILTER_DESC_SEPARATOR : EMPTY;
			text += ((CheckBox) findViewById(R.id.cbStateSanitation)).isChecked() ? getString(R.string.sanitation) + FILTER_DESC_SEPARATOR : EMPTY;
			if (text.endsWith(FILTER_DESC_SEPARATOR)) {
				text = text.substring(0, text.length() - 2);
			}
			if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
				text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH) + "...";
			}
		}

		return text;
	}

	protected String generateFeaturesSummary() {
		String text = "";

		return text;
	}

	protected String generateCadreSummary() {
		String text = EMPTY;

		text += ((CheckBox) findViewById(R.id.cbCadreCanteen)).isChecked() ? getString(R.string.canteen) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreCoffee)).isChecked() ? getString(R.string.coffee) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreGolf)).isChecked() ? getString(R.string.golf) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreGym)).isChecked() ? getString(R.string.gym) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadrePlayground)).isChecked() ? getString(R.string.playground) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreRestaurant)).isChecked() ? getString(R.string.restaurant) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSecureBuilding)).isChecked() ? getString(R.string.secureBuilding) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSpa)).isChecked() ? getString(R.string.spa) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSwimmingPool)).isChecked() ? getString(R.string.swimmingPool) + FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreTennis)).isChecked() ? getString(R.string.tennis) + FILTER_DESC_SEPARATOR : EMPTY;

		// Parking is appended only for a position above 1, joined to its label with no separator.
		text += this._spParkingConditions.getSelectedItemPosition() > 1 ? getString(R.string.parking) + this._spParkingConditions.getSelectedItem() : EMPTY;

		if (text.endsWith(FILTER_DESC_SEPARATOR)) {
			text = text.substring(0, text.length() - 2);
		}
		// Truncation happens after the trailing separator is removed, so the 50 characters count
		// only real text.
		if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
			text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH) + "...";
		}
		return text;
	}

	private void configureSize() {
		this._spSizeMax = (Spinner) findViewById(R.id.spSizeSizeMax);
		this._spSizeMin = (Spinner) findViewById(R.id.spSizeSizeMin);

		// Adapters are rebuilt from the current surface arrays on every call, so loadSizeValues
		// must run first.
		ArrayAdapter adapterMin = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this._surfaceMinValues);
		adapterMin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this._spSizeMax.setAdapter(adapterMin);

		ArrayAdapter adapterMax = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this._surfaceMaxValues);
		adapterMax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this._spSizeMin.setAdapter(adapterMax);
	}

	private void configurePrix() {
		this._spPriceFrom = (Spinner) findViewById(R.id.spPriceFrom);
		this._spPriceTo = (Spinner) findViewById(R.id.spPriceTo);

		// Same for prices: loadPriceValues must run first, as both the transaction buttons and
		// showFiltersByType do.
		ArrayAdapter adapterMin = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this._budgetMinValues);
		adapterMin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this._spPriceFrom.setAdapter(adapterMin);

		ArrayAdapter adapterMax = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this._budgetMaxValues);
		adapterMax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this._spPriceTo.setAdapter(adapterMax);
	}

	protected String[] _plannedConstructionCodes;
	protected String[] _plannedConstructionValues;

	void configureState() {

		this._ddBtState = (ImageButton) findViewById(R.id.ddBtState);
		this._ddBtState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtState.setSelected(!_ddBtState.isSelected());
				View ll = findViewById(R.id.llState);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
					String text = generateStateSummary();
					((TextView) findViewById(R.id.tvStateSummary)).setText(text);
					((TextView) findViewById(R.id.tvStateState)).setTextColor(getResources().getColor(text.length() > 0 ? R.color.selectedFilter : R.color.unselectedFilter));
				}
			}
		});

		this._spState = (Spinner) findViewById(R.id.spStateState);
		this._spBuiltState = (Spinner) findViewById(R.id.spStatePropertyState);
		this._spDeliveryState = (Spinner) findViewById(R.id.spStateDeliveryState);
		this._spYearBuiltMin = (Spinner) findViewById(R.id.spYearBuiltMin);
		this._spDevelopmentState = (Spinner) findViewById(R.id.spStateDevelopmentState);

		// Terrain shows its own state block and hides the built, plain and construction blocks.
		// Other types get the year list and a state listener.
		if (this._filter.get("type").equals("terrain")) {

			findViewById(R.id.llTerrainState).setVisibility(View.VISIBLE);
			findViewById(R.id.llBuiltStateFilter).setVisibility(View.GONE);
			findViewById(R.id.llPlainStateFilter).setVisibility(View.GONE);
			findViewById(R.id.llConstructionState).setVisibility(View.GONE);
		} else {
			ArrayAdapter adapterPlannedConstruction = new ArrayAdapter<String>(this, R.layout.actv, _plannedConstructionValues);
			this._spYearBuiltMin.setAdapter(adapterPlannedConstruction);

			this._spState.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v, int spinPosition, long id) {
					// State position 0 hides both sub-blocks, 1 shows only the built block, 2 only
					// the plain block. Any higher position leaves them as they were.
					if (spinPosition == 0) {
						findViewById(R.id.llBuiltStateFilter).setVisibility(View.GONE);
						findViewById(R.id.llPlainStateFilter).setVisibility(View.GONE);
					} else if (spinPosition == 1) {
						findViewById(R.id.llBuiltStateFilter).setVisibility(View.VISIBLE);
						findViewById(R.id.llPlainStateFilter).setVisibility(View.GONE);
					} else if (spinPosition == 2) {
						findViewById(R.id.llBuiltStateFilter).setVisibility(View.GONE);
						findViewById(R.id.llPlainStateFilter).setVisibility(View.VISIBLE);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing

				}
			});
		}
	}

	private void saveCadre() {
		// Skipped for type position 0. Each box writes "true" or an empty string, never "false".
		if (this._spType.getSelectedItemPosition() > 0) {
			this._filter.put("canteen", ((CheckBox) findViewById(R.id.cbCadreCanteen)).isChecked() ? "true" : EMPTY);
			this._filter.put("coffee", ((CheckBox) findViewById(R.id.cbCadreCoffee)).isChecked() ? "true" : EMPTY);
			this._filter.put("golfH", ((CheckBox) findViewById(R.id.cbCadreGolf)).isChecked() ? "true" : EMPTY);
			this._filter.put("gymnasiumH", ((CheckBox) findViewById(R.id.cbCadreGym)).isChecked() ? "true" : EMPTY);
			this._filter.put("playground", ((CheckBox) findViewById(R.id.cbCadrePlayground)).isChecked() ? "true" : EMPTY);
			this._filter.put("restaurant", ((CheckBox) findViewById(R.id.cbCadreRestaurant)).isChecked() ? "true" : EMPTY);
			this._filter.put("secureBuilding", ((CheckBox) findViewById(R.id.cbCadreSecureBuilding)).isChecked() ? "true" : EMPTY);
			this._filter.put("spaHammam", ((CheckBox) findViewById(R.id.cbCadreSpa)).isChecked() ? "true" : EMPTY);
			this._filter.put("pool", ((CheckBox) findViewById(R.id.cbCadreSwimmingPool)).isChecked() ? "true" : EMPTY);
			this._filter.put("tennisH", ((CheckBox) findViewById(R.id.cbCadreTennis)).isChecked() ? "true" : EMPTY);
			// A spinner with no selection reports -1, which writes "".
			this._filter.put("parkingConditions", this._spParkingConditions.getSelectedItemPosition() >= 0 ? this._parkingConditionsCodes[this._spParkingConditions.getSelectedItemPosition()] : "");
		}
	}
	
	private void saveFeatures(){
		// Each field may be null, because showFiltersByType nulls the ones absent from the current
		// type block. A null field writes "".
		this._filter.put("furniture", _cbFurniture!=null?(this._cbFurniture.isChecked()?"true":""):"");
		this._filter.put("arranged", _cbArranged!=null?(this._cbArranged.isChecked()?"true":""):"");	
		this._filter.put("bathroomsMin", _spBathroom!=null? (this._spBathroom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spBathroom.getSelectedItemPosition()] : ""):"");
		this._filter.put("bedroms", _spBedroom!=null?(this._spBedroom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spBedroom.getSelectedItemPosition()] : ""):"");
		this._filter.put("roomsMin", _spRoom!=null? (this._spRoom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spRoom.getSelectedItemPosition()] : ""):"");
		this._filter.put("turnover", _spTurnover!=null?(this._spTurnover.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spTurnover.getSelectedItemPosition()] : ""):"");
		this._filter.put("toiletsMin", _spToilet!=null?(this._spToilet.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spToilet.getSelectedItemPosition()] : ""):"");
		
		// For a chosen type, the feature checkbox overwrites the "furniture" value written above,
		// so the feature section wins over the home block.
		if(this._spType.getSelectedItemPosition() > 0){
			this._filter.put("airConditioning", ((CheckBox) findViewById(R.id.cbFeatAirConditioning)).isChecked() ? "true" : "");
			this._filter.put("furniture", ((CheckBox) findViewById(R.id.cbFeatHasFurniture)).isChecked() ? "true" : "");
			this._filter.put("kitchen", ((CheckBox) findViewById(R.id.cbFeatHasKitchen)).isChecked() ? "true" : "");
			this._filter.put("heating", ((CheckBox) findViewById(R.id.cbFeatHeating)).isChecked() ? "true" : "");
			this._filter.put("storageSpace", ((CheckBox) findViewById(R.id.cbFeatStorageSpace)).isChecked() ? "true" : "");
			this._filter.put("terracesOrBalconies", ((CheckBox) findViewById(R.id.cbFeatTerracesOrBalconies)).isChecked() ? "true" : "");
			this._filter.put("utilityRoom", ((CheckBox) findViewById(R.id.cbFeatUtilityRoom)).isChecked() ? "true" : "");
			this._filter.put("floorHeightMin", this._spFloorHeightMin.getSelectedItemPosition() >= 0 ? this._floorHeightMinCodes[this._spFloorHeightMin.getSelectedItemPosition()] : "");
			this._filter.put("salonsMin", this._spSalon.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spSalon.getSelectedItemPosition()] : "");
			this._filter.put("viewQuality", this._spViewQuality.getSelectedItemPosition() >= 0 ? this._viewQualityCodes[this._spViewQuality.getSelectedItemPosition()] : "");
			this._filter.put("parkingPlacesMin", this._spParkingPlaces.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spParkingPlaces.getSelectedItemPosition()] : "");
		}
	}

	private void saveFeaturesReduced(){
		// Same home-block fields as the first half of saveFeatures, without the feature section;
		// this is the variant saveFilter uses.
		this._filter.put("furniture", _cbFurniture!=null?(this._cbFurniture.isChecked()?"true":""):"");
		this._filter.put("arranged", _cbArranged!=null?(this._cbArranged.isChecked()?"true":""):"");	
		this._filter.put("bathroomsMin", _spBathroom!=null? (this._spBathroom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spBathroom.getSelectedItemPosition()] : ""):"");
		this._filter.put("bedroms", _spBedroom!=null?(this._spBedroom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spBedroom.getSelectedItemPosition()] : ""):"");
		this._filter.put("roomsMin", _spRoom!=null? (this._spRoom.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spRoom.getSelectedItemPosition()] : ""):"");
		this._filter.put("turnover", _spTurnover!=null?(this._spTurnover.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spTurnover.getSelectedItemPosition()] : ""):"");
		this._filter.put("toiletsMin", _spToilet!=null?(this._spToilet.getSelectedItemPosition() >= 0 ? this._defaultNumberFeatureCodes[this._spToilet.getSelectedItemPosition()] : ""):"");
	}

	private void saveOthers() {
		if (this._spType.getSelectedItemPosition() > 0) {
			this._filter.put("photo", ((CheckBox) findViewById(R.id.cbOthersHasPhoto)).isChecked() ? "true" : EMPTY);
			this._filter.put("video", ((CheckBox) findViewById(R.id.cbOthersHasVideo)).isChecked() ? "true" : EMPTY);
			// Last update is saved only for a position above 0, so the first entry means no
			// constraint.
			this._filter.put("lastUpdate", this._spLastUpdate.getSelectedItemPosition() > 0?this._lastUpdateCodes[this._spLastUpdate.getSelectedItemPosition()]:EMPTY);
		}
	}

	/**
	 * Only runs for a chosen type. Each spinner's position indexes its code array, and -1 (no
	 * selection) writes "".
	 */
	private void saveState() {
		if (this._spType.getSelectedItemPosition() > 0) {
			this._filter.put("waterT", ((CheckBox) findViewById(R.id.cbStateRoad)).isChecked() ? "true" : EMPTY);
			this._filter.put("roadT", ((CheckBox) findViewById(R.id.cbStateWater)).isChecked() ? "true" : EMPTY);
			this._filter.put("sewerT", ((CheckBox) findViewById(R.id.cbStateSanitation)).isChecked() ? "true" : EMPTY);
			this._filter.put("propertyState", this._spBuiltState.getSelectedItemPosition() >= 0 ? this._builtStateCodes[this._spBuiltState.getSelectedItemPosition()] : "");
			this._filter.put("deliveryState", this._spDeliveryState.getSelectedItemPosition() >= 0 ? this._deliveryStateCodes[this._spDeliveryState.getSelectedItemPosition()] : "");
			this._filter.put("developmentState", this._spDevelopmentState.getSelectedItemPosition() >= 0 ? this._developmentStateCodes[this._spDevelopmentState.getSelectedItemPosition()] : "");
			this._filter.put("constructionState", this._spState.getSelectedItemPosition() >= 0 ? this._stateCodes[this._spState.getSelectedItemPosition()] : "");
			this._filter.put("plannedConstructionCompletionMax", this._spYearBuiltMin.getSelectedItemPosition() >=0 ? this._plannedConstructionCodes[this._spYearBuiltMin.getSelectedItemPosition()] : "");
		}
	}

	private void saveBaseFilter() {
		// A new map each time, seeded by prepareFilter, so values from an earlier search never
		// carry into this one. The "type" set by showFiltersByType is overwritten below with the
		// property code.
		this._filter = new HashMap<String, String>();
		prepareFilter();

		this._filter.put("operation", _transaction);
		this._filter.put("type", this._propertyCodes[this._spType.getSelectedItemPosition()]);
		// Position 0 is the no-limit entry, so min and max are added only for a real choice;
		// otherwise the seeded value stays.
		if (this._spPriceFrom.getSelectedItemPosition() > 0) {
			this._filter.put("min_budget", this._budgetCodes[this._spPriceFrom.getSelectedItemPosition()]);
		}
		if (this._spPriceTo.getSelectedItemPosition() > 0) {
			this._filter.put("max_budget", this._budgetCodes[this._spPriceTo.getSelectedItemPosition()]);
		}
		if (this._spSizeMin.getSelectedItemPosition() > 0) {
			this._filter.put("sizemin", this._surfaceCodes[this._spSizeMin.getSelectedItemPosition()]);
		}
		if (this._spSizeMax.getSelectedItemPosition() > 0) {
			this._filter.put("sizemax", this._surfaceCodes[this._spSizeMax.getSelectedItemPosition()]);
		}
		// Each location position writes its own set of location keys and blanks the others it
		// sets.
		if (this._spLocation.getSelectedItemPosition() == 0) {
			this._filter.put("provinceName", "");
			this._filter.put("province", "");
			this._filter.put("longitude", EMPTY);
			this._filter.put("latitude", EMPTY);
			this._filter.put("address", EMPTY);
			this._filter.put("radius", EMPTY);
			this._filter.put("radiusDesc", EMPTY);
		} else if (this._spLocation.getSelectedItemPosition() == 1) {
			this._filter.put("provinceName", "");
			this._filter.put("province", "");
			// "0" or missing coordinates are stored as null rather than "0".
			this._filter.put("longitude", this._longitude == null || "0".equals( this._longitude )?null:this._longitude );
			this._filter.put("latitude", this._latitude == null || "0".equals( this._latitude )?null:this._latitude );
			this._filter.put("address", this._address);
			// The radius is fixed at "500", and radiusDesc is formatted from that same string.
			String radius = "500";
			this._filter.put("radius", radius);
			this._filter.put("radiusDesc", String.format(getString(R.string.radiusDescription), radius));
		} else if (this._spLocation.getSelectedItemPosition() == 2) {

			// Province -1 gives an empty code and a null name. The quarter code is used only when
			// quarter codes were loaded and the spinner position is below their count.
			this._filter.put("province", (this._provincePosition >= 0 ? this._provinceCodes[this._provincePosition] : EMPTY));
			this._filter.put("quarter", (this._quarterCodes == null || this._quarterCodes.length <= this._spQuarters.getSelectedItemPosition()) ? EMPTY : this._quarterCodes[this._spQuarters.getSelectedItemPosition()]);
			this._filter.put("provinceName", (this._provincePosition >= 0 ? this._provinceValues[this._provincePosition] : null));
			this._filter.put("longitude", EMPTY);
			this._filter.put("latitude", EMPTY);
			this._filter.put("radius", EMPTY);
			this._filter.put("address", EMPTY);
			this._filter.put("radiusDesc", EMPTY);
			this._filter.put("agency", EMPTY);
			this._filter.put("project", EMPTY);
		} else if (this._spLocation.getSelectedItemPosition() == 3) {
			this._filter.put("provinceName", "");
			this._filter.put("province", "");

			this._filter.put("agency", this._spLocation.getSelectedItemPosition() == 3 && this._agencyIndex != -1 ? agencyIds.get(this._agencyIndex) : EMPTY);
			this._filter.put("project", EMPTY);
			this._filter.put("longitude", EMPTY);
			this._filter.put("latitude", EMPTY);
			this._filter.put("address", EMPTY);
		} else if (this._spLocation.getSelectedItemPosition() == 4) {
			this._filter.put("provinceName", "");
			this._filter.put("province", "");
			this._filter.put("agency", EMPTY);
			this._filter.put("project", this._spLocation.getSelectedItemPosition() == 4 && this._projectIndex != -1 ? projectIds.get(this._projectIndex) : EMPTY);
			this._filter.put("longitude", EMPTY);
			this._filter.put("latitude", EMPTY);
			this._filter.put("address", EMPTY);
		}

		// Generated last because it reads type, provinceName, radiusDesc and address from the map
		// filled above.
		this._filter.put("filterSummary", generateFilterSummary());
	}

	private void saveFilter() {
		// Order matters: saveBaseFilter replaces the map, so the feature values must be written
		// after it.
		saveBaseFilter();
		saveFeaturesReduced();
	}

	@SuppressLint("InflateParams")
	private void showFiltersByType(int position) {
		// Stores the display value for this position. configureCadre, configureFeatures and
		// configureState compare it with names such as "terrain".
		this._filter.put("type", this._propertyValues[position]);

		// Positions 1 to 4 share the house block, 5 to 8 each have their own, and any other
		// position clears the block. Every branch sets all seven fields, null for any widget its
		// block lacks, so no field keeps a widget from a removed layout.
		switch (position) {
		case 1:
		case 2:
		case 3:
		case 4:
		{
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			View V = getLayoutInflater().inflate(R.layout.ll_home_house, null);
			vg.removeAllViews();
			vg.addView(V);

			this._spBathroom = null;
			this._spBedroom = (Spinner) V.findViewById(R.id.spHomeBedroomsMin);
			this._spToilet = (Spinner) V.findViewById(R.id.spHomeToiletsMin);
			this._spTurnover = null;
			this._spRoom = null;
			this._cbFurniture = null;
			this._cbArranged = null;

		}
			break;
		case 5:
		{
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			View V = getLayoutInflater().inflate(R.layout.ll_home_bureau, null);
			vg.removeAllViews();
			vg.addView(V);

			this._spBathroom = (Spinner) V.findViewById(R.id.spHomeBathroomsMin);
			this._spBedroom = null;
			this._spToilet = (Spinner) V.findViewById(R.id.spHomeToiletsMin);
			this._spTurnover = null;
			this._spRoom = (Spinner) V.findViewById(R.id.spHomeRoomsMin);
			this._cbFurniture = (CheckBox) V.findViewById(R.id.cbHomeFurniture);
			this._cbArranged = null;

		}
			break;
		case 6:
		{
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			View V = getLayoutInflater().inflate(R.layout.ll_home_commercial, null);
			vg.removeAllViews();
			vg.addView(V);

			this._spBathroom = (Spinner) V.findViewById(R.id.spHomeBathroomsMin);
			this._spBedroom = null;
			this._spToilet = (Spinner) V.findViewById(R.id.spHomeToiletsMin);
			this._spTurnover = null;
			this._spRoom = (Spinner) V.findViewById(R.id.spHomeRoomsMin);
			this._cbFurniture = null;
			this._cbArranged = null;

		}
			break;
		case 7:
		{
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			View V = getLayoutInflater().inflate(R.layout.ll_home_fonds, null);
			vg.removeAllViews();
			vg.addView(V);

			this._spBathroom = (Spinner) V.findViewById(R.id.spHomeBathroomsMin);
			this._spBedroom = (Spinner) V.findViewById(R.id.spHomeBedroomsMin);
			this._spToilet = (Spinner) V.findViewById(R.id.spHomeToiletsMin);
			this._spTurnover = (Spinner) V.findViewById(R.id.spHomeTurnOverMin);
			this._spRoom = (Spinner) V.findViewById(R.id.spHomeRoomsMin);
			this._cbFurniture = (CheckBox) V.findViewById(R.id.cbHomeFurniture);
			// The arranged box is looked up on the activity rather than on V; V is already
			// attached by then, so the search reaches it.
			this._cbArranged = (CheckBox) findViewById(R.id.cbHomeArranged);

		}
			break;
			case 8:
			{
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			View V = getLayoutInflater().inflate(R.layout.ll_home_fonds_com, null);
			vg.removeAllViews();
			vg.addView(V);

			this._spBathroom = (Spinner) V.findViewById(R.id.spHomeBathroomsMin);
			this._spBedroom = (Spinner) V.findViewById(R.id.spHomeBedroomsMin);
			this._spToilet = (Spinner) V.findViewById(R.id.spHomeToiletsMin);
			this._spTurnover = (Spinner) V.findViewById(R.id.spHomeTurnOverMin);
			this._spRoom = (Spinner) V.findViewById(R.id.spHomeRoomsMin);
			this._cbFurniture = (CheckBox) V.findViewById(R.id.cbHomeFurniture);
			this._cbArranged = (CheckBox) findViewById(R.id.cbHomeArranged);
			
			}
				break;
		default: {
			ViewGroup vg = (ViewGroup) findViewById(R.id.vHomeFilters);
			vg.removeAllViews();

			this._spBathroom = null;
			this._spBedroom = null;
			this._spToilet = null;
			this._spTurnover = null;
			this._spRoom = null;
			this._cbFurniture = null;
			this._cbArranged = null;

		}
			break;
		}

		// Price and size lists depend on the property code, so they are reloaded and their
		// spinners rebuilt on every type change.
		loadPriceValues();
		loadSizeValues();
		configureSize();
		configurePrix();

		// Position 0 hides the extra-filters button.
		if (position == 0) {
			_btMoreFilters.setVisibility(View.GONE);
		} else {
			_btMoreFilters.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exact, case-sensitive match where the first index wins, or -1 when nothing matches. Slot 0
	 * holds the address text, so typing that text yields 0, which callers treat as no province.
	 */
	private int getProvincePosition(String string) {
		int result = -1;
		for (int i = 0; i < this._provinceValues.length; i++) {
			if (this._provinceValues[i].equals(string)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same lookup over agency names; agencyNames must already be loaded.
	 */
	private int getAgencyPosition(String string) {
		int result = -1;
		for (int i = 0; i < this.agencyNames.size(); i++) {
			if (this.agencyNames.get(i).equals(string)) {
				result = i;
				break;
			}
		}
		return result;
	}

	private int getProjectPosition(String string) {
		int result = -1;
		for (int i = 0; i < this.projectNames.size(); i++) {
			if (this.projectNames.get(i).equals(string)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Parallel lists filled from the service reply, where index i is one agency or project. null
	 * means not fetched yet, which is how the location listener decides whether to call the
	 * service.
	 */
	List<String>	agencyIds;
	List<String>	agencyNames;
	List<String>	projectIds;
	List<String>	projectNames;

	@SuppressLint("NewApi")
	private void bindAgencies() {
		// Looks the field up by the same view id as _actvAgency. The new adapter and listeners
		// replace any bound earlier.
		final AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.actvHomeAgencies);
		String[] names = new String[this.agencyNames.size()];
		this.agencyNames.toArray(names);
		actv.setAdapter(new ActvAdapter(this, android.R.layout.simple_spinner_item, names));
		actv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				actv.setText(EMPTY + parent.getItemAtPosition(position));
				_agencyIndex = getAgencyPosition(actv.getText().toString());
				// An index of -1 (name not found) is what the search button treats as no agency.
				if (_agencyIndex < 0) {
					((TextView) findViewById(R.id.foreground)).setText(R.string.searchAroundMe);
					_agencyIndex = -1;
				}
			}
		});
		actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			actv.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Only an index that still matches the text survives dismissal. Otherwise the
					// field is cleared, so typed text never stands in for a pick.
					boolean sameSelection = (HomeActivity.this._agencyIndex >= 0 && HomeActivity.this._agencyIndex == getAgencyPosition(actv.getText().toString()));
					if (!sameSelection) {
						// reset autoCompleteTextView
						_agencyIndex = -1;
						actv.setText(EMPTY);
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void bindProjects() {
		final AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.actvHomeProjects);
		String[] names = new String[this.projectNames.size()];
		this.projectNames.toArray(names);
		actv.setAdapter(new ActvAdapter(this, android.R.layout.simple_spinner_item, names));
		actv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				actv.setText(EMPTY + parent.getItemAtPosition(position));
				_projectIndex = getProjectPosition(actv.getText().toString());
				// Same rule as agencies: an index below 0 is stored as -1.
				if (_projectIndex < 0) {
					((TextView) findViewById(R.id.foreground)).setText(R.string.searchAroundMe);
					_projectIndex = -1;
				}
			}
		});
		actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			actv.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
				@Override
				public void onDismiss() {
					boolean sameSelection = _projectIndex >= 0 && _projectIndex == getProjectPosition(actv.getText().toString());
					if (!sameSelection) {
						// reset autoCompleteTextView
						_projectIndex = -1;
						actv.setText(EMPTY);
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Any resolvable package counts as installed; NameNotFoundException is the only not-installed
	 * signal.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		
			// Back first closes an open premium ad panel and restores the action bar. Only with
			// the panel hidden does it leave the screen.
			if (findViewById(R.id.llHomePremiumAd).getVisibility()==View.VISIBLE) {
				findViewById(R.id.llHomePremiumAd).setVisibility(View.GONE);
				getSupportActionBar().show();
			} else {
				super.onBackPressed();
			}
		
	}

	/**
	 * Haversine distance on a sphere of radius R. Since R is in metres, the result is in metres,
	 * and identical points give a = 0 and a distance of 0.
	 */
	protected static double computeDistance2(double lat1, double lon1, double lat2, double lon2) {
		double R = 6381000.0; // metres
		double φ1 = Math.toRadians(lat1);
		double λ1 = Math.toRadians(lon1);
		double φ2 = Math.toRadians(lat2);
		double λ2 = Math.toRadians(lon2);
		double Δφ = φ2 - φ1;
		double Δλ = λ2 - λ1;
		// a is the squared half-chord. atan2 of sqrt(a) and sqrt(1-a) gives the central angle c
		// without the rounding loss acos has near 0.
		double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		double d = R * c;
		return d;
	}

	/**
	 * Identical points give acos(1) = 0. Otherwise the central angle is scaled by 6378E3 and
	 * divided by 1000.
	 */
	protected static double computeDistance(double lat1, double lon1, double lat2, double lon2) {
		// spherical law of cosines, result in km
		return Math.acos(Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.cos(Math.toRadians(lon1) - Math.toRadians(lon2))) * 6378E3 / 1000;
	}

	protected double computeDistance_(double lat1, double lon1, double lat2, double lon2) {
		// equirectangular approximation, result in km
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians(lat1 + lat2) / 2);
		// y is the latitude difference and x the longitude difference scaled by the cosine of the
		// mean latitude, both in radians. Their Euclidean norm times 6378.0 is the result.
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6378.0;
	}

	/**
	 * Vincenty-style iteration on the ellipsoid: lambda is refined until it changes by at most
	 * 1e-12 or 100 passes are spent. Coincident points return 0, non-convergence returns NaN, and
	 * the final distance is divided by 1000.
	 */
	protected double computeDistance_Vincenty(double lat1, double lon1, double lat2, double lon2) {
		double a = 6378137d, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsiod
		double L = Math.toRadians(lon2 - lon1);
		double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
		double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

		double lambda = L, lambdaP, iterLimit = 100;
		double sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM;
		do {
			double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			if (sinSigma == 0)
				return 0; // co-incident points
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;
			cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			if (Double.isNaN(cos2SigmaM))
				cos2SigmaM = 0; // equatorial line: cosSqAlpha=0
			double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
			lambdaP = lambda;
			lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);

		// iterLimit reaches 0 only when all 100 passes ran without converging.
		if (iterLimit == 0)
			return Double.NaN; // formula failed to converge

		// uSq, A and B are series terms of the ellipsoid correction; deltaSigma subtracts that
		// correction from sigma before scaling by b.
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B
				* sinSigma
				* (cos2SigmaM + B / 4
						* (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		double s = b * A * (sigma - deltaSigma) / 1000;
		return s;
	}

	/**
	 * Resolves the province from its current text. No match, or slot 0, resets the position to 0
	 * and hides the quarters. A real province shows the quarter spinner and requests its quarters
	 * under GET_QUARTERS, using the code at the same index.
	 */
	private void bindSelectedProvinceData() {
		this._provincePosition = getProvincePosition(this._actvProvinces.getText().toString());

		if (this._provincePosition <= 0) {
			((TextView) findViewById(R.id.foreground)).setText(R.string.search);
			this._provincePosition = 0;
			this._spQuarters.setVisibility(View.GONE);
		} else {

			// mostrar spinnerBarrio
			this._spQuarters.setVisibility(View.VISIBLE);
			// obtener los quarters
			_operation = Operation.GET_QUARTERS;
			this._provincePosition = getProvincePosition(this._actvProvinces.getText().toString());
			// The reply lands in the GET_QUARTERS branch, which fills the spinner and stores
			// _quarterCodes.
			this._wsManager.getQuarters(HomeActivity.this._provinceCodes[this._provincePosition]);

			((TextView) findViewById(R.id.foreground)).setText(R.string.search);
		}
	}
}
