/*
 * Runs the first step of an offer form. It builds the property and transaction fields, shows or
 * hides sections as spinners and check boxes change, checks the input and turns it into a string
 * map. For a new offer, the map is passed to Upload2Activity as the "filter" extra. When the
 * intent carries "offerId", the offer is fetched, its values are bound back into the widgets, and
 * Next sends the map through one of the update calls, chosen by the type code. The _operation
 * field records which request was issued last, and requestDidFinishOK switches on it. The type
 * spinner's listener rebuilds the type-specific block and reassigns the widget fields, so binding
 * and saving read whichever fields the current type left non-null.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.JSON2Entity;
import com.renvanix.immogeoma.model.entities.FullOffer;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Most widget fields below are reassigned whenever the property type changes. The lifecycle order
 * is: onPostCreate wires the listeners; a type or transaction selection rebuilds the visible
 * sections; then validateForm and saveData read the result.
 */
public class Upload1Activity extends BaseActivity {

	/**
	 * Written into the data map as flag values. A key can hold EMPTY or null, or be left out, and
	 * doUpdate sees these three cases differently.
	 */
	private static final String EMPTY = "";
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	/**
	 * Positions in both the rent and the share duration spinners. They pick which amount block is
	 * visible and which duration keys saveData writes.
	 */
	private static final int DURATION_MONTHLY_IDX = 0;
	private static final int DURATION_WEEKLY_IDX = 1;
	private static final int DURATION_DAILY_IDX = 2;

	/**
	 * Positions in the payment mode spinner, which only counts for a commercial property that is
	 * rented. Position 3 shows both the turnover percentage field and the monthly rent field.
	 */
	private static final int PAYMENT_UNDEFINED = 0;
	private static final int PAYMENT_MONTHLY_RENT = 1;
	private static final int PAYMENT_PERCENT_TURNOVER = 2;
	private static final int PAYMENT_HYBRID = 3;

	/**
	 * Positions in the transaction spinner. They line up with the operations array below, so
	 * operations[2] is "rent". saveData also uses them to index R.array.operationCodesWithEmpty.
	 */
	private static final int TRANSACTION_UNDEFINED_IDX = 0;
	private static final int TRANSACTION_SELL_IDX = 1;
	private static final int TRANSACTION_RENT_IDX = 2;
	private static final int TRANSACTION_SHARE_IDX = 3;

	/**
	 * Positions in the type spinner, where position 0 is the empty entry. The same order is used
	 * by the types array in onPostCreate and by subtypeArrayIds in bindData.
	 */
	private static final int TYPE_APARTMENT_IDX = 1;
	private static final int TYPE_VILLA_IDX = 2;
	private static final int TYPE_MAISON_IDX = 3;
	private static final int TYPE_RIAD_IDX = 4;
	private static final int TYPE_OFFICE_IDX = 5;
	private static final int TYPE_LOCAL_COMMERCIAL_IDX = 6;
	private static final int TYPE_COMMERCIAL_PROPERTY_IDX = 7;
	private static final int TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX = 8;
	private static final int TYPE_INDUSTRIAL_IDX = 9;
	private static final int TYPE_TERRAIN_IDX = 10;

	/**
	 * Widgets that belong to the type-specific block are either looked up in the layout just
	 * inflated for the current type or set to null. Null means that the current type has no such
	 * field, and binding and saving check for it.
	 */
	private CheckBox _cbArranged;
	private CheckBox _cbGarret;
	private CheckBox _cbHasFurniture;
	private CheckBox _cbPriceNegociable;
	private CheckBox _cbRentDeposit;
	private CheckBox _cbRentDepositNegociable;

	private CheckBox _cbRentMonthNegociable;
	private CheckBox _cbRentPasdeporte;
	private CheckBox _cbRentPasdeporteNegociable;
	private CheckBox _cbRentShortDayNegociable;
	private CheckBox _cbRentShortWeekNegociable;
	private CheckBox _cbShareDeposit;
	private CheckBox _cbShareDepositNegociable;

	private CheckBox _cbShareMonthNegociable;
	private CheckBox _cbSharePasdeporte;
	private CheckBox _cbSharePasdeporteNegociable;
	private CheckBox _cbShareShortDayNegociable;
	private CheckBox _cbShareShortWeekNegociable;
	private EditText _etComSellingPrice;
	private EditText _etGarretSize;
	private EditText _etMonthlyRentFond;
	private EditText _etOperatingProfit;
	private EditText _etPercentOfTurnover;
	private EditText _etPrice;
	private EditText _etRentDeposit;
	private EditText _etRentMonth;
	private EditText _etRentPasdeporte;
	private EditText _etRentShortDay;
	private EditText _etRentShortWeek;
	private EditText _etShareDeposit;
	private EditText _etShareMonth;
	private EditText _etSharePasdeporte;
	private EditText _etShareShortDay;
	private EditText _etShareShortWeek;
	private EditText _etSize;
	private EditText _etTerrainSize;
	private EditText _etTurnover;
	private EditText _etYearOfFundation;
	/**
	 * The offer loaded for editing, still null while a new offer is being entered. Once it is set,
	 * the transaction and type listeners copy its values into the widgets they have just shown.
	 */
	private FullOffer _offer;

	/**
	 * Set just before each web-service request; requestDidFinishOK reads it to decide whether the
	 * reply is a loaded offer or an update confirmation.
	 */
	Operation _operation;

	private Spinner _spAdvertiserProfile;
	private Spinner _spBathtubs;
	private Spinner _spBedrooms;
	private Spinner _spDiningRooms;
	private Spinner _spFacades;
	private Spinner _spFaced;

	private Spinner _spFloors;
	private Spinner _spPaymentMode;
	private Spinner _spRentDuration;
	private Spinner _spRooms;
	private Spinner _spSalons;

	private Spinner _spShareDuration;

	private Spinner _spShowers;
	private Spinner _spSubtype;

	private Spinner _spToilets;

	private Spinner _spTtchc;

	private Spinner _spType;

	private Spinner _spTypeOfTransaction;

	/**
	 * Codes that line up with the entries of the current subtype adapter, both taken from the same
	 * "...WithEmpty" pair of resources. saveData reads the code at the selected subtype position.
	 */
	private String[] _subtypeCodes;

	/**
	 * The subtype spinner position found by bindData, or -1 when nothing matched. It is applied
	 * later in bindTypeValues, after the type listener has installed the matching subtype adapter.
	 */
	private int _subtypeIndex = -1;

	/**
	 * Codes from R.array.propertyCodes, read at the selected type position when the map is saved.
	 */
	private String[] _typeCodes;

	/**
	 * Operation codes at the transaction spinner positions. They turn the "operation" extra into a
	 * spinner position and back into a code when the offer moves on to Upload3Activity.
	 */
	String[] operations = {EMPTY, "sell", "rent", "share"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout set here provides the container that the placeholder fragment is added to.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_upload1);

		// The fragment is added only on a first creation. After a recreation the fragment manager
		// restores the earlier one, and adding another would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();

	}

	@SuppressLint("InflateParams") @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fetch starts before the widget fields below are assigned. When the reply comes,
		// bindData uses the spinner fields, which are expected to be set by then.
		if (getIntent().hasExtra("offerId")) {
			_operation = Operation.GET_FULL_OFFER;
			_wsManager.getFullOffer(getIntent().getStringExtra("offerId"));
		}

		_spRentDuration = (Spinner) findViewById(R.id.spUpload1RentDuration);
		_spShareDuration = (Spinner) findViewById(R.id.spUpload1ShareDuration);

		// Read once here. saveData indexes it by type position, so its entries must follow the
		// TYPE_*_IDX order.
		_typeCodes = getResources().getStringArray(R.array.propertyCodes);
		_spAdvertiserProfile = (Spinner) findViewById(R.id.spUpload1AdvertiserProfile);

		_spTypeOfTransaction = (Spinner) findViewById(R.id.spUpload1TypeOfTransaction);

		_cbRentDeposit = (CheckBox) findViewById(R.id.cbUpload1RentDeposit);
		_cbRentPasdeporte = (CheckBox) findViewById(R.id.cbUpload1RentPasdeporte);
		// Ticking "deposit" shows the row with the deposit amount and its negotiable box.
		// validateForm and saveData look at the amount only while this box is ticked.
		_cbRentDeposit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.llUpload1RentDeposit).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// The same show and hide rule for the rent pas-de-porte amount row.
		_cbRentPasdeporte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.llUpload1RentPasdeporte).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		_cbShareDeposit = (CheckBox) findViewById(R.id.cbUpload1ShareDeposit);
		_cbSharePasdeporte = (CheckBox) findViewById(R.id.cbUpload1SharePasdeporte);

		// The share transaction has its own deposit and pas-de-porte boxes and rows, which work
		// like the rent ones above.
		_cbShareDeposit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.llUpload1ShareDeposit).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		_cbSharePasdeporte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.llUpload1SharePasdeporte).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// Exactly one of the three rent amount blocks is visible at a time. For example, position
		// 1 (weekly) shows only llUpload1RentWeekDuration, and validateForm then checks only the
		// weekly field.
		_spRentDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.llUpload1RentDayDuration).setVisibility(position == DURATION_DAILY_IDX ? View.VISIBLE
						: View.GONE);
				findViewById(R.id.llUpload1RentWeekDuration).setVisibility(position == DURATION_WEEKLY_IDX ? View.VISIBLE
						: View.GONE);
				findViewById(R.id.llUpload1RentLongDuration).setVisibility(position == DURATION_MONTHLY_IDX ? View.VISIBLE
						: View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		_etRentMonth = (EditText) findViewById(R.id.etUpload1RentMonth);
		// Each amount field gets its own NumberTextWatcher instance. Before checking or storing
		// their text, validateForm and saveData strip the locale grouping separator.
		_etRentMonth.addTextChangedListener(new NumberTextWatcher(_etRentMonth));

		_etShareMonth = (EditText) findViewById(R.id.etUpload1ShareMonth);
		_etShareMonth.addTextChangedListener(new NumberTextWatcher(_etShareMonth));

		_etRentShortDay = (EditText) findViewById(R.id.etUpload1RentDay);
		_etRentShortDay.addTextChangedListener(new NumberTextWatcher(_etRentShortDay));

		_etRentShortWeek = (EditText) findViewById(R.id.etUpload1RentWeek);
		_etRentShortWeek.addTextChangedListener(new NumberTextWatcher(_etRentShortWeek));

		// The share duration spinner mirrors the rent one and toggles the share day, week and long
		// blocks.
		_spShareDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.llUpload1ShareDayDuration).setVisibility(
						position == DURATION_DAILY_IDX ? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1ShareWeekDuration).setVisibility(
						position == DURATION_WEEKLY_IDX ? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1ShareLongDuration).setVisibility(
						position == DURATION_MONTHLY_IDX ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		_etShareShortDay = (EditText) findViewById(R.id.etUpload1ShareDay);
		_etShareShortDay.addTextChangedListener(new NumberTextWatcher(_etShareShortDay));

		_etShareShortWeek = (EditText) findViewById(R.id.etUpload1ShareWeek);
		_etShareShortWeek.addTextChangedListener(new NumberTextWatcher(_etShareShortWeek));

		// The visibility rules here also read the type spinner, and the type listener sets some of
		// the same layouts (payment mode, Ttchc, durations), so the two listeners must agree. For
		// example, type 7 with transaction 2 hides the rent duration row and shows the payment
		// mode row.
		_spTypeOfTransaction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.llUpload1Sell).setVisibility(position == TRANSACTION_SELL_IDX ? View.VISIBLE : View.GONE);
				// A rented commercial property has no duration choice; its rent is described by
				// the payment mode section instead.
				findViewById(R.id.llUpload1RentDuration).setVisibility(
						position == TRANSACTION_RENT_IDX && _spType.getSelectedItemPosition() != TYPE_COMMERCIAL_PROPERTY_IDX ? View.VISIBLE
								: View.GONE);
				findViewById(R.id.llUpload1RentPasDep).setVisibility(
						position == TRANSACTION_RENT_IDX ? View.VISIBLE : View.GONE);

				findViewById(R.id.llUpload1ShareDuration).setVisibility(
						position == TRANSACTION_SHARE_IDX && _spType.getSelectedItemPosition() != TYPE_COMMERCIAL_PROPERTY_IDX ? View.VISIBLE
								: View.GONE);
				// The Ttchc row appears only for an office once some transaction is chosen.
				// saveData sends its value only while this row is visible.
				findViewById(R.id.llUpload1Ttchc).setVisibility(
						_spType.getSelectedItemPosition() == TYPE_OFFICE_IDX && position != TRANSACTION_UNDEFINED_IDX ? View.VISIBLE
								: View.GONE);
				findViewById(R.id.llUpload1ShareDepPas).setVisibility(position == TRANSACTION_SHARE_IDX ? View.VISIBLE : View.GONE);
				if (position == TRANSACTION_RENT_IDX && _spType.getSelectedItemPosition() == TYPE_COMMERCIAL_PROPERTY_IDX)
					findViewById(R.id.llUpload1PaymentMode).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.llUpload1PaymentMode).setVisibility(View.GONE);
				// When an offer is being edited, each transaction change copies its stored amounts
				// into the fields of the section just made visible.
				if (_offer != null)
					bindTransactionValues();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		_cbRentShortDayNegociable = (CheckBox) findViewById(R.id.cbUpload1RentDayNegociable);
		_cbRentShortWeekNegociable = (CheckBox) findViewById(R.id.cbUpload1RentWeekNegociable);
		_cbShareShortWeekNegociable = (CheckBox) findViewById(R.id.cbUpload1ShareWeekNegociable);
		_cbShareShortDayNegociable = (CheckBox) findViewById(R.id.cbUpload1ShareDayNegociable);
		_cbShareMonthNegociable = (CheckBox) findViewById(R.id.cbUpload1ShareMonthNegociable);
		_cbRentMonthNegociable = (CheckBox) findViewById(R.id.cbUpload1RentMonthNegociable);

		// The type listener may later point this field at the commercial price input, so the sell
		// sections read whichever field _etPrice holds at that time.
		_etPrice = (EditText) findViewById(R.id.etUpload1Price);
		_etPrice.addTextChangedListener(new NumberTextWatcher(_etPrice));

		_cbPriceNegociable = (CheckBox) findViewById(R.id.cbUpload1PriceNegociable);
		_etRentDeposit = (EditText) findViewById(R.id.etUpload1RentDeposit);
		_etRentDeposit.addTextChangedListener(new NumberTextWatcher(_etRentDeposit));

		_cbRentDepositNegociable = (CheckBox) findViewById(R.id.cbUpload1RentDepositNegociable);
		_etRentPasdeporte = (EditText) findViewById(R.id.etUpload1RentPasdeporte);
		_etRentPasdeporte.addTextChangedListener(new NumberTextWatcher(_etRentPasdeporte));

		_cbRentPasdeporteNegociable = (CheckBox) findViewById(R.id.cbUpload1RentPasdeporteNegociable);
		_etShareDeposit = (EditText) findViewById(R.id.etUpload1ShareDeposit);
		_etShareDeposit.addTextChangedListener(new NumberTextWatcher(_etShareDeposit));

		_cbShareDepositNegociable = (CheckBox) findViewById(R.id.cbUpload1ShareDepositNegociable);
		_etSharePasdeporte = (EditText) findViewById(R.id.etUpload1SharePasdeporte);
		_etSharePasdeporte.addTextChangedListener(new NumberTextWatcher(_etSharePasdeporte));

		_cbSharePasdeporteNegociable = (CheckBox) findViewById(R.id.cbUpload1SharePasdeporteNegociable);
		_spType = (Spinner) findViewById(R.id.spUpload1Type);
		_spSubtype = (Spinner) findViewById(R.id.spUpload1Subtype);

		_spTtchc = (Spinner) findViewById(R.id.spUpload1Ttchc);
		_spPaymentMode = (Spinner) findViewById(R.id.spUpload1PaymentMode);
		// Position 1 shows the monthly rent field, position 2 the turnover percentage, position 3
		// both, and position 0 neither. The same pairs decide what validateForm requires and what
		// saveData writes.
		_spPaymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.llUpload1PercentOfTurnover).setVisibility(
						position == PAYMENT_PERCENT_TURNOVER || position == PAYMENT_HYBRID ? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1MonthlyRentFond).setVisibility(
						position == PAYMENT_MONTHLY_RENT || position == PAYMENT_HYBRID ? View.VISIBLE : View.GONE);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// The percentage field has no number watcher. validateForm parses it with Integer.valueOf
		// to enforce the upper limit of 100.
		_etPercentOfTurnover = (EditText) findViewById(R.id.etUpload1PercentOfTurnover);
		_etMonthlyRentFond = (EditText) findViewById(R.id.etUpload1MonthlyRentFond);
		_etMonthlyRentFond.addTextChangedListener(new NumberTextWatcher(_etMonthlyRentFond));

		_spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This block rebuilds the type-specific part of the form. It clears llUpload1More,
				// inflates the layout for the new type into it, then reassigns each type-specific
				// field from that layout or sets it to null.
				final LinearLayout llmore = (LinearLayout) findViewById(R.id.llUpload1More);
				// The old type's views must be removed first. Otherwise they would stay in the
				// hierarchy and the lookups below could find them instead of the new ones.
				llmore.removeAllViews();
				findViewById(R.id.llUpload1Subtype).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				// Type 8 can only be sold: the transaction is forced to sell and the spinner is
				// locked. Any other type unlocks it again.
				if (position == TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX) {
					_spTypeOfTransaction.setSelection(TRANSACTION_SELL_IDX, true);
					_spTypeOfTransaction.setEnabled(false);
				} else
					_spTypeOfTransaction.setEnabled(true);
				// The same rule as in the transaction listener, evaluated here because the type
				// has changed.
				if (position == TYPE_COMMERCIAL_PROPERTY_IDX && _spTypeOfTransaction.getSelectedItemPosition() == TRANSACTION_RENT_IDX)
					findViewById(R.id.llUpload1PaymentMode).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.llUpload1PaymentMode).setVisibility(View.GONE);
				// Each case installs a subtype adapter whose entries line up with _subtypeCodes,
				// inflates the type's layout and fills the field set. Position 0 matches no case,
				// so after removeAllViews the block stays empty and the fields keep their old
				// values.
				switch (position) {
				case TYPE_APARTMENT_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.apartmentCodesWithEmpty);
					ArrayAdapter<String> adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item,
							getResources().getStringArray(R.array.apartmentValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					// Inflated without a parent, then attached by addView, which gives the block
					// its default layout parameters.
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_appartment, null));
					_spBathtubs = (Spinner) findViewById(R.id.spUpload1bathtubs);
					_spBedrooms = (Spinner) findViewById(R.id.spUpload1Bedooms);
					_spDiningRooms = (Spinner) findViewById(R.id.spUpload1DiningRooms);
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = (Spinner) findViewById(R.id.spUpload1Salons);
					_spShowers = (Spinner) findViewById(R.id.spUpload1Showers);
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					// Only the residential types set the furniture box. saveData sends
					// "hasFurnitureS" as EMPTY when this field is null.
					_cbHasFurniture = (CheckBox) findViewById(R.id.cbUpload1HasFurniture);
					_etComSellingPrice = null;
					break;
				case TYPE_VILLA_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.villaCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.villaValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_appartment, null));
					_spBathtubs = (Spinner) findViewById(R.id.spUpload1bathtubs);
					_spBedrooms = (Spinner) findViewById(R.id.spUpload1Bedooms);
					_spDiningRooms = (Spinner) findViewById(R.id.spUpload1DiningRooms);
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = (Spinner) findViewById(R.id.spUpload1Salons);
					_spShowers = (Spinner) findViewById(R.id.spUpload1Showers);
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etTerrainSize = (EditText) findViewById(R.id.etUpload1TerrainSize);
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					_cbHasFurniture = (CheckBox) findViewById(R.id.cbUpload1HasFurniture);
					_etComSellingPrice = null;
					// Villas are the only residential type that also asks for a terrain size. The
					// general visibility rule after the switch shows the same row again.
					findViewById(R.id.llUpload1TerrainSize).setVisibility(View.VISIBLE);
					break;
				case TYPE_MAISON_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.maisonCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.maisonValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_appartment, null));
					_spBathtubs = (Spinner) findViewById(R.id.spUpload1bathtubs);
					_spBedrooms = (Spinner) findViewById(R.id.spUpload1Bedooms);
					_spDiningRooms = (Spinner) findViewById(R.id.spUpload1DiningRooms);
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = (Spinner) findViewById(R.id.spUpload1Salons);
					_spShowers = (Spinner) findViewById(R.id.spUpload1Showers);
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					_cbHasFurniture = (CheckBox) findViewById(R.id.cbUpload1HasFurniture);
					_etComSellingPrice = null;
					break;
				// Type 7 uses the fonds layout, with operating profit, turnover, year and garret
				// fields.
				case TYPE_COMMERCIAL_PROPERTY_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.fondoComercioCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.fondoComercioValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_fonds, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = (Spinner) findViewById(R.id.spUpload1Facades);
					_spFaced = (Spinner) findViewById(R.id.spUpload1Faced);
					_spFloors = (Spinner) findViewById(R.id.spUpload1Floors);
					_spRooms = (Spinner) findViewById(R.id.spUpload1Rooms);
					_spSalons = null;
					_spShowers = null;
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = (EditText) findViewById(R.id.etUpload1AnnualOperatingProfit);
					_etOperatingProfit.addTextChangedListener(new NumberTextWatcher(_etOperatingProfit));
					_etGarretSize = (EditText) findViewById(R.id.etUpload1GarretSize);
					_etGarretSize.addTextChangedListener(new NumberTextWatcher(_etGarretSize));
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = null;
					_etTurnover = (EditText) findViewById(R.id.etUpload1Turnover);
					_etTurnover.addTextChangedListener(new NumberTextWatcher(_etTurnover));
					_etYearOfFundation = (EditText) findViewById(R.id.etUpload1YearOfFundation);
					_cbArranged = (CheckBox) findViewById(R.id.cbUpload1Arranged);
					_cbGarret = (CheckBox) findViewById(R.id.cbUpload1Garret);
					_cbHasFurniture = null;
					_etComSellingPrice = null;
					// A new listener is attached because the garret box was just inflated. Ticking
					// it shows the garret size row, and the size is then required by validateForm.
					_cbGarret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							findViewById(R.id.llUpload1GarretSize).setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
					break;
				// For an office the rooms and toilets spinners come from the bureau layout. The
				// Ttchc row outside this block is shown after the switch.
				case TYPE_OFFICE_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.bureauCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.bureauValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_bureau, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = (Spinner) findViewById(R.id.spUpload1Rooms);
					_spSalons = null;
					_spShowers = null;
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = (CheckBox) findViewById(R.id.cbUpload1Arranged);
					_cbGarret = null;
					_cbHasFurniture = null;
					_etComSellingPrice = null;
					break;
				case TYPE_RIAD_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.riadCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.riadValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_appartment, null));
					_spBathtubs = (Spinner) findViewById(R.id.spUpload1bathtubs);
					_spBedrooms = (Spinner) findViewById(R.id.spUpload1Bedooms);
					_spDiningRooms = (Spinner) findViewById(R.id.spUpload1DiningRooms);
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = (Spinner) findViewById(R.id.spUpload1Salons);
					_spShowers = (Spinner) findViewById(R.id.spUpload1Showers);
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					_cbHasFurniture = (CheckBox) findViewById(R.id.cbUpload1HasFurniture);
					_etComSellingPrice = null;
					break;
				// The local commercial layout has no turnover or year fields, so those are set to
				// null and saved as EMPTY.
				case TYPE_LOCAL_COMMERCIAL_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.localComercialCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.localComercialValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_commercial, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = (Spinner) findViewById(R.id.spUpload1Facades);
					_spFaced = (Spinner) findViewById(R.id.spUpload1Faced);
					_spFloors = (Spinner) findViewById(R.id.spUpload1Floors);
					_spRooms = (Spinner) findViewById(R.id.spUpload1Rooms);
					_spSalons = null;
					_spShowers = null;
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = (EditText) findViewById(R.id.etUpload1GarretSize);
					_etGarretSize.addTextChangedListener(new NumberTextWatcher(_etGarretSize));
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = (CheckBox) findViewById(R.id.cbUpload1Arranged);
					_cbGarret = (CheckBox) findViewById(R.id.cbUpload1Garret);
					_cbHasFurniture = null;
					_etComSellingPrice = null;
					_cbGarret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							findViewById(R.id.llUpload1GarretSize).setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
					break;
				// Type 8 also gets the commercial selling price field. Below, the price field is
				// switched to etUpload1ComPrice as well.
				case TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.fondoComercioLocalCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.fondoComercioLocalValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_fonds_com, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = (Spinner) findViewById(R.id.spUpload1Facades);
					_spFaced = (Spinner) findViewById(R.id.spUpload1Faced);
					_spFloors = (Spinner) findViewById(R.id.spUpload1Floors);
					_spRooms = (Spinner) findViewById(R.id.spUpload1Rooms);
					_spSalons = null;
					_spShowers = null;
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = (EditText) findViewById(R.id.etUpload1AnnualOperatingProfit);
					_etOperatingProfit.addTextChangedListener(new NumberTextWatcher(_etOperatingProfit));
					_etGarretSize = (EditText) findViewById(R.id.etUpload1GarretSize);
					_etGarretSize.addTextChangedListener(new NumberTextWatcher(_etGarretSize));
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = null;
					_etTurnover = (EditText) findViewById(R.id.etUpload1Turnover);
					_etTurnover.addTextChangedListener(new NumberTextWatcher(_etTurnover));
					_etYearOfFundation = (EditText) findViewById(R.id.etUpload1YearOfFundation);
					_cbArranged = (CheckBox) findViewById(R.id.cbUpload1Arranged);
					_cbGarret = (CheckBox) findViewById(R.id.cbUpload1Garret);
					_cbHasFurniture = null;
					_etComSellingPrice = (EditText) findViewById(R.id.etUpload1CommSellingPrice);
					_etComSellingPrice.addTextChangedListener(new NumberTextWatcher(_etComSellingPrice));
					_cbGarret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							findViewById(R.id.llUpload1GarretSize).setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
					break;
				// Industrial types keep only toilets and size from the type-specific set.
				case TYPE_INDUSTRIAL_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.localIndustrialCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.localIndustrialValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_industrial, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = null;
					_spShowers = null;
					_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = null;
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					_cbHasFurniture = null;
					break;
				// A terrain needs both size fields, but the whole More block is hidden below, so
				// none of these views are shown.
				case TYPE_TERRAIN_IDX:
					_subtypeCodes = getResources().getStringArray(R.array.terrainCodesWithEmpty);
					adapter = new ArrayAdapter<>(Upload1Activity.this, android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.terrainValuesWithEmpty));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_spSubtype.setAdapter(adapter);
					llmore.addView(getLayoutInflater().inflate(R.layout.ll_upload_terrain, null));
					_spBathtubs = null;
					_spBedrooms = null;
					_spDiningRooms = null;
					_spFacades = null;
					_spFaced = null;
					_spFloors = null;
					_spRooms = null;
					_spSalons = null;
					_spShowers = null;
					_spToilets = null;
					_etOperatingProfit = null;
					_etGarretSize = null;
					_etSize = (EditText) findViewById(R.id.etUpload1Size);
					_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
					_etTerrainSize = (EditText) findViewById(R.id.etUpload1TerrainSize);
					_etTerrainSize.addTextChangedListener(new NumberTextWatcher(_etTerrainSize));
					_etTurnover = null;
					_etYearOfFundation = null;
					_cbArranged = null;
					_cbGarret = null;
					_cbHasFurniture = null;
					break;
				}

				((TextView) findViewById(R.id.tvUpload1Size)).setText(position == TYPE_TERRAIN_IDX ? R.string.buildableArea
						: R.string.sizeMandatory);
				// Runs after the switch, so it also sets the terrain row for types that did not
				// touch it inside their case.
				findViewById(R.id.llUpload1TerrainSize).setVisibility(
						position == TYPE_VILLA_IDX || position == TYPE_TERRAIN_IDX ? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1Ttchc).setVisibility(
						position == TYPE_OFFICE_IDX && (_spTypeOfTransaction.getSelectedItemPosition() != TRANSACTION_UNDEFINED_IDX)
								? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1ComPrice).setVisibility(
						position == TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX ? View.VISIBLE : View.GONE);
				findViewById(R.id.llUpload1Price).setVisibility(
						position == TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX ? View.GONE : View.VISIBLE);
				// Repoints _etPrice to the commercial price input for type 8. Binding, validation
				// and saving then all use that field as the price.
				_etPrice = (EditText) findViewById(position == TYPE_COMMERCIAL_PROPERTY_LOCAL_COMMERCIAL_IDX ? R.id.etUpload1ComPrice
						: R.id.etUpload1Price);
				_etPrice.addTextChangedListener(new NumberTextWatcher(_etPrice));
				// When editing, the offer's type-specific values go into the widgets just
				// inflated. This also applies _subtypeIndex to the new subtype adapter.
				if (_offer != null)
					bindTypeValues();
				// Runs after bindTypeValues, which may have ticked boxes, so a commercial property
				// never shows the duration rows whatever order the selections came in.
				if (position == TYPE_COMMERCIAL_PROPERTY_IDX) {
					findViewById(R.id.llUpload1RentDuration).setVisibility(View.GONE);
					findViewById(R.id.llUpload1ShareDuration).setVisibility(View.GONE);
				}
				findViewById(R.id.llUpload1More).setVisibility(position == TYPE_TERRAIN_IDX ? View.GONE : View.VISIBLE);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Looks up whatever type-specific widgets exist before any type is chosen. Any that are
		// missing stay null, and the checks below skip attaching a watcher to them.
		_spBathtubs = (Spinner) findViewById(R.id.spUpload1bathtubs);
		_spBedrooms = (Spinner) findViewById(R.id.spUpload1Bedooms);
		_spDiningRooms = (Spinner) findViewById(R.id.spUpload1DiningRooms);
		_spFacades = (Spinner) findViewById(R.id.spUpload1Facades);
		_spFaced = (Spinner) findViewById(R.id.spUpload1Faced);
		_spFloors = (Spinner) findViewById(R.id.spUpload1Floors);
		_spRooms = (Spinner) findViewById(R.id.spUpload1Rooms);
		_spSalons = (Spinner) findViewById(R.id.spUpload1Salons);
		_spShowers = (Spinner) findViewById(R.id.spUpload1Showers);
		_spToilets = (Spinner) findViewById(R.id.spUpload1Toilets);
		_etOperatingProfit = (EditText) findViewById(R.id.etUpload1AnnualOperatingProfit);
		if (_etOperatingProfit != null)
			_etOperatingProfit.addTextChangedListener(new NumberTextWatcher(_etOperatingProfit));
		_etGarretSize = (EditText) findViewById(R.id.etUpload1GarretSize);
		if (_etGarretSize != null)
			_etGarretSize.addTextChangedListener(new NumberTextWatcher(_etGarretSize));
		_etSize = (EditText) findViewById(R.id.etUpload1Size);
		if (_etSize != null)
			_etSize.addTextChangedListener(new NumberTextWatcher(_etSize));
		_etTerrainSize = (EditText) findViewById(R.id.etUpload1TerrainSize);
		if (_etTerrainSize != null)
			_etTerrainSize.addTextChangedListener(new NumberTextWatcher(_etTerrainSize));
		_etTurnover = (EditText) findViewById(R.id.etUpload1Turnover);
		if (_etTurnover != null)
			_etTurnover.addTextChangedListener(new NumberTextWatcher(_etTurnover));
		_etYearOfFundation = (EditText) findViewById(R.id.etUpload1YearOfFundation);
		_cbArranged = (CheckBox) findViewById(R.id.cbUpload1Arranged);
		_cbGarret = (CheckBox) findViewById(R.id.cbUpload1Garret);
		_cbHasFurniture = (CheckBox) findViewById(R.id.cbUpload1HasFurniture);
		findViewById(R.id.btUpload1Next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In edit mode doUpdate runs validateForm again before sending. A new offer goes
				// to the next step instead, with the map as its "filter" extra.
				if (validateForm()) {
					if (getIntent().hasExtra("offerId"))
						doUpdate();
					else {
						Intent intent = new Intent(Upload1Activity.this, Upload2Activity.class);
						intent.putExtra("filter", saveData());
						// Request code 1 is what onActivityResult waits for before switching this
						// screen into edit mode.
						startActivityForResult(intent, 1);
					}
				}

			}
		});

		// Preselects the spinners from the extras. Each setSelection fires that spinner's
		// listener, so the matching sections are built. If a code matches no entry, the selection
		// is left as it is.
		if (getIntent().hasExtra("offerId")) {
			String typeStr = getIntent().getStringExtra("type");
			// The order must match the TYPE_*_IDX constants; for example "bureau" at index 5
			// selects TYPE_OFFICE_IDX.
			String[] types = {EMPTY, "apartment", "villa", "maison", "riad", "bureau", "commercial", "fondsCommerce",
					"fondsCommerceCommercial", "industrial", "terrain"};
			for (int i = 0; i < types.length; i++) {
				if (types[i].equals(typeStr)) {
					_spType.setSelection(i, true);
					break;
				}
			}
			String operationStr = getIntent().getStringExtra("operation");
			for (int i = 0; i < operations.length; i++) {
				if (operations[i].equals(operationStr)) {
					_spTypeOfTransaction.setSelection(i, true);
					break;
				}
			}

		}

	}

	@Override
	public void requestDidFinishOK(String jsonResult) {
		super.requestDidFinishOK(jsonResult);
		try {
			JSONObject result = new JSONObject(jsonResult);
			if (!serviceError(result))
				switch (_operation) {
				case UPLOAD:
					// After a saved update, opens the next step. It carries every extra of this
					// intent, including "offerId", plus the current operation and type codes and
					// the loaded offer.
					Intent intent = new Intent(Upload1Activity.this, Upload3Activity.class);
					intent.putExtras(getIntent());
					intent.putExtra("operation",
							operations[_spTypeOfTransaction.getSelectedItemPosition()]);
					intent.putExtra("type",
							getResources().getStringArray(R.array.propertyCodes)[_spType.getSelectedItemPosition()]);

					intent.putExtra("offerData", _offer);
					startActivityForResult(intent, 1);
					// RESULT_OK is set for whoever started this screen, and this activity stays
					// open under the next one.
					setResult(RESULT_OK);
					break;
				case GET_FULL_OFFER:
					// Stores the parsed offer before binding, so that the listeners fired by
					// bindData see _offer as non-null and fill their sections.
					_offer = JSON2Entity.parseFullOffer(result);
					bindData();
					break;
				}

		} catch (Exception ex) {
			ex.printStackTrace();
			showMessage(getString(R.string.error), ex.toString());
		}

	}

	private void bindData() {
		// Uses the offer's operation id directly as the transaction position, so ids 1, 2 and 3
		// select sell, rent and share.
		_spTypeOfTransaction.setSelection(tryParseInt(_offer.operationtype_oid), true);
		// Entry 0 is a placeholder for the empty type position, so the search starts at index 1.
		// The array order must follow the TYPE_*_IDX constants.
		int[] subtypeArrayIds = {-1, R.array.apartmentTypeId, R.array.villaTypeId, R.array.maisonTypeId, R.array.riadTypeId,
				R.array.bureauTypeId, R.array.commercialTypeId, R.array.fondsTypeId, R.array.fondsComTypeId,
				R.array.industrialTypeId, R.array.terrainTypeId};
		int typeIndex = 1;
		_subtypeIndex = -1;
		// Finds the type by searching each type's subtype id list for the offer's subtype. The
		// first type whose list holds it wins; for example, a match at index 2 of villaTypeId
		// gives typeIndex 2 and _subtypeIndex 3.
		for (; typeIndex < subtypeArrayIds.length; typeIndex++) {

			String[] subtypes = getResources().getStringArray(subtypeArrayIds[typeIndex]);
			for (int i = 0; i < subtypes.length; i++) {
				if (subtypes[i].equals(_offer.offertype_oid)) {
					// the subtype spinner starts with an empty entry
					_subtypeIndex = i + 1;
					break;
				}
			}
			if (_subtypeIndex != -1)
				break;
		}
		// _subtypeIndex has to be set before this call, because the type listener it fires calls
		// bindTypeValues, which selects that subtype.
		_spType.setSelection(typeIndex, true);

		// An advertiser profile id of 1 selects position 0, and any other number selects position
		// 1. A value that is not a number throws, and the catch in requestDidFinishOK reports it.
		_spAdvertiserProfile.setSelection(1 == Integer.valueOf(_offer.advertiserprofile_oid) ? 0 : 1, true);

	}

	private void bindTransactionValues() {
		// Copies the offer's sale, rent and share flags and amounts into those widgets. Ticking
		// the deposit or pas-de-porte boxes also fires their listeners, which show the matching
		// amount rows.
		if (_cbPriceNegociable != null)
			_cbPriceNegociable.setChecked(tryParseBoolean(_offer.prizenegotiable));
		if (_cbRentDeposit != null)
			_cbRentDeposit.setChecked(tryParseBoolean(_offer.deposit));
		if (_cbRentDepositNegociable != null)
			_cbRentDepositNegociable.setChecked(tryParseBoolean(_offer.depositnegotiable));
		if (_cbRentMonthNegociable != null)
			_cbRentMonthNegociable.setChecked(tryParseBoolean(_offer.monthlyrentnegotiable));
		if (_cbRentPasdeporte != null)
			_cbRentPasdeporte.setChecked(tryParseBoolean(_offer.pasdeporte));
		if (_cbRentPasdeporteNegociable != null)
			_cbRentPasdeporteNegociable.setChecked(tryParseBoolean(_offer.pasdeportenegotiable));
		if (_cbRentShortDayNegociable != null)
			_cbRentShortDayNegociable.setChecked(tryParseBoolean(_offer.dailyrentnegotiable));
		if (_cbRentShortWeekNegociable != null)
			_cbRentShortWeekNegociable.setChecked(tryParseBoolean(_offer.weeklyrentnegotiable));
		if (_cbShareDeposit != null)
			_cbShareDeposit.setChecked(tryParseBoolean(_offer.depositshare));
		if (_cbShareDepositNegociable != null)
			_cbShareDepositNegociable.setChecked(tryParseBoolean(_offer.depositnegotiableshare));
		if (_cbShareMonthNegociable != null)
			_cbShareMonthNegociable.setChecked(tryParseBoolean(_offer.monthlyrentnegotiableshare));
		if (_cbSharePasdeporte != null)
			_cbSharePasdeporte.setChecked(tryParseBoolean(_offer.pasdeporteshare));
		if (_cbSharePasdeporteNegociable != null)
			_cbSharePasdeporteNegociable.setChecked(tryParseBoolean(_offer.pasdeportenegotiableshare));
		if (_cbShareShortWeekNegociable != null)
			_cbShareShortWeekNegociable.setChecked(tryParseBoolean(_offer.weeklyrentnegotiableshare));
		// _etPrice may be the commercial price field at this point, depending on the type selected
		// last.
		if (_etPrice != null)
			_etPrice.setText(parseDoubleString(_offer.price));
		if (_etRentDeposit != null)
			_etRentDeposit.setText(parseDoubleString(_offer.depositamount));
		if (_etRentMonth != null)
			_etRentMonth.setText(parseDoubleString(_offer.monthlyrent));
		if (_etRentPasdeporte != null)
			_etRentPasdeporte.setText(parseDoubleString(_offer.locationamount));
		if (_etRentShortDay != null)
			_etRentShortDay.setText(parseDoubleString(_offer.dailyrent));
		if (_etRentShortWeek != null)
			_etRentShortWeek.setText(parseDoubleString(_offer.weklyrent));
		if (_etShareDeposit != null)
			_etShareDeposit.setText(parseDoubleString(_offer.depositamountshare));
		if (_etShareMonth != null)
			_etShareMonth.setText(parseDoubleString(_offer.monthlyrentshare));
		if (_etSharePasdeporte != null)
			_etSharePasdeporte.setText(parseDoubleString(_offer.pasdeporteamountshare));
		if (_etShareShortDay != null)
			_etShareShortDay.setText(parseDoubleString(_offer.dailyrentshare));
		if (_etShareShortWeek != null)
			_etShareShortWeek.setText(parseDoubleString(_offer.weklyrentshare));
	}

	private void bindTypeValues() {
		// Count spinners are set to the stored count minus one; for example, 3 bathtubs selects
		// position 2.
		if (_spBathtubs != null)
			_spBathtubs.setSelection(tryParseInt(_offer.bathtubs) - 1, true);
		if (_spBedrooms != null)
			_spBedrooms.setSelection(tryParseInt(_offer.numberofbedrooms_h) - 1, true);
		if (_spDiningRooms != null)
			_spDiningRooms.setSelection(tryParseInt(_offer.numberofdining) - 1, true);
		if (_spFacades != null)
			_spFacades.setSelection(tryParseInt(_offer.numberoffacades) - 1, true);
		// Facing, floors and Ttchc values are used directly as positions. This matches saveData,
		// which sends the facing and floor positions themselves.
		if (_spFaced != null)
			_spFaced.setSelection(tryParseInt(_offer.facing_oid), true);
		if (_spFloors != null)
			_spFloors.setSelection(tryParseInt(_offer.numberoffloors_oid), true);
		if (_spRooms != null)
			_spRooms.setSelection(tryParseInt(_offer.numberofrooms) - 1, true);
		if (_spSalons != null)
			_spSalons.setSelection(tryParseInt(_offer.numberofsalons) - 1, true);
		if (_spShowers != null)
			_spShowers.setSelection(tryParseInt(_offer.numberofbathrooms) - 1, true);
		if (_spToilets != null)
			_spToilets.setSelection(tryParseInt(_offer.wcs) - 1, true);
		if (_spTtchc != null)
			_spTtchc.setSelection(tryParseInt(_offer.ttcht), true);
		if (_cbArranged != null)
			_cbArranged.setChecked(tryParseBoolean(_offer.localcommercialbuilt));
		if (_cbGarret != null)
			_cbGarret.setChecked(tryParseBoolean(_offer.mezzanine));
		if (_cbHasFurniture != null)
			_cbHasFurniture.setChecked(tryParseBoolean(_offer.hasfurniture_s));
		if (_etGarretSize != null)
			_etGarretSize.setText(parseString(_offer.loftsize));
		if (_etSize != null)
			_etSize.setText(parseString(_offer.sizefunctional));
		if (_etTerrainSize != null)
			_etTerrainSize.setText(parseString(_offer.sizebuilt));
		if (_etTurnover != null)
			_etTurnover.setText(parseDoubleString(_offer.turnover));
		if (_etYearOfFundation != null)
			_etYearOfFundation.setText(parseString(_offer.fondsyear));
		// Applied here because the subtype adapter was replaced by the type listener just before
		// this method ran.
		if (_subtypeIndex != -1)
			_spSubtype.setSelection(_subtypeIndex, true);
		if (_etOperatingProfit != null)
			_etOperatingProfit.setText(parseString(_offer.operatingprofit));
		if (_etComSellingPrice != null)
			_etComSellingPrice.setText(parseDoubleString(_offer.pricecomm));
		// Set again after the type-specific fields because the type listener may have just pointed
		// _etPrice at another input.
		if (_etPrice != null)
			_etPrice.setText(parseDoubleString(_offer.price));
		// The type of an offer being edited is locked, since changing it would rebuild the whole
		// type-specific block.
		_spType.setEnabled(false);
		_spType.setFocusable(false);
	}

	boolean validateForm() {
		// The locale's grouping separator is stripped before matching digits. For example, with
		// ',' the text "1,200" becomes "1200" and passes the check.
		String groupSeparator = String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());
		// Checks run in order, and the first failure shows its message and returns false. Passing
		// checks may tick negotiable boxes as a side effect, which saveData then reads.
		if (_spType.getSelectedItemPosition() == 0) {
			showMessage("Error", getString(R.string.typeIsMandatory));
			return false;
		}
		if (_spSubtype.getSelectedItemPosition() == 0) {
			showMessage("Error", getString(R.string.subtypeIsMandatory));
			return false;
		}
		switch (_spTypeOfTransaction.getSelectedItemPosition()) {
		case TRANSACTION_UNDEFINED_IDX:
			showMessage("Error", getString(R.string.transactionIsMandatory));
			return false;
		case TRANSACTION_SELL_IDX:
			// An empty price matches "^[0-9]*$", so it passes this check. The next line then ticks
			// the negotiable box, and saveData sends the price as EMPTY.
			if (!_etPrice.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
				showMessage("Error", getString(R.string.priceNotValid));
				return false;
			}
			_cbPriceNegociable.setChecked(_etPrice.getText().length() == 0);
			break;
		case TRANSACTION_RENT_IDX:
			// Deposit and pas-de-porte amounts are checked only while their boxes are ticked. An
			// empty amount marks the value as negotiable, in the same way as the price.
			if (_cbRentDeposit.isChecked()) {
				if (!_etRentDeposit.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.depositNonValid));
					return false;
				}
				_cbRentDepositNegociable.setChecked(_etRentDeposit.getText().length() == 0);
			}
			if (_cbRentPasdeporte.isChecked()) {
				if (!_etRentPasdeporte.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.pasdeporteNotValid));
					return false;
				}
				_cbRentPasdeporteNegociable.setChecked(_etRentPasdeporte.getText().length() == 0);
			}
			// Only the amount for the selected duration is checked. For example, at position 2
			// (daily) an invalid monthly field does not matter.
			switch (_spRentDuration.getSelectedItemPosition()) {
			case DURATION_MONTHLY_IDX:
				if (!_etRentMonth.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.monthlyRentPriceNotValid));
					return false;
				}
				_cbRentMonthNegociable.setChecked(_etRentMonth.getText().length() == 0);
				break;
			case DURATION_WEEKLY_IDX:
				if (!_etRentShortWeek.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.weeklyRentPriceNotValid));
					return false;
				}
				_cbRentShortWeekNegociable.setChecked(_etRentShortWeek.getText().length() == 0);
				break;
			case DURATION_DAILY_IDX:
				if (!_etRentShortDay.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.dailyRentPriceNotValid));
					return false;
				}
				_cbRentShortDayNegociable.setChecked(_etRentShortDay.getText().length() == 0);
				break;
			}
			// A rented commercial property needs a payment mode. Modes 1 and 3 need a monthly
			// rent, and modes 2 and 3 need a percentage of at most 100; for example, "120" is
			// rejected.
			if (_spType.getSelectedItemPosition() == TYPE_COMMERCIAL_PROPERTY_IDX) {
				if (_spPaymentMode.getSelectedItemPosition() == PAYMENT_UNDEFINED) {
					showMessage("Error", getString(R.string.formOfPaymentRequired));
					return false;
				}
				if ((_spPaymentMode.getSelectedItemPosition() == PAYMENT_MONTHLY_RENT || _spPaymentMode
						.getSelectedItemPosition() == PAYMENT_HYBRID) && _etMonthlyRentFond.getText().length() == 0) {
					showMessage("Error", getString(R.string.monthlyRentPriceNotValid));
					return false;
				}
				if ((_spPaymentMode.getSelectedItemPosition() == PAYMENT_PERCENT_TURNOVER || _spPaymentMode
						.getSelectedItemPosition() == PAYMENT_HYBRID)
						&& (_etPercentOfTurnover.getText().length() == 0 || Integer.valueOf(_etPercentOfTurnover.getText()
								.toString()) > 100)) {
					showMessage("Error", getString(R.string.percentOfTurnoverNotValid));
					return false;
				}
			}
			break;
		case TRANSACTION_SHARE_IDX:
			if (_cbShareDeposit.isChecked()) {
				if (!_etShareDeposit.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.depositNonValid));
					return false;
				}
				_cbShareDepositNegociable.setChecked(_etShareDeposit.getText().length() == 0);
			}
			if (_cbSharePasdeporte.isChecked()) {
				if (!_etSharePasdeporte.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.pasdeporteNotValid));
					return false;
				}
				_cbSharePasdeporteNegociable.setChecked(_etSharePasdeporte.getText().length() == 0);
			}

			switch (_spShareDuration.getSelectedItemPosition()) {
			case DURATION_MONTHLY_IDX:
				if (!_etShareMonth.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.monthlyRentPriceNotValid));
					return false;
				}
				_cbShareMonthNegociable.setChecked(_etShareMonth.getText().length() == 0);
				break;
			case DURATION_WEEKLY_IDX:
				if (!_etShareShortWeek.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.weeklyRentPriceNotValid));
					return false;
				}
				_cbShareShortWeekNegociable.setChecked(_etShareShortWeek.getText().length() == 0);
				break;
			case DURATION_DAILY_IDX:
				if (!_etShareShortDay.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
					showMessage("Error", getString(R.string.dailyRentPriceNotValid));
					return false;
				}
				_cbShareShortDayNegociable.setChecked(_etShareShortDay.getText().length() == 0);
				break;
			}

			break;
		}

		// The garret size is required only while the garret box exists and is ticked, and "+"
		// rejects an empty value.
		if (_cbGarret != null && _cbGarret.isChecked()
				&& !_etGarretSize.getText().toString().replace(groupSeparator, "").matches("^[0-9]+$")) {
			showMessage("Error", "wrong garret size");
			return false;
		}
		// For types other than terrain both sizes must be non-empty digits. For a terrain only the
		// terrain size is required.
		if (_spType.getSelectedItemPosition() != TYPE_TERRAIN_IDX) {
			if (_etSize != null && !_etSize.getText().toString().replace(groupSeparator, "").matches("^[0-9]+$")) {
				showMessage("Error", "wrong size");
				return false;
			}
			if (_etTerrainSize != null
					&& !_etTerrainSize.getText().toString().replace(groupSeparator, "").matches("^[0-9]+$")) {
				showMessage("Error", "wrong terrain size");
				return false;
			}
		} else {
			// the buildable area of a terrain may be left empty
			if (_etSize != null && !_etSize.getText().toString().replace(groupSeparator, "").matches("^[0-9]*$")) {
				showMessage("Error", "wrong size");
				return false;
			}
			if (_etTerrainSize != null
					&& !_etTerrainSize.getText().toString().replace(groupSeparator, "").matches("^[0-9]+$")) {
				showMessage("Error", "wrong terrain size");
				return false;
			}
		}

		// An empty year is allowed. Otherwise it must be four digits and at least 1900, so "1899"
		// and "0999" are both rejected.
		if (_etYearOfFundation != null && _etYearOfFundation.getText().length() > 0) {
			if (!_etYearOfFundation.getText().toString().replace(groupSeparator, "").matches("^[0-9][0-9][0-9][0-9]$")) {
				showMessage("Error", "wrong year of fundation");
				return false;
			}
			if (Integer.valueOf(_etYearOfFundation.getText().toString()) < 1900) {
				showMessage("Error", "wrong year of fundation");
				return false;
			}
		}
		return true;
	}

	HashMap<String, String> saveData() {

		HashMap<String, String> data = new HashMap<>();
		data.put("type", _typeCodes[_spType.getSelectedItemPosition()]);
		// Reads _subtypeCodes at the subtype position, so a type must already be chosen for the
		// codes array to exist.
		data.put("subtypes", _subtypeCodes[_spSubtype.getSelectedItemPosition()]);

		data.put("operation",
				getResources().getStringArray(R.array.operationCodesWithEmpty)[_spTypeOfTransaction
						.getSelectedItemPosition()]);
		String groupSeparator = String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());
		switch (_spTypeOfTransaction.getSelectedItemPosition()) {
		case TRANSACTION_SELL_IDX:
			// A negotiable price is sent as EMPTY, with negociablePrice set to TRUE.
			if (_cbPriceNegociable.isChecked()) {
				data.put("negociablePrice", TRUE);
				data.put("price", EMPTY);
			} else {
				data.put("negociablePrice", FALSE);
				data.put("price", _etPrice.getText().toString().replace(groupSeparator, ""));

			}
			break;
		case TRANSACTION_RENT_IDX:
			if (_spType.getSelectedItemPosition() == TYPE_COMMERCIAL_PROPERTY_IDX) {
				// The payment mode is sent as its position number, from "1" to "3".
				data.put("formOfPayment", "" + _spPaymentMode.getSelectedItemPosition());
				if (_spPaymentMode.getSelectedItemPosition() == PAYMENT_PERCENT_TURNOVER
						|| _spPaymentMode.getSelectedItemPosition() == PAYMENT_HYBRID) {
					data.put("percerntOfTurnover", _etPercentOfTurnover.getText().toString());
				}
				if (_spPaymentMode.getSelectedItemPosition() == PAYMENT_MONTHLY_RENT
						|| _spPaymentMode.getSelectedItemPosition() == PAYMENT_HYBRID) {
					data.put("monthlyRentFond", _etMonthlyRentFond.getText().toString().replace(groupSeparator, ""));
				}

			}

			// Only the flag for the chosen duration is added. The other duration keys stay
			// missing, and doUpdate gets null for them.
			if (_spRentDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX)
				data.put("longdurationrent", TRUE);
			if (_spRentDuration.getSelectedItemPosition() == DURATION_WEEKLY_IDX)
				data.put("weekdurationrent", TRUE);
			if (_spRentDuration.getSelectedItemPosition() == DURATION_DAILY_IDX)
				data.put("daydurationrent", TRUE);
			if (_spRentDuration.getSelectedItemPosition() == DURATION_DAILY_IDX) {
				if (!_cbRentShortDayNegociable.isChecked())
					data.put("rentDay", _etRentShortDay.getText().toString().replace(groupSeparator, ""));
				data.put("rentDayNegotiable", _cbRentShortDayNegociable.isChecked() + "");
			}
			if (_spRentDuration.getSelectedItemPosition() == DURATION_WEEKLY_IDX) {
				if (!_cbRentShortWeekNegociable.isChecked())
					data.put("rentWeek", _etRentShortWeek.getText().toString().replace(groupSeparator, ""));
				data.put("rentWeekNegotiable", _cbRentShortWeekNegociable.isChecked() + "");
			}
			if (_spRentDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX) {
				if (!_cbRentMonthNegociable.isChecked())
					data.put("rentMonth", _etRentMonth.getText().toString().replace(groupSeparator, ""));
				data.put("rentMonthNegotiable", _cbRentMonthNegociable.isChecked() + "");
			}

			data.put("rentMonth", _etRentMonth.getText().toString().replace(groupSeparator, "") + "");
			// The monthly amount stays only for a monthly price that is not negotiable, as above.
			if (_cbRentMonthNegociable.isChecked() || _spRentDuration.getSelectedItemPosition() != DURATION_MONTHLY_IDX) data.remove("rentMonth");
			// The long and short flags are written as "true" or "false" strings. Short means
			// weekly or daily.
			data.put("rentLongDuration", (_spRentDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX) + "");
			data.put("rentShortDuration", (_spRentDuration.getSelectedItemPosition() != DURATION_MONTHLY_IDX) + "");
			// A negotiable deposit is sent as EMPTY with a TRUE flag. The entry is removed again
			// below if the deposit box is not ticked.
			if (_cbRentDepositNegociable.isChecked()) {
				data.put("negociableRentDeposit", TRUE);
				data.put("rentDeposit", EMPTY);
			} else {
				data.put("negociableRentDeposit", FALSE);
				data.put("rentDeposit", _etRentDeposit.getText().toString().replace(groupSeparator, ""));
			}

			if (_cbRentPasdeporteNegociable.isChecked()) {
				data.put("negociableRentPasdeporte", TRUE);
				data.put("rentPasdeporte", EMPTY);
			} else {
				data.put("negociableRentPasdeporte", FALSE);
				data.put("rentPasdeporte", _etRentPasdeporte.getText().toString().replace(groupSeparator, ""));
			}
			// The calls send the presence of these keys as "has deposit" / "has key money".
			if (!_cbRentDeposit.isChecked()) data.remove("rentDeposit");
			if (!_cbRentPasdeporte.isChecked()) data.remove("rentPasdeporte");
			break;
		case TRANSACTION_SHARE_IDX:
			// The share branch builds the same set of keys as the rent branch, with "share" names
			// and no payment mode.
			if (_spShareDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX)
				data.put("longdurationshare", TRUE);
			if (_spShareDuration.getSelectedItemPosition() == DURATION_WEEKLY_IDX)
				data.put("weekdurationshare", TRUE);
			if (_spShareDuration.getSelectedItemPosition() == DURATION_DAILY_IDX)
				data.put("daydurationshare", TRUE);
			if (_spShareDuration.getSelectedItemPosition() == DURATION_DAILY_IDX) {
				if (!_cbShareShortDayNegociable.isChecked())
					data.put("shareDay", _etShareShortDay.getText().toString().replace(groupSeparator, ""));
				data.put("shareDayNegotiable", _cbShareShortDayNegociable.isChecked() + "");
			}
			if (_spShareDuration.getSelectedItemPosition() == DURATION_WEEKLY_IDX) {
				if (!_cbShareShortWeekNegociable.isChecked())
					data.put("shareWeek", _etShareShortWeek.getText().toString().replace(groupSeparator, ""));
				data.put("shareWeekNegotiable", _cbShareShortWeekNegociable.isChecked() + "");
			}
			if (_spShareDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX) {
				if (!_cbShareMonthNegociable.isChecked())
					data.put("shareMonth", _etShareMonth.getText().toString().replace(groupSeparator, ""));
				data.put("shareMonthNegotiable", _cbShareMonthNegociable.isChecked() + "");
			}

			data.put("shareMonth", _etShareMonth.getText().toString().replace(groupSeparator, "") + "");
			// The monthly amount stays only for a monthly price that is not negotiable, as above.
			if (_cbShareMonthNegociable.isChecked() || _spShareDuration.getSelectedItemPosition() != DURATION_MONTHLY_IDX) data.remove("shareMonth");
			data.put("shareLongDuration", (_spShareDuration.getSelectedItemPosition() == DURATION_MONTHLY_IDX) + "");
			data.put("shareShortDuration", (_spShareDuration.getSelectedItemPosition() != DURATION_MONTHLY_IDX) + "");
			if (_cbShareDepositNegociable.isChecked()) {
				data.put("negociableShareDeposit", TRUE);
				data.put("shareDeposit", EMPTY);
			} else {
				data.put("negociableShareDeposit", FALSE);
				data.put("shareDeposit", _etShareDeposit.getText().toString().replace(groupSeparator, ""));
			}

			if (_cbSharePasdeporteNegociable.isChecked()) {
				data.put("negociableSharePasdeporte", TRUE);
				data.put("sharePasdeporte", EMPTY);
			} else {
				data.put("negociableSharePasdeporte", FALSE);
				data.put("sharePasdeporte", _etSharePasdeporte.getText().toString().replace(groupSeparator, ""));
			}
			if (!_cbShareDeposit.isChecked()) data.remove("shareDeposit");
			if (!_cbSharePasdeporte.isChecked()) data.remove("sharePasdeporte");
			break;
		}

		// Sent only while the Ttchc row is visible and a choice is made. Position 1 becomes "ttc",
		// position 2 "hc", and anything else EMPTY.
		data.put(
				"ttc_hc",
				findViewById(R.id.llUpload1Ttchc).getVisibility() == View.VISIBLE && _spTtchc.getSelectedItemPosition() > 0 ? new String[]{
						EMPTY, "ttc", "hc"}[_spTtchc.getSelectedItemPosition()] : EMPTY);

		// The profile code is read from R.array.profileCodes at the selected position.
		data.put("advertiserProfile",
				getResources().getStringArray(R.array.profileCodes)[_spAdvertiserProfile.getSelectedItemPosition()]);

		// Count spinners send the text of the selected entry through toString(), not its position.
		// Fields that are null for this type become EMPTY.
		data.put("bathtubs", _spBathtubs == null ? EMPTY : _spBathtubs.getSelectedItem() + "");
		data.put("bedroms", _spBedrooms == null ? EMPTY : _spBedrooms.getSelectedItem() + "");
		data.put("diningrooms", _spDiningRooms == null ? EMPTY : _spDiningRooms.getSelectedItem() + "");
		data.put("facades", _spFacades == null ? EMPTY : _spFacades.getSelectedItem() + "");
		// Facing and floors send the position number, and position 0 is sent as EMPTY.
		data.put(
				"facing_oid",
				_spFaced != null && _spFaced.getSelectedItemPosition() > 0 ? _spFaced.getSelectedItemPosition() + "" : EMPTY);
		data.put("rooms", _spRooms == null ? EMPTY : _spRooms.getSelectedItem() + "");
		data.put("salons", _spSalons == null ? EMPTY : _spSalons.getSelectedItem() + "");
		data.put("bathroomsMin", _spShowers == null ? EMPTY : _spShowers.getSelectedItem() + "");
		data.put("toilets", _spToilets == null ? EMPTY : _spToilets.getSelectedItem() + "");
		data.put("fondsyear",
				_etYearOfFundation == null ? EMPTY : _etYearOfFundation.getText().toString().replace(groupSeparator, ""));
		data.put("operatingprofit",
				_etOperatingProfit == null ? EMPTY : _etOperatingProfit.getText().toString().replace(groupSeparator, ""));

		// The garret size is taken only while the garret box is ticked, and is otherwise EMPTY.
		data.put("garretSize", _cbGarret != null && _cbGarret.isChecked() ? _etGarretSize.getText().toString()
				.replace(groupSeparator, "") : EMPTY);
		data.put("size", _etSize == null ? EMPTY : _etSize.getText().toString().replace(groupSeparator, ""));
		data.put("terrainSize", _etTerrainSize == null ? EMPTY : _etTerrainSize.getText().toString());
		data.put("turnover",
				_etTurnover == null ? EMPTY : _etTurnover.getText().toString().replace(groupSeparator, ""));
		data.put("arranged", _cbArranged == null ? EMPTY : _cbArranged.isChecked() + "");
		data.put("garret", _cbGarret == null ? EMPTY : _cbGarret.isChecked() + "");
		data.put("hasFurnitureS", _cbHasFurniture == null ? EMPTY : _cbHasFurniture.isChecked() + "");
		// Replaces the "size" value put above. Each type case in the type listener assigns
		// _etSize, and validateForm requires a type, so _etSize is expected to be set here.
		data.put("size", _etSize.getText().toString().replace(groupSeparator, ""));
		// Replaces the terrain size put above, this time with the grouping separator stripped.
		data.put("terrainSize",
				_etTerrainSize != null ? _etTerrainSize.getText().toString().replace(groupSeparator, "") : EMPTY);
		data.put(
				"numberoffloors_oid",
				_spFloors != null && _spFloors.getSelectedItemPosition() > 0 ? _spFloors.getSelectedItemPosition() + ""
						: EMPTY);
		// Holds the commercial price digits only when the price is not negotiable and the
		// commercial price field exists. Otherwise the key holds null, which the HashMap accepts.
		data.put(
				"pricecomm",
				_cbPriceNegociable != null && !_cbPriceNegociable.isChecked() && _etComSellingPrice != null ? _etComSellingPrice
						.getText().toString().replace(groupSeparator, "") : null);

		data.put("priceCommercialNegotiable", _cbPriceNegociable != null ? _cbPriceNegociable.isChecked() + "" : null);
		return data;
	}

	/**
	 * Sends the edited offer under its oid, using the update call that takes the fields of its
	 * type. Terrain uses update5, industrial update4, villa update1_2, bureau update2, the three
	 * commercial codes update3, and every other code update1_1.
	 */
	private void doUpdate() {
		if (validateForm()) {

			// Keys that saveData did not write come back from get as null, so each update call
			// receives null for fields that do not apply.
			HashMap<String, String> data = saveData();
			String type = data.get("type");
			// Set before the request, so that the reply opens Upload3Activity in
			// requestDidFinishOK.
			_operation = Operation.UPLOAD;
			// The presence flags are computed with String.valueOf(x != null). saveData puts
			// "rentDeposit", "rentPasdeporte", "shareDeposit" and "sharePasdeporte" only when
			// their boxes are ticked.
			if (type.equals("terrain"))
				_wsManager
						.update5(_offer.oid, data.get("operation"), data.get("subtypes"), data.get("price"),
								data.get("size"), data.get("terrainSize"), data.get("advertiserProfile"),
								data.get("negociablePrice"), data.get("rentDay"), data.get("rentDeposit"),
								data.get("rentMonth"), data.get("rentWeek"), String.valueOf(data.get("rentPasdeporte") != null),
								data.get("rentPasdeporte"), String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("longdurationrent"), data.get("shortdurationrent"), data.get("weekdurationrent"),
								data.get("daydurationrent"), data.get("longdurationshare"), data.get("shortdurationshare"),
								data.get("weekdurationshare"), data.get("daydurationshare"));
			else if (type.equals("industrial"))
				_wsManager
						.update4(_offer.oid, data.get("operation"), data.get("subtypes"), data.get("price"),
								data.get("size"), data.get("toilets"), data.get("advertiserProfile"),
								data.get("negociablePrice"), data.get("rentDay"), data.get("rentDeposit"),
								data.get("rentMonth"), data.get("rentWeek"), String.valueOf(data.get("rentPasdeporte") != null),
								data.get("rentPasdeporte"), String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("longdurationrent"), data.get("shortdurationrent"), data.get("weekdurationrent"),
								data.get("daydurationrent"), data.get("longdurationshare"), data.get("shortdurationshare"),
								data.get("weekdurationshare"), data.get("daydurationshare"), data.get("percerntOfTurnover"));
			else if (type.equals("villa"))
				_wsManager
						.update1_2(_offer.oid, data.get("operation"), data.get("type"), data.get("subtypes"),
								data.get("price"), data.get("size"), data.get("terrainSize"),
								data.get("hasFurnitureS"), data.get("bedroms"), data.get("salons"),
								data.get("bathroomsMin"), data.get("kitchen"), data.get("toilets"),
								data.get("diningrooms"), data.get("bathtubs"), data.get("advertiserProfile"),
								data.get("negociablePrice"), data.get("rentDay"), data.get("rentDeposit"),
								data.get("rentMonth"), data.get("rentWeek"), String.valueOf(data.get("rentPasdeporte") != null),
								data.get("rentPasdeporte"), String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("longdurationrent"), data.get("shortdurationrent"), data.get("weekdurationrent"),
								data.get("daydurationrent"), data.get("longdurationshare"), data.get("shortdurationshare"),
								data.get("weekdurationshare"), data.get("daydurationshare"));
			else if (type.equals("bureau"))
				_wsManager
						.update2(_offer.oid, data.get("operation"), data.get("subtypes"), data.get("price"),
								data.get("size"), data.get("ttc_hc"), data.get("hasFurnitureS"), data.get("arranged"),
								data.get("rooms"), data.get("bathroomsMin"), data.get("toilets"),
								data.get("advertiserProfile"), data.get("negociablePrice"), data.get("rentDay"),
								data.get("rentDeposit"), data.get("rentMonth"), data.get("rentWeek"),
								String.valueOf(data.get("rentPasdeporte") != null), data.get("rentPasdeporte"),
								String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("longdurationrent"), data.get("shortdurationrent"), data.get("weekdurationrent"),
								data.get("daydurationrent"), data.get("longdurationshare"), data.get("shortdurationshare"),
								data.get("weekdurationshare"), data.get("daydurationshare"));
			else if (type.equals("commercial") || type.equals("fondsCommerce") || type.equals("fondsCommerceCommercial"))
				_wsManager
						.update3(_offer.oid, data.get("operation"), data.get("type"), data.get("subtypes"),
								data.get("price"), data.get("size"), data.get("rooms"), data.get("facades"),
								data.get("toilets"), data.get("facing_oid"), data.get("numberoffloors_oid"),
								data.get("arranged"), data.get("garret"), data.get("garretSize"),
								data.get("advertiserProfile"), data.get("negociablePrice"), data.get("rentDay"),
								data.get("rentDeposit"), data.get("rentMonth"), data.get("rentWeek"),
								String.valueOf(data.get("rentPasdeporte") != null), data.get("rentPasdeporte"),
								String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("pricecomm"), data.get("priceCommercialNegotiable"), data.get("longdurationrent"),
								data.get("shortdurationrent"), data.get("weekdurationrent"), data.get("daydurationrent"),
								data.get("longdurationshare"), data.get("shortdurationshare"), data.get("weekdurationshare"),
								data.get("daydurationshare"), data.get("formOfPayment"), data.get("turnover"),
								data.get("operatingprofit"), data.get("fondsyear"), data.get("monthlyRentFond"));
			else
				_wsManager
						.update1_1(_offer.oid, data.get("operation"), data.get("type"), data.get("subtypes"),
								data.get("price"), data.get("size"), data.get("hasFurnitureS"),
								data.get("bedroms"), data.get("salons"), data.get("bathroomsMin"), data.get("kitchen"),
								data.get("toilets"), data.get("diningrooms"), data.get("bathtubs"),
								data.get("advertiserProfile"), data.get("negociablePrice"), data.get("rentDay"),
								data.get("rentDeposit"), data.get("rentMonth"), data.get("rentWeek"),
								String.valueOf(data.get("rentPasdeporte") != null), data.get("rentPasdeporte"),
								String.valueOf(data.get("rentDeposit") != null), data.get("shareDeposit"),
								String.valueOf(data.get("shareDeposit") != null), data.get("rentMonthNegotiable"),
								data.get("rentDayNegotiable"), data.get("rentWeekNegotiable"),
								data.get("negociableRentDeposit"), data.get("negociableRentPasdeporte"),
								data.get("negociableShareDeposit"), data.get("shareMonth"), data.get("shareDay"),
								String.valueOf(data.get("sharePasdeporte") != null), data.get("shareMonthNegotiable"),
								data.get("negociableSharePasdeporte"), data.get("shareWeek"), data.get("sharePasdeporte"),
								data.get("shareWeekNegotiable"), data.get("shareDayNegotiable"), data.get("shareWeek"),
								data.get("longdurationrent"), data.get("shortdurationrent"), data.get("weekdurationrent"),
								data.get("daydurationrent"), data.get("longdurationshare"), data.get("shortdurationshare"),
								data.get("weekdurationshare"), data.get("daydurationshare"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (data != null) {
				getIntent().putExtra("offerId", data.getStringExtra("offerId"));
				// Locks the type spinner straight away, before the fetched offer is bound.
				_spType.setEnabled(false);
				_spType.setFocusable(false);
				if (getIntent().hasExtra("offerId")) {
					_operation = Operation.GET_FULL_OFFER;
					_wsManager.getFullOffer(getIntent().getStringExtra("offerId"));
				}
			}
		}
	}

	/**
	 * Sets the share keys to null instead of removing them. Reads through get, and the presence
	 * flags built with "!= null" in doUpdate, then treat them like missing keys.
	 */
	void clearShareTransactionValues(Map<String, String> data) {
		data.put("longdurationshare", null);
		data.put("weekdurationshare", null);
		data.put("daydurationshare", null);
		data.put("shareDay", null);
		data.put("shareDayNegotiable", null);
		data.put("shareWeek", null);
		data.put("shareWeekNegotiable", null);
		data.put("shareMonth", null);
		data.put("shareMonthNegotiable", null);
		data.put("shareMonth", null);
		data.put("shareLongDuration", null);
		data.put("shareShortDuration", null);
		data.put("negociableShareDeposit", null);
		data.put("shareDeposit", null);
		data.put("shareDeposit", null);
		data.put("negociableSharePasdeporte", null);
		data.put("sharePasdeporte", null);
		data.put("sharePasdeporte", null);
	}

	/**
	 * Nulls the rent keys in the same way, so get returns null for them.
	 */
	void clearRentTransactionValues(Map<String, String> data) {
		data.put("longdurationrent", null);
		data.put("weekdurationrent", null);
		data.put("daydurationrent", null);
		data.put("rentDay", null);
		data.put("rentDayNegotiable", null);
		data.put("rentWeek", null);
		data.put("rentWeekNegotiable", null);
		data.put("rentMonth", null);
		data.put("rentMonthNegotiable", null);
		data.put("rentMonth", null);
		data.put("rentLongDuration", null);
		data.put("rentShortDuration", null);
		data.put("negociableRentDeposit", null);
		data.put("rentDeposit", null);
		data.put("rentDeposit", null);
		data.put("negociableRentPasdeporte", null);
		data.put("rentPasdeporte", null);
		data.put("rentPasdeporte", null);
	}

	/**
	 * Nulls the sale keys, so get returns null for them.
	 */
	void clearSellTransactionValues(Map<String, String> data) {
		data.put("negociablePrice", null);
		data.put("price", null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_app.getCurrentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * The two kinds of request whose replies requestDidFinishOK tells apart.
	 */
	private enum Operation {
		GET_FULL_OFFER, UPLOAD
	}

	/**
	 * Holds fr_upload1 in the activity's container. It is inflated with attachToRoot false because
	 * the fragment manager attaches the view itself.
	 */
	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fr_upload1, container, false);
			return rootView;
		}
	}
}
