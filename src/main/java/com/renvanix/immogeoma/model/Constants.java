/*
 * Holds fixed strings and numbers shared across the program: keys for push message fields, for
 * offer and offer detail maps, for search filter parameters and for user fields, plus a page size
 * and a map tile URL template. Each String and int field here is set from a literal, so it is a
 * compile-time constant that Java copies into every class that reads it, and those classes must be
 * recompiled when a value changes. Keys match only by exact value, so case and spelling count, and
 * some different names share one value.
 */
package com.renvanix.immogeoma.model;

/**
 * Every member is static and final, so the class carries no state and code reads the values
 * through the class name; nothing here prevents creating an instance.
 */
public class Constants {

	/**
	 * The only PROPERTY_ entry, and the only key whose value contains a dot, so it cannot equal
	 * any KEY_ value in this class.
	 */
	public static final String PROPERTY_URL_LEGAL = "url.legal";

	/* push message content */
	public static final String VALUE_PUSH_TYPE_ALERT = "alert";
	/**
	 * The VALUE_PUSH_TYPE_ strings are values, not keys; an equals test against them matches only
	 * this exact lower-case text.
	 */
	public static final String VALUE_PUSH_TYPE_MAIL = "mail";
	public static final String VALUE_PUSH_TYPE_LEAD = "lead";

	/**
	 * Same value as KEY_FILTER_TYPE, so either constant reaches the same entry in any map keyed by
	 * these strings.
	 */
	public static final String KEY_PUSH_TYPE = "type";
	public static final String KEY_PUSH_URL = "url";
	public static final String KEY_PUSH_MESSAGE = "message";

	/**
	 * The value is the plural ids, which no other key in this class uses.
	 */
	public static final String KEY_PUSH_OFFER_ALERT_ID = "ids";

	/* offerDetails */
	public static final String KEY_OFFER_OFFER_ID = "offer_id";
	/**
	 * Like offer_id above, the coordinate, price, surface, address and subtype keys of this offer
	 * set hold the same values as their KEY_OFFERDETAILS_ twins, so a map filled through one set
	 * can be read through the other.
	 */
	public static final String KEY_OFFER_PROPERTY_LATITUDE = "inmueble_latitude";
	public static final String KEY_OFFER_PROPERTY_LONGITUDE = "inmueble_longitude";
	public static final String KEY_OFFER_PROPERTY_PRICE = "inmueble_price";
	public static final String KEY_OFFER_PROPERTY_SURFACE = "inmueble_superficie";
	public static final String KEY_OFFER_PROPERTY_ADDRESS = "inmueble_address";
	public static final String KEY_OFFER_PROPERTY_SUBTYPE = "inmueble_subtype";
	/**
	 * Has no twin among the detail keys, which carry a list key, image_urls, instead.
	 */
	public static final String KEY_OFFER_MAIN_PICTURE_URL = "inmueble_main_picture_url";

	/**
	 * The detail set repeats the seven shared offer values and adds commune, description, contact
	 * phone and mail, an image list and three URL keys; changing a shared value here without its
	 * KEY_OFFER_ twin splits the two sets apart.
	 */
	public static final String KEY_OFFERDETAILS_OFFER_ID = "offer_id";
	public static final String KEY_OFFERDETAILS_PROPERTY_PRICE = "inmueble_price";
	public static final String KEY_OFFERDETAILS_PROPERTY_SUBTYPE = "inmueble_subtype";
	public static final String KEY_OFFERDETAILS_PROPERTY_LONGITUDE = "inmueble_longitude";
	public static final String KEY_OFFERDETAILS_PROPERTY_LATITUDE = "inmueble_latitude";
	public static final String KEY_OFFERDETAILS_PROPERTY_SURFACE = "inmueble_superficie";
	public static final String KEY_OFFERDETAILS_PROPERTY_COMMUNE = "inmueble_commune";
	public static final String KEY_OFFERDETAILS_PROPERTY_ADDRESS = "inmueble_address";
	public static final String KEY_OFFERDETAILS_PROPERTY_DESCRIPTION = "inmueble_description";
	public static final String KEY_OFFERDETAILS_CONTACT_PHONE = "contact_phone_number";
	public static final String KEY_OFFERDETAILS_CONTACT_MAIL = "contact_mail";
	public static final String KEY_OFFERDETAILS_IMAGE_URLS = "image_urls";
	public static final String KEY_OFFERDETAILS_PROPERTY_MORE_DATA_URL = "inmueble_more_data_url";
	public static final String KEY_OFFERDETAILS_OFFER_URL = "offer_url";
	public static final String KEY_OFFERDETAILS_MAP_URL = "map_url";

	/* filter */

	public static final String KEY_FILTER_OFFSET = "offset";
	public static final String KEY_FILTER_LIMIT = "limit";
	/**
	 * LIMIT_STR and LIMIT give the same number, 50, as text and as int; nothing links them, so
	 * editing one alone leaves, for example, the text 50 beside an int of 40.
	 */
	public static final String LIMIT_STR = "50";
	public static final int LIMIT = 50;
	public static final String KEY_FILTER_FILTER_SUMMARY = "filterSummary";
	public static final String KEY_FILTER_PROVINCE_NAME = "provinceName";
	public static final String KEY_FILTER_ORDER = "order";
	public static final String KEY_FILTER_LAST_UPDATE = "lastUpdate";
	public static final String KEY_FILTER_TYPE = "type";
	public static final String KEY_FILTER_LANGUAGE = "lang";
	public static final String KEY_FILTER_PHOTO = "photo";
	/**
	 * Typed Object rather than String, so unlike its neighbours it is not a compile-time constant:
	 * it cannot be a switch case label, and it needs a cast wherever a String parameter is
	 * expected, though equals and Map.get accept it as it is.
	 */
	public static final Object KEY_FILTER_WCS = "wcs";
	public static final String KEY_FILTER_KITCHEN = "kitchen";
	public static final String KEY_FILTER_OPERATION = "operation";
	public static final String KEY_FILTER_FORM_OF_PAYMENT = "formOfPayment";
	public static final String KEY_FILTER_CURRENCY = "currency";
	/**
	 * Keys spelled negociable here and keys spelled Negotiable just below both appear; each
	 * constant holds its own spelling, so callers should use the constant rather than retype the
	 * text, since one letter makes a different key.
	 */
	public static final String KEY_FILTER_NEGOCIABLE_PRICE = "negociablePrice";
	public static final String KEY_FILTER_NEGOCIABLE_RENT_PASDEPORTE = "negociableRentPasdeporte";
	public static final String KEY_FILTER_NEGOCIABLE_SHARE_PASDEPORTE = "negociableSharePasdeporte";
	public static final String KEY_FILTER_NEGOCIABLE_SHARE_DEPOSIT = "negociableShareDeposit";
	public static final String KEY_FILTER_NEGOCIABLE_RENT_DEPOSIT = "negociableRentDeposit";
	public static final String KEY_FILTER_SHARE_PASDEPORTE = "sharePasdeporte";
	public static final String KEY_FILTER_RENT_PASDEPORTE = "rentPasdeporte";
	public static final String KEY_FILTER_SHARE_DAY_NEGOTIABLE = "shareDayNegotiable";
	public static final String KEY_FILTER_SHARE_WEEK_NEGOTIABLE= "shareWeekNegotiable";
	public static final String KEY_FILTER_SHARE_MONTH_NEGOTIABLE = "shareMonthNegotiable";
	public static final String KEY_FILTER_RENT_DAY_NEGOTIABLE = "rentDayNegotiable";
	public static final String KEY_FILTER_RENT_WEEK_NEGOTIABLE = "rentWeekNegotiable";
	public static final String KEY_FILTER_RENT_MONTH_NEGOTIABLE = "rentMonthNegotiable";
	public static final String KEY_FILTER_SHARE_DAY = "shareDay";
	public static final String KEY_FILTER_SHARE_WEEK= "shareWeek";
	public static final String KEY_FILTER_SHARE_MONTH= "shareMonth";
	public static final String KEY_FILTER_RENT_DAY  = "rentDay";
	public static final String KEY_FILTER_RENT_WEEK = "rentWeek";
	public static final String KEY_FILTER_RENT_MONTH = "rentMonth";
	public static final String KEY_FILTER_SHARE_DEPOSIT = "shareDeposit";
	public static final String KEY_FILTER_SHARE_PASDEPORTE_AMOUNT = "sharePasdeporteAmount";
	/**
	 * Filter values follow no single pattern, mixing camelCase (rentDeposit), all lower case
	 * (locationamount, pricecomm, sizemin) and underscores (min_budget, numberoffloors_oid), so a
	 * value cannot be worked out from its constant name and must be read here.
	 */
	public static final String KEY_FILTER_LOCATION_AMOUNT = "locationamount";
	public static final String KEY_FILTER_RENT_DEPOSIT = "rentDeposit";
	public static final String KEY_FILTER_MONTHLY_RENT_FOND = "monthlyRentFond";
	public static final String KEY_FILTER_PRICE_COMM_NEGOTIABLE = "priceCommercialNegotiable";
	public static final String KEY_FILTER_COM_PRICE = "pricecomm";
	public static final String KEY_FILTER_PROJECT = "project";
	public static final String KEY_FILTER_SUBTYPES = "subtypes";
	public static final String KEY_FILTER_LATITUDE = "latitude";
	public static final String KEY_FILTER_LONGITUDE = "longitude";
	public static final String KEY_FILTER_MIN_BUDGET = "min_budget";
	public static final String KEY_FILTER_MAX_BUDGET = "max_budget";
	public static final String KEY_FILTER_RADIUS = "radius";
	/**
	 * A key separate from radius, so both can be set in one map.
	 */
	public static final String KEY_FILTER_RADIUS_DESC = "radiusDesc";
	public static final String KEY_FILTER_ADDRESS = "address";
	public static final String KEY_FILTER_PROVINCE = "province";
	public static final String KEY_FILTER_QUARTER = "quarter";
	/**
	 * rooms, roomsMin and numberOfRooms are three distinct keys, so setting one never fills the
	 * others.
	 */
	public static final String KEY_FILTER_ROOMS = "rooms";
	public static final String KEY_FILTER_SIZE = "size";
	public static final String KEY_FILTER_ROOMS_MIN = "roomsMin";
	public static final String KEY_FILTER_SALONS_MIN = "salonsMin";
	public static final String KEY_FILTER_TOILETS_MIN = "toiletsMin";
	public static final String KEY_FILTER_PRICE = "price";
	/**
	 * sizemin and sizemax form one pair and sizebmin and sizebmax another; the pairs differ by one
	 * letter b, so swapping them sets the other pair.
	 */
	public static final String KEY_FILTER_SIZEMIN = "sizemin";
	public static final String KEY_FILTER_SIZEMAX = "sizemax";
	public static final String KEY_FILTER_SIZEBMIN = "sizebmin";
	public static final String KEY_FILTER_SIZEBMAX = "sizebmax";
	/**
	 * The value fondsyear does not follow the constant name; lookups go by the value.
	 */
	public static final String KEY_FILTER_YEAR_OF_FOUNDATION = "fondsyear";
	/**
	 * Distinct from viewWithoutOpposite further down; the two keys never address the same entry.
	 */
	public static final String KEY_FILTER_WITHOUTOPPOSITE = "withoutopposite";
	/**
	 * These eight duration keys are all lower case, one word each, and hold values distinct from
	 * the camelCase shareLongDuration group further down.
	 */
	public static final String KEY_FILTER_LONGDURATIONSHARE = "longdurationshare";
	public static final String KEY_FILTER_SHORTDURATIONSHARE = "shortdurationshare";
	public static final String KEY_FILTER_DAYDURATIONSHARE = "daydurationshare";
	public static final String KEY_FILTER_WEEKDURATIONSHARE = "weekdurationshare";
	public static final String KEY_FILTER_LONGDURATIONRENT = "longdurationrent";
	public static final String KEY_FILTER_SHORTDURATIONRENT = "shortdurationrent";
	public static final String KEY_FILTER_DAYDURATIONRENT = "daydurationrent";
	public static final String KEY_FILTER_WEEKDURATIONRENT = "weekdurationrent";
	public static final String KEY_FILTER_FURNITURE = "furniture";
	public static final String KEY_FILTER_PETS = "pets";
	public static final String KEY_FILTER_HEATING = "heating";
	public static final String KEY_FILTER_SPA_HAMMAM = "spaHammam";
	public static final String KEY_FILTER_BAKERY = "bakery";
	public static final String KEY_FILTER_RESTAURANT = "restaurant";
	/**
	 * coffee here and cafe below are separate keys.
	 */
	public static final String KEY_FILTER_COFFEE = "coffee";
	public static final String KEY_FILTER_CANTEEN = "canteen";
	public static final String KEY_FILTER_GOLF_H = "golfH";
	public static final String KEY_FILTER_TENNIS_H = "tennisH";
	public static final String KEY_FILTER_GYMNASIUM_H = "gymnasiumH";
	public static final String KEY_FILTER_SWIMMING_POOL_H = "swimmingPoolH";
	public static final String KEY_FILTER_NUMBER_OF_BEDROOMS_H = "numberOfBedroomsH";
	public static final String KEY_FILTER_STORE_ROOM_H = "storeRoomH";
	public static final String KEY_FILTER_GREEN_AREA_H = "greenAreaH";
	public static final String KEY_FILTER_PLAYGROUND = "playground";
	public static final String KEY_FILTER_SUPERMARKET = "supermarket";
	public static final String KEY_FILTER_CAFE = "cafe";
	public static final String KEY_FILTER_NURSERY = "nursery";
	public static final String KEY_FILTER_FARMACY = "farmacy";
	public static final String KEY_FILTER_MOSQUE = "mosque";
	public static final String KEY_FILTER_BARBER = "barber";
	public static final String KEY_FILTER_LAUNDRY = "laundry";
	public static final String KEY_FILTER_ARRANGED = "arranged";
	public static final String KEY_FILTER_BY_PROJECTS = "byProjects";
	/**
	 * flooringCarpet and flooringCarpeting further down are separate keys, so one filter map can
	 * carry both.
	 */
	public static final String KEY_FILTER_FLOORING_PVC = "flooringPVC";
	public static final String KEY_FILTER_FLOORING_CARPET = "flooringCarpet";
	public static final String KEY_FILTER_FLOORING_MARBLE = "flooringMarble";
	public static final String KEY_FILTER_FLOORING_PARQUET = "flooringParquet";
	public static final String KEY_FILTER_FLOORING_CERAMIC  = "flooringCeramic";
	public static final String KEY_FILTER_FLOORING_GERFLEX = "flooringGerflex";
	/**
	 * hasKitchen and hasKitchenWithPantry are separate from the plain kitchen key above.
	 */
	public static final String KEY_FILTER_HAS_KITCHEN = "hasKitchen";
	public static final String KEY_FILTER_HAS_KITCHEN_WITH_PANTRY = "hasKitchenWithPantry";
	public static final String KEY_FILTER_FLOORING_CARPETING = "flooringCarpeting";
	public static final String KEY_FILTER_BUILDING_AGE = "buildingAge";
	public static final String KEY_FILTER_ELEVATOR = "elevator";
	public static final String KEY_FILTER_ALERT_NAME = "alertName";
	public static final String KEY_FILTER_ALERT_ID = "alertId";
	public static final String KEY_FILTER_PROPERTY_STATE = "propertyState";
	public static final String KEY_FILTER_TRACK_CLEANING = "trackCleaning";
	/**
	 * Distinct from applianceOven among the appliance keys.
	 */
	public static final String KEY_FILTER_OVEN = "oven";
	public static final String KEY_FILTER_METAL_CURTAIN = "metalCurtain";
	public static final String KEY_FILTER_HOIST = "hoist";
	public static final String KEY_FILTER_VIDEO = "video";
	public static final String KEY_FILTER_VIEW_QUALITY = "viewQuality";
	public static final String KEY_FILTER_CHILL_ROOM = "chillRoom";
	/**
	 * The value is bedroms, matched exactly as written, and differs from numberOfBedroomsH above.
	 */
	public static final String KEY_FILTER_BEDROOMS = "bedroms";
	public static final String KEY_FILTER_FACADES = "facades";
	/**
	 * Each offerTo key is separate from the plain key of like name, so offerToPhoto and photo, or
	 * offerToViewQuality and viewQuality, are two entries.
	 */
	public static final String KEY_FILTER_OFFER_TO_YOUTUBE_VIDEO = "offerToYoutubeVideo";
	public static final String KEY_FILTER_OFFER_TO_VIEW_QUALITY = "offerToViewQuality";
	public static final String KEY_FILTER_OFFER_TO_PHOTO = "offerToPhoto";
	public static final String KEY_FILTER_GROUND_FLOOR_HEIGHT = "groundFloorHeight";
	public static final String KEY_FILTER_HAS_FURNITURE_S = "hasFurnitureS";
	public static final String KEY_FILTER_PARKING_SPACES_HO = "parkingSpacesHO";
	/**
	 * Typed Object like KEY_FILTER_WCS, with the same limits on switch labels and String
	 * parameters.
	 */
	public static final Object KEY_FILTER_AGENCY = "agency";
	public static final String KEY_FILTER_PART_OF_COMPLEX = "partOfComplex";
	public static final String KEY_FILTER_PLANNED_CONSTRUCTION_COMPLETION_MAX = "plannedConstructionCompletionMax";
	public static final String KEY_FILTER_SECURE_BUILDING = "secureBuilding";
	public static final String KEY_FILTER_CONCIERGE_HO = "conciergeHO";
	public static final String KEY_FILTER_NUMBEROFFLOORS_OID = "numberoffloors_oid";
	public static final String KEY_FILTER_FACING_OID = "facing_oid";
	public static final String KEY_FILTER_IS_IN_LAST_FLOOR = "isInLastFloor";
	public static final String KEY_FILTER_PARKING_CONDITIONS = "parkingConditions";
	public static final String KEY_FILTER_TERRAIN_SIZE = "terrainSize";
	public static final String KEY_FILTER_FENCE = "fence";
	public static final String KEY_FILTER_NUMBER_OF_TOILETS = "numberOfToilets";
	public static final String KEY_FILTER_NUMBER_OF_SALONS = "numberOfSalons";
	public static final String KEY_FILTER_POOL = "pool";
	public static final String KEY_FILTER_GARRET = "garret";
	public static final String KEY_FILTER_CENTRAL_HEATING = "centralHeating";
	public static final String KEY_FILTER_CHIMNEY = "chimney";
	public static final String KEY_FILTER_CENTRAL_AIR_CONDITIONING = "centralAirConditioning";
	public static final String KEY_FILTER_BUILDING_AREA = "buildingArea";
	public static final String KEY_FILTER_GARRET_SIZE = "garretSize";
	public static final String KEY_FILTER_FLOOR_HEIGHT_MIN  = "floorHeightMin";
	public static final String KEY_FILTER_FLOOR_HEIGHT_HIGHER = "floorHeightHigher";
	public static final String KEY_FILTER_NUMBER_OF_DINING = "numberOfDining";
	public static final String KEY_FILTER_SOLAR_PRE_INSTALL = "solarPreInstall";
	public static final String KEY_FILTER_AIR_CONDITIONING = "airConditioning";
	public static final String KEY_FILTER_STORAGE_SPACE = "storageSpace";
	/**
	 * Matched exactly as spelled, and unrelated to the turnover key near the end of the list.
	 */
	public static final String KEY_FILTER_PERCENT_OF_TURNOVER = "percerntOfTurnover";
	/**
	 * Ten appliance flags, each under its own key and separate from the oven and kitchen keys
	 * above.
	 */
	public static final String KEY_FILTER_APPLIANCE_COOKER = "applianceCooker";
	public static final String KEY_FILTER_APPLIANCE_OVEN = "applianceOven";
	public static final String KEY_FILTER_APPLIANCE_REFRIGERATOR  = "applianceRefrigerator";
	public static final String KEY_FILTER_APPLIANCE_FREEZER = "applianceFreezer";
	public static final String KEY_FILTER_APPLIANCE_MICROWAVE = "applianceMicrowave";
	public static final String KEY_FILTER_APPLIANCE_DISHWASHER = "applianceDishwasher";
	public static final String KEY_FILTER_APPLIANCE_EXTRACTOR_HOOD = "applianceExtractorHood";
	public static final String KEY_FILTER_APPLIANCE_WASHING_MACHINE  = "applianceWashingMachine";
	public static final String KEY_FILTER_APPLIANCE_STEAMER = "applianceSteamer";
	public static final String KEY_FILTER_APPLIANCE_DRYER = "applianceDryer";
	public static final String KEY_FILTER_NUMBER_OF_BATHROOMS = "numberOfBathrooms";
	public static final String KEY_FILTER_NUMBER_OF_ROOMS = "numberOfRooms";
	public static final String KEY_FILTER_TERRACES_OR_BALCONIES = "terracesOrBalconies";
	public static final String KEY_FILTER_TERRACE_VISITABLE = "terraceVisitable";
	public static final String KEY_FILTER_DEVELOPMENT_STATE = "developmentState";
	public static final String KEY_FILTER_BATHTUBS = "bathtubs";
	public static final String KEY_FILTER_OFFER_TO_BUILD_AUTORIZATION = "offerToBuildAutorization";
	public static final String KEY_FILTER_OFFER_TO_HOB = "offerToHob";
	public static final String KEY_FILTER_OFFER_TO_VILLA_FLOOR = "offerToVillaFloor";
	public static final String KEY_FILTER_OFFER_TO_NEW_SECOND = "offerToNewSecond";
	public static final String KEY_FILTER_OFFER_TO_STATE_DEVELOPMENT = "offerToStateDevelopment";
	public static final String KEY_FILTER_OFFER_TO_STATE_CONSTRUCTION = "offerToStateConstruction";
	public static final String KEY_FILTER_OFFER_TO_STATE_AT_DELIVERY = "offerToStateAtDelivery";
	public static final String KEY_FILTER_OFFER_TO_COMMERCIAL_PARKING = "offerToCommercialParking";
	/**
	 * The j in offerTojuridicalState is lower case, and key matching is case sensitive.
	 */
	public static final String KEY_FILTER_OFFER_TO_JURIDICAL_STATE = "offerTojuridicalState";
	public static final String KEY_FILTER_PARKING_VISITANTS  = "parkingVisitants";
	/**
	 * constructionState and deliveryState are separate from offerToStateConstruction and
	 * offerToStateAtDelivery above.
	 */
	public static final String KEY_FILTER_CONSTRUCTION_STATE = "constructionState";
	public static final String KEY_FILTER_DELIVERY_STATE = "deliveryState";
	public static final String KEY_FILTER_ADVERTISER_PROFILE = "advertiserProfile";
	public static final String KEY_FILTER_DATE = "date";
	public static final String KEY_FILTER_VIEW_SEA = "viewSea";
	public static final String KEY_FILTER_VIEW_MOUNTAIN = "viewMountain";
	public static final String KEY_FILTER_VIEW_GARDEN = "viewGarden";
	public static final String KEY_FILTER_VIEW_FOREST = "viewForest";
	public static final String KEY_FILTER_VIEW_RIVER = "viewRiver";
	/**
	 * etat is a key of its own, apart from propertyState and developmentState.
	 */
	public static final String KEY_FILTER_ETAT = "etat";
	public static final String KEY_FILTER_USAGES_COMMERCIAL = "usagesCommercial";
	public static final String KEY_FILTER_USAGES_OFFICE= "usagesOffice";
	public static final String KEY_FILTER_USAGES_SERVICES = "usagesServices";
	public static final String KEY_FILTER_USAGES_RESIDENTIAL = "usagesResidential";
	public static final String KEY_FILTER_LOCAL_COMMERCIAL_BUILT = "localCommercialBuilt";
	/**
	 * The T-suffixed keys keep that suffix in their values.
	 */
	public static final String KEY_FILTER_DRAINAGE_T= "drainageT";
	public static final String KEY_FILTER_WATER_T  = "waterT";
	public static final String KEY_FILTER_SEWER_T = "sewerT";
	public static final String KEY_FILTER_ROAD_T = "roadT";
	public static final String KEY_FILTER_TELEPHONE_T = "telephoneT";
	public static final String KEY_FILTER_ELECTRICITY_T = "electricityT";
	/**
	 * diningrooms, salons and toilets are separate from numberOfDining, numberOfSalons,
	 * numberOfToilets and the salonsMin and toiletsMin keys, so each is its own entry.
	 */
	public static final String KEY_FILTER_DININGROOMS = "diningrooms";
	public static final String KEY_FILTER_SALONS = "salons";
	public static final String KEY_FILTER_TOILETS = "toilets";
	public static final String KEY_FILTER_BATHROOMS_MIN = "bathroomsMin";
	public static final String KEY_FILTER_PARKING_PLACES_MIN = "parkingPlacesMin";
	/**
	 * These four hold values without the negociable wording of their names, and they differ from
	 * the lower-case duration keys only in case and word order, as shareLongDuration against
	 * longdurationshare, which still makes them separate keys.
	 */
	public static final String KEY_FILTER_NEGOCIABLE_SHARE_LONG_DURATION = "shareLongDuration";
	public static final String KEY_FILTER_NEGOCIABLE_SHARE_SHORT_DURATION = "shareShortDuration";
	public static final String KEY_FILTER_NEGOCIABLE_RENT_LONG_DURATION = "rentLongDuration";
	public static final String KEY_FILTER_NEGOCIABLE_RENT_SHORT_DURATION = "rentShortDuration";
	public static final String KEY_FILTER_THERMAL_ISOLATION = "thermalIsolation";
	public static final String KEY_FILTER_NOISE_ISOLATION = "noiseIsolation";
	public static final String KEY_FILTER_OPERATING_PROFIT = "operatingprofit";
	public static final String KEY_FILTER_CHILL_ROOM_AREA =  "chillRoomArea";
	public static final String KEY_FILTER_UTILITY_ROOM =  "utilityRoom";
	public static final String KEY_FILTER_PRAYER_ROOM =  "prayerRoom";
	public static final String KEY_FILTER_TURNOVER =  "turnover";
	public static final String KEY_FILTER_VIEW_WITHOUT_OPPOSITE = "viewWithoutOpposite";
	
	
	public static final String KEY_FILTER_TTC_HC  =  "ttc_hc";

	/**
	 * No user key value repeats a push, offer or filter key in this class, so user fields can
	 * share one map with those without overwriting them.
	 */
	public static final String KEY_USER_NAME = "name";
	public static final String KEY_USER_EMAIL = "email";
	public static final String KEY_USER_PHONE = "phoneNumber";
	public static final String KEY_USER_SKYPE = "skype";
	public static final String KEY_USER_PROFESSIONALTYPE = "userType";
	public static final String KEY_USER_PHONECOUNTRYCODE = "countryCodeOfPhoneNumber";

	public static final String KEY_DICT = "dict";

	/**
	 * Tile URL template in the common z/x/y form: {z}, {x} and {y} are placeholders to be replaced
	 * for each tile, so the braces and their letters must stay exactly as written.
	 */
	public static final String MAP_LAYER =  "http://maps.example/cache/tms/1.0.0/layer/{z}/{x}/{y}.png"; 


}
