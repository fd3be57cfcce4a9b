/*
 * Edits a property-search filter that arrives as a string-to-string map in the intent extra
 * "filter" and returns the same map, updated, as the activity result. onCreate sets the layout and
 * adds the placeholder fragment. onPostCreate then reads the map, loads parallel code and label
 * arrays from resources and asset property files, wires a collapsible section for each filter
 * group and restores widget state from the map's values. Choosing a property type reloads the
 * price and surface lists for that type and rebuilds their spinners. The save menu item runs the
 * save methods, which write codes back into the map, and then stores a readable summary under
 * "filterSummary"; web requests are tagged with _operation so requestDidFinishOK can tell which
 * reply it is handling.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;

/**
 * The activity keeps one shared state object, _filter, which is read while the screen is built and
 * written back on save. Most lists come as two arrays of equal length, a code array and a label
 * array, and a spinner's selected position is used as the index into both. Reordering one array
 * without the other, or without the spinner's rows, stores the wrong code for the row the user
 * picked.
 */
@SuppressLint("SimpleDateFormat")
public class FilterActivity extends BaseActivity {

	/**
	 * Subtype codes stored in the "subtypes" entry. In saveSubtype each one sits at the same index
	 * as its check box in a parallel array, so the two lists must keep the same order.
	 */
	private static final String PROPERTY_SUBTYPE_LOFT = "loft";
	private static final String PROPERTY_SUBTYPE_STUDIO = "studio";
	private static final String PROPERTY_SUBTYPE_AGE_RESTRICTED = "ageRestricted";
	private static final String PROPERTY_SUBTYPE_EXCLUSIVE_SOME_CENTERS = "exclusiveSomeCenters";
	private static final String PROPERTY_SUBTYPE_EN_BANDE_VILLA = "enBandeVilla";
	private static final String PROPERTY_SUBTYPE_INDIVIDUELLE_VILLA = "individuelleVilla";
	private static final String PROPERTY_SUBTYPE_JUMELEE_VILLA = "jumeleeVilla";
	private static final String PROPERTY_SUBTYPE_EN_BANDE_MAISON = "enBandeMaison";
	private static final String PROPERTY_SUBTYPE_INDIVIDUELLE_MAISON = "individuelleMaison";
	private static final String PROPERTY_SUBTYPE_EN_BANDE_RIAD = "enBandeRiad";
	private static final String PROPERTY_SUBTYPE_INDIVIDUELLE_RIAD = "individuelleRiad";
	private static final String PROPERTY_SUBTYPE_JUMELLE_RIAD = "jumelleRiad";
	private static final String PROPERTY_SUBTYPE_JUMELLE_MAISON = "jumelleMaison";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_HEALTH = "equipmentHealth";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_COMMERCE = "equipmentCommerce";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_GREEN = "equipmentGreen";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_RELIGION = "equipmentReligion";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_EDUCATION = "equipmentEducation";
	private static final String PROPERTY_SUBTYPE_EQUIPMENT_SPORT = "equipmentSport";
	private static final String PROPERTY_SUBTYPE_ZONE_AGRICOLE = "zoneAgricole";
	private static final String PROPERTY_SUBTYPE_ZONE_ECONOMIC = "zoneEconomic";
	private static final String PROPERTY_SUBTYPE_ZONE_COMMERCIAL = "zoneCommercial";
	private static final String PROPERTY_SUBTYPE_ZONE_TOURISTIC = "zoneTouristic";
	private static final String PROPERTY_SUBTYPE_ZONE_INDUSTRIAL = "zoneIndustrial";
	private static final String PROPERTY_SUBTYPE_ZONE_RESIDENCIAL = "zoneResidencial";
	
	/**
	 * Public, so it can be referenced from outside this class; the other subtype codes here are
	 * private.
	 */
	public static final String PROPERTY_SUBTYPE_APARTMENT = "apartment";
	private static final String PROPERTY_SUBTYPE_DUPLEX = "duplex";
	private static final String PROPERTY_SUBTYPE_PENTHOUSE = "penthouse";

	private static final String PROPERTY_SUBTYPE_INDIVIDUAL = "individual";

	private static final String PROPERTY_SUBTYPE_INTEGRATED = "integrated";

	private static final String PROPERTY_SUBTYPE_GALLERY = "gallery";

	/**
	 * Asset name pattern for price lists. The currency code from the application fills the %s, so
	 * a code "EUR" opens "prices-EUR.properties"; a missing asset ends in the loader's catch
	 * branch.
	 */
	private static final String PRICES_PROPERTIES = "prices-%s.properties";

	/**
	 * Key inside a price asset: the property type, then the operation. A type "villa" with an
	 * operation "rent" looks up "villa-rent", whose value is a comma-separated list of amounts.
	 */
	private static final String KEY_PRICE_FORMAT = "%s-%s";

	/**
	 * Single asset for surfaces, keyed by the property type code alone, each value a
	 * comma-separated list of sizes.
	 */
	private static final String SURFACE_PROPERTIES = "surface.properties";

	/**
	 * Used both to split the asset lists and to join the checked subtype codes. The subtype trim
	 * removes exactly one character, which matches this separator's length.
	 */
	private static final String SUBTYPE_SEPARATOR = ",";

	/**
	 * Upper bound for the full summary. Longer text is cut at this length and "..." is added, so
	 * the stored summary can reach 153 characters.
	 */
	private static final int FILTER_SUMMARY_MAX_LENGTH = 150;

	/**
	 * Follows each section in the full summary, except the subtype part, which goes through its
	 * own format string.
	 */
	private static final String FILTER_SEPARATOR_DOT = ". ";

	private static final String FILTER_SEPARATOR_COLON = ": ";

	/**
	 * Joins items within a section. Every trim of a trailing separator removes two characters, so
	 * changing this separator's length means changing each of those trims as well.
	 */
	private static final String FILTER_DESC_SEPARATOR = ", ";

	/**
	 * Stands for "no value" in the map and in the code arrays; concatenating it with an object
	 * also turns that object into a String.
	 */
	private static final String EMPTY = "";

	/**
	 * Cap on a single section summary: a 60-character text becomes its first 50 characters plus
	 * "...", 53 characters in all.
	 */
	private static final int FILTER_DESCRIPTION_MAX_LENGTH = 50;

	/**
	 * The map received from the intent. Several configure steps call length() on its entries
	 * directly, so entries such as "sizemin", "sizemax", "min_budget", "max_budget", "toiletsMin"
	 * and "roomsMin" must be present, even if empty. Saving overwrites entries in place, and the
	 * same map object is returned to the caller.
	 */
	private HashMap<String, String> _filter;

	/**
	 * Amount codes shared by both price spinners, with index 0 holding the empty "any" code.
	 * loadPriceValues rebuilds them on each type change, and savePrix reads them with a spinner
	 * position as the index.
	 */
	protected String[] _budgetCodes;

	/**
	 * Codes for the built-state spinner, saved under "propertyState"; their labels are in
	 * _builtStateValues.
	 */
	protected String[] _builtStateCodes;

	/**
	 * Delivery-state codes, saved under "deliveryState", with labels in _deliveryStateValues.
	 */
	protected String[] _deliveryStateCodes;

	/**
	 * Development-state codes, saved under "developmentState", with labels in
	 * _developmentStateValues.
	 */
	protected String[] _developmentStateCodes;

	/**
	 * Index into the province arrays for the chosen province. It starts at -1, meaning nothing was
	 * ever picked. The listeners set it to 0 when the text does not match a real province, and
	 * saveWhere treats -1 differently from 0.
	 */
	protected int _provincePosition = -1;

	/**
	 * Province codes; _provinceValues holds the labels, and entry i of one belongs to entry i of
	 * the other.
	 */
	protected String[] _provinceCodes;

	/**
	 * One code list shared by the bedroom, bathroom, toilet, salon and parking-place spinners, so
	 * all of them must list the same rows.
	 */
	protected String[] _defaultNumberFeatureCodes;

	protected String[] _floorHeightMinCodes;

	/**
	 * Last-update codes, saved under "lastUpdate".
	 */
	protected String[] _lastUpdateCodes;

	/**
	 * Parking codes, saved under "parkingConditions".
	 */
	protected String[] _parkingConditionsCodes;

	protected String[] _plannedConstructionCodes;

	/**
	 * Year list for the construction spinner, built in loadArrays rather than read from resources.
	 */
	protected String[] _plannedConstructionValues;

	protected String[] _propertyCodes;

	protected String[] _propertyValues;

	/**
	 * View-quality codes, saved under "viewQuality".
	 */
	protected String[] _viewQualityCodes;

	protected String[] _radiusCodes;

	protected String[] _provinceValues;

	protected String[] _radiusValues;

	protected String[] _surfaceCodes;

	/**
	 * Surface labels for the single-list fallback. The codes in _surfaceCodes are shared by both
	 * size spinners, with index 0 holding the empty code.
	 */
	protected String[] _surfaceValues;

	/**
	 * Labels for the size spinners. They stay null until the type listener calls loadSizeValues,
	 * and configureSize returns early while either one is null.
	 */
	private String[] _surfaceMinValues;

	private String[] _surfaceMaxValues;

	/**
	 * Labels for the price spinners. They stay null until loadPriceValues runs, and configurePrix
	 * returns early while either one is null.
	 */
	private String[] _budgetMinValues;

	private String[] _budgetMaxValues;

	protected String[] _lastUpdateValues;

	protected String[] _viewQualityValues;

	protected String[] _builtStateValues;

	protected String[] _deliveryStateValues;

	protected String[] _defaultNumberFeatureValues;

	protected String[] _floorHeightMinValues;

	protected String[] _developmentStateValues;

	protected String[] _parkingConditionsValues;

	protected String[] _budgetValues;

	/**
	 * Main state codes, saved as "constructionState". The selected row also decides which detail
	 * block is shown.
	 */
	protected String[] _stateCodes;

	protected String[] _stateValues;

	private Spinner _spSizeMin;

	private Spinner _spSizeMax;

	private Spinner _spDeliveryState;

	private Spinner _spBuiltState;

	private Spinner _spLastUpdate;

	private Spinner _spViewQuality;

	private Spinner _spParkingPlaces;

	private Spinner _spSalon;

	private Spinner _spToilet;

	private Spinner _spBathroom;

	private Spinner _spBedroom;

	private Spinner _spFloorHeightMin;

	private Spinner _spParkingConditions;

	private ImageButton _ddBtSubtype;

	private ImageButton _ddBtState;

	private ImageButton _ddBtWhere;

	private ImageButton _ddBtCadre;

	private ImageButton _ddBtFeatures;

	private ImageButton _ddBtPrix;

	private ImageButton _ddBtSurface;

	private ImageButton _ddBtFeatMore;

	private ImageButton _ddBtOthers;

	private ImageButton _ddBtOthersPhotoVideo;

	/**
	 * Type spinner. Its position indexes _propertyCodes and the subtype panel array in the type
	 * listener.
	 */
	private Spinner _spType;

	private TextView _tvRadius;

	private SeekBar _sbRadius;

	/**
	 * Province entry with suggestions. Typing alone never sets a province; only picking an item
	 * from the list does.
	 */
	private AutoCompleteTextView _actvProvinces;

	/**
	 * Quarter spinner. It is shown only while a real province is chosen and is filled by the
	 * quarters reply.
	 */
	private Spinner _spQuarters;

	/**
	 * Codes of the quarters shown in _spQuarters. They are set from a quarters reply and are null
	 * before the first one, which saveWhere checks for.
	 */
	private String[] _quarterCodes;

	private Spinner _spState;

	/**
	 * Which web request is in flight. It is set just before each call so requestDidFinishOK can
	 * route the reply; only the latest request is remembered.
	 */
	private Operation _operation;

	private Spinner _spPrixFrom;

	private Spinner _spPrixTo;

	/**
	 * Address text from the last successful address reply. It keeps its previous value when a
	 * reply fails.
	 */
	private String _address;

	/**
	 * Coordinates as strings. They are first taken from the filter and then replaced by each
	 * location update.
	 */
	private String _latitude;

	private String _longitude;

	private Spinner _spDevelopmentState;

	private Spinner _spYearBuiltMin;

	private String[] _operationCodes;

	private String[] _operationValues;

	/**
	 * Fragment whose only job is to inflate the filter form into the activity's container;
	 * onCreate adds it once.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			View rootView = inflater
					.inflate(R.layout.fr_filter, container, false);
			return rootView;
		}
	}

	/**
	 * Runs after onCreate, once the content view exists, and builds the whole form. Order matters
	 * here. The type spinner and the property codes are fetched before configureFilter, because
	 * configureFeatures indexes _propertyCodes with the type spinner's position. The saved type is
	 * restored only after the type listener is set, so the selection change reaches the listener
	 * and it loads the matching price and surface lists.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Unchecked cast of the serialized extra. Without a "filter" extra the map is null and the
		// following statements throw, so callers must always pass one.
		_filter = (HashMap<String, String>) getIntent().getSerializableExtra(
				"filter");
		// The position of an around-me search, which saveWhere writes back.
		_latitude = _filter.get("latitude");
		_longitude = _filter.get("longitude");
		_spType = (Spinner) findViewById(R.id.spFilterType);
		_actvProvinces = (AutoCompleteTextView) findViewById(R.id.actvFilterProvince);
		// A non-empty latitude marks an around-me search. In that case the province field is
		// hidden; it is shown only when latitude is null or empty.
		_actvProvinces
				.setVisibility(_filter.get("latitude") != null
						&& _filter.get("latitude").length() > 0 ? View.GONE
						: View.VISIBLE);
		// These arrays are read before configureFilter because the configure steps use them.
		_propertyCodes = getResources().getStringArray(R.array.propertyCodes);
		_operationCodes = getResources().getStringArray(R.array.operationCodes);
		_operationValues = getResources()
				.getStringArray(R.array.operationValues);

		configureFilter();

		_actvProvinces
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Done action is consumed. Returning false for other actions
						// leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// Hide keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									_actvProvinces.getWindowToken(), 0);

							return true;
						}
						return false;
					}
				});

		// The dismiss listener exists only from API level 17. On older devices, closing the
		// dropdown leaves whatever text was typed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			_actvProvinces
					.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Clear the field unless it holds a known province
							if (_provincePosition <= 0
									|| _provincePosition != getProvincePosition(_actvProvinces
											.getText().toString())) {
								// Resetting to 0 rather than -1 marks the field as touched.
								// saveWhere will then store entry 0 of the province arrays and
								// blank the coordinates.
								_provincePosition = 0;
								_actvProvinces.setText(EMPTY);
								_spQuarters.setVisibility(View.GONE);
							}
							// The keyboard is hidden on every dismiss, whether or not the text was
							// kept.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									_actvProvinces.getWindowToken(), 0);
						}
					});
		}

		_spQuarters = (Spinner) findViewById(R.id.spFilterQuarter);

		// Runs whenever the type changes, including the restore done by setSelection further down.
		// It swaps the visible subtype panel and rebuilds the price, size and feature sections for
		// the new type.
		_spType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Indexed by type spinner position; position 0 has no subtype panel
				int subtypes[] = new int[] { 0,
						R.id.llSubtype_apartment, R.id.llSubtype_villa,
						R.id.llSubtype_maison, R.id.llSubtype_riad,
						R.id.llSubtype_bureau, R.id.llSubtypeCommercial,
						R.id.llSubtypeFondsCommerce,
						R.id.llSubtypeFondsCommerceCommercial,
						R.id.llSubtype_industrial,
						R.id.llSubtype_internat
				};

				// Index 0 is skipped because it has no panel. Each other panel is shown only if
				// its index matches the selection, so position 2 shows the villa panel and hides
				// the rest. The type spinner's rows must follow this array's order.
				if (_spType != null) {
					for (int i = 1; i < subtypes.length; i++) {
						findViewById(subtypes[i]).setVisibility(
								i == _spType.getSelectedItemPosition() ? View.VISIBLE
										: View.GONE);
					}

				}

				// The two load calls must come first. configurePrix and configureSize read the
				// arrays these calls fill, and they do nothing while those arrays are null.
				loadPriceValues();
				loadSizeValues();

				configurePrix();
				configureSize();
				// configureFeatures hides the feature rows that do not apply to the new type and
				// sets the section's click listeners again.
				configureFeatures();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		_actvProvinces.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		_actvProvinces.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked position belongs to the filtered dropdown, not to the full province
				// array, so the index is found again by matching the chosen text.
				_actvProvinces.setText(EMPTY + parent.getItemAtPosition(position));
				_provincePosition = getProvincePosition(_actvProvinces
						.getText().toString());

				// Index 0 and a failed lookup (-1) both count as no province. In both cases the
				// quarter spinner is hidden and the index is set to 0.
				if (_provincePosition <= 0) {
					_provincePosition = 0;
					_spQuarters.setVisibility(View.GONE);
				}

				else {
					_spQuarters.setVisibility(View.VISIBLE);

					// Set before the request so the reply is handled as quarters.
					_operation = Operation.GET_QUARTERS;
					_provincePosition = getProvincePosition(_actvProvinces
							.getText().toString());
					// The quarters request uses the province code at the same index. Its reply
					// fills the quarter spinner in requestDidFinishOK.
					_wsManager.getQuarters(_provinceCodes[_provincePosition]);
				}

			}
		});

		// The dropdown lists the province labels, whose positions line up with _provinceCodes.
		ArrayAdapter<String> adaptador = new ActvAdapter(this , android.R.layout.simple_spinner_item, _provinceValues);
		adaptador.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		_actvProvinces.setAdapter(adaptador);

		// Selects the spinner row whose code equals the saved type. If none matches, the spinner
		// keeps its current row.
		String type = _filter.get("type");
		for (int i = 0; i < _propertyCodes.length; i++) {
			if (_propertyCodes[i].equals(type)) {
				_spType.setSelection(i, true);
				break;
			}
		}

		// The false argument stops this text change from opening the suggestion list. The index is
		// looked up only for non-empty text, so an empty name leaves it at -1.
		_actvProvinces.setText(_filter.get("provinceName"), false);
		if (_actvProvinces.getText().length() > 0) {
			_provincePosition = getProvincePosition(_actvProvinces.getText()
					.toString());
		}
	}

	/**
	 * Inflates the activity layout. The fragment is added only on a fresh start, because after a
	 * restart the fragment manager restores it, and adding it again would stack a second copy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_filter);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ac_filter, menu);
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving writes everything into _filter and puts the map back into the starting intent
		// under the same key. It then returns that intent as the result and closes the screen.
		// Other items fall through to the default handling.
		if (item.getItemId() == R.id.action_save) {
			saveFilter();
			getIntent().putExtra("filter", _filter);
			setResult(RESULT_OK, getIntent());
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateLocation(Location location) {
		super.updateLocation(location);

		_longitude = String.valueOf(location.getLongitude());
		_latitude = String.valueOf(location.getLatitude());

		_operation = Operation.GET_ADDRESS;
		_wsManager.getAddress(_latitude, _longitude);

		_filter.put("address", _address);
	}

	/**
	 * Identifies the reply being waited for.
	 */
	private enum Operation {
		GET_ADDRESS, GET_QUARTERS,
	}

	/**
	 * loadArrays runs first because the following configure steps read its arrays; for example,
	 * configureState uses the year list. On this first pass configurePrix and configureSize return
	 * early, since their label arrays are built only when the type listener runs.
	 */
	private void configureFilter() {

		loadArrays();

		configureWhere();
		configureSubtypeOptions();
		configureState();
		configureFeatures();
		configureCadre();
		configureOthers();
		configurePrix();
		configureSize();

	}

	/**
	 * Reads the fixed code and label arrays from resources. Each code array lines up index by
	 * index with its label array and with its spinner's rows.
	 */
	private void loadArrays() {

		_lastUpdateCodes = getResources().getStringArray(
				R.array.lastUpdateCodes);
		_parkingConditionsCodes = getResources().getStringArray(
				R.array.parkingConditionsCodes);
		_defaultNumberFeatureCodes = getResources().getStringArray(
				R.array.defaultNumberFeatureCodes);
		_viewQualityCodes = getResources().getStringArray(
				R.array.viewQualityCodes);
		_floorHeightMinCodes = getResources().getStringArray(
				R.array.floorHeightMinCodes);
		_developmentStateCodes = getResources().getStringArray(
				R.array.developmentStateCodes);
		_stateCodes = getResources().getStringArray(R.array.stateCodes);
		_builtStateCodes = getResources().getStringArray(R.array.builtStateCodes);
		_deliveryStateCodes = getResources().getStringArray(
				R.array.deliveryStateCodes);

		// Fills the price and surface code arrays for the type saved in the filter, before the
		// year list is built.
		loadArraysByType();

		// Entry 0 is "indifferent" with an empty code. If the current year is Y, entries 1 to 100
		// run from Y-99 to Y, both as code and label.
		_plannedConstructionValues = new String[100 + 1];
		_plannedConstructionCodes = new String[100 + 1];

		_plannedConstructionCodes[0] = EMPTY;
		_plannedConstructionValues[0] = getString(R.string.indifferent);
		int year = Calendar.getInstance().get(Calendar.YEAR) - 100;

		for (int i = 1; i <= 100; i++) {
			// Concatenating with EMPTY turns the year into a String; the code and the label are
			// the same text.
			_plannedConstructionCodes[i] = EMPTY + (year + i);
			_plannedConstructionValues[i] = EMPTY + (year + i);
		}



		_defaultNumberFeatureValues = getResources().getStringArray(
				R.array.defaultNumberFeatureValues);

		_radiusCodes = getResources().getStringArray(R.array.radiusCodes);
		// Province codes and labels come from one resource pair and must keep the same length and
		// order.
		_provinceCodes = getResources().getStringArray(
				R.array.villeCommuneCodes);

		_lastUpdateValues = getResources().getStringArray(
				R.array.lastUpdateValues);
		_parkingConditionsValues = getResources().getStringArray(
				R.array.parkingConditionsValues);
		_viewQualityValues = getResources().getStringArray(
				R.array.viewQualityValues);
		_floorHeightMinValues = getResources().getStringArray(
				R.array.floorHeightMinValues);
		_developmentStateValues = getResources().getStringArray(
				R.array.developmentStateValues);
		_stateValues = getResources().getStringArray(R.array.stateValues);
		_builtStateValues = getResources().getStringArray(R.array.builtStateValues);
		_deliveryStateValues = getResources().getStringArray(
				R.array.deliveryStateValues);

		_radiusValues = getResources().getStringArray(R.array.radiusValues);

		_provinceValues = getResources()
				.getStringArray(R.array.villeCommuneValues);

	}

	/**
	 * Builds price and surface codes and labels for the type and operation saved in the filter,
	 * not for the spinner's current row. Prices come from the currency's asset and surfaces from
	 * the shared one. Any failure, including a missing asset or key, leaves one "indifferent" row
	 * with an empty code in each list.
	 */
	private void loadArraysByType() {
		String currency = _app.getCurrencyCode();
		String currencyValue = _app.getCurrency();
		String property = _filter.get("type");
		String operation = _filter.get("operation");
		Properties _priceProperties = new Properties();
		Properties _surfaceProperties = new Properties();

		try {
			InputStream in = getAssets().open(
					String.format(PRICES_PROPERTIES, currency));
			_priceProperties.load(in);
			in.close();
			// getProperty returns null for a missing key, and the split on it then throws, which
			// lands in the catch block. A value "100000,200000" gives the codes "", "100000" and
			// "200000", with row 0 labelled indifferent.
			String[] _priceValues = _priceProperties.getProperty(
					String.format(KEY_PRICE_FORMAT, property, operation))
					.split(SUBTYPE_SEPARATOR);

			_budgetCodes = new String[_priceValues.length + 1];
			_budgetValues = new String[_priceValues.length + 1];
			_budgetCodes[0] = EMPTY;
			_budgetValues[0] = getString(R.string.indifferent);

			for (int i = 1; i < _budgetValues.length; i++) {
				_budgetCodes[i] = _priceValues[i - 1];
				// Each label formats the amount and the value from getCurrency with the
				// quantityItemFormat string, while the code keeps the raw amount.
				_budgetValues[i] = String.format(
						getString(R.string.quantityItemFormat),
						_budgetCodes[i], currencyValue);
			}

			in = getAssets().open(SURFACE_PROPERTIES);
			_surfaceProperties.load(in);
			in.close();
			// Surface codes come from the entry keyed by the type alone, for example the key
			// "villa".
			String[] _surface = _surfaceProperties.getProperty(property).split(
					SUBTYPE_SEPARATOR);

			_surfaceCodes = new String[_surface.length + 1];
			_surfaceValues = new String[_surface.length + 1];
			_surfaceCodes[0] = EMPTY;
			_surfaceValues[0] = getString(R.string.indifferent);
			for (int i = 1; i < _surfaceValues.length; i++) {
				_surfaceCodes[i] = _surface[i - 1];
				_surfaceValues[i] = String.format(
						getString(R.string.surfaceFormat), _surfaceCodes[i]);
			}

		} catch (Exception e) {
			// One catch covers both assets. A surface failure after a successful price load
			// therefore also replaces the price lists with the one-row fallback.
			_budgetCodes = new String[] { EMPTY };
			_budgetValues = new String[] { getString(R.string.indifferent) };
			_surfaceCodes = new String[] { EMPTY };
			_surfaceValues = new String[] { getString(R.string.indifferent) };
		}
	}

	private void configureWhere() {
	}

	/**
	 * Looks the size spinners up on each call, since it runs again after every type change.
	 * Nothing else happens until loadSizeValues has built both label arrays.
	 */
	private void configureSize() {

		_spSizeMax = (Spinner) findViewById(R.id.spSizeMax);
		_spSizeMin = (Spinner) findViewById(R.id.spSizeMin);

		if (_surfaceMinValues == null || _surfaceMaxValues == null)
			return;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, _surfaceMinValues);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		_spSizeMax.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, _surfaceMaxValues);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		_spSizeMin.setAdapter(adapter);

		// Restores a saved minimum by finding its code in _surfaceCodes. The matching index is
		// also the spinner row, because labels and codes share indexes. No match leaves the
		// selection unchanged.
		if (_filter.get("sizemin").length() > 0) {
			for (int i = 0; i < _surfaceCodes.length; i++) {
				if (_surfaceCodes[i].equals(_filter.get("sizemin"))) {
					_spSizeMin.setSelection(i, true);
					break;
				}
			}

		}

		if (_filter.get("sizemax").length() > 0) {
			for (int i = 0; i < _surfaceCodes.length; i++) {
				if (_surfaceCodes[i].equals(_filter.get("sizemax"))) {
					_spSizeMax.setSelection(i, true);
					break;
				}
			}

		}
	}

	/**
	 * Follows the same pattern as configureSize, for prices. The spinners are looked up on each
	 * call, the method returns early until loadPriceValues has run, and then the saved bounds are
	 * restored by code.
	 */
	private void configurePrix() {

		_spPrixFrom = (Spinner) findViewById(R.id.spPriceFrom);
		_spPrixTo = (Spinner) findViewById(R.id.spPriceTo);

		if (_budgetMinValues == null || _budgetMaxValues == null)
			return;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, _budgetMinValues);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		_spPrixFrom.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, _budgetMaxValues);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		_spPrixTo.setAdapter(adapter);

		// The loop runs over the label array but compares _budgetCodes; both come from
		// loadPriceValues with the same length. A saved "200000" found at code index 2 selects row
		// 2.
		if (_filter.get("min_budget").length() > 0) {
			for (int i = 0; i < _budgetMinValues.length; i++) {
				if (_budgetCodes[i].equals(_filter.get("min_budget"))) {
					_spPrixFrom.setSelection(i, true);
					break;
				}
			}

		}

		if (_filter.get("max_budget").length() > 0) {
			for (int i = 0; i < _budgetMaxValues.length; i++) {
				if (_budgetCodes[i].equals(_filter.get("max_budget"))) {
					_spPrixTo.setSelection(i, true);
					break;
				}
			}

		}
	}

	/**
	 * Each section uses the same toggle. The arrow button flips its selected state, and the panel
	 * opens if closed or closes if open. Only on closing is the summary rebuilt and the heading
	 * colored as selected when that summary is non-empty.
	 */
	private void configureOthers() {

		_ddBtOthers = (ImageButton) findViewById(R.id.ddBtOthers);
		_ddBtOthers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtOthers.setSelected(!_ddBtOthers.isSelected());

				View ll = findViewById(R.id.llOthers);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);

					// The summary is computed from the widgets, not from the map, so it reflects
					// choices not yet saved.
					String text = generateOthersSummary();
					((TextView) findViewById(R.id.tvOthersSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvOthersOthers))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));
				}
			}
		});

		_spLastUpdate = (Spinner) findViewById(R.id.spOthersLastUpdate);

		_ddBtOthersPhotoVideo = (ImageButton) findViewById(R.id.ddBtOthersPhotoVideo);
		_ddBtOthersPhotoVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtOthersPhotoVideo.setSelected(!_ddBtOthersPhotoVideo
						.isSelected());

				// The photo and video rows open and close together under one button.
				View ll1 = findViewById(R.id.llOthersHasPhoto);
				View ll2 = findViewById(R.id.llOthersHasVideo);
				if (ll1.getVisibility() == View.GONE) {
					ll1.setVisibility(View.VISIBLE);
					ll2.setVisibility(View.VISIBLE);
				} else {
					ll1.setVisibility(View.GONE);
					ll2.setVisibility(View.GONE);

					String text = EMPTY;
					text += ((CheckBox) findViewById(R.id.cbOthersHasPhoto))
							.isChecked() ? getString(R.string.photo) + FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbOthersHasVideo))
							.isChecked() ? getString(R.string.video)
							: EMPTY;

					if (text.endsWith(FILTER_DESC_SEPARATOR)) {
						// Removes the trailing ", " left when only the photo box is checked. With
						// both boxes checked, the text reads "label, label".
						text = text.substring(0, text.length() - 2);
					}

					((TextView) findViewById(R.id.tvOthersPhotoVideoSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvOthersPhotoVideo))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));
				}
			}
		});

	}

	/**
	 * Sets up the amenities section: the toggle handler, the parking spinner, and which amenity
	 * rows are made visible for the saved type.
	 */
	private void configureCadre() {

		// @COMMENT: cadre related UI handling
		_ddBtCadre = (ImageButton) findViewById(R.id.ddBtCadre);
		_ddBtCadre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtCadre.setSelected(!_ddBtCadre.isSelected());
				View ll = findViewById(R.id.llCadre);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);

					String text = generateCadreSummary();
					((TextView) findViewById(R.id.tvCadreSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvCadreCadre))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));
				}
			}
		});
		_spParkingConditions = (Spinner) findViewById(R.id.spCadreParkingConditions);

		// Each array lists the amenity rows shown for one group of types. This method only makes
		// rows visible and never hides any.
		int[] cadreTerrain = new int[] { R.id.llCadreGym, R.id.llCadreGolf,
				R.id.llCadreTennis };
		int[] cadreCommercial = new int[] { R.id.llCadreRestaurant };
		int[] cadreIndustrial = new int[] { R.id.llCadreRestaurant,
				R.id.llCadreGym };
		int[] cadreNonCommercial = new int[] { R.id.llCadreSwimmingPool,
				R.id.llCadreSpa, R.id.llCadrePlayground, R.id.llCadreGym,
				R.id.llCadreGolf, R.id.llCadreTennis };

		// The type comes from the filter map, so the rows shown follow the type at screen start,
		// not later spinner changes. equals is called on it, so the entry must be non-null.
		String property = _filter.get("type");

		if (property.equals("terrain")) {
			for (int i = 0; i < cadreTerrain.length; i++) {
				findViewById(cadreTerrain[i]).setVisibility(View.VISIBLE);
			}
		} else if (property.equals("commercial")
				|| property.equals("fondsCommerce")
				|| property.equals("fondsCommerceCommercial")) {
			for (int i = 0; i < cadreCommercial.length; i++) {
				findViewById(cadreCommercial[i]).setVisibility(View.VISIBLE);
			}
		} else if (property.equals("industrial")) {
			for (int i = 0; i < cadreIndustrial.length; i++) {
				findViewById(cadreIndustrial[i]).setVisibility(View.VISIBLE);
			}
		} else {
			for (int i = 0; i < cadreNonCommercial.length; i++) {
				findViewById(cadreNonCommercial[i]).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Runs at start and after every type change. It replaces the two toggle handlers and looks up
	 * the feature spinners. It then hides the rows that do not apply to the type now selected in
	 * the spinner and restores the saved toilet and bedroom minima.
	 */
	private void configureFeatures() {

		// @COMMENT: features related UI handling
		_ddBtFeatures = (ImageButton) findViewById(R.id.ddBtFeature);
		_ddBtFeatures.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtFeatures.setSelected(!_ddBtFeatures.isSelected());
				View ll = findViewById(R.id.llFeature);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);

					String text = generateFeaturesSummary();
					((TextView) findViewById(R.id.tvFeatSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvFeature))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));
				}
			}
		});

		_ddBtFeatMore = (ImageButton) findViewById(R.id.ddBtFeatMore);
		_ddBtFeatMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtFeatMore.setSelected(!_ddBtFeatMore.isSelected());
				View ll = findViewById(R.id.llFeatMore);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);

					String text = EMPTY;
					// The extra-features summary is built inline from seven boxes, each adding its
					// label and ", ". The text is then trimmed and capped at 50 characters.
					text += ((CheckBox) findViewById(R.id.cbFeatAirConditioning))
							.isChecked() ? getString(R.string.airConditioning)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHasFurniture))
							.isChecked() ? getString(R.string.hasFurniture)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHasKitchen))
							.isChecked() ? getString(R.string.hasKitchen)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatHeating))
							.isChecked() ? getString(R.string.heating)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatStorageSpace))
							.isChecked() ? getString(R.string.storageSpace)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatTerracesOrBalconies))
							.isChecked() ? getString(R.string.terracesOrBalconies)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;
					text += ((CheckBox) findViewById(R.id.cbFeatUtilityRoom))
							.isChecked() ? getString(R.string.utilityRoom)
							+ FILTER_DESC_SEPARATOR
							: EMPTY;

					if (text.endsWith(FILTER_DESC_SEPARATOR)) {
						text = text.substring(0, text.length() - 2);
					}

					if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
						text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH)
								+ "...";
					}

					((TextView) findViewById(R.id.tvFeatMoreSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvFeatMore))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));

				}
			}
		});

		_spFloorHeightMin = (Spinner) findViewById(R.id.spFeatFloorHeightMin);
		_spViewQuality = (Spinner) findViewById(R.id.spFeatViewQuality);

		// @COMMENT: number of bedroom
		_spBedroom = (Spinner) findViewById(R.id.spFeatBedroomsMin);

		// @COMMENT: number of bathroom
		_spBathroom = (Spinner) findViewById(R.id.spFeatBathroomsMin);

		// @COMMENT: number of toilet
		_spToilet = (Spinner) findViewById(R.id.spFeatToiletsMin);

		// @COMMENT: number of salons
		_spSalon = (Spinner) findViewById(R.id.spFeatNumberOfSalonsMin);

		// @COMMENT: number of parking places
		_spParkingPlaces = (Spinner) findViewById(R.id.spFeatParkingPlaces);

		// Unlike configureCadre, this reads the type from the type spinner, so it follows type
		// changes.
		String property = _propertyCodes[_spType.getSelectedItemPosition()];
		// Terrain and industrial share six hidden rows. Terrain also hides the whole
		// extra-features header, while industrial hides four more rows one by one.
		if (property.equals("terrain") || property.equals("industrial")) {
			findViewById(R.id.llFeatAirConditioning).setVisibility(View.GONE);
			findViewById(R.id.llFeatBathroomsMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatBedroomsMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatFloorHeightMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatNumberOfSalonsMin).setVisibility(View.GONE);
			findViewById(R.id.llFeatUtilityRoom).setVisibility(View.GONE);

			if (property.equals("terrain"))
				findViewById(R.id.llFeatMoreHeader).setVisibility(View.GONE);
			else {
				findViewById(R.id.llFeatTerracesOrBalconies).setVisibility(
						View.GONE);
				findViewById(R.id.llFeatHasFurniture)
						.setVisibility(View.GONE);
				findViewById(R.id.llFeatHasKitchen).setVisibility(View.GONE);
				findViewById(R.id.llFeatHeating).setVisibility(View.GONE);
			}
		} else if (property.equals("internat")) {
			// For "internat" the whole feature block is hidden.
			findViewById(R.id.llFeatureAll).setVisibility(View.GONE);
		} else if (property.equals("commercial")
				|| property.equals("fondsCommerce")
				|| property.equals("fondsCommerceCommercial")
				|| property.equals("bureau")) {
			// The commercial group hides the furniture row except for "bureau", and it relabels
			// the bedroom row with the rooms label.
			if (!property.equals("bureau")) {
				findViewById(R.id.llFeatHasFurniture).setVisibility(View.GONE);
			}
			findViewById(R.id.llFeatStorageSpace).setVisibility(View.GONE);
			findViewById(R.id.llFeatTerracesOrBalconies).setVisibility(
					View.GONE);

			((TextView) findViewById(R.id.tvFeatBedroomsMin))
					.setText(R.string.roomsMin);
			findViewById(R.id.llFeatUtilityRoom).setVisibility(View.GONE);
			findViewById(R.id.llFeatNumberOfSalonsMin).setVisibility(View.GONE);
		}

		if (property.equals("industrial")) {
			findViewById(R.id.llFeatViewQuality)
					.setVisibility(View.GONE);
		} else if (property.equals("terrain")) {
			findViewById(R.id.llFeatParkingPlaces).setVisibility(
					View.GONE);
		}

		// Finds the saved code's index in _defaultNumberFeatureCodes and selects that row. This
		// relies on the spinner rows following the same order as the code array.
		if (_filter.get("toiletsMin").length() > 0) {
			_spToilet.setSelection(
					java.util.Arrays.asList(_defaultNumberFeatureCodes).indexOf(_filter.get("toiletsMin")), true);
		}

		if (_filter.get("roomsMin").length() > 0) {
			_spBedroom.setSelection(
					java.util.Arrays.asList(_defaultNumberFeatureCodes).indexOf(_filter.get("roomsMin")), true);
		}

	}

	/**
	 * The subtype toggle differs from the others: its summary is refreshed on every click, on
	 * opening as well as closing.
	 */
	private void configureSubtypeOptions() {

		_ddBtSubtype = (ImageButton) findViewById(R.id.ddBtSubtype);
		_ddBtSubtype.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtSubtype.setSelected(!_ddBtSubtype.isSelected());
				View ll = findViewById(R.id.llSubtype);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
				}

				String subtype = generateSubtypeSummary();
				((TextView) findViewById(R.id.tvSubtypeSummary))
						.setText(subtype);

				((TextView) findViewById(R.id.tvSubtype))
						.setTextColor(getResources()
								.getColor(
										subtype.length() > 0 ? R.color.selectedFilter
												: R.color.unselectedFilter));
			}
		});

		// Shows the panel for the saved type; a null or empty type shows none.
		String property = _filter.get("type");
		if (property != null && property.length() > 0) {
			configureSubtypeVisibility(property);
		}

	}

	/**
	 * Makes one subtype panel visible by type code; unknown codes change nothing. Hiding the other
	 * panels is left to the type listener.
	 */
	private void configureSubtypeVisibility(String property) {

		if (property.equals("apartment")) {
			findViewById(R.id.llSubtype_apartment).setVisibility(View.VISIBLE);
		} else if (property.equals("villa")) {
			findViewById(R.id.llSubtype_villa).setVisibility(View.VISIBLE);
		} else if (property.equals("maison")) {
			findViewById(R.id.llSubtype_maison).setVisibility(View.VISIBLE);
		} else if (property.equals("riad")) {
			findViewById(R.id.llSubtype_riad).setVisibility(View.VISIBLE);
		} else if (property.equals("internat")) {
			findViewById(R.id.llSubtype_internat).setVisibility(View.VISIBLE);
		} else if (property.equals("bureau")) {
			findViewById(R.id.llSubtype_bureau).setVisibility(View.VISIBLE);
		} else if (property.equals("commercial")) {
			findViewById(R.id.llSubtypeCommercial).setVisibility(View.VISIBLE);
		} else if (property.equals("fondsCommerce")) {
			findViewById(R.id.llSubtypeFondsCommerce)
					.setVisibility(View.VISIBLE);
		} else if (property.equals("fondsCommerceCommercial")) {
			findViewById(R.id.llSubtypeFondsCommerceCommercial).setVisibility(
					View.VISIBLE);
		} else if (property.equals("industrial")) {
			findViewById(R.id.llSubtype_industrial).setVisibility(View.VISIBLE);
		} else if (property.equals("terrain")) {
			findViewById(R.id.llSubtype_terrain).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up the state section. For terrain only the terrain state block is shown. For every
	 * other type, the year spinner gets its list and the state spinner decides which detail block
	 * is visible.
	 */
	private void configureState() {

		_ddBtState = (ImageButton) findViewById(R.id.ddBtState);
		_ddBtState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_ddBtState.setSelected(!_ddBtState.isSelected());
				View ll = findViewById(R.id.llState);
				if (ll.getVisibility() == View.GONE) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);

					String text = generateStateSummary();
					((TextView) findViewById(R.id.tvStateSummary))
							.setText(text);

					((TextView) findViewById(R.id.tvStateState))
							.setTextColor(getResources()
									.getColor(
											text.length() > 0 ? R.color.selectedFilter
													: R.color.unselectedFilter));
				}
			}
		});

		// The spinners are looked up for every type, because saveState and generateStateSummary
		// read them whatever the type.
		_spState = (Spinner) findViewById(R.id.spStateState);
		_spBuiltState = (Spinner) findViewById(R.id.spStatePropertyState);
		_spDeliveryState = (Spinner) findViewById(R.id.spStateDeliveryState);
		_spYearBuiltMin = (Spinner) findViewById(R.id.spYearBuiltMin);
		_spDevelopmentState = (Spinner) findViewById(R.id.spStateDevelopmentState);

		String property = _filter.get("type");
		// equals is called on the filter's type, so the entry must be present here too.
		if (property.equals("terrain")) {
			findViewById(R.id.llTerrainState).setVisibility(View.VISIBLE);
			findViewById(R.id.llBuiltStateFilter).setVisibility(View.GONE);
			findViewById(R.id.llPlainStateFilter).setVisibility(View.GONE);
			findViewById(R.id.llConstructionState).setVisibility(View.GONE);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					_plannedConstructionValues);
			// The year spinner lists "indifferent" first and then the hundred years, in the same
			// rows as _plannedConstructionCodes.
			_spYearBuiltMin.setAdapter(adapter);

			// Row 0 hides both detail blocks, row 1 shows the built block and row 2 shows the
			// plain block. Any other row leaves them as they are.
			_spState.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v,
						int spinPosition, long id) {

					switch (spinPosition) {
					case 0:
						findViewById(R.id.llBuiltStateFilter).setVisibility(
								View.GONE);
						findViewById(R.id.llPlainStateFilter).setVisibility(
								View.GONE);
						break;

					case 1:
						findViewById(R.id.llBuiltStateFilter).setVisibility(
								View.VISIBLE);
						findViewById(R.id.llPlainStateFilter).setVisibility(
								View.GONE);
						break;

					case 2:
						findViewById(R.id.llBuiltStateFilter).setVisibility(
								View.GONE);
						findViewById(R.id.llPlainStateFilter).setVisibility(
								View.VISIBLE);
						break;

					default:
						break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});
		}

	}

	/**
	 * Returns the localized labels of the checked subtype boxes, joined by ", ". For example, two
	 * checked boxes give "A, B". The type is read from the type spinner, so the summary follows
	 * the panel shown. Unknown types give an empty string.
	 */
	protected String generateSubtypeSummary() {
		String subtype = EMPTY;

		String property = _propertyCodes[_spType.getSelectedItemPosition()];
		int[] res = null;
		int[] labels = null;

		// A null "type" would throw here, so the filter must carry a type. Each res array is
		// parallel to its labels array, and label i belongs to box i.
		if (property.equals("terrain")) {
			res = new int[] { R.id.cbSubTerEquipmentCommerce,
					R.id.cbSubTerEquipmentEducation, R.id.cbSubTerEquipmentGreen,
					R.id.cbSubTerEquipmentHealth, R.id.cbSubTerEquipmentReligion,
					R.id.cbSubTerEquipmentSport, R.id.cbSubTerTouristic,
					R.id.cbSubTerZoneAgricole, R.id.cbSubTerZoneCommercial,
					R.id.cbSubTerZoneEconomic, R.id.cbSubTerZoneIndustrial,
					R.id.cbSubTerZoneResidencial };
			labels = new int[] { R.string.equipmentCommerce, R.string.equipmentEducation,
					R.string.equipmentGreen, R.string.equipmentHealth,
					R.string.equipmentReligion, R.string.equipmentSport,
					R.string.zoneTouristic, R.string.zoneAgricole, R.string.zoneCommercial,
					R.string.zoneEconomic, R.string.zoneIndustrial,
					R.string.zoneResidencial };

		} else if (property.equals("apartment")) {
			res = new int[] { R.id.cbSubAppAppartement,
					R.id.cbSubAppDuplex,
					R.id.cbSubAppLoft,
					R.id.cbSubAppPenthouse,
					R.id.cbSubAppStudio };

			labels = new int[] { R.string.apartment,
					R.string.duplex,
					R.string.loft,
					R.string.penthouse,
					R.string.studio
					};
		} else if (property.equals("villa")) {
			res = new int[] { R.id.cbSubVilEnBandeVilla,
					R.id.cbSubVilIndividuelleVilla,
					R.id.cbSubVilJumeleeVilla };
			labels = new int[] { R.string.enBandeVilla,
					R.string.individuelleVilla,
					R.string.jumeleeVilla
			};

		} else if (property.equals("maison")) {
			res = new int[] { R.id.cbSubManEnBandeMaison,
					R.id.cbSubManIndividuelleMaison,
					R.id.cbSubManJumeleeMaison };
			labels = new int[] { R.string.enBandeMaison,
					R.string.individuelleMaison,
					R.string.jumelleMaison
			};

		} else if (property.equals("riad")) {
			res = new int[] { R.id.cbSubRiadEnBandeRiad,
					R.id.cbSubRiadIndividuelleRiad,
					R.id.cbSubRiadJumeleeRiad };
			labels = new int[] { R.string.enBandeRiad,
					R.string.individuelleRiad,
					R.string.jumelleRiad
			};

		} else if (property.equals("internat")) {
			res = new int[] {
					R.id.cbSubIntAgeRestricted,
					R.id.cbSubIntExclusiveSomeCenters
			};
			labels = new int[] {
					R.string.ageRestricted,
					R.string.exclusiveSomeCenters
			};
		} else if (property.equals("bureau")) {
			res = new int[] { R.id.cbSubBurAvecCloisons,
					R.id.cbSubBurSansCloisons };
			labels = new int[] { R.string.avecCloisons,
					R.string.sansCloisons
			};

		} else if (property.equals("industrial")) {
			res = new int[] { R.id.cbSubIndFirstClass,
					R.id.cbSubIndSecondClass,
					R.id.cbSubIndNoClass,
					R.id.cbSubIndUnknow, };
			labels = new int[] { R.string.firstClass,
					R.string.secondClass,
					R.string.NoClass,
					R.string.unknown
			};

		} else if (property.equals("commercial")) {
			res = new int[] { R.id.cbSubComGallery,
					R.id.cbSubComIndividual, R.id.cbSubComIntergated };
			labels = new int[] { R.string.gallery,
					R.string.individual,
					R.string.intergated
			};

		} else if (property.equals("fondsCommerce")) {
			// Must keep the same length and order as the labels array below. It must also match
			// the check boxes listed for this type in saveSubtype, whose codes come from a
			// resource array.
			res = new int[] {
					R.id.cbSubFondsAppliances,
					R.id.cbSubFondsPhoto,
					R.id.cbSubFondsAdvertisingAgency,
					R.id.cbSubFondsAmbulances,
					R.id.cbSubFondsAntiquities,
					R.id.cbSubFondsApplianceRepair,
					R.id.cbSubFondsAquariumOiserllerie,
					R.id.cbSubFondsArtGallery,
					R.id.cbSubFondsArticlesAndItemsOfCamping,
					R.id.cbSubFondsArticlesAndSubjectToSurf,
					R.id.cbSubFondsBakery,
					R.id.cbSubFondsBarsAndTaverns,
					R.id.cbSubFondsBasketry,
					R.id.cbSubFondsBathhouse,
					R.id.cbSubFondsBazaar,
					R.id.cbSubFondsBoating,
					R.id.cbSubFondsBoatsAndEquipment,
					R.id.cbSubFondsBoilerMaking,
					R.id.cbSubFondsBooksStationeryNewspapers,
					R.id.cbSubFondsBrocante,
					R.id.cbSubFondsButchery,
					R.id.cbSubFondsCabinetryAndWoodworking,
					R.id.cbSubFondsCamping,
					R.id.cbSubFondsCarRental,
					R.id.cbSubFondsCarterieGadgetsM,
					R.id.cbSubFondsCenterThinning,
					R.id.cbSubFondsCheeseSpecialties,
					R.id.cbSubFondsChildrenSClothing,
					R.id.cbSubFondsCleaningGuard,
					R.id.cbSubFondsCleaningProductsColorHousehold,
					R.id.cbSubFondsClothing,
					R.id.cbSubFondsComputers,
					R.id.cbSubFondsConfectionery,
					R.id.cbSubFondsCreperie,
					R.id.cbSubFondsCroissanterieBriocherie,
					R.id.cbSubFondsDanceStudio,
					R.id.cbSubFondsDelicatessen,
					R.id.cbSubFondsDenturesLaboratory,
					R.id.cbSubFondsDiscount,
					R.id.cbSubFondsDiscountStore,
					R.id.cbSubFondsDiy,
					R.id.cbSubFondsDiyToolsAndGarden,
					R.id.cbSubFondsDogGrooming,
					R.id.cbSubFondsDrivingSchool,
					R.id.cbSubFondsElectricCar,
					R.id.cbSubFondsFabrics,
					R.id.cbSubFondsFastFoodRestaurant,
					R.id.cbSubFondsFireplacesSalesAndInstallation,
					R.id.cbSubFondsFish,
					R.id.cbSubFondsFitnessCentre,
					R.id.cbSubFondsFlorist,
					R.id.cbSubFondsFoodAndDrinks,
					R.id.cbSubFondsFrozenProductSales,
					R.id.cbSubFondsFruitsAndVegetables,
					R.id.cbSubFondsFurniture,
					R.id.cbSubFondsFurnitureDecorationAndAccessories,
					R.id.cbSubFondsFurnitureSale,
					R.id.cbSubFondsGamesToysAndHobbys,
					R.id.cbSubFondsGeneralElectric,
					R.id.cbSubFondsGiftsAndSouvenir,
					R.id.cbSubFondsGlassPorcelainTiled,
					R.id.cbSubFondsGoldsmithCrystal,
					R.id.cbSubFondsGrains,
					R.id.cbSubFondsGunsmith,
					R.id.cbSubFondsHairdressingSalon,
					R.id.cbSubFondsHardware,
					R.id.cbSubFondsHatShop,
					R.id.cbSubFondsHerbalism,
					R.id.cbSubFondsHiFiTvRadioVideo,
					R.id.cbSubFondsHosieryLingerie,
					R.id.cbSubFondsIndustrialLaundry,
					R.id.cbSubFondsJewelery,
					R.id.cbSubFondsJewelleryStore,
					R.id.cbSubFondsJournalsNewspapersAndTobacco,
					R.id.cbSubFondsKitchensSale,
					R.id.cbSubFondsLaundromat,
					R.id.cbSubFondsLeatherAndFur,
					R.id.cbSubFondsLibrairieEdition,
					R.id.cbSubFondsLightingSale,
					R.id.cbSubFondsLocksmithElectricity,
					R.id.cbSubFondsLocksmithMinuteHeel,
					R.id.cbSubFondsLuxuryClothing,
					R.id.cbSubFondsMarbleAndMorticians,
					R.id.cbSubFondsMarriageAgencies,
					R.id.cbSubFondsMasonryCoverage,
					R.id.cbSubFondsMechanicalEngineering,
					R.id.cbSubFondsMedicalDevices,
					R.id.cbSubFondsMedicalLaboratory,
					R.id.cbSubFondsMoroccanPastry,
					R.id.cbSubFondsMusic,
					R.id.cbSubFondsMusicalInstruments,
					R.id.cbSubFondsOfficeSupplies,
					R.id.cbSubFondsOptical,
					R.id.cbSubFondsOtherRestaurantsAndDrinkingPlaces,
					R.id.cbSubFondsPaintingDecoratingGlazing,
					R.id.cbSubFondsPaintingWallpaper,
					R.id.cbSubFondsPastry,
					R.id.cbSubFondsPerfumeAndAesthetics,
					R.id.cbSubFondsPet,
					R.id.cbSubFondsPharmacyDrogerie,
					R.id.cbSubFondsPhoneCenterInternetCafe,
					R.id.cbSubFondsPhotoStudioPhotographerAndPhotocopies,
					R.id.cbSubFondsPlumbingHeatingHealth,
					R.id.cbSubFondsPreparedMealsCatering,
					R.id.cbSubFondsPressingMasbana,
					R.id.cbSubFondsPrinting,
					R.id.cbSubFondsPropertyManagers,
					R.id.cbSubFondsProtectionSecurityAlarm,
					R.id.cbSubFondsReadyToWear,
					R.id.cbSubFondsRecordingStudio,
					R.id.cbSubFondsRepairBicyclesAndMotorcycles,
					R.id.cbSubFondsReprographicsDrawPlans,
					R.id.cbSubFondsRestaurants,
					R.id.cbSubFondsRoadHaulage,
					R.id.cbSubFondsRoastingCoffee,
					R.id.cbSubFondsRoundBikesSale,
					R.id.cbSubFondsSaleAndRentalOfCdsVideosDvd,
					R.id.cbSubFondsSaleOfVehiclesAndAccessories,
					R.id.cbSubFondsServiceStations,
					R.id.cbSubFondsShoe,
					R.id.cbSubFondsShoes,
					R.id.cbSubFondsSportingGoods,
					R.id.cbSubFondsStationery,
					R.id.cbSubFondsSupermarketFood,
					R.id.cbSubFondsSupermarkets,
					R.id.cbSubFondsTableware,
					R.id.cbSubFondsTackle,
					R.id.cbSubFondsTearoom,
					R.id.cbSubFondsTechnicalTrainingCentre,
					R.id.cbSubFondsTelematics,
					R.id.cbSubFondsTelevisionSalesAndRepair,
					R.id.cbSubFondsTiles,
					R.id.cbSubFondsTravelAgencies,
					R.id.cbSubFondsUpholstery,
					R.id.cbSubFondsVariousTradeDetails,
					R.id.cbSubFondsVideoClub,
					R.id.cbSubFondsWindsurfing,
					R.id.cbSubFondsWineCellar,
					R.id.cbSubFondsWoodCoalFuel,
					R.id.cbSubFondsCarAccessories,
					R.id.cbSubFondsTouristHotel
			};
			labels = new int[] {
					R.string.appliances,
					R.string.photo,
					R.string.advertisingAgency,
					R.string.ambulances,
					R.string.antiquities,
					R.string.applianceRepair,
					R.string.aquariumOiserllerie,
					R.string.artGallery,
					R.string.articlesAndItemsOfCamping,
					R.string.articlesAndSubjectToSurf,
					R.string.bakery,
					R.string.barsAndTaverns,
					R.string.basketry,
					R.string.bathhouse,
					R.string.bazaar,
					R.string.boating,
					R.string.boatsAndEquipment,
					R.string.boilerMaking,
					R.string.booksStationeryNewspapers,
					R.string.brocante,
					R.string.butchery,
					R.string.cabinetryAndWoodworking,
					R.string.camping,
					R.string.carRental,
					R.string.carterieGadgetsM,
					R.string.centerThinning,
					R.string.cheeseSpecialties,
					R.string.childrenSClothing,
					R.string.cleaningGuard,
					R.string.cleaningProductsColorHousehold,
					R.string.clothing,
					R.string.computers,
					R.string.confectionery,
					R.string.creperie,
					R.string.croissanterieBriocherie,
					R.string.danceStudio,
					R.string.delicatessen,
					R.string.denturesLaboratory,
					R.string.discount,
					R.string.discountStore,
					R.string.diy,
					R.string.diyToolsAndGarden,
					R.string.dogGrooming,
					R.string.drivingSchool,
					R.string.electricCar,
					R.string.fabrics,
					R.string.fastFoodRestaurant,
					R.string.fireplacesSalesAndInstallation,
					R.string.fish,
					R.string.fitnessCentre,
					R.string.florist,
					R.string.foodAndDrinks,
					R.string.frozenProductSales,
					R.string.fruitsAndVegetables,
					R.string.furniture,
					R.string.furnitureDecorationAndAccessories,
					R.string.furnitureSale,
					R.string.gamesToysAndHobbys,
					R.string.generalElectric,
					R.string.giftsAndSouvenir,
					R.string.glassPorcelainTiled,
					R.string.goldsmithCrystal,
					R.string.grains,
					R.string.gunsmith,
					R.string.hairdressingSalon,
					R.string.hardware,
					R.string.hatShop,
					R.string.herbalism,
					R.string.hiFiTvRadioVideo,
					R.string.hosieryLingerie,
					R.string.industrialLaundry,
					R.string.jewelery,
					R.string.jewelleryStore,
					R.string.journalsNewspapersAndTobacco,
					R.string.kitchensSale,
					R.string.laundromat,
					R.string.leatherAndFur,
					R.string.librairieEdition,
					R.string.lightingSale,
					R.string.locksmithElectricity,
					R.string.locksmithMinuteHeel,
					R.string.luxuryClothing,
					R.string.marbleAndMorticians,
					R.string.marriageAgencies,
					R.string.masonryCoverage,
					R.string.mechanicalEngineering,
					R.string.medicalDevices,
					R.string.medicalLaboratory,
					R.string.moroccanPastry,
					R.string.music,
					R.string.musicalInstruments,
					R.string.officeSupplies,
					R.string.optical,
					R.string.otherRestaurantsAndDrinkingPlaces,
					R.string.paintingDecoratingGlazing,
					R.string.paintingWallpaper,
					R.string.pastry,
					R.string.perfumeAndAesthetics,
					R.string.pet,
					R.string.pharmacyDrogerie,
					R.string.phoneCenterInternetCafe,
					R.string.photoStudioPhotographerAndPhotocopies,
					R.string.plumbingHeatingHealth,
					R.string.preparedMealsCatering,
					R.string.pressingMasbana,
					R.string.printing,
					R.string.propertyManagers,
					R.string.protectionSecurityAlarm,
					R.string.readyToWear,
					R.string.recordingStudio,
					R.string.repairBicyclesAndMotorcycles,
					R.string.reprographicsDrawPlans,
					R.string.restaurants,
					R.string.roadHaulage,
					R.string.roastingCoffee,
					R.string.roundBikesSale,
					R.string.saleAndRentalOfCdsVideosDvd,
					R.string.saleOfVehiclesAndAccessories,
					R.string.serviceStations,
					R.string.shoe,
					R.string.shoes,
					R.string.sportingGoods,
					R.string.stationery,
					R.string.supermarketFood,
					R.string.supermarkets,
					R.string.tableware,
					R.string.tackle,
					R.string.tearoom,
					R.string.technicalTrainingCentre,
					R.string.telematics,
					R.string.televisionSalesAndRepair,
					R.string.tiles,
					R.string.travelAgencies,
					R.string.upholstery,
					R.string.variousTradeDetails,
					R.string.videoClub,
					R.string.windsurfing,
					R.string.wineCellar,
					R.string.woodCoalFuel,
					R.string.carAccessories,
					R.string.touristHotel
			};

		} else if (property.equals("fondsCommerceCommercial")) {
			// This list is not alphabetical. The labels array below follows the same order item by
			// item, and so must the resource code array used in saveSubtype.
			res = new int[] {
					R.id.cbSubFondsComPhotoStudioPhotographerAndPhotocopies,
					R.id.cbSubFondsComSportingGoods,
					R.id.cbSubFondsComGunsmith,
					R.id.cbSubFondsComPlumbingHeatingHealth,
					R.id.cbSubFondsComHairdressingSalon,
					R.id.cbSubFondsComTiles,
					R.id.cbSubFondsComHardware,
					R.id.cbSubFondsComPreparedMealsCatering,
					R.id.cbSubFondsComHatShop,
					R.id.cbSubFondsComStationery,
					R.id.cbSubFondsComHerbalism,
					R.id.cbSubFondsComPressingMasbana,
					R.id.cbSubFondsComHiFiTvRadioVideo,
					R.id.cbSubFondsComWindsurfing,
					R.id.cbSubFondsComHosieryLingerie,
					R.id.cbSubFondsComPrinting,
					R.id.cbSubFondsComIndustrialLaundry,
					R.id.cbSubFondsComSupermarketFood,
					R.id.cbSubFondsComPerfumeAndAesthetics,
					R.id.cbSubFondsComFurniture,
					R.id.cbSubFondsComShoe,
					R.id.cbSubFondsComFurnitureDecorationAndAccessories,
					R.id.cbSubFondsComPet,
					R.id.cbSubFondsComFurnitureSale,
					R.id.cbSubFondsComTelevisionSalesAndRepair,
					R.id.cbSubFondsComGamesToysAndHobbys,
					R.id.cbSubFondsComPharmacyDrogerie,
					R.id.cbSubFondsComGeneralElectric,
					R.id.cbSubFondsComShoes,
					R.id.cbSubFondsComGiftsAndSouvenir,
					R.id.cbSubFondsComPhoneCenterInternetCafe,
					R.id.cbSubFondsComGlassPorcelainTiled,
					R.id.cbSubFondsComWoodCoalFuel,
					R.id.cbSubFondsComGoldsmithCrystal,
					R.id.cbSubFondsComGrains,
					R.id.cbSubFondsComPhoto,
					R.id.cbSubFondsComJewelery,
					R.id.cbSubFondsComAppliances,
					R.id.cbSubFondsComAdvertisingAgency,
					R.id.cbSubFondsComPropertyManagers,
					R.id.cbSubFondsComAmbulances,
					R.id.cbSubFondsComJewelleryStore,
					R.id.cbSubFondsComAntiquities,
					R.id.cbSubFondsComTravelAgencies,
					R.id.cbSubFondsComApplianceRepair,
					R.id.cbSubFondsComJournalsNewspapersAndTobacco,
					R.id.cbSubFondsComAquariumOiserllerie,
					R.id.cbSubFondsComProtectionSecurityAlarm,
					R.id.cbSubFondsComArtGallery,
					R.id.cbSubFondsComKitchensSale,
					R.id.cbSubFondsComArticlesAndItemsOfCamping,
					R.id.cbSubFondsComSupermarkets,
					R.id.cbSubFondsComArticlesAndSubjectToSurf,
					R.id.cbSubFondsComLaundromat,
					R.id.cbSubFondsComBakery,
					R.id.cbSubFondsComReadyToWear,
					R.id.cbSubFondsComBarsAndTaverns,
					R.id.cbSubFondsComLeatherAndFur,
					R.id.cbSubFondsComBasketry,
					R.id.cbSubFondsComTouristHotel,
					R.id.cbSubFondsComBathhouse,
					R.id.cbSubFondsComLibrairieEdition,
					R.id.cbSubFondsComBazaar,
					R.id.cbSubFondsComRecordingStudio,
					R.id.cbSubFondsComBoating,
					R.id.cbSubFondsComLightingSale,
					R.id.cbSubFondsComBoatsAndEquipment,
					R.id.cbSubFondsComTableware,
					R.id.cbSubFondsComBoilerMaking,
					R.id.cbSubFondsComLocksmithElectricity,
					R.id.cbSubFondsComBooksStationeryNewspapers,
					R.id.cbSubFondsComRepairBicyclesAndMotorcycles,
					R.id.cbSubFondsComBrocante,
					R.id.cbSubFondsComLocksmithMinuteHeel,
					R.id.cbSubFondsComButchery,
					R.id.cbSubFondsComUpholstery,
					R.id.cbSubFondsComCabinetryAndWoodworking,
					R.id.cbSubFondsComLuxuryClothing,
					R.id.cbSubFondsComCamping,
					R.id.cbSubFondsComReprographicsDrawPlans,
					R.id.cbSubFondsComCarRental,
					R.id.cbSubFondsComMarbleAndMorticians,
					R.id.cbSubFondsComCarterieGadgetsM,
					R.id.cbSubFondsComTackle,
					R.id.cbSubFondsComCenterThinning,
					R.id.cbSubFondsComMarriageAgencies,
					R.id.cbSubFondsComCheeseSpecialties,
					R.id.cbSubFondsComRestaurants,
					R.id.cbSubFondsComChildrenSClothing,
					R.id.cbSubFondsComMasonryCoverage,
					R.id.cbSubFondsComCleaningGuard,
					R.id.cbSubFondsComWineCellar,
					R.id.cbSubFondsComCleaningProductsColorHousehold,
					R.id.cbSubFondsComMechanicalEngineering,
					R.id.cbSubFondsComClothing,
					R.id.cbSubFondsComRoadHaulage,
					R.id.cbSubFondsComComputers,
					R.id.cbSubFondsComMedicalDevices,
					R.id.cbSubFondsComConfectionery,
					R.id.cbSubFondsComTearoom,
					R.id.cbSubFondsComCreperie,
					R.id.cbSubFondsComMedicalLaboratory,
					R.id.cbSubFondsComCroissanterieBriocherie,
					R.id.cbSubFondsComRoastingCoffee,
					R.id.cbSubFondsComDanceStudio,
					R.id.cbSubFondsComMoroccanPastry,
					R.id.cbSubFondsComDelicatessen,
					R.id.cbSubFondsComVariousTradeDetails,
					R.id.cbSubFondsComDenturesLaboratory,
					R.id.cbSubFondsComMusic,
					R.id.cbSubFondsComDiscount,
					R.id.cbSubFondsComRoundBikesSale,
					R.id.cbSubFondsComDiscountStore,
					R.id.cbSubFondsComMusicalInstruments,
					R.id.cbSubFondsComDiy,
					R.id.cbSubFondsComTechnicalTrainingCentre,
					R.id.cbSubFondsComDiyToolsAndGarden,
					R.id.cbSubFondsComOfficeSupplies,
					R.id.cbSubFondsComDogGrooming,
					R.id.cbSubFondsComSaleAndRentalOfCdsVideosDvd,
					R.id.cbSubFondsComDrivingSchool,
					R.id.cbSubFondsComOptical,
					R.id.cbSubFondsComElectricCar,
					R.id.cbSubFondsComCarAccessories,
					R.id.cbSubFondsComFabrics,
					R.id.cbSubFondsComOtherRestaurantsAndDrinkingPlaces,
					R.id.cbSubFondsComFastFoodRestaurant,
					R.id.cbSubFondsComSaleOfVehiclesAndAccessories,
					R.id.cbSubFondsComFireplacesSalesAndInstallation,
					R.id.cbSubFondsComPaintingDecoratingGlazing,
					R.id.cbSubFondsComFish,
					R.id.cbSubFondsComTelematics,
					R.id.cbSubFondsComFitnessCentre,
					R.id.cbSubFondsComPaintingWallpaper,
					R.id.cbSubFondsComFlorist,
					R.id.cbSubFondsComServiceStations,
					R.id.cbSubFondsComFoodAndDrinks,
					R.id.cbSubFondsComPastry,
					R.id.cbSubFondsComFrozenProductSales,
					R.id.cbSubFondsComVideoClub,
					R.id.cbSubFondsComFruitsAndVegetables,

			};
			labels = new int[] {
					R.string.photoStudioPhotographerAndPhotocopies,
					R.string.sportingGoods,
					R.string.gunsmith,
					R.string.plumbingHeatingHealth,
					R.string.hairdressingSalon,
					R.string.tiles,
					R.string.hardware,
					R.string.preparedMealsCatering,
					R.string.hatShop,
					R.string.stationery,
					R.string.herbalism,
					R.string.pressingMasbana,
					R.string.hiFiTvRadioVideo,
					R.string.windsurfing,
					R.string.hosieryLingerie,
					R.string.printing,
					R.string.industrialLaundry,
					R.string.supermarketFood,
					R.string.perfumeAndAesthetics,
					R.string.furniture,
					R.string.shoe,
					R.string.furnitureDecorationAndAccessories,
					R.string.pet,
					R.string.furnitureSale,
					R.string.televisionSalesAndRepair,
					R.string.gamesToysAndHobbys,
					R.string.pharmacyDrogerie,
					R.string.generalElectric,
					R.string.shoes,
					R.string.giftsAndSouvenir,
					R.string.phoneCenterInternetCafe,
					R.string.glassPorcelainTiled,
					R.string.woodCoalFuel,
					R.string.goldsmithCrystal,
					R.string.grains,
					R.string.photo,
					R.string.jewelery,
					R.string.appliances,
					R.string.advertisingAgency,
					R.string.propertyManagers,
					R.string.ambulances,
					R.string.jewelleryStore,
					R.string.antiquities,
					R.string.travelAgencies,
					R.string.applianceRepair,
					R.string.journalsNewspapersAndTobacco,
					R.string.aquariumOiserllerie,
					R.string.protectionSecurityAlarm,
					R.string.artGallery,
					R.string.kitchensSale,
					R.string.articlesAndItemsOfCamping,
					R.string.supermarkets,
					R.string.articlesAndSubjectToSurf,
					R.string.laundromat,
					R.string.bakery,
					R.string.readyToWear,
					R.string.barsAndTaverns,
					R.string.leatherAndFur,
					R.string.basketry,
					R.string.touristHotel,
					R.string.bathhouse,
					R.string.librairieEdition,
					R.string.bazaar,
					R.string.recordingStudio,
					R.string.boating,
					R.string.lightingSale,
					R.string.boatsAndEquipment,
					R.string.tableware,
					R.string.boilerMaking,
					R.string.locksmithElectricity,
					R.string.booksStationeryNewspapers,
					R.string.repairBicyclesAndMotorcycles,
					R.string.brocante,
					R.string.locksmithMinuteHeel,
					R.string.butchery,
					R.string.upholstery,
					R.string.cabinetryAndWoodworking,
					R.string.luxuryClothing,
					R.string.camping,
					R.string.reprographicsDrawPlans,
					R.string.carRental,
					R.string.marbleAndMorticians,
					R.string.carterieGadgetsM,
					R.string.tackle,
					R.string.centerThinning,
					R.string.marriageAgencies,
					R.string.cheeseSpecialties,
					R.string.restaurants,
					R.string.childrenSClothing,
					R.string.masonryCoverage,
					R.string.cleaningGuard,
					R.string.wineCellar,
					R.string.cleaningProductsColorHousehold,
					R.string.mechanicalEngineering,
					R.string.clothing,
					R.string.roadHaulage,
					R.string.computers,
					R.string.medicalDevices,
					R.string.confectionery,
					R.string.tearoom,
					R.string.creperie,
					R.string.medicalLaboratory,
					R.string.croissanterieBriocherie,
					R.string.roastingCoffee,
					R.string.danceStudio,
					R.string.moroccanPastry,
					R.string.delicatessen,
					R.string.variousTradeDetails,
					R.string.denturesLaboratory,
					R.string.music,
					R.string.discount,
					R.string.roundBikesSale,
					R.string.discountStore,
					R.string.musicalInstruments,
					R.string.diy,
					R.string.technicalTrainingCentre,
					R.string.diyToolsAndGarden,
					R.string.officeSupplies,
					R.string.dogGrooming,
					R.string.saleAndRentalOfCdsVideosDvd,
					R.string.drivingSchool,
					R.string.optical,
					R.string.electricCar,
					R.string.carAccessories,
					R.string.fabrics,
					R.string.otherRestaurantsAndDrinkingPlaces,
					R.string.fastFoodRestaurant,
					R.string.saleOfVehiclesAndAccessories,
					R.string.fireplacesSalesAndInstallation,
					R.string.paintingDecoratingGlazing,
					R.string.fish,
					R.string.telematics,
					R.string.fitnessCentre,
					R.string.paintingWallpaper,
					R.string.florist,
					R.string.serviceStations,
					R.string.foodAndDrinks,
					R.string.pastry,
					R.string.frozenProductSales,
					R.string.videoClub,
					R.string.fruitsAndVegetables,
			};

		}

		// res stays null for a type without a branch, so the loop is skipped and an empty string
		// is returned.
		if (res != null) {
			for (int i = 0; i < res.length; i++) {
				// Labels are looked up by the box's index, so every labels array must be at least
				// as long as its res array.
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += getString(labels[i]) + FILTER_DESC_SEPARATOR;
				}
			}
		}

		if (subtype.endsWith(FILTER_DESC_SEPARATOR)) {
			subtype = subtype.substring(0, subtype.length() - 2);
		}

		return subtype;

	}

	/**
	 * Passes both size labels to the rangeFormat string. A side left at row 0 is passed as "", so
	 * choosing only a maximum gives an empty first argument. Returns "" when both spinners are at
	 * row 0.
	 */
	protected String generateSurfaceSummary() {
		String text = EMPTY;

		if (_spSizeMin.getSelectedItemPosition() > 0
				|| _spSizeMax.getSelectedItemPosition() > 0) {
			text += getString(R.string.rangeFormat, _spSizeMin
					.getSelectedItemPosition() > 0 ? _spSizeMin.getSelectedItem()
					: EMPTY, _spSizeMax.getSelectedItemPosition() > 0 ? _spSizeMax
					.getSelectedItem()
					: EMPTY);
		}

		return text;

	}

	/**
	 * Always returns an empty string, so the full summary starts with the subtype part.
	 */
	protected String generateWhereSummary() {
		return EMPTY;
	}

	/**
	 * Builds the amenity summary: each checked box adds its label and ", ". The parking spinner
	 * counts only from row 2 up, adding the parking label followed by the chosen row's text with
	 * no separator. The text is then trimmed and capped at 50 characters.
	 */
	protected String generateCadreSummary() {

		String text = EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreCanteen)).isChecked() ? getString(R.string.canteen)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreCoffee)).isChecked() ? getString(R.string.coffee)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreGolf)).isChecked() ? getString(R.string.golf)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreGym)).isChecked() ? getString(R.string.gym)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadrePlayground)).isChecked() ? getString(R.string.playground)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreRestaurant)).isChecked() ? getString(R.string.restaurant)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSecureBuilding))
				.isChecked() ? getString(R.string.secureBuilding)
				+ FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSpa)).isChecked() ? getString(R.string.spa)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreSwimmingPool)).isChecked() ? getString(R.string.swimmingPool)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbCadreTennis)).isChecked() ? getString(R.string.tennis)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;

		text += _spParkingConditions.getSelectedItemPosition() > 1 ? getString(R.string.parking)
				+ _spParkingConditions.getSelectedItem()
				: EMPTY;

		if (text.endsWith(FILTER_DESC_SEPARATOR)) {
			text = text.substring(0, text.length() - 2);
		}

		if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
			text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH)
					+ "...";
		}

		return text;

	}

	/**
	 * Last update is included from row 1 up, followed by the photo and video boxes. This summary
	 * has no length cap.
	 */
	protected String generateOthersSummary() {

		String text = EMPTY;
		text += _spLastUpdate.getSelectedItemPosition() >= 1 ? getString(R.string.lastUpdate)
				+ FILTER_SEPARATOR_COLON
				+ _spLastUpdate.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbOthersHasPhoto)).isChecked() ? getString(R.string.photo)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbOthersHasVideo)).isChecked() ? getString(R.string.video)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;

		if (text.endsWith(FILTER_DESC_SEPARATOR)) {
			text = text.substring(0, text.length() - 2);
		}

		return text;

	}

	/**
	 * Returns "" unless either price spinner is past row 0. Otherwise the chosen labels fill
	 * rangeFormat, with an unset side passed as "".
	 */
	protected String generatePrixSummary() {
		String text = EMPTY;

		if (_spPrixFrom.getSelectedItemPosition() > 0
				|| _spPrixTo.getSelectedItemPosition() > 0) {
			text += String.format(
					getString(R.string.rangeFormat,
							_spPrixFrom.getSelectedItemPosition() > 0 ? _spPrixFrom
									.getSelectedItem() : EMPTY,
							_spPrixTo.getSelectedItemPosition() > 0 ? _spPrixTo
									.getSelectedItem() : EMPTY));
		}

		return text;

	}

	/**
	 * Nothing is produced unless the main state spinner is past row 0; only then are the detail
	 * spinners and the three service boxes read. Labels come from the value arrays indexed by
	 * spinner row, so those arrays must match the spinners' rows.
	 */
	protected String generateStateSummary() {

		String text = EMPTY;

		if (_spState.getSelectedItemPosition() > 0) {
			text += getString(R.string.state) + FILTER_SEPARATOR_COLON
					+ _stateValues[_spState.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;

			if (_spBuiltState.getSelectedItemPosition() > 0) {
				text += getString(R.string.built)
						+ FILTER_SEPARATOR_COLON
						+ _builtStateValues[_spBuiltState.getSelectedItemPosition()]
						+ FILTER_DESC_SEPARATOR;
			}

			if (_spDeliveryState.getSelectedItemPosition() > 0) {
				text += getString(R.string.deliveryState)
						+ FILTER_SEPARATOR_COLON
						+ _deliveryStateValues[_spDeliveryState
								.getSelectedItemPosition()]
						+ FILTER_DESC_SEPARATOR;
			}

			if (_spDevelopmentState.getSelectedItemPosition() > 0) {
				text += getString(R.string.developmentState)
						+ FILTER_SEPARATOR_COLON
						+ _developmentStateValues[_spDevelopmentState
								.getSelectedItemPosition()]
						+ FILTER_DESC_SEPARATOR;
			}

			if (_spYearBuiltMin.getSelectedItemPosition() > 0) {

				// The year label is read from _plannedConstructionValues, the same array that
				// feeds the year spinner's adapter, so positions match.
				text += getString(R.string.plannedConstructionCompletionMax)
						+ FILTER_SEPARATOR_COLON
						+ _plannedConstructionValues[_spYearBuiltMin
								.getSelectedItemPosition()] + FILTER_DESC_SEPARATOR;
			}
			text += ((CheckBox) findViewById(R.id.cbStateRoad)).isChecked() ? getString(R.string.road)
					+ FILTER_DESC_SEPARATOR
					: EMPTY;
			text += ((CheckBox) findViewById(R.id.cbStateWater)).isChecked() ? getString(R.string.water)
					+ FILTER_DESC_SEPARATOR
					: EMPTY;
			text += ((CheckBox) findViewById(R.id.cbStateSanitation))
					.isChecked() ? getString(R.string.sanitation)
					+ FILTER_DESC_SEPARATOR : EMPTY;

			if (text.endsWith(FILTER_DESC_SEPARATOR)) {
				text = text.substring(0, text.length() - 2);
			}

			if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
				text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH)
						+ "...";
			}
		}

		return text;
	}

	/**
	 * padding is the first row that counts as a choice, so row 0 is skipped for every spinner. The
	 * last box adds no separator, so the trim only acts when that box is unchecked.
	 */
	protected String generateFeaturesSummary() {
		int padding = 1;
		String text = EMPTY;
		text += _spBathroom.getSelectedItemPosition() >= padding ? getString(R.string.bathroomsMin)
				+ FILTER_SEPARATOR_COLON
				+ _spBathroom.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += _spBedroom.getSelectedItemPosition() >= padding ? getString(R.string.bedroomsMin)
				+ FILTER_SEPARATOR_COLON
				+ _spBedroom.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += _spFloorHeightMin.getSelectedItemPosition() >= padding ? getString(R.string.floorHeightMin)
				+ FILTER_SEPARATOR_COLON
				+ _spFloorHeightMin.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += _spSalon.getSelectedItemPosition() >= padding ? getString(R.string.numberOfSalonsMin)
				+ FILTER_SEPARATOR_COLON
				+ _spSalon.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += _spViewQuality.getSelectedItemPosition() >= padding ? getString(R.string.viewQuality)
				+ FILTER_SEPARATOR_COLON
				+ _spViewQuality.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += _spParkingPlaces.getSelectedItemPosition() >= padding ? getString(R.string.parkingPlaces)
				+ FILTER_SEPARATOR_COLON
				+ _spParkingPlaces.getSelectedItem()
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatAirConditioning))
				.isChecked() ? getString(R.string.airConditioning)
				+ FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatHasFurniture)).isChecked() ? getString(R.string.hasFurniture)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatHasKitchen)).isChecked() ? getString(R.string.hasKitchen)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatHeating)).isChecked() ? getString(R.string.heating)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatStorageSpace)).isChecked() ? getString(R.string.storageSpace)
				+ FILTER_DESC_SEPARATOR
				: EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatTerracesOrBalconies))
				.isChecked() ? getString(R.string.terracesOrBalconies)
				+ FILTER_DESC_SEPARATOR : EMPTY;
		text += ((CheckBox) findViewById(R.id.cbFeatUtilityRoom)).isChecked() ? getString(R.string.utilityRoom)
				: EMPTY;

		if (text.endsWith(FILTER_DESC_SEPARATOR)) {
			text = text.substring(0, text.length() - 2);
		}

		if (text.length() > FILTER_DESCRIPTION_MAX_LENGTH) {
			text = text.substring(0, FILTER_DESCRIPTION_MAX_LENGTH)
					+ "...";
		}

		return text;
	}

	/**
	 * The summary is generated last and stored under "filterSummary".
	 */
	private void saveFilter() {

		saveWhere();

		saveCadre();

		saveFeatures();

		saveOthers();

		savePrix();

		saveState();

		saveSubtype();

		saveSurface();

		// Stores the sort spinner's position as a string, such as "0".
		_filter.put("order",
				String.valueOf(((Spinner) findViewById(R.id.spFilterOrder))
						.getSelectedItemPosition()));

		generateFilterSummary();
	}

	/**
	 * Writes the place part of the filter. An index of 0 or more stores that entry's code and
	 * label and blanks the coordinates. An index of -1, meaning no province was ever picked or
	 * cleared, stores empty province fields and keeps the coordinates.
	 */
	private void saveWhere() {

		_filter.put("province",
				_provincePosition >= 0 ? _provinceCodes[_provincePosition]
						: EMPTY);

		_filter.put(
				"provinceName",
				_provincePosition >= 0 ? _provinceValues[_provincePosition]
						: EMPTY);

		// The coordinates survive only while the index is -1. Picking a province drops an
		// around-me position, even if that province is later cleared back to 0.
		_filter.put("longitude", _provincePosition >= 0 ? EMPTY : _longitude);
		_filter.put("latitude", _provincePosition >= 0 ? EMPTY : _latitude);
		_filter.put("address", _address);
		// The quarter chosen on this screen, none while the quarter spinner is hidden or unfilled.
		_filter.put("quarter", _quarterCodes != null && _spQuarters.getVisibility() == View.VISIBLE
				? _quarterCodes[_spQuarters.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * Joins the section summaries in a fixed order. The where and subtype part goes through
	 * subtypesFormatString, and every other non-empty part is followed by ". ". The whole text is
	 * then cut at 150 characters plus "...", so a 160-character result is stored as its first 150
	 * characters and "...".
	 */
	protected void generateFilterSummary() {

		StringBuffer filterDesc = new StringBuffer();
		String desc = generateWhereSummary();
		desc += generateSubtypeSummary();
		if (desc.length() > 0) {
			// With the where part always empty, this wraps only the subtype text, and no ". " is
			// appended after it.
			filterDesc.append(String.format(
					getString(R.string.subtypesFormatString), desc));
		}

		desc = generatePrixSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		desc = generateSurfaceSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		desc = generateStateSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		desc = generateFeaturesSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		desc = generateCadreSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		desc = generateOthersSummary();
		if (desc.length() > 0) {
			filterDesc.append(desc).append(FILTER_SEPARATOR_DOT);
		}

		if (filterDesc.length() > FILTER_SUMMARY_MAX_LENGTH) {
			desc = filterDesc.substring(0, FILTER_SUMMARY_MAX_LENGTH)
					+ "...";
		} else {
			desc = filterDesc.toString();
		}

		_filter.put("filterSummary", desc);
	}

	private void saveSubtype() {

		// The type is saved from the spinner, so a changed type replaces the one received.
		String property = _propertyCodes[_spType.getSelectedItemPosition()];
		_filter.put("type", property);

		String subtype = EMPTY;
		// Every branch walks its boxes in order and appends the code at the same index plus ",".
		// Checking the apartment and loft boxes gives "apartment,loft" after the trim below. A
		// type without a branch saves an empty subtype list.
		if (property.equals("terrain")) {
			int[] res = new int[] { R.id.cbSubTerEquipmentCommerce,
					R.id.cbSubTerEquipmentEducation, R.id.cbSubTerEquipmentGreen,
					R.id.cbSubTerEquipmentHealth, R.id.cbSubTerEquipmentReligion,
					R.id.cbSubTerEquipmentSport, R.id.cbSubTerTouristic,
					R.id.cbSubTerZoneAgricole, R.id.cbSubTerZoneCommercial,
					R.id.cbSubTerZoneEconomic, R.id.cbSubTerZoneIndustrial,
					R.id.cbSubTerZoneResidencial

			};
			String[] codes = new String[] { PROPERTY_SUBTYPE_EQUIPMENT_COMMERCE,
					PROPERTY_SUBTYPE_EQUIPMENT_EDUCATION,
					PROPERTY_SUBTYPE_EQUIPMENT_GREEN,
					PROPERTY_SUBTYPE_EQUIPMENT_HEALTH,
					PROPERTY_SUBTYPE_EQUIPMENT_RELIGION,
					PROPERTY_SUBTYPE_EQUIPMENT_SPORT,
					PROPERTY_SUBTYPE_ZONE_TOURISTIC,
					PROPERTY_SUBTYPE_ZONE_AGRICOLE,
					PROPERTY_SUBTYPE_ZONE_COMMERCIAL,
					PROPERTY_SUBTYPE_ZONE_ECONOMIC,
					PROPERTY_SUBTYPE_ZONE_INDUSTRIAL,
					PROPERTY_SUBTYPE_ZONE_RESIDENCIAL
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("apartment")) {
			int[] res = new int[] { R.id.cbSubAppAppartement,
					R.id.cbSubAppDuplex,
					R.id.cbSubAppLoft,
					R.id.cbSubAppPenthouse,
					R.id.cbSubAppStudio
			};
			String[] codes = new String[] { PROPERTY_SUBTYPE_APARTMENT,
					PROPERTY_SUBTYPE_DUPLEX,
					PROPERTY_SUBTYPE_LOFT,
					PROPERTY_SUBTYPE_PENTHOUSE,
					PROPERTY_SUBTYPE_STUDIO
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("villa")) {
			int[] res = new int[] { R.id.cbSubVilEnBandeVilla,
					R.id.cbSubVilIndividuelleVilla,
					R.id.cbSubVilJumeleeVilla
			};
			String[] codes = new String[] { PROPERTY_SUBTYPE_EN_BANDE_VILLA,
					PROPERTY_SUBTYPE_INDIVIDUELLE_VILLA,
					PROPERTY_SUBTYPE_JUMELEE_VILLA
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}

		} else if (property.equals("maison")) {
			int[] res = new int[] { R.id.cbSubManEnBandeMaison,
					R.id.cbSubManIndividuelleMaison,
					R.id.cbSubManJumeleeMaison
			};
			String[] codes = new String[] { PROPERTY_SUBTYPE_EN_BANDE_MAISON,
					PROPERTY_SUBTYPE_INDIVIDUELLE_MAISON,
					PROPERTY_SUBTYPE_JUMELLE_MAISON
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}

		} else if (property.equals("riad")) {
			int[] res = new int[] { R.id.cbSubRiadEnBandeRiad,
					R.id.cbSubRiadIndividuelleRiad,
					R.id.cbSubRiadJumeleeRiad
			};
			String[] codes = new String[] { PROPERTY_SUBTYPE_EN_BANDE_RIAD,
					PROPERTY_SUBTYPE_INDIVIDUELLE_RIAD,
					PROPERTY_SUBTYPE_JUMELLE_RIAD
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}

		} else if (property.equals("internat")) {
			int[] res = new int[] {
					R.id.cbSubIntAgeRestricted,
					R.id.cbSubIntExclusiveSomeCenters
			};
			String[] codes = new String[] {
					PROPERTY_SUBTYPE_AGE_RESTRICTED,
					PROPERTY_SUBTYPE_EXCLUSIVE_SOME_CENTERS
			};

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("bureau")) {
			int[] res = new int[] { R.id.cbSubBurAvecCloisons,
					R.id.cbSubBurSansCloisons };
			String[] codes = new String[] { "avecCloisons",
					"sansCloisons" };

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("commercial")) {
			int[] res = new int[] { R.id.cbSubComGallery,
					R.id.cbSubComIndividual, R.id.cbSubComIntergated };
			String[] codes = new String[] { PROPERTY_SUBTYPE_GALLERY,
					PROPERTY_SUBTYPE_INDIVIDUAL,
					PROPERTY_SUBTYPE_INTEGRATED };

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("fondsCommerce")) {
			int[] res = new int[] {
					R.id.cbSubFondsAppliances,
					R.id.cbSubFondsPhoto,
					R.id.cbSubFondsAdvertisingAgency,
					R.id.cbSubFondsAmbulances,
					R.id.cbSubFondsAntiquities,
					R.id.cbSubFondsApplianceRepair,
					R.id.cbSubFondsAquariumOiserllerie,
					R.id.cbSubFondsArtGallery,
					R.id.cbSubFondsArticlesAndItemsOfCamping,
					R.id.cbSubFondsArticlesAndSubjectToSurf,
					R.id.cbSubFondsBakery,
					R.id.cbSubFondsBarsAndTaverns,
					R.id.cbSubFondsBasketry,
					R.id.cbSubFondsBathhouse,
					R.id.cbSubFondsBazaar,
					R.id.cbSubFondsBoating,
					R.id.cbSubFondsBoatsAndEquipment,
					R.id.cbSubFondsBoilerMaking,
					R.id.cbSubFondsBooksStationeryNewspapers,
					R.id.cbSubFondsBrocante,
					R.id.cbSubFondsButchery,
					R.id.cbSubFondsCabinetryAndWoodworking,
					R.id.cbSubFondsCamping,
					R.id.cbSubFondsCarRental,
					R.id.cbSubFondsCarterieGadgetsM,
					R.id.cbSubFondsCenterThinning,
					R.id.cbSubFondsCheeseSpecialties,
					R.id.cbSubFondsChildrenSClothing,
					R.id.cbSubFondsCleaningGuard,
					R.id.cbSubFondsCleaningProductsColorHousehold,
					R.id.cbSubFondsClothing,
					R.id.cbSubFondsComputers,
					R.id.cbSubFondsConfectionery,
					R.id.cbSubFondsCreperie,
					R.id.cbSubFondsCroissanterieBriocherie,
					R.id.cbSubFondsDanceStudio,
					R.id.cbSubFondsDelicatessen,
					R.id.cbSubFondsDenturesLaboratory,
					R.id.cbSubFondsDiscount,
					R.id.cbSubFondsDiscountStore,
					R.id.cbSubFondsDiy,
					R.id.cbSubFondsDiyToolsAndGarden,
					R.id.cbSubFondsDogGrooming,
					R.id.cbSubFondsDrivingSchool,
					R.id.cbSubFondsElectricCar,
					R.id.cbSubFondsFabrics,
					R.id.cbSubFondsFastFoodRestaurant,
					R.id.cbSubFondsFireplacesSalesAndInstallation,
					R.id.cbSubFondsFish,
					R.id.cbSubFondsFitnessCentre,
					R.id.cbSubFondsFlorist,
					R.id.cbSubFondsFoodAndDrinks,
					R.id.cbSubFondsFrozenProductSales,
					R.id.cbSubFondsFruitsAndVegetables,
					R.id.cbSubFondsFurniture,
					R.id.cbSubFondsFurnitureDecorationAndAccessories,
					R.id.cbSubFondsFurnitureSale,
					R.id.cbSubFondsGamesToysAndHobbys,
					R.id.cbSubFondsGeneralElectric,
					R.id.cbSubFondsGiftsAndSouvenir,
					R.id.cbSubFondsGlassPorcelainTiled,
					R.id.cbSubFondsGoldsmithCrystal,
					R.id.cbSubFondsGrains,
					R.id.cbSubFondsGunsmith,
					R.id.cbSubFondsHairdressingSalon,
					R.id.cbSubFondsHardware,
					R.id.cbSubFondsHatShop,
					R.id.cbSubFondsHerbalism,
					R.id.cbSubFondsHiFiTvRadioVideo,
					R.id.cbSubFondsHosieryLingerie,
					R.id.cbSubFondsIndustrialLaundry,
					R.id.cbSubFondsJewelery,
					R.id.cbSubFondsJewelleryStore,
					R.id.cbSubFondsJournalsNewspapersAndTobacco,
					R.id.cbSubFondsKitchensSale,
					R.id.cbSubFondsLaundromat,
					R.id.cbSubFondsLeatherAndFur,
					R.id.cbSubFondsLibrairieEdition,
					R.id.cbSubFondsLightingSale,
					R.id.cbSubFondsLocksmithElectricity,
					R.id.cbSubFondsLocksmithMinuteHeel,
					R.id.cbSubFondsLuxuryClothing,
					R.id.cbSubFondsMarbleAndMorticians,
					R.id.cbSubFondsMarriageAgencies,
					R.id.cbSubFondsMasonryCoverage,
					R.id.cbSubFondsMechanicalEngineering,
					R.id.cbSubFondsMedicalDevices,
					R.id.cbSubFondsMedicalLaboratory,
					R.id.cbSubFondsMoroccanPastry,
					R.id.cbSubFondsMusic,
					R.id.cbSubFondsMusicalInstruments,
					R.id.cbSubFondsOfficeSupplies,
					R.id.cbSubFondsOptical,
					R.id.cbSubFondsOtherRestaurantsAndDrinkingPlaces,
					R.id.cbSubFondsPaintingDecoratingGlazing,
					R.id.cbSubFondsPaintingWallpaper,
					R.id.cbSubFondsPastry,
					R.id.cbSubFondsPerfumeAndAesthetics,
					R.id.cbSubFondsPet,
					R.id.cbSubFondsPharmacyDrogerie,
					R.id.cbSubFondsPhoneCenterInternetCafe,
					R.id.cbSubFondsPhotoStudioPhotographerAndPhotocopies,
					R.id.cbSubFondsPlumbingHeatingHealth,
					R.id.cbSubFondsPreparedMealsCatering,
					R.id.cbSubFondsPressingMasbana,
					R.id.cbSubFondsPrinting,
					R.id.cbSubFondsPropertyManagers,
					R.id.cbSubFondsProtectionSecurityAlarm,
					R.id.cbSubFondsReadyToWear,
					R.id.cbSubFondsRecordingStudio,
					R.id.cbSubFondsRepairBicyclesAndMotorcycles,
					R.id.cbSubFondsReprographicsDrawPlans,
					R.id.cbSubFondsRestaurants,
					R.id.cbSubFondsRoadHaulage,
					R.id.cbSubFondsRoastingCoffee,
					R.id.cbSubFondsRoundBikesSale,
					R.id.cbSubFondsSaleAndRentalOfCdsVideosDvd,
					R.id.cbSubFondsSaleOfVehiclesAndAccessories,
					R.id.cbSubFondsServiceStations,
					R.id.cbSubFondsShoe,
					R.id.cbSubFondsShoes,
					R.id.cbSubFondsSportingGoods,
					R.id.cbSubFondsStationery,
					R.id.cbSubFondsSupermarketFood,
					R.id.cbSubFondsSupermarkets,
					R.id.cbSubFondsTableware,
					R.id.cbSubFondsTackle,
					R.id.cbSubFondsTearoom,
					R.id.cbSubFondsTechnicalTrainingCentre,
					R.id.cbSubFondsTelematics,
					R.id.cbSubFondsTelevisionSalesAndRepair,
					R.id.cbSubFondsTiles,
					R.id.cbSubFondsTravelAgencies,
					R.id.cbSubFondsUpholstery,
					R.id.cbSubFondsVariousTradeDetails,
					R.id.cbSubFondsVideoClub,
					R.id.cbSubFondsWindsurfing,
					R.id.cbSubFondsWineCellar,
					R.id.cbSubFondsWoodCoalFuel,
					R.id.cbSubFondsCarAccessories,
					R.id.cbSubFondsTouristHotel
			};
			// The codes come from a resource array, which must have at least as many entries as
			// there are boxes, in the same order.
			String[] codes = getResources().getStringArray(R.array.fondoComercioCodes);

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		} else if (property.equals("fondsCommerceCommercial")) {
			int[] res = new int[] {
					R.id.cbSubFondsComPhotoStudioPhotographerAndPhotocopies,
					R.id.cbSubFondsComSportingGoods,
					R.id.cbSubFondsComGunsmith,
					R.id.cbSubFondsComPlumbingHeatingHealth,
					R.id.cbSubFondsComHairdressingSalon,
					R.id.cbSubFondsComTiles,
					R.id.cbSubFondsComHardware,
					R.id.cbSubFondsComPreparedMealsCatering,
					R.id.cbSubFondsComHatShop,
					R.id.cbSubFondsComStationery,
					R.id.cbSubFondsComHerbalism,
					R.id.cbSubFondsComPressingMasbana,
					R.id.cbSubFondsComHiFiTvRadioVideo,
					R.id.cbSubFondsComWindsurfing,
					R.id.cbSubFondsComHosieryLingerie,
					R.id.cbSubFondsComPrinting,
					R.id.cbSubFondsComIndustrialLaundry,
					R.id.cbSubFondsComSupermarketFood,
					R.id.cbSubFondsComPerfumeAndAesthetics,
					R.id.cbSubFondsComFurniture,
					R.id.cbSubFondsComShoe,
					R.id.cbSubFondsComFurnitureDecorationAndAccessories,
					R.id.cbSubFondsComPet,
					R.id.cbSubFondsComFurnitureSale,
					R.id.cbSubFondsComTelevisionSalesAndRepair,
					R.id.cbSubFondsComGamesToysAndHobbys,
					R.id.cbSubFondsComPharmacyDrogerie,
					R.id.cbSubFondsComGeneralElectric,
					R.id.cbSubFondsComShoes,
					R.id.cbSubFondsComGiftsAndSouvenir,
					R.id.cbSubFondsComPhoneCenterInternetCafe,
					R.id.cbSubFondsComGlassPorcelainTiled,
					R.id.cbSubFondsComWoodCoalFuel,
					R.id.cbSubFondsComGoldsmithCrystal,
					R.id.cbSubFondsComGrains,
					R.id.cbSubFondsComPhoto,
					R.id.cbSubFondsComJewelery,
					R.id.cbSubFondsComAppliances,
					R.id.cbSubFondsComAdvertisingAgency,
					R.id.cbSubFondsComPropertyManagers,
					R.id.cbSubFondsComAmbulances,
					R.id.cbSubFondsComJewelleryStore,
					R.id.cbSubFondsComAntiquities,
					R.id.cbSubFondsComTravelAgencies,
					R.id.cbSubFondsComApplianceRepair,
					R.id.cbSubFondsComJournalsNewspapersAndTobacco,
					R.id.cbSubFondsComAquariumOiserllerie,
					R.id.cbSubFondsComProtectionSecurityAlarm,
					R.id.cbSubFondsComArtGallery,
					R.id.cbSubFondsComKitchensSale,
					R.id.cbSubFondsComArticlesAndItemsOfCamping,
					R.id.cbSubFondsComSupermarkets,
					R.id.cbSubFondsComArticlesAndSubjectToSurf,
					R.id.cbSubFondsComLaundromat,
					R.id.cbSubFondsComBakery,
					R.id.cbSubFondsComReadyToWear,
					R.id.cbSubFondsComBarsAndTaverns,
					R.id.cbSubFondsComLeatherAndFur,
					R.id.cbSubFondsComBasketry,
					R.id.cbSubFondsComTouristHotel,
					R.id.cbSubFondsComBathhouse,
					R.id.cbSubFondsComLibrairieEdition,
					R.id.cbSubFondsComBazaar,
					R.id.cbSubFondsComRecordingStudio,
					R.id.cbSubFondsComBoating,
					R.id.cbSubFondsComLightingSale,
					R.id.cbSubFondsComBoatsAndEquipment,
					R.id.cbSubFondsComTableware,
					R.id.cbSubFondsComBoilerMaking,
					R.id.cbSubFondsComLocksmithElectricity,
					R.id.cbSubFondsComBooksStationeryNewspapers,
					R.id.cbSubFondsComRepairBicyclesAndMotorcycles,
					R.id.cbSubFondsComBrocante,
					R.id.cbSubFondsComLocksmithMinuteHeel,
					R.id.cbSubFondsComButchery,
					R.id.cbSubFondsComUpholstery,
					R.id.cbSubFondsComCabinetryAndWoodworking,
					R.id.cbSubFondsComLuxuryClothing,
					R.id.cbSubFondsComCamping,
					R.id.cbSubFondsComReprographicsDrawPlans,
					R.id.cbSubFondsComCarRental,
					R.id.cbSubFondsComMarbleAndMorticians,
					R.id.cbSubFondsComCarterieGadgetsM,
					R.id.cbSubFondsComTackle,
					R.id.cbSubFondsComCenterThinning,
					R.id.cbSubFondsComMarriageAgencies,
					R.id.cbSubFondsComCheeseSpecialties,
					R.id.cbSubFondsComRestaurants,
					R.id.cbSubFondsComChildrenSClothing,
					R.id.cbSubFondsComMasonryCoverage,
					R.id.cbSubFondsComCleaningGuard,
					R.id.cbSubFondsComWineCellar,
					R.id.cbSubFondsComCleaningProductsColorHousehold,
					R.id.cbSubFondsComMechanicalEngineering,
					R.id.cbSubFondsComClothing,
					R.id.cbSubFondsComRoadHaulage,
					R.id.cbSubFondsComComputers,
					R.id.cbSubFondsComMedicalDevices,
					R.id.cbSubFondsComConfectionery,
					R.id.cbSubFondsComTearoom,
					R.id.cbSubFondsComCreperie,
					R.id.cbSubFondsComMedicalLaboratory,
					R.id.cbSubFondsComCroissanterieBriocherie,
					R.id.cbSubFondsComRoastingCoffee,
					R.id.cbSubFondsComDanceStudio,
					R.id.cbSubFondsComMoroccanPastry,
					R.id.cbSubFondsComDelicatessen,
					R.id.cbSubFondsComVariousTradeDetails,
					R.id.cbSubFondsComDenturesLaboratory,
					R.id.cbSubFondsComMusic,
					R.id.cbSubFondsComDiscount,
					R.id.cbSubFondsComRoundBikesSale,
					R.id.cbSubFondsComDiscountStore,
					R.id.cbSubFondsComMusicalInstruments,
					R.id.cbSubFondsComDiy,
					R.id.cbSubFondsComTechnicalTrainingCentre,
					R.id.cbSubFondsComDiyToolsAndGarden,
					R.id.cbSubFondsComOfficeSupplies,
					R.id.cbSubFondsComDogGrooming,
					R.id.cbSubFondsComSaleAndRentalOfCdsVideosDvd,
					R.id.cbSubFondsComDrivingSchool,
					R.id.cbSubFondsComOptical,
					R.id.cbSubFondsComElectricCar,
					R.id.cbSubFondsComCarAccessories,
					R.id.cbSubFondsComFabrics,
					R.id.cbSubFondsComOtherRestaurantsAndDrinkingPlaces,
					R.id.cbSubFondsComFastFoodRestaurant,
					R.id.cbSubFondsComSaleOfVehiclesAndAccessories,
					R.id.cbSubFondsComFireplacesSalesAndInstallation,
					R.id.cbSubFondsComPaintingDecoratingGlazing,
					R.id.cbSubFondsComFish,
					R.id.cbSubFondsComTelematics,
					R.id.cbSubFondsComFitnessCentre,
					R.id.cbSubFondsComPaintingWallpaper,
					R.id.cbSubFondsComFlorist,
					R.id.cbSubFondsComServiceStations,
					R.id.cbSubFondsComFoodAndDrinks,
					R.id.cbSubFondsComPastry,
					R.id.cbSubFondsComFrozenProductSales,
					R.id.cbSubFondsComVideoClub,
					R.id.cbSubFondsComFruitsAndVegetables,

			};
			String[] codes = getResources().getStringArray(R.array.fondoComercioLocalCodes);

			for (int i = 0; i < res.length; i++) {
				if (((CheckBox) findViewById(res[i])).isChecked()) {
					subtype += codes[i] + SUBTYPE_SEPARATOR;
				}
			}
		}

		// The separator is one character long, so one character is removed.
		if (subtype.endsWith(SUBTYPE_SEPARATOR)) {
			subtype = subtype.substring(0, subtype.length() - 1);
		}

		_filter.put("subtypes", subtype);
	}

	/**
	 * getSelectedItemPosition returns -1 when nothing is selected, which the checks guard against.
	 * Row 0 maps to the empty code, so an untouched spinner saves "".
	 */
	private void savePrix() {
		_filter.put(
				"max_budget",
				_spPrixTo.getSelectedItemPosition() >= 0 ? _budgetCodes[_spPrixTo
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"min_budget",
				_spPrixFrom.getSelectedItemPosition() >= 0 ? _budgetCodes[_spPrixFrom
						.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * Applies the same rule to sizes, using _surfaceCodes for both bounds.
	 */
	private void saveSurface() {
		_filter.put(
				"sizemax",
				_spSizeMax.getSelectedItemPosition() >= 0 ? _surfaceCodes[_spSizeMax
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"sizemin",
				_spSizeMin.getSelectedItemPosition() >= 0 ? _surfaceCodes[_spSizeMin
						.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * Each service box saves "true" or an empty string, and each state spinner saves the code at
	 * its row. The year code is saved only when the main state spinner is past row 0; otherwise it
	 * is empty.
	 */
	private void saveState() {
		_filter.put("waterT", ((CheckBox) findViewById(R.id.cbStateWater))
				.isChecked() ? "true" : EMPTY);
		_filter.put("roadT", ((CheckBox) findViewById(R.id.cbStateRoad))
				.isChecked() ? "true" : EMPTY);
		_filter.put("sewerT",
				((CheckBox) findViewById(R.id.cbStateSanitation)).isChecked() ? "true"
						: EMPTY);
		_filter.put(
				"propertyState",
				_spBuiltState.getSelectedItemPosition() >= 0 ? _builtStateCodes[_spBuiltState
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"deliveryState",
				_spDeliveryState.getSelectedItemPosition() >= 0 ? _deliveryStateCodes[_spDeliveryState
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"developmentState",
				_spDevelopmentState.getSelectedItemPosition() >= 0 ? _developmentStateCodes[_spDevelopmentState
						.getSelectedItemPosition()] : EMPTY);
		_filter.put("constructionState",
				_spState.getSelectedItemPosition() >= 0 ? _stateCodes[_spState
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"plannedConstructionCompletionMax",
				_spState.getSelectedItemPosition() > 0
						&& _spYearBuiltMin.getSelectedItemPosition() >= 0 ? _plannedConstructionCodes[_spYearBuiltMin
						.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * Boxes save "true" or "", and spinners save the code at their row. Bathrooms, toilets, rooms,
	 * salons and parking all index _defaultNumberFeatureCodes, so their spinners must list the
	 * same rows.
	 */
	private void saveFeatures() {
		_filter.put("airConditioning",
				((CheckBox) findViewById(R.id.cbFeatAirConditioning))
						.isChecked() ? "true" : EMPTY);
		_filter.put("furniture", ((CheckBox) findViewById(R.id.cbFeatHasFurniture))
				.isChecked() ? "true" : EMPTY);
		_filter.put("kitchen", ((CheckBox) findViewById(R.id.cbFeatHasKitchen))
				.isChecked() ? "true" : EMPTY);
		_filter.put("heating", ((CheckBox) findViewById(R.id.cbFeatHeating))
				.isChecked() ? "true" : EMPTY);
		_filter.put("storageSpace",
				((CheckBox) findViewById(R.id.cbFeatStorageSpace)).isChecked() ? "true"
						: EMPTY);
		_filter.put(
				"terracesOrBalconies",
				((CheckBox) findViewById(R.id.cbFeatTerracesOrBalconies))
						.isChecked() ? "true" : EMPTY);
		_filter.put("utilityRoom",
				((CheckBox) findViewById(R.id.cbFeatUtilityRoom)).isChecked() ? "true"
						: EMPTY);
		_filter.put(
				"bathroomsMin",
				_spBathroom.getSelectedItemPosition() >= 0 ? _defaultNumberFeatureCodes[_spBathroom
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"toiletsMin",
				_spToilet.getSelectedItemPosition() >= 0 ? _defaultNumberFeatureCodes[_spToilet
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"roomsMin",
				_spBedroom.getSelectedItemPosition() >= 0 ? _defaultNumberFeatureCodes[_spBedroom
						.getSelectedItemPosition()] : EMPTY);
		_filter.put("floorHeightMin",
				_spFloorHeightMin.getSelectedItemPosition() >= 0 ? _floorHeightMinCodes[_spFloorHeightMin
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"salonsMin",
				_spSalon.getSelectedItemPosition() >= 0 ? _defaultNumberFeatureCodes[_spSalon
						.getSelectedItemPosition()] : EMPTY);
		_filter.put("viewQuality",
				_spViewQuality.getSelectedItemPosition() >= 0 ? _viewQualityCodes[_spViewQuality
						.getSelectedItemPosition()] : EMPTY);
		_filter.put(
				"parkingPlacesMin",
				_spParkingPlaces.getSelectedItemPosition() >= 0 ? _defaultNumberFeatureCodes[_spParkingPlaces
						.getSelectedItemPosition()] : EMPTY);

	}

	/**
	 * Amenity boxes save "true" or "" under their keys. The parking spinner saves the code at its
	 * row, including row 1, which the summary leaves out.
	 */
	private void saveCadre() {
		_filter.put("canteen", ((CheckBox) findViewById(R.id.cbCadreCanteen))
				.isChecked() ? "true" : EMPTY);
		_filter.put("coffee", ((CheckBox) findViewById(R.id.cbCadreCoffee))
				.isChecked() ? "true" : EMPTY);
		_filter.put("golfH", ((CheckBox) findViewById(R.id.cbCadreGolf))
				.isChecked() ? "true" : EMPTY);
		_filter.put("gymnasiumH", ((CheckBox) findViewById(R.id.cbCadreGym))
				.isChecked() ? "true" : EMPTY);
		_filter.put("playground", ((CheckBox) findViewById(R.id.cbCadrePlayground))
				.isChecked() ? "true" : EMPTY);
		_filter.put("restaurant",
				((CheckBox) findViewById(R.id.cbCadreRestaurant)).isChecked() ? "true"
						: EMPTY);
		_filter.put("secureBuilding",
				((CheckBox) findViewById(R.id.cbCadreSecureBuilding)).isChecked() ? "true"
						: EMPTY);
		_filter.put("spaHammam", ((CheckBox) findViewById(R.id.cbCadreSpa))
				.isChecked() ? "true" : EMPTY);
		_filter.put("pool",
				((CheckBox) findViewById(R.id.cbCadreSwimmingPool)).isChecked() ? "true"
						: EMPTY);
		_filter.put("tennisH", ((CheckBox) findViewById(R.id.cbCadreTennis))
				.isChecked() ? "true" : EMPTY);

		_filter.put(
				"parkingConditions",
				_spParkingConditions.getSelectedItemPosition() >= 0 ? _parkingConditionsCodes[_spParkingConditions
						.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * Last update saves a code only from row 1 up; row 0 and an empty selection save "".
	 */
	private void saveOthers() {
		_filter.put("photo",
				((CheckBox) findViewById(R.id.cbOthersHasPhoto)).isChecked() ? "true"
						: EMPTY);
		_filter.put("video",
				((CheckBox) findViewById(R.id.cbOthersHasVideo)).isChecked() ? "true"
						: EMPTY);
		_filter.put("lastUpdate", _spLastUpdate.getSelectedItemPosition() > 0 ? _lastUpdateCodes[_spLastUpdate
				.getSelectedItemPosition()] : EMPTY);
	}

	/**
	 * A GET_ADDRESS reply must be a JSON array whose first object has an "address" string. An
	 * empty array, a missing key or malformed JSON all end in the generic error message. In that
	 * case _address keeps its previous value. A GET_QUARTERS reply fills the quarter spinner.
	 */
	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);

		// _operation must have been set before the request, since this switch reads it.
		switch (_operation) {
		case GET_ADDRESS:

			try {
				JSONArray result = new JSONArray(jsonResult);
				// Only the first element of the reply array is used.
				_address = result.getJSONObject(0).getString("address");
				// Row 0 of the province labels now holds the address. The rest of the activity
				// treats index 0 as no province chosen.
				_provinceValues[0] = _address;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, _provinceValues);
				adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
			} catch (Exception e) {
				showMessage("error", "error");
			}

			break;

		case GET_QUARTERS:
			try {
				// showQuarters fills the quarter spinner and returns its codes. Any exception
				// hides the spinner and leaves _quarterCodes as it was.
				_quarterCodes = showQuarters(jsonResult, _spQuarters);
			} catch (Exception e) {
				_spQuarters.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Returns the first index whose label equals the text exactly, case included, or -1 if there
	 * is none. Text matching the third label returns 2, while the same text with a trailing space
	 * returns -1.
	 */
	private int getProvincePosition(String string) {

		for (int i = 0; i < _provinceValues.length; i++) {
			if (_provinceValues[i].equals(string)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds price codes and two label arrays for the type selected in the spinner and the
	 * operation saved in the filter. Row 0 holds the empty code, labelled with the budgetMin or
	 * budgetMax string. For "100000,200000" the three codes are "", "100000" and "200000". It
	 * replaces _budgetCodes, which savePrix reads.
	 */
	private void loadPriceValues() {
		String currency = _app.getCurrencyCode();
		String currencyValue = _app.getCurrency();
		String property = _propertyCodes[_spType.getSelectedItemPosition()];
		String operation = _filter.get("operation");
		Properties _priceProperties = new Properties();

		try {
			InputStream in = getAssets().open(
					String.format(PRICES_PROPERTIES, currency));
			_priceProperties.load(in);
			in.close();
			String[] _priceValues = _priceProperties.getProperty(
					String.format(KEY_PRICE_FORMAT, property, operation))
					.split(SUBTYPE_SEPARATOR);

			_budgetCodes = new String[_priceValues.length + 1];
			_budgetMinValues = new String[_priceValues.length + 1];
			_budgetMaxValues = new String[_priceValues.length + 1];
			_budgetCodes[0] = EMPTY;
			_budgetMinValues[0] = getString(R.string.budgetMin);

			for (int i = 1; i < _budgetMinValues.length; i++) {
				_budgetCodes[i] = _priceValues[i - 1];
				_budgetMinValues[i] = String.format(
						getString(R.string.quantityItemFormat),
						_budgetCodes[i], currencyValue);
			}

			// The copy comes after the loop so both label arrays share the formatted amounts; only
			// row 0 differs.
			System.arraycopy(_budgetMinValues, 0, _budgetMaxValues, 0,
					_budgetMinValues.length);
			_budgetMaxValues[0] = getString(R.string.budgetMax);

		} catch (Exception e) {
			// On failure both spinners fall back to one "indifferent" row with an empty code.
			_budgetCodes = new String[] { EMPTY };
			_budgetMinValues = new String[] { getString(R.string.indifferent) };
			_budgetMaxValues = new String[] { getString(R.string.indifferent) };
		}
	}


	/**
	 * Works like loadPriceValues, for sizes, reading the surface asset keyed by the selected type.
	 * It replaces _surfaceCodes, which saveSurface reads, and fills the two label arrays by
	 * copying one into the other.
	 */
	private void loadSizeValues() {
		String property = _propertyCodes[_spType.getSelectedItemPosition()];
		Properties _surfaceProperties = new Properties();

		try {
			InputStream in = getAssets().open(SURFACE_PROPERTIES);
			_surfaceProperties.load(in);
			in.close();
			// A type with no entry makes getProperty return null, so the split throws and the
			// fallback applies.
			String[] _surface = _surfaceProperties.getProperty(property).split(
					SUBTYPE_SEPARATOR);

			_surfaceCodes = new String[_surface.length + 1];
			_surfaceMinValues = new String[_surface.length + 1];
			_surfaceMaxValues = new String[_surface.length + 1];
			_surfaceCodes[0] = EMPTY;
			_surfaceMinValues[0] = getString(R.string.surfaceMin);
			for (int i = 1; i < _surfaceMinValues.length; i++) {
				_surfaceCodes[i] = _surface[i - 1];
				_surfaceMinValues[i] = String.format(
						getString(R.string.surfaceFormat), _surfaceCodes[i]);
			}

			System.arraycopy(_surfaceMinValues, 0, _surfaceMaxValues, 0,
					_surfaceMinValues.length);
			_surfaceMinValues[0] = getString(R.string.surfaceMax);

		} catch (Exception e) {
			// On failure both spinners fall back to one "indifferent" row with an empty code.
			_surfaceCodes = new String[] { EMPTY };
			_surfaceMinValues = new String[] { getString(R.string.indifferent) };
			_surfaceMaxValues = new String[] { getString(R.string.indifferent) };

		}
	}

}
