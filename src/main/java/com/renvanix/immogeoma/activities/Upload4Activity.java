/*
 * Runs one step of an offer upload: it picks a form layout by property type, shows or hides parts
 * of the form as the user answers, and sends the answers to the web service. In onPostCreate the
 * "type" extra chooses which of five layouts is inflated into the content area. Every optional
 * widget is then looked up, and a widget is null whenever that layout lacks its id. Listeners are
 * wired next, and the form is pre-filled from a FullOffer when an "offerData" extra is present. On
 * the done button, doRequest turns each widget into a string, sets _operation and calls
 * _wsManager.addExtraInfo. requestDidFinishOK then uses _operation to open the offer details once
 * the JSON reply has no service error.
 */
package com.renvanix.immogeoma.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.entities.FullOffer;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Uses _app, _wsManager, serviceError and the parse helpers without declaring them, so they come
 * from BaseActivity. Much of the form logic depends on the "type" and "operation" intent extras,
 * which are read again wherever they are needed instead of being stored in a field.
 */
public class Upload4Activity extends BaseActivity {
    /**
     * Holds the offer taken from the "offerData" extra. It stays null when that extra is absent,
     * and in that case bindData is never called.
     */
    FullOffer _offer;
    /**
     * Records which web request is in flight, so that requestDidFinishOK can decide what the reply
     * means. doRequest sets it just before calling the service.
     */
    Operation _operation;
    /**
     * Each checkbox is null when the layout inflated for the current type has no view with its id.
     * Most reads check for null first, and a null checkbox usually makes its request value null.
     */
    private CheckBox _cbAirConditioning, _cbCableTv, _cbCarpet, _cbCarpeting, _cbCentralAirConditioning,
            _cbCentralHeating, _cbCeramic, _cbChillroom, _cbChimney, _cbCooker, _cbDishwasher, _cbDrainageInd, _cbDryer, _cbElectricity, _cbElevator,
            _cbExtractorHood, _cbFence, _cbFlooringHeightHigher, _cbForest, _cbFreezer, _cbGarden, _cbGerflex, _cbHasKitchenWithPantry, _cbHoist,
            _cbInternet, _cbIsInLastFloor, _cbKitchen, _cbMarble, _cbMetalCurtain, _cbMicrowave, _cbMountain, _cbNoiseIsolation, _cbParket, _cbParking,
            _cbParkingVisitants, _cbPartOfComplex, _cbPartOfComplexBakery, _cbPartOfComplexBarber, _cbPartOfComplexConcierge, _cbPartOfComplexFarmacy,
            _cbPartOfComplexGolf, _cbPartOfComplexGreenArea, _cbPartOfComplexGym, _cbPartOfComplexLaundry, _cbPartOfComplexMosque, _cbPartOfComplexNursery,
            _cbPartOfComplexOven, _cbPartOfComplexPlayground, _cbPartOfComplexPrayerRoom, _cbPartOfComplexRestauration, _cbPartOfComplexSpa,
            _cbPartOfComplexSupermarket, _cbPartOfComplexSwimmingPool, _cbPartOfComplexTennis, _cbPets, _cbPvc, _cbRefrigerator, _cbRiver, _cbRoad,
            _cbSea, _cbSecurityBuilding, _cbSewer, _cbSolarPreinstall, _cbSteamer, _cbStorageSpace, _cbStorageSpaceTitled, _cbSwimmingPool, _cbTelephone,
            _cbTerrace, _cbTerraceVisitable, _cbThermalIsolation, _cbTrackCleaning, _cbTraditionalOven, _cbUsageCommercial, _cbUsageOffice,
            _cbUsageResidential, _cbUsageServices, _cbWashingMachine, _cbWater, _cbWithoutOpposite;
    /**
     * Same rule as the checkboxes: a field may be null when the inflated layout lacks it. Where
     * text is read, an empty field is sent as null instead of an empty string.
     */
    private EditText _etChillroomArea, _etCommunialMaintenance, _etMonthlyPension, _etPartOfComplexComplexName, _etStateBuildingAge, _etStateDeliveryYear;
    /**
     * Most of these spinners are read by position, and that position is sent as the value's id.
     * Position 0 usually means nothing chosen and becomes null. A few spinners are shifted by one
     * or mapped through an array, and bindData applies the reverse mapping when it loads a saved
     * offer.
     */
    private Spinner _spHob, _spNumberOfBasements, _spNumberOfFloors, _spParkingPlace, _spParkingPlaces, _spProfitability,
            _spStateBuildingAuthorisation, _spStateConstruction, _spStateConstructionNew, _spStateConstructionSecondHand, _spStateDeliveryState,
            _spStateEquipementState, _spStateJuridicalState, _spStateNewSecond, _spTerrainSituation, _spUtilityRoom;

    /**
     * Sets the activity layout and adds the fragment whose layout ships with this screen. All
     * lookups and listeners are set in onPostCreate instead of here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_upload4);

        // The fragment is added only on the first creation. After a configuration change the
        // fragment manager restores the old fragment, and adding another one would place two
        // copies in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

    }

    /**
     * Builds the form. By this point onStart has run the fragment transaction committed in
     * onCreate, so views from the fragment layout can be found. Order matters here: the type
     * layout is inflated first, then views are looked up, then listeners are attached, and only
     * then is saved data bound. Because of that order, the bound values fire the listeners.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LinearLayout llContent = (LinearLayout) findViewById(R.id.llUpload4Content);
        // Chooses the form by type. For example, "villa", "riad", "maison" and "apartment" all
        // share ll_upload4_ap, while "terrain" gets its own layout. Any other value, including
        // null, inflates nothing, so every lookup below that targets the type layout returns null.
        String type = getIntent().getStringExtra("type");
        if ("apartment".equals(type) || "villa".equals(type) || "riad".equals(type) || "maison".equals(type)) {
            // The layout is inflated with no parent, so the layout_ attributes of its root are not
            // applied. addView then gives it default LinearLayout parameters.
            llContent.addView(getLayoutInflater().inflate(R.layout.ll_upload4_ap, null));
        } else if ("bureau".equals(type)) {
            llContent.addView(getLayoutInflater().inflate(R.layout.ll_upload4_bureau, null));
        } else if ("industrial".equals(type)) {
            llContent.addView(getLayoutInflater().inflate(R.layout.ll_upload4_ind, null));
        } else if ("commercial".equals(type) || "fondsCommerce".equals(type) || "fondsCommerceCommercial".equals(type)) {
            llContent.addView(getLayoutInflater().inflate(R.layout.ll_upload4_comm, null));
        } else if ("terrain".equals(type)) {
            llContent.addView(getLayoutInflater().inflate(R.layout.ll_upload4_terrain, null));
        }

        // findViewById searches the whole activity hierarchy. Any id missing from the chosen
        // layout leaves its field null, and the later code relies on those nulls to tell which
        // inputs exist.
        _spHob = (Spinner) findViewById(R.id.spUpload4Hob);
        _spParkingPlace = (Spinner) findViewById(R.id.spUpload4ParkingPlace);
        _spParkingPlaces = (Spinner) findViewById(R.id.spUpload4ParkingPlaces);
        _spProfitability = (Spinner) findViewById(R.id.spUpload4Profitability);
        _spStateNewSecond = (Spinner) findViewById(R.id.spUpload4StateNewSecond);
        _etMonthlyPension = (EditText) findViewById(R.id.etUpload4MonthlyPension);
        // The monthly pension field exists only in some layouts. doRequest removes the locale
        // grouping separator from its text before sending it.
        if (_etMonthlyPension != null) {
            _etMonthlyPension.addTextChangedListener(new NumberTextWatcher(_etMonthlyPension));
        }

        _spUtilityRoom = (Spinner) findViewById(R.id.spUpload4UtilityRoom);

        _spNumberOfFloors = (Spinner) findViewById(R.id.spUpload4NumberOfFloors);
        _spNumberOfBasements = (Spinner) findViewById(R.id.spUpload4NumberOfBasements);

        _spStateConstruction = (Spinner) findViewById(R.id.spUpload4StateConstruction);
        _spStateConstructionSecondHand = (Spinner) findViewById(R.id.spUpload4StateConstructionSecondHand);
        _spStateConstructionNew = (Spinner) findViewById(R.id.spUpload4StateConstructionNew);
        _spStateDeliveryState = (Spinner) findViewById(R.id.spUpload4StateDeliveryState);
        _spStateBuildingAuthorisation = (Spinner) findViewById(R.id.spUpload4StateBuildAuth);

        _spStateEquipementState = (Spinner) findViewById(R.id.spUpload4Equipement);
        _spStateJuridicalState = (Spinner) findViewById(R.id.spUpload4StateJuridicalState);
        _etStateDeliveryYear = (EditText) findViewById(R.id.etUpload4StateDeliveryYear);
        _etStateBuildingAge = (EditText) findViewById(R.id.etUpload4StateBuildingAge);

        _cbSwimmingPool = (CheckBox) findViewById(R.id.cbUpload4Pool);
        _cbAirConditioning = (CheckBox) findViewById(R.id.cbUpload4AirConditioning);
        _cbCableTv = (CheckBox) findViewById(R.id.cbUpload4CableTv);
        _cbCarpet = (CheckBox) findViewById(R.id.cbUpload4Carpet);
        _cbCarpeting = (CheckBox) findViewById(R.id.cbUpload4Carpeting);
        _cbCentralAirConditioning = (CheckBox) findViewById(R.id.cbUpload4CentralAirConditioning);
        _cbCentralHeating = (CheckBox) findViewById(R.id.cbUpload4CentralHeating);
        _cbCeramic = (CheckBox) findViewById(R.id.cbUpload4Ceramic);
        _cbChimney = (CheckBox) findViewById(R.id.cbUpload4Chimeny);
        _cbCooker = (CheckBox) findViewById(R.id.cbUpload4Cooker);
        _cbDishwasher = (CheckBox) findViewById(R.id.cbUpload4Dishwasher);
        _cbDryer = (CheckBox) findViewById(R.id.cbUpload4Dryer);
        _cbElevator = (CheckBox) findViewById(R.id.cbUpload4Elevator);
        _cbExtractorHood = (CheckBox) findViewById(R.id.cbUpload4ExtractorHood);
        _cbFlooringHeightHigher = (CheckBox) findViewById(R.id.cbUpload4FloorHeighHigher);
        _cbForest = (CheckBox) findViewById(R.id.cbUpload4Forest);
        _cbFreezer = (CheckBox) findViewById(R.id.cbUpload4Freezer);
        _cbGarden = (CheckBox) findViewById(R.id.cbUpload4Garden);
        _cbGerflex = (CheckBox) findViewById(R.id.cbUpload4Gerflex);
        _cbHasKitchenWithPantry = (CheckBox) findViewById(R.id.cbUpload4HasKitchenWithPantry);
        _cbIsInLastFloor = (CheckBox) findViewById(R.id.cbUpload4IsInLastFloor);
        _cbKitchen = (CheckBox) findViewById(R.id.cbUpload4Kitchen);
        _cbMarble = (CheckBox) findViewById(R.id.cbUpload4Marble);
        _cbMicrowave = (CheckBox) findViewById(R.id.cbUpload4Microwave);
        _cbMountain = (CheckBox) findViewById(R.id.cbUpload4Mountain);
        _cbNoiseIsolation = (CheckBox) findViewById(R.id.cbUpload4NoiseIsolation);
        _cbParket = (CheckBox) findViewById(R.id.cbUpload4Parket);
        _cbParking = (CheckBox) findViewById(R.id.cbUpload4Parking);
        _cbParkingVisitants = (CheckBox) findViewById(R.id.cbUpload4ParkingVisitants);
        _cbPets = (CheckBox) findViewById(R.id.cbUpload4Pets);
        _cbInternet = (CheckBox) findViewById(R.id.cbUpload4Internet);
        _cbPvc = (CheckBox) findViewById(R.id.cbUpload4Pvc);
        _cbRefrigerator = (CheckBox) findViewById(R.id.cbUpload4Refrigerator);
        _cbRiver = (CheckBox) findViewById(R.id.cbUpload4River);
        _cbSea = (CheckBox) findViewById(R.id.cbUpload4Sea);
        _cbSecurityBuilding = (CheckBox) findViewById(R.id.cbUpload4SecureBuilding);
        _cbSolarPreinstall = (CheckBox) findViewById(R.id.cbUpload4SolarPreinstall);
        _cbSteamer = (CheckBox) findViewById(R.id.cbUpload4Steamer);
        _cbStorageSpace = (CheckBox) findViewById(R.id.cbUpload4StorageSpace);
        _cbStorageSpaceTitled = (CheckBox) findViewById(R.id.cbUpload4StorageSpaceTitled);
        _cbTerrace = (CheckBox) findViewById(R.id.cbUpload4Terrace);
        _cbTerraceVisitable = (CheckBox) findViewById(R.id.cbUpload4TerraceVisitable);
        _cbThermalIsolation = (CheckBox) findViewById(R.id.cbUpload4ThermalIsolation);
        _cbTraditionalOven = (CheckBox) findViewById(R.id.cbUpload4TraditionalOven);
        _cbWashingMachine = (CheckBox) findViewById(R.id.cbUpload4WashingMachine);
        _cbWithoutOpposite = (CheckBox) findViewById(R.id.cbUpload4WithoutOpposite);
        _etCommunialMaintenance = (EditText) findViewById(R.id.etUpload4CommunialMaintenance);
        // The communal maintenance text is cleaned the same way in doRequest: grouping separators
        // are removed before the value is sent.
        if (_etCommunialMaintenance != null) {
            _etCommunialMaintenance.addTextChangedListener(new NumberTextWatcher(_etCommunialMaintenance));
        }
        _cbChillroom = (CheckBox) findViewById(R.id.cbUpload4Chillroom);
        _etChillroomArea = (EditText) findViewById(R.id.etUpload4ChillroomArea);
        _cbElectricity = (CheckBox) findViewById(R.id.cbUpload4Electricity);
        _cbDrainageInd = (CheckBox) findViewById(R.id.cbUpload4DrainageInd);
        _cbTrackCleaning = (CheckBox) findViewById(R.id.cbUpload4TrackCleaning);
        _cbHoist = (CheckBox) findViewById(R.id.cbUpload4Hoist);
        _cbMetalCurtain = (CheckBox) findViewById(R.id.cbUpload4MetalCurtain);

        _spTerrainSituation = (Spinner) findViewById(R.id.spUpload4TerrainSituation);
        _cbFence = (CheckBox) findViewById(R.id.cbUpload4Fence);
        _cbPartOfComplex = (CheckBox) findViewById(R.id.cbUpload4PartOfComplex);
        _cbPartOfComplexBakery = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexBakery);
        _cbPartOfComplexBarber = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexBarber);
        _cbPartOfComplexConcierge = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexConcierge);
        _cbPartOfComplexFarmacy = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexFarmacy);
        _cbPartOfComplexGolf = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexGolf);
        _cbPartOfComplexGreenArea = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexGreenArea);
        _cbPartOfComplexGym = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexGym);
        _cbPartOfComplexLaundry = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexLaundry);
        _cbPartOfComplexMosque = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexMosque);
        _cbPartOfComplexNursery = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexNursery);
        _cbPartOfComplexOven = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexOven);
        _cbPartOfComplexPlayground = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexPlayground);
        _cbPartOfComplexPrayerRoom = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexPrayerRoom);
        _cbPartOfComplexRestauration = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexRestauration);
        _cbPartOfComplexSpa = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexSpa);
        _cbPartOfComplexSupermarket = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexSupermarket);
        _cbPartOfComplexSwimmingPool = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexSwimmingPool);
        _cbPartOfComplexTennis = (CheckBox) findViewById(R.id.cbUpload4PartOfComplexTennis);
        _etPartOfComplexComplexName = (EditText) findViewById(R.id.etUpload4PartOfComplexComplexName);
        _cbWater = (CheckBox) findViewById(R.id.cbUpload4Water);
        _cbRoad = (CheckBox) findViewById(R.id.cbUpload4Road);
        _cbSewer = (CheckBox) findViewById(R.id.cbUpload4Sewer);
        _cbTelephone = (CheckBox) findViewById(R.id.cbUpload4Telephone);

        _cbUsageCommercial = (CheckBox) findViewById(R.id.cbUpload4UsageCommercial);
        _cbUsageOffice = (CheckBox) findViewById(R.id.cbUpload4UsageOffice);
        _cbUsageResidential = (CheckBox) findViewById(R.id.cbUpload4UsageResidential);
        _cbUsageServices = (CheckBox) findViewById(R.id.cbUpload4UsageServices);

        // Ties the chill-room area row to the checkbox. Checking the box shows the row and keeps
        // any text already typed. Unchecking hides the row and empties the field, so stale text
        // does not linger. doRequest also ignores the area unless the box is checked.
        if (_cbChillroom != null) {
            _cbChillroom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Assumes that any layout containing the chill-room checkbox also contains the
                    // area row and the area field.
                    findViewById(R.id.llUpload4ChillroomArea).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Setting the field to its own text leaves the value unchanged when checked.
                    // The ternary only serves to clear it on uncheck.
                    Upload4Activity.this._etChillroomArea.setText(isChecked ? Upload4Activity.this._etChillroomArea.getText()
                            : "");
                }

            });
        }

        // A titled storage space only applies when storage exists. Unchecking storage hides the
        // titled checkbox and forces it to false. Checking storage shows it again with its
        // previous state kept.
        if (_cbStorageSpace != null) {
            _cbStorageSpace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Upload4Activity.this._cbStorageSpaceTitled.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Assumes that _cbStorageSpaceTitled is present whenever _cbStorageSpace is,
                    // since it is used without a null check.
                    Upload4Activity.this._cbStorageSpaceTitled.setChecked(isChecked ? Upload4Activity.this._cbStorageSpaceTitled.isChecked() : false);
                }

            });
        }

        // The profitability row is shown only for the "sell" operation. Its spinner listener
        // reveals the monthly pension row at position 2 and hides it at every other position.
        // doRequest sends the pension under the same two conditions, so a hidden field is never
        // sent.
        if (findViewById(R.id.llUpload4Profilability) != null) {
            findViewById(R.id.llUpload4Profilability).setVisibility(
                    "sell".equals(getIntent().getStringExtra("operation")) ? View.VISIBLE : View.GONE);
            // Attached only inside this block. A layout that has the profitability row is
            // therefore expected to also contain _spProfitability and llUpload4MonthlyPension.
            _spProfitability.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 2) {
                        findViewById(R.id.llUpload4MonthlyPension).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.llUpload4MonthlyPension).setVisibility(View.GONE);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The parking spaces row follows the parking checkbox. It is checked for null on each call
        // because not every layout with the checkbox includes the row.
        if (_cbParking != null) {
            _cbParking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (findViewById(R.id.llUpload4ParkingSpaces) != null) {
                        findViewById(R.id.llUpload4ParkingSpaces).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                }

            });
        }

        // Pets, internet and cable TV rows are shown only for the "share" operation and hidden for
        // any other value, including a missing extra. doRequest sends pets and internet only when
        // their checkbox is visible and the operation is "share".
        if (_cbPets != null && findViewById(R.id.llUpload4Pets) != null) {
            findViewById(R.id.llUpload4Pets).setVisibility(
                    "share".equals(getIntent().getStringExtra("operation")) ? View.VISIBLE : View.GONE);
        }

        // Unlike the pets row, the row is not checked for null here. A layout that has _cbInternet
        // must also contain llUpload4Internet.
        if (_cbInternet != null) {
            findViewById(R.id.llUpload4Internet).setVisibility(
                    "share".equals(getIntent().getStringExtra("operation")) ? View.VISIBLE : View.GONE);
        }

        // The same rule applies here: a layout with _cbCableTv must also contain llUpload4CableTv.
        if (_cbCableTv != null) {
            findViewById(R.id.llUpload4CableTv).setVisibility(
                    "share".equals(getIntent().getStringExtra("operation")) ? View.VISIBLE : View.GONE);
        }

        // The part-of-complex details row, holding the amenity checkboxes and the complex name, is
        // shown only while this box is checked. doRequest sends the amenities only in that case as
        // well.
        if (_cbPartOfComplex != null) {
            _cbPartOfComplex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    findViewById(R.id.llUpload4PartOfComplex).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Two-level state selection. On the new/second spinner, position 0 opens the
        // construction-state row and position 1 opens the delivery-state row. Any other position
        // hides both. The construction listener is attached inside this block, so it assumes
        // _spStateConstruction exists wherever _spStateNewSecond does.
        if (_spStateNewSecond != null) {
            _spStateNewSecond.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    findViewById(R.id.llUpload4StateConstruction).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.llUpload4StateDelivery).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // On the construction spinner, position 1 shows the new-construction sub-spinner and
            // position 2 shows the second-hand one. Position 0 hides both. doRequest reads the
            // sub-spinners at those same positions.
            _spStateConstruction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    findViewById(R.id.llUpload4StateConstructionNew).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.llUpload4StateConstructionSecondHand).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The three dropdown buttons work as an accordion. Each click toggles its own section and
        // closes the other two. For example, clicking this button while the section is GONE makes
        // show true, opens the section, marks the button selected and collapses the other two
        // sections. Clicking again closes it, which leaves every section closed.
        findViewById(R.id.ibtUpload4DdCadre).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The new state is decided from the section's current visibility, not from the
                // button's selected flag. A section hidden by one of the other buttons therefore
                // reopens on the next click.
                boolean show = findViewById(R.id.llUpload4Cadre).getVisibility() == View.GONE;
                findViewById(R.id.llUpload4Cadre).setVisibility(show ? View.VISIBLE : View.GONE);
                findViewById(R.id.ibtUpload4DdCadre).setSelected(show);
                findViewById(R.id.ibtUpload4DdMoreInfo).setSelected(false);
                findViewById(R.id.ibtUpload4DdState).setSelected(false);
                findViewById(R.id.llUpload4MoreInfo).setVisibility(View.GONE);
                findViewById(R.id.llUpload4State).setVisibility(View.GONE);
            }
        });

        // Same accordion rule for the state section: it opens or closes here and the other two
        // sections always close.
        findViewById(R.id.ibtUpload4DdState).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean show = findViewById(R.id.llUpload4State).getVisibility() == View.GONE;
                findViewById(R.id.llUpload4State).setVisibility(show ? View.VISIBLE : View.GONE);
                findViewById(R.id.ibtUpload4DdState).setSelected(show);
                findViewById(R.id.ibtUpload4DdMoreInfo).setSelected(false);
                findViewById(R.id.ibtUpload4DdCadre).setSelected(false);
                findViewById(R.id.llUpload4Cadre).setVisibility(View.GONE);
                findViewById(R.id.llUpload4MoreInfo).setVisibility(View.GONE);
            }
        });

        // Same accordion rule for the more-info section.
        findViewById(R.id.ibtUpload4DdMoreInfo).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean show = findViewById(R.id.llUpload4MoreInfo).getVisibility() == View.GONE;
                findViewById(R.id.llUpload4MoreInfo).setVisibility(show ? View.VISIBLE : View.GONE);
                findViewById(R.id.ibtUpload4DdMoreInfo).setSelected(show);
                findViewById(R.id.ibtUpload4DdState).setSelected(false);
                findViewById(R.id.ibtUpload4DdCadre).setSelected(false);
                findViewById(R.id.llUpload4Cadre).setVisibility(View.GONE);
                findViewById(R.id.llUpload4State).setVisibility(View.GONE);
            }
        });

        // The equipment sub-section is shown at positions 1 and 2 and hidden at position 0.
        // doRequest sends water, telephone, road, sewer and terrain electricity only at positions
        // 1 and 2, matching what the user can see.
        if (_spStateEquipementState != null) {
            _spStateEquipementState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    findViewById(R.id.llUpload4StateEquipement).setVisibility(
                            position == 2 || position == 1 ? View.VISIBLE : View.GONE);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }

        // Floor and basement rows by type. Villa and maison show both rows, riad shows floors
        // only, and both of these hide the last-floor checkbox. Every other type hides both rows
        // and shows the last-floor checkbox. doRequest sends floors and basements for the same
        // types only.
        if (("villa".equals(type) || "maison".equals(type))) {
            findViewById(R.id.llUpload4NumberOfBasements).setVisibility(View.VISIBLE);
            findViewById(R.id.llUpload4NumberOfFloors).setVisibility(View.VISIBLE);
            findViewById(R.id.cbUpload4IsInLastFloor).setVisibility(View.GONE);
        } else if ("riad".equals(type)) {
            findViewById(R.id.llUpload4NumberOfBasements).setVisibility(View.GONE);
            findViewById(R.id.llUpload4NumberOfFloors).setVisibility(View.VISIBLE);
            findViewById(R.id.cbUpload4IsInLastFloor).setVisibility(View.GONE);
        } else {
            // these views are not present in every layout
            try {
                // When the view is absent, findViewById returns null and setVisibility throws a
                // NullPointerException. The empty catch absorbs it, so one missing view does not
                // stop the other two calls.
                findViewById(R.id.llUpload4NumberOfBasements).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
            try {
                findViewById(R.id.llUpload4NumberOfFloors).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
            try {
                findViewById(R.id.cbUpload4IsInLastFloor).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }

        }

        // Pool options by type. Riad, villa and maison show their own pool row and hide the
        // complex pool checkbox. An apartment does the opposite. Other types leave both as the
        // layout defines them. In doRequest a checked own pool takes precedence over the complex
        // pool.
        if ("riad".equals(type) || "villa".equals(type) || "maison".equals(type)) {
            findViewById(R.id.llUpload4Pool).setVisibility(View.VISIBLE);
            findViewById(R.id.cbUpload4PartOfComplexSwimmingPool).setVisibility(View.GONE);
        } else if ("apartment".equals(type)) {
            findViewById(R.id.llUpload4Pool).setVisibility(View.GONE);
            findViewById(R.id.cbUpload4PartOfComplexSwimmingPool).setVisibility(View.VISIBLE);
        }

        // The done button is the only path in this screen that sends the form.
        findViewById(R.id.btUpload4Done).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                doRequest();
            }
        });

        // Pre-fills the form when editing an existing offer. This runs after every listener is
        // attached, so checkbox changes made in bindData fire their listeners, and the spinner
        // selections are reported to theirs. Dependent rows then show or hide to match the loaded
        // values.
        if (getIntent().hasExtra("offerData")) {
            _offer = (FullOffer) getIntent().getSerializableExtra("offerData");
            bindData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-in user is required, because doRequest reads the password from getCurrentUser().
        // Without one, the login screen is opened.
        if (_app.getCurrentUser() == null) {
            // The activity is not finished here. When the user comes back from the login screen,
            // onResume runs again and repeats the check.
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Collects every form value as a string or null and sends them in one addExtraInfo call.
     * Checkboxes become "true" or "false". Spinners send their position, where 0 usually means
     * none and becomes null. Null marks a widget missing from the layout or a field that does not
     * apply to the current type, operation or parent choice. The reply arrives in
     * requestDidFinishOK.
     */
    public void doRequest() {
        // Uses the default locale's grouping separator. For example, with "," as the separator,
        // "12,500" typed in a money field is sent as "12500". A different separator in the text is
        // not removed.
        String groupSeparator = String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());

        String type = getIntent().getStringExtra("type");

        String offerid = getIntent().getStringExtra("offerId");

        String email = _app.getUserEmail();
        // Expects a logged-in user. onResume opens the login screen when getCurrentUser returns
        // null.
        String password = _app.getCurrentUser().password;

        // Complex amenities are sent only while the part-of-complex box is checked. Otherwise they
        // are null. Concatenating with "" turns the boolean into "true" or "false".
        String concierge_ho = (_cbPartOfComplex != null && _cbPartOfComplex.isChecked()) ? ""
                + _cbPartOfComplexConcierge.isChecked() : null;
        String greenarea_h = (_cbPartOfComplex != null && _cbPartOfComplex.isChecked()) ? ""
                + _cbPartOfComplexGreenArea.isChecked() : null;
        // Drainage exists only in some layouts. When the checkbox is present its state is sent
        // whether checked or not.
        String drainage_t = (_cbDrainageInd != null) ? "" + _cbDrainageInd.isChecked() : null;
        // An empty field becomes null instead of an empty string. A filled field has its grouping
        // separators removed, as shown above.
        String communialmaintenance = (_etCommunialMaintenance != null && _etCommunialMaintenance.getText().length() > 0) ? _etCommunialMaintenance
                .getText().toString().replace(groupSeparator, "")
                : null;
        // Calling equals on the extra requires the "operation" extra to be present. Internet is
        // sent only for sharing and only while its checkbox is visible.
        String internet_s = getIntent().getStringExtra("operation").equals("share") && _cbInternet != null
                && _cbInternet.getVisibility() == View.VISIBLE ? ""
                + _cbInternet.isChecked() : null;
        String elevator = _cbElevator != null ? String.valueOf(_cbElevator.isChecked()) : null;
        String haskitchenwithpantry = _cbHasKitchenWithPantry != null ? String.valueOf(_cbHasKitchenWithPantry.isChecked()) : null;
        String terracevisitable = _cbTerraceVisitable != null ? String.valueOf(_cbTerraceVisitable.isChecked()) : null;
        // Pets follow the same rule as internet: operation "share", checkbox present and visible.
        String pets = getIntent().getStringExtra("operation").equals("share") && _cbPets != null && _cbPets.getVisibility() == View.VISIBLE ? ""
                + _cbPets.isChecked()
                : null;
        // Unlike its neighbours, this line has no null or visibility check. When the operation is
        // "share", the inflated layout must therefore contain _cbCableTv.
        String cabletv = "share".equals(getIntent().getStringExtra("operation")) ? String.valueOf(_cbCableTv.isChecked()) : null;
        String buildingage = _etStateBuildingAge != null && _etStateBuildingAge.getText().length() > 0 ? _etStateBuildingAge.getText()
                .toString() : null;
        String plannedconstructioncompletion = _etStateDeliveryYear != null && _etStateDeliveryYear.getText().length() > 0 ? _etStateDeliveryYear
                .getText().toString() : null;
        String isinlastfloor = _cbIsInLastFloor != null ? String.valueOf(_cbIsInLastFloor.isChecked()) : null;
        String metalcurtain = _cbMetalCurtain != null ? String.valueOf(_cbMetalCurtain.isChecked()) : null;
        String hoist = _cbHoist != null ? String.valueOf(_cbHoist.isChecked()) : null;
        String trackcleaning = _cbTrackCleaning != null ? String.valueOf(_cbTrackCleaning.isChecked()) : null;
        // Position 0 on the juridical spinner means none and is sent as null. Position n is sent
        // as "n".
        String juridicalstate_oid = _spStateJuridicalState != null && _spStateJuridicalState.getSelectedItemPosition() > 0 ? ""
                + _spStateJuridicalState.getSelectedItemPosition() : null;
        // This spinner has no "none" entry. Its position is always sent plus one, so position 0
        // goes out as "1" and position 2 as "3". bindData subtracts one when loading.
        String statedevelopment_oid = _spStateEquipementState != null ? String.valueOf(_spStateEquipementState.getSelectedItemPosition() + 1)
                : null;
        String fence = _cbFence != null ? String.valueOf(_cbFence.isChecked()) : null;
        String chillroom = _cbChillroom != null ? String.valueOf(_cbChillroom.isChecked()) : null;
        // The area is sent only while the chill-room box is checked and the field holds text. This
        // matches the listener, which clears the field on uncheck.
        String chillroomarea = _cbChillroom != null && _cbChillroom.isChecked() && _etChillroomArea.getText().length() > 0 ? _etChillroomArea
                .getText().toString() : null;
        // The complex name is sent only while part-of-complex is checked and the name is not
        // empty.
        String complexname = _cbPartOfComplex != null && _cbPartOfComplex.isChecked()
                && _etPartOfComplexComplexName.getText().length() > 0 ? _etPartOfComplexComplexName.getText().toString() : null;
        String noiseisolation = _cbNoiseIsolation != null ? String.valueOf(_cbNoiseIsolation.isChecked()) : null;
        String thermalinsulation = _cbThermalIsolation != null ? String.valueOf(_cbThermalIsolation.isChecked()) : null;
        String centralairconditioning = _cbCentralAirConditioning != null ? String.valueOf(_cbCentralAirConditioning.isChecked()) : null;
        String centralheating = _cbCentralHeating != null ? String.valueOf(_cbCentralHeating.isChecked()) : null;
        String chimney = _cbChimney != null ? String.valueOf(_cbChimney.isChecked()) : null;
        String flooringceramic = _cbCeramic != null ? String.valueOf(_cbCeramic.isChecked()) : null;
        String flooringmarble = _cbMarble != null ? String.valueOf(_cbMarble.isChecked()) : null;
        String flooringparquet = _cbParket != null ? String.valueOf(_cbParket.isChecked()) : null;
        String flooringgerflex = _cbGerflex != null ? String.valueOf(_cbGerflex.isChecked()) : null;
        String flooringpvc = _cbPvc != null ? String.valueOf(_cbPvc.isChecked()) : null;
        String flooringcarpet = _cbCarpet != null ? String.valueOf(_cbCarpet.isChecked()) : null;
        String flooringcarpeting = _cbCarpeting != null ? String.valueOf(_cbCarpeting.isChecked()) : null;
        String parking = _cbParking != null ? String.valueOf(_cbParking.isChecked()) : null;
        // Building the string by concatenation gives the same "true" or "false" as String.valueOf
        // elsewhere.
        String viewwithoutopposite = _cbWithoutOpposite != null ? "" + _cbWithoutOpposite.isChecked() : null;
        String viewsea = _cbSea != null ? String.valueOf(_cbSea.isChecked()) : null;
        String viewgarden = _cbGarden != null ? String.valueOf(_cbGarden.isChecked()) : null;
        String viewforest = _cbForest != null ? String.valueOf(_cbForest.isChecked()) : null;
        String viewmountain = _cbMountain != null ? String.valueOf(_cbMountain.isChecked()) : null;
        String viewriver = _cbRiver != null ? String.valueOf(_cbRiver.isChecked()) : null;
        String terrace = _cbTerrace != null ? String.valueOf(_cbTerrace.isChecked()) : null;
        String floorheighthigher = _cbFlooringHeightHigher != null ? String.valueOf(_cbFlooringHeightHigher.isChecked()) : null;
        String appliancewashingmachine = _cbWashingMachine != null ? String.valueOf(_cbWashingMachine.isChecked()) : null;
        String appliancedishwasher = _cbDishwasher != null ? String.valueOf(_cbDishwasher.isChecked()) : null;
        String appliancedryer = _cbDryer != null ? String.valueOf(_cbDryer.isChecked()) : null;
        String appliancefreezer = _cbFreezer != null ? String.valueOf(_cbFreezer.isChecked()) : null;
        String appliancerefrigerator = _cbRefrigerator != null ? String.valueOf(_cbRefrigerator.isChecked()) : null;
        String appliancecooker = _cbCooker != null ? String.valueOf(_cbCooker.isChecked()) : null;
        String appliancemicrowave = _cbMicrowave != null ? String.valueOf(_cbMicrowave.isChecked()) : null;
        String applianceoven = _cbTraditionalOven != null ? String.valueOf(_cbTraditionalOven.isChecked()) : null;
        String appliancesteamer = _cbSteamer != null ? String.valueOf(_cbSteamer.isChecked()) : null;
        String applianceextractorhood = _cbExtractorHood != null ? String.valueOf(_cbExtractorHood.isChecked()) : null;

        // The parking place type needs the parking box checked and a position above 0.
        String parkingplace_oid = _cbParking != null && _cbParking.isChecked() && _spParkingPlace != null
                && _spParkingPlace.getSelectedItemPosition() > 0 ? ""
                + _spParkingPlace.getSelectedItemPosition() : null;
        // Hob and utility room send their position as the id. 0 means none and becomes null.
        String hob_oid = _spHob != null && _spHob.getSelectedItemPosition() > 0 ? String.valueOf(_spHob.getSelectedItemPosition()) : null;
        String utilityroom_oid = _spUtilityRoom != null && _spUtilityRoom.getSelectedItemPosition() > 0 ? String.valueOf(_spUtilityRoom
                .getSelectedItemPosition()) : null;
        // Requires storage space to be checked, like the listener that hides the titled box.
        // storagespacetitled below is computed in exactly the same way.
        String utilityroomtitled = _cbStorageSpace != null && _cbStorageSpace.isChecked() && _cbStorageSpaceTitled != null ? String
                .valueOf(_cbStorageSpaceTitled.isChecked()) : null;
        // Terrain situation and building authorisation are sent only for the "terrain" type, and
        // only with a position above 0.
        String terrainsituation_oid = "terrain".equals(type) && _spTerrainSituation != null
                && _spTerrainSituation.getSelectedItemPosition() > 0 ? String.valueOf(_spTerrainSituation.getSelectedItemPosition()) : null;
        String buildautorization_oid = "terrain".equals(type) && _spStateBuildingAuthorisation != null
                && _spStateBuildingAuthorisation.getSelectedItemPosition() > 0 ? String.valueOf(_spStateBuildingAuthorisation
                .getSelectedItemPosition()) : null;
        // The flag itself is sent whenever its checkbox exists. The amenities below are sent only
        // when it is checked.
        String partofcomplex = _cbPartOfComplex != null ? "" + _cbPartOfComplex.isChecked() : null;
        String mosque = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexMosque.isChecked()) : null;
        String prayerroom = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexPrayerRoom.isChecked())
                : null;
        String oven = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexOven.isChecked()) : null;
        String laundry = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexLaundry.isChecked()) : null;
        String restauration = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexRestauration
                .isChecked()) : null;
        String bakery = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexBakery.isChecked()) : null;
        String supermarket = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String
                .valueOf(_cbPartOfComplexSupermarket.isChecked()) : null;
        String farmacy = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexFarmacy.isChecked()) : null;
        String nursery = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexNursery.isChecked()) : null;
        String barber = _cbPartOfComplex != null && _cbPartOfComplex.isChecked() ? String.valueOf(_cbPartOfComplexBarber.isChecked()) : null;
        // Always null here, so the request carries no value for it.
        String parkingtitled = null;
        String parkingvisitants = _cbParkingVisitants != null ? String.valueOf(_cbParkingVisitants.isChecked()) : null;
        String solarpreinstall = _cbSolarPreinstall != null ? String.valueOf(_cbSolarPreinstall.isChecked()) : null;
        String storagespacetitled = _cbStorageSpace != null && _cbStorageSpaceTitled != null && _cbStorageSpace.isChecked() ? ""
                + _cbStorageSpaceTitled.isChecked() : null;
        String usageoffice = _cbUsageOffice != null ? String.valueOf(_cbUsageOffice.isChecked()) : null;
        String usageservices = _cbUsageServices != null ? String.valueOf(_cbUsageServices.isChecked()) : null;
        String usagecommercial = _cbUsageCommercial != null ? String.valueOf(_cbUsageCommercial.isChecked()) : null;
        String usageresidential = _cbUsageResidential != null ? String.valueOf(_cbUsageResidential.isChecked()) : null;

        // Maps the new/second position to an entry of the stateCodesWithoutNull resource array.
        // The array needs an entry for every position the spinner can take. bindData sets position
        // 1 when the stored newsecond_oid is 3, and position 0 otherwise.
        String offerToNewSecond = _spStateNewSecond != null ? getResources().getStringArray(R.array.stateCodesWithoutNull)[_spStateNewSecond
                .getSelectedItemPosition()] : null;
        // The construction state is sent only when the first spinner is at position 0, which shows
        // the construction row, and a construction state above 0 is chosen.
        String offerToStateConstruction = _spStateNewSecond != null && _spStateConstruction != null
                && _spStateNewSecond.getSelectedItemPosition() == 0 && _spStateConstruction.getSelectedItemPosition() > 0 ? ""
                + _spStateConstruction.getSelectedItemPosition() : null;
        // Always null here, like parkingtitled.
        String groundFloorHeight = null;
        String hasKitchen = _cbKitchen != null ? String.valueOf(_cbKitchen.isChecked()) : null;
        String airConditioning = _cbAirConditioning != null ? String.valueOf(_cbAirConditioning.isChecked()) : null;
        String storageSpace = _cbStorageSpace != null ? String.valueOf(_cbStorageSpace.isChecked()) : null;

        // Water, telephone, road and sewer are sent only at equipment positions 1 or 2, where
        // their section is visible, and only if the checkbox exists.
        String waterT = _spStateEquipementState != null
                && (_spStateEquipementState.getSelectedItemPosition() == 1 || _spStateEquipementState.getSelectedItemPosition() == 2)
                && _cbWater != null ? String.valueOf(_cbWater.isChecked()) : null;
        String telephoneT = _spStateEquipementState != null
                && (_spStateEquipementState.getSelectedItemPosition() == 1 || _spStateEquipementState.getSelectedItemPosition() == 2)
                && _cbTelephone != null ? String.valueOf(_cbTelephone.isChecked()) : null;
        // The electricity source depends on type. For "industrial" the checkbox is read directly.
        // For "terrain" it is read only at equipment positions 1 or 2. Every other type sends
        // null.
        String electricityT = "industrial".equals(type) ? (_cbElectricity != null ? String.valueOf(_cbElectricity.isChecked()) : null)
                : "terrain".equals(type) ? (_spStateEquipementState != null
                        && (_spStateEquipementState.getSelectedItemPosition() == 1 || _spStateEquipementState.getSelectedItemPosition() == 2)
                        && _cbElectricity != null ? String.valueOf(_cbElectricity.isChecked()) : null) : null;
        String roadT = _spStateEquipementState != null
                && (_spStateEquipementState.getSelectedItemPosition() == 1 || _spStateEquipementState.getSelectedItemPosition() == 2)
                && _cbRoad != null ? String.valueOf(_cbRoad.isChecked()) : null;
        String sewerT = _spStateEquipementState != null
                && (_spStateEquipementState.getSelectedItemPosition() == 1 || _spStateEquipementState.getSelectedItemPosition() == 2)
                && _cbSewer != null ? String.valueOf(_cbSewer.isChecked()) : null;
        // Calling equals on type requires the "type" extra. Commercial types send the selected
        // item's text only when its position is above 0. Other types send the selected item
        // whenever parking is checked, position 0 included. bindData undoes this by type: a stored
        // 3 selects position 3 for commercial types and position 2 for the others.
        String parkingSpacesHO = type.equals("commercial") || type.equals("fondsCommerce") || type.equals("fondsCommerceCommercial") ? (_spParkingPlaces != null && _spParkingPlaces.getSelectedItemPosition() > 0 ? ""
                + _spParkingPlaces.getSelectedItem()
                : null) : (_cbParking != null && _cbParking.isChecked() && _spParkingPlaces != null ? ""
                + _spParkingPlaces.getSelectedItem() : null);
        // A missing checkbox gives an empty string here, not null.
        String secureBuilding = _cbSecurityBuilding != null ? "" + _cbSecurityBuilding.isChecked() : "";
        // Stays empty when neither pool applies, so an unchecked own pool outside a complex is
        // sent as "" rather than "false".
        String swimmingPoolH = "";

        // A checked own pool sends "true" and the complex pool is not read. Otherwise, inside a
        // complex, the complex pool checkbox decides. For example, with the own pool unchecked,
        // part-of-complex checked and the complex pool checked, "true" is sent.
        if (_cbSwimmingPool != null && _cbSwimmingPool.isChecked()) {
            swimmingPoolH = "" + _cbSwimmingPool.isChecked();
        } else if (_cbPartOfComplex != null && _cbPartOfComplex.isChecked() && _cbPartOfComplexSwimmingPool != null) {
            swimmingPoolH = "" + _cbPartOfComplexSwimmingPool.isChecked();
        }

        // Spa, playground, gym, tennis and golf are sent only while part-of-complex is checked.
        // Each checkbox is also null-checked.
        String spaHammam = _cbPartOfComplex != null && _cbPartOfComplexSpa != null && _cbPartOfComplex.isChecked() ? ""
                + _cbPartOfComplexSpa.isChecked() : null;
        String playground = _cbPartOfComplex != null && _cbPartOfComplexPlayground != null && _cbPartOfComplex.isChecked() ? ""
                + _cbPartOfComplexPlayground.isChecked() : null;
        String gymnasiumH = _cbPartOfComplex != null && _cbPartOfComplexGym != null && _cbPartOfComplex.isChecked() ? ""
                + _cbPartOfComplexGym.isChecked() : null;
        String tennisH = _cbPartOfComplex != null && _cbPartOfComplexTennis != null && _cbPartOfComplex.isChecked() ? ""
                + _cbPartOfComplexTennis.isChecked() : null;
        String golfH = _cbPartOfComplex != null && _cbPartOfComplexGolf != null && _cbPartOfComplex.isChecked() ? ""
                + _cbPartOfComplexGolf.isChecked() : null;
        // The second-hand state applies when new/second is at 0 and construction is at 2, the
        // combination that shows its row. A sub-position above 0 is also required.
        String statesecondhand_oid = _spStateNewSecond != null && _spStateConstruction != null && _spStateNewSecond.getSelectedItemPosition() == 0
                && _spStateConstruction.getSelectedItemPosition() == 2 && _spStateConstructionSecondHand.getSelectedItemPosition() > 0 ? ""
                + _spStateConstructionSecondHand.getSelectedItemPosition() : null;
        // The new-construction delivery state applies when new/second is at 0 and construction is
        // at 1.
        String stateatdelivery_oid = _spStateNewSecond != null && _spStateConstruction != null && _spStateNewSecond.getSelectedItemPosition() == 0
                && _spStateConstruction.getSelectedItemPosition() == 1 && _spStateConstructionNew.getSelectedItemPosition() > 0 ? ""
                + _spStateConstructionNew.getSelectedItemPosition() : null;
        // A second delivery-state value is sent only when new/second is at 1, which shows the
        // delivery row, and a delivery position above 0 is chosen.
        String stateatdelivery_oid_2 = _spStateNewSecond != null && _spStateConstruction != null
                && _spStateNewSecond.getSelectedItemPosition() == 1 && _spStateDeliveryState.getSelectedItemPosition() > 0 ? ""
                + _spStateDeliveryState.getSelectedItemPosition() : null;

        // The monthly pension is sent only for "sell" with profitability at position 2, matching
        // when its row is visible. An empty field is sent as an empty string here, not null.
        String monthlyPension = "sell".equals(getIntent().getStringExtra("operation")) && _spProfitability != null
                && _spProfitability.getSelectedItemPosition() == 2 && _etMonthlyPension != null ? _etMonthlyPension.getText().toString()
                .replace(groupSeparator, "") : null;
        // Floors are sent for villa, maison and riad, and basements only for villa and maison.
        // This matches which rows onPostCreate makes visible for each type.
        String numberoffloors_oid = ("villa".equals(type) || "maison".equals(type) || "riad".equals(type)) && _spNumberOfFloors != null
                && _spNumberOfFloors.getSelectedItemPosition() > 0 ? String.valueOf(_spNumberOfFloors.getSelectedItemPosition()) : null;
        String basements = ("villa".equals(type) || "maison".equals(type)) && _spNumberOfBasements != null
                && _spNumberOfBasements.getSelectedItemPosition() > 0 ? String.valueOf(_spNumberOfBasements.getSelectedItemPosition()) : null;
        // Unlike most spinners, _spProfitability is read without a null check, so this line needs
        // it in the inflated layout.
        String profitabilitytype_oid = _spProfitability.getSelectedItemPosition() > 0 ? ""
                + _spProfitability.getSelectedItemPosition() : null;

        // Set before the call so that requestDidFinishOK can tell which request finished.
        _operation = Operation.ADD_EXTRA_INFO;
        // Every argument is a String, so the compiler cannot catch two swapped values. The order
        // must match addExtraInfo's parameter list exactly, and any new field must be inserted at
        // the same place in both.
        _wsManager.addExtraInfo(offerid, email, password, concierge_ho, greenarea_h, drainage_t, communialmaintenance, internet_s, elevator,
                haskitchenwithpantry, stateatdelivery_oid, stateatdelivery_oid_2, terracevisitable, pets, cabletv, buildingage,
                plannedconstructioncompletion, isinlastfloor, metalcurtain, hoist, trackcleaning, juridicalstate_oid, statedevelopment_oid, fence,
                chillroom, chillroomarea, complexname, numberoffloors_oid, noiseisolation, thermalinsulation, centralairconditioning,
                centralheating, chimney, flooringceramic, flooringmarble, flooringparquet, flooringgerflex, flooringpvc, flooringcarpet,
                flooringcarpeting, parking, viewwithoutopposite, viewsea, viewgarden, viewforest, viewmountain, viewriver, terrace, parkingtitled,
                floorheighthigher, appliancewashingmachine, appliancedishwasher, appliancedryer, appliancefreezer, appliancerefrigerator,
                appliancecooker, appliancemicrowave, applianceoven, appliancesteamer, applianceextractorhood, parkingplace_oid, hob_oid,
                utilityroom_oid, utilityroomtitled, terrainsituation_oid, statesecondhand_oid, buildautorization_oid, partofcomplex, mosque,
                prayerroom, oven, laundry, supermarket, bakery, farmacy, nursery, barber, restauration, parkingvisitants, solarpreinstall,
                storagespacetitled, usageoffice, usageservices, usagecommercial, usageresidential, offerToNewSecond, offerToStateConstruction,
                groundFloorHeight, hasKitchen, airConditioning, storageSpace, waterT, telephoneT, electricityT, roadT, sewerT, parkingSpacesHO,
                secureBuilding, swimmingPoolH, spaHammam, playground, gymnasiumH, tennisH, golfH, monthlyPension, basements,
                profitabilitytype_oid);
    }

    /**
     * Copies the stored offer into the form, the reverse of doRequest. Stored strings are turned
     * into checkbox states, field text and spinner positions by the helpers tryParseBoolean,
     * parseString and tryParseInt, which this class inherits. Each widget is set only when the
     * current layout has it. Checkboxes come first, then text fields, then spinners.
     */
    private void bindData() {
        String type = getIntent().getStringExtra("type");

        if (_cbAirConditioning != null) {
            _cbAirConditioning.setChecked(tryParseBoolean(_offer.airconditioning));
        }
        if (_cbCableTv != null) {
            _cbCableTv.setChecked(tryParseBoolean(_offer.cabletv));
        }
        if (_cbCarpet != null) {
            _cbCarpet.setChecked(tryParseBoolean(_offer.flooringcarpet));
        }
        if (_cbCarpeting != null) {
            _cbCarpeting.setChecked(tryParseBoolean(_offer.flooringcarpeting));
        }
        if (_cbCentralAirConditioning != null) {
            _cbCentralAirConditioning.setChecked(tryParseBoolean(_offer.centralairconditioning));
        }
        if (_cbCentralHeating != null) {
            _cbCentralHeating.setChecked(tryParseBoolean(_offer.centralheating));
        }
        if (_cbCeramic != null) {
            _cbCeramic.setChecked(tryParseBoolean(_offer.flooringceramic));
        }
        if (_cbChillroom != null) {
            // Checking the chill-room box here fires its listener and shows the area row. The text
            // fields are filled after all checkboxes, so the listener's clearing on uncheck cannot
            // wipe the loaded area.
            _cbChillroom.setChecked(tryParseBoolean(_offer.chillroom));
        }
        if (_cbChimney != null) {
            _cbChimney.setChecked(tryParseBoolean(_offer.chimney));
        }
        if (_cbCooker != null) {
            _cbCooker.setChecked(tryParseBoolean(_offer.appliancecooker));
        }
        if (_cbDishwasher != null) {
            _cbDishwasher.setChecked(tryParseBoolean(_offer.appliancedishwasher));
        }
        if (_cbDrainageInd != null) {
            _cbDrainageInd.setChecked(tryParseBoolean(_offer.drainage_t));
        }
        if (_cbDryer != null) {
            _cbDryer.setChecked(tryParseBoolean(_offer.appliancedryer));
        }
        if (_cbElectricity != null) {
            _cbElectricity.setChecked(tryParseBoolean(_offer.electricity_t));
        }
        if (_cbElevator != null) {
            _cbElevator.setChecked(tryParseBoolean(_offer.elevator));
        }
        if (_cbExtractorHood != null) {
            _cbExtractorHood.setChecked(tryParseBoolean(_offer.applianceextractorhood));
        }
        if (_cbFence != null) {
            _cbFence.setChecked(tryParseBoolean(_offer.fence));
        }
        if (_cbFlooringHeightHigher != null) {
            _cbFlooringHeightHigher.setChecked(tryParseBoolean(_offer.floorheighthigher));
        }
        if (_cbSwimmingPool != null) {
            // The own pool checkbox and the complex pool checkbox are both loaded from
            // swimmingpool_h, the single value doRequest sends for either one.
            _cbSwimmingPool.setChecked(tryParseBoolean(_offer.swimmingpool_h));
        }
        if (_cbForest != null) {
            _cbForest.setChecked(tryParseBoolean(_offer.viewforest));
        }
        if (_cbFreezer != null) {
            _cbFreezer.setChecked(tryParseBoolean(_offer.appliancefreezer));
        }
        if (_cbGarden != null) {
            _cbGarden.setChecked(tryParseBoolean(_offer.viewgarden));
        }
        if (_cbGerflex != null) {
            _cbGerflex.setChecked(tryParseBoolean(_offer.flooringgerflex));
        }
        if (_cbHasKitchenWithPantry != null) {
            _cbHasKitchenWithPantry.setChecked(tryParseBoolean(_offer.haskitchenwithpantry));
        }
        if (_cbHoist != null) {
            _cbHoist.setChecked(tryParseBoolean(_offer.hoist));
        }
        if (_cbInternet != null) {
            _cbInternet.setChecked(tryParseBoolean(_offer.internet_s));
        }
        if (_cbIsInLastFloor != null) {
            _cbIsInLastFloor.setChecked(tryParseBoolean(_offer.isinlastfloor));
        }
        if (_cbKitchen != null) {
            _cbKitchen.setChecked(tryParseBoolean(_offer.haskitchen));
        }
        if (_cbMarble != null) {
            _cbMarble.setChecked(tryParseBoolean(_offer.flooringmarble));
        }
        if (_cbMetalCurtain != null) {
            _cbMetalCurtain.setChecked(tryParseBoolean(_offer.metalcurtain));
        }
        if (_cbMicrowave != null) {
            _cbMicrowave.setChecked(tryParseBoolean(_offer.appliancemicrowave));
        }
        if (_cbMountain != null) {
            _cbMountain.setChecked(tryParseBoolean(_offer.viewmountain));
        }
        if (_cbNoiseIsolation != null) {
            _cbNoiseIsolation.setChecked(tryParseBoolean(_offer.noiseisolation));
        }
        if (_cbParket != null) {
            _cbParket.setChecked(tryParseBoolean(_offer.flooringparquet));
        }
        if (_cbParking != null) {
            _cbParking.setChecked(tryParseBoolean(_offer.parking));
        }
        if (_cbParkingVisitants != null) {
            _cbParkingVisitants.setChecked(tryParseBoolean(_offer.parkingvisitants));
        }
        if (_cbPartOfComplex != null) {
            _cbPartOfComplex.setChecked(tryParseBoolean(_offer.partofcomplex));
        }
        if (_cbPartOfComplexBakery != null) {
            _cbPartOfComplexBakery.setChecked(tryParseBoolean(_offer.bakery));
        }
        if (_cbPartOfComplexBarber != null) {
            _cbPartOfComplexBarber.setChecked(tryParseBoolean(_offer.barber));
        }
        if (_cbPartOfComplexConcierge != null) {
            _cbPartOfComplexConcierge.setChecked(tryParseBoolean(_offer.concierge_ho));
        }
        if (_cbPartOfComplexFarmacy != null) {
            _cbPartOfComplexFarmacy.setChecked(tryParseBoolean(_offer.farmacy));
        }
        if (_cbPartOfComplexGolf != null) {
            _cbPartOfComplexGolf.setChecked(tryParseBoolean(_offer.golf_h));
        }
        if (_cbPartOfComplexGreenArea != null) {
            _cbPartOfComplexGreenArea.setChecked(tryParseBoolean(_offer.greenarea_h));
        }
        if (_cbPartOfComplexGym != null) {
            _cbPartOfComplexGym.setChecked(tryParseBoolean(_offer.gymnasium_h));
        }
        if (_cbPartOfComplexLaundry != null) {
            _cbPartOfComplexLaundry.setChecked(tryParseBoolean(_offer.laundry));
        }
        if (_cbPartOfComplexMosque != null) {
            _cbPartOfComplexMosque.setChecked(tryParseBoolean(_offer.mosque));
        }
        if (_cbPartOfComplexNursery != null) {
            _cbPartOfComplexNursery.setChecked(tryParseBoolean(_offer.nursery));
        }
        if (_cbPartOfComplexOven != null) {
            _cbPartOfComplexOven.setChecked(tryParseBoolean(_offer.oven));
        }
        if (_cbPartOfComplexPlayground != null) {
            _cbPartOfComplexPlayground.setChecked(tryParseBoolean(_offer.playground));
        }
        if (_cbPartOfComplexPrayerRoom != null) {
            _cbPartOfComplexPrayerRoom.setChecked(tryParseBoolean(_offer.prayerroom));
        }
        if (_cbPartOfComplexRestauration != null) {
            _cbPartOfComplexRestauration.setChecked(tryParseBoolean(_offer.restauration));
        }
        if (_cbPartOfComplexSpa != null) {
            _cbPartOfComplexSpa.setChecked(tryParseBoolean(_offer.spahammam));
        }
        if (_cbPartOfComplexSupermarket != null) {
            _cbPartOfComplexSupermarket.setChecked(tryParseBoolean(_offer.supermarket));
        }
        if (_cbPartOfComplexSwimmingPool != null) {
            _cbPartOfComplexSwimmingPool.setChecked(tryParseBoolean(_offer.swimmingpool_h));
        }
        if (_cbPartOfComplexTennis != null) {
            _cbPartOfComplexTennis.setChecked(tryParseBoolean(_offer.tennis_h));
        }
        if (_cbPets != null) {
            _cbPets.setChecked(tryParseBoolean(_offer.pets));
        }
        if (_cbPvc != null) {
            _cbPvc.setChecked(tryParseBoolean(_offer.flooringpvc));
        }
        if (_cbRefrigerator != null) {
            _cbRefrigerator.setChecked(tryParseBoolean(_offer.appliancerefrigerator));
        }
        if (_cbRiver != null) {
            _cbRiver.setChecked(tryParseBoolean(_offer.viewriver));
        }
        if (_cbRoad != null) {
            _cbRoad.setChecked(tryParseBoolean(_offer.road));
        }
        if (_cbSea != null) {
            _cbSea.setChecked(tryParseBoolean(_offer.viewsea));
        }
        if (_cbSecurityBuilding != null) {
            // The security checkbox is loaded from the securitydoor field of the offer.
            _cbSecurityBuilding.setChecked(tryParseBoolean(_offer.securitydoor));
        }
        if (_cbSewer != null) {
            _cbSewer.setChecked(tryParseBoolean(_offer.sewer_t));
        }
        if (_cbSolarPreinstall != null) {
            _cbSolarPreinstall.setChecked(tryParseBoolean(_offer.solarpreinstall));
        }
        if (_cbSteamer != null) {
            _cbSteamer.setChecked(tryParseBoolean(_offer.appliancesteamer));
        }
        if (_cbStorageSpace != null) {
            // Storage space is set before its titled flag. The listener it fires shows or hides
            // the titled checkbox first, and the stored titled value is applied right after.
            _cbStorageSpace.setChecked(tryParseBoolean(_offer.storagespace));
        }
        if (_cbStorageSpaceTitled != null) {
            _cbStorageSpaceTitled.setChecked(tryParseBoolean(_offer.storagespacetitled));
        }
        if (_cbTelephone != null) {
            _cbTelephone.setChecked(tryParseBoolean(_offer.telephone_t));
        }
        if (_cbTerrace != null) {
            _cbTerrace.setChecked(tryParseBoolean(_offer.terrace));
        }
        if (_cbTerraceVisitable != null) {
            _cbTerraceVisitable.setChecked(tryParseBoolean(_offer.terracevisitable));
        }
        if (_cbThermalIsolation != null) {
            _cbThermalIsolation.setChecked(tryParseBoolean(_offer.thermalinsulation));
        }
        if (_cbTrackCleaning != null) {
            _cbTrackCleaning.setChecked(tryParseBoolean(_offer.trackcleaning));
        }
        if (_cbTraditionalOven != null) {
            _cbTraditionalOven.setChecked(tryParseBoolean(_offer.applianceoven));
        }
        if (_cbUsageCommercial != null) {
            _cbUsageCommercial.setChecked(tryParseBoolean(_offer.usagecommercial));
        }
        if (_cbUsageOffice != null) {
            _cbUsageOffice.setChecked(tryParseBoolean(_offer.usageoffice));
        }
        if (_cbUsageResidential != null) {
            _cbUsageResidential.setChecked(tryParseBoolean(_offer.usageresidential));
        }
        if (_cbUsageServices != null) {
            _cbUsageServices.setChecked(tryParseBoolean(_offer.usageservices));
        }
        if (_cbWashingMachine != null) {
            _cbWashingMachine.setChecked(tryParseBoolean(_offer.appliancewashingmachine));
        }
        if (_cbWater != null) {
            _cbWater.setChecked(tryParseBoolean(_offer.water_t));
        }
        if (_cbWithoutOpposite != null) {
            _cbWithoutOpposite.setChecked(tryParseBoolean(_offer.viewwithoutopposite));
        }

        if (_etChillroomArea != null) {
            // The text fields are filled after the checkboxes, so the visibility listeners have
            // already run when the text arrives.
            _etChillroomArea.setText(parseString(_offer.chillroomarea));
        }
        if (_etCommunialMaintenance != null) {
            _etCommunialMaintenance.setText(parseString(_offer.communialmaintenance));
        }
        if (_etMonthlyPension != null) {
            _etMonthlyPension.setText(parseString(_offer.monthlypension));
        }
        if (_etPartOfComplexComplexName != null) {
            _etPartOfComplexComplexName.setText(parseString(_offer.complexname));
        }
        if (_etStateBuildingAge != null) {
            _etStateBuildingAge.setText(parseString(_offer.buildingage));
        }
        if (_etStateDeliveryYear != null) {
            _etStateDeliveryYear.setText(parseString(_offer.plannedconstructioncompletion));
        }

        if (_spHob != null) {
            // A stored id equals the spinner position, because doRequest sends the position
            // itself. For example, a hob_oid of "2" selects position 2.
            _spHob.setSelection(tryParseInt(_offer.hob_oid), true);
        }
        if (_spNumberOfBasements != null) {
            _spNumberOfBasements.setSelection(tryParseInt(_offer.basements), true);
        }
        if (_spNumberOfFloors != null) {
            // The floors spinner is loaded from villafloor_oid.
            _spNumberOfFloors.setSelection(tryParseInt(_offer.villafloor_oid), true);
        }
        if (_spParkingPlace != null) {
            _spParkingPlace.setSelection(tryParseInt(_offer.parkingplace_oid), true);
        }
        // Skipped unless the stored count parses above 0. Commercial types use the value as the
        // position. Other types subtract one, the counterpart of sending the selected item when
        // any position, 0 included, is chosen.
        if (_spParkingPlaces != null && tryParseInt(_offer.parkingspaces_ho) > 0) {
            if ("commercial".equals(type) || "fondsCommerce".equals(type) || "fondsCommerceCommercial".equals(type)) {
                _spParkingPlaces.setSelection(tryParseInt(_offer.parkingspaces_ho), true);
            } else {
                _spParkingPlaces.setSelection(tryParseInt(_offer.parkingspaces_ho) - 1, true);
            }
        }
        if (_spProfitability != null) {
            _spProfitability.setSelection(tryParseInt(_offer.profitabilitytype_oid), true);
        }
        if (_spStateBuildingAuthorisation != null) {
            _spStateBuildingAuthorisation.setSelection(tryParseInt(_offer.buildautorization_oid), true);
        }
        if (_spStateConstruction != null) {
            // The construction spinner is loaded from stateconstruction_oid.
            _spStateConstruction.setSelection(tryParseInt(_offer.stateconstruction_oid), true);
        }
        if (_spStateConstructionNew != null) {
            _spStateConstructionNew.setSelection(tryParseInt(_offer.stateatdelivery_oid), true);
        }
        if (_spStateConstructionSecondHand != null) {
            _spStateConstructionSecondHand.setSelection(tryParseInt(_offer.statesecondhand_oid), true);
        }
        if (_spStateDeliveryState != null) {
            _spStateDeliveryState.setSelection(tryParseInt(_offer.stateatdelivery_oid_2), true);
        }
        if (_spStateEquipementState != null) {
            int stateEquipmentState = tryParseInt(_offer.statedevelopment_oid);
            // Reverses the plus one added in doRequest. For example, a stored "3" selects position
            // 2, while a value of 0 or below selects position 0.
            _spStateEquipementState.setSelection(stateEquipmentState > 0 ? stateEquipmentState - 1 : 0, true);
        }
        if (_spStateJuridicalState != null) {
            _spStateJuridicalState.setSelection(tryParseInt(_offer.juridicalstate_oid), true);
        }
        if (_spStateNewSecond != null) {
            // Only a stored 3 selects the second position. Any other value, including one that
            // does not parse, selects position 0.
            _spStateNewSecond.setSelection((tryParseInt(_offer.newsecond_oid) == 3) ? 1 : 0, true);
        }
        if (_spUtilityRoom != null) {
            _spUtilityRoom.setSelection(tryParseInt(_offer.utilityroom_oid), true);
        }
        if (_spTerrainSituation != null) {
            _spTerrainSituation.setSelection(tryParseInt(_offer.terrainsituation_oid), true);
        }
    }

    /**
     * Handles a successful HTTP reply. The body is parsed as JSON and checked with serviceError.
     * If there is no service error, the action depends on _operation. Any exception, from parsing
     * or from starting the next activity, ends the method with no message.
     */
    @Override
    public void requestDidFinishOK(String jsonResult) {
        super.requestDidFinishOK(jsonResult);

        try {
            JSONObject result = new JSONObject(jsonResult);
            if (!serviceError(result)) {
                switch (_operation) {
                case ADD_EXTRA_INFO:
                    // Opens the details of the same offer in the user's-offers mode.
                    // FLAG_ACTIVITY_CLEAR_TOP means that when an OfferDetailsActivity is already
                    // in the task, every activity above it, including this one, is finished.
                    Intent intent = new Intent(this, OfferDetailsActivity.class);
                    intent.putExtra("offerId", getIntent().getStringExtra("offerId"));
                    intent.putExtra("userOffers", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Identifies which request is in flight. ADD_EXTRA_INFO is the only value, so the switch in
     * requestDidFinishOK has a single case.
     */
    private enum Operation {
        ADD_EXTRA_INFO
    };

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor, because the framework re-creates them
         * through it after the activity is recreated.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fr_upload4, container, false);
            return rootView;
        }
    }
}
