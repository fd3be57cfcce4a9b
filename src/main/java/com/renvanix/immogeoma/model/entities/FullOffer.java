/*
 * Carries the complete attribute set of one offer as public String fields with no behavior. The
 * fields cover related identifiers, prices and their negotiability, sizes, counts, fields for
 * appliances, amenities, views and flooring, rental and deposit terms, scores and free text. Every
 * field starts null and is filled and read directly by other code, so whoever uses a value must
 * null-check and parse it. The class is serializable, so an instance can be passed or stored
 * whole.
 */
package com.renvanix.immogeoma.model.entities;

import java.io.Serializable;

public class FullOffer implements Serializable {
	
	/**
	 * Fixed at 1, so Java serialization treats older and newer forms of this class as compatible:
	 * a field added later reads back as null and a removed one is dropped, instead of failing with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * No field here or below has an initializer, so each is null in a fresh instance. There is no
	 * equals or hashCode override, so two offers with the same oid are still distinct objects in
	 * sets and maps.
	 */
	public String oid;
	public String offertype_oid;
	public String offergroup_oid;
	/**
	 * The fields ending in _2 are separate from their unsuffixed twins; this class neither ties
	 * them together nor copies one into the other.
	 */
	public String offergroup_oid_2;
	public String user_oid;
	public String user_oid_2;
	public String advertiserprofile_oid;
	public String offerstate_oid;
	public String juridicalstate_oid;
	/**
	 * Kept as text like every other field, so no numeric format or currency is enforced.
	 * Arithmetic and comparisons need parsing first; as strings, "10" sorts before "9".
	 */
	public String price;
	/**
	 * Value fields and their negotiability companions sit side by side, but nothing in the class
	 * links a pair, so they must be set together.
	 */
	public String prizenegotiable;
	public String currencycode;
	public String pricecomm;
	public String pricenegotiablecomm;
	public String sizebuilt;
	public String sizefunctional;
	public String commentshort;
	public String commentfull;
	public String bathtubs;
	public String wcs;
	public String utilityroom_oid;
	public String utilityroomtitled;
	public String storagespace;
	public String storagespacetitled;
	public String parkingplace_oid;
	public String parkingvisitants;
	public String airconditioning;
	public String spahammam;
	public String privatebathroom;
	public String privatekitchenette;
	public String terrace;
	public String terracevisitable;
	public String numberofrooms;
	public String parkingtitled;
	public String flooringparquet;
	public String flooringgerflex;
	public String flooringmarble;
	public String flooringceramic;
	public String flooringcarpeting;
	public String flooringpvc;
	public String electricity_t;
	public String telephone_t;
	public String drainage_t;
	public String sewer_t;
	public String water_t;
	public String cabletv;
	public String internet_s;
	public String usageservices;
	public String usageresidential;
	public String usageoffice;
	public String usagecommercial;
	public String viewgarden;
	public String viewriver;
	public String viewforest;
	public String viewsea;
	public String viewmountain;
	public String viewwithoutopposite;
	public String hasfurniture_s;
	public String pets;
	public String elevator;
	public String concierge_ho;
	public String golf_h;
	public String tennis_h;
	public String swimmingpool_h;
	public String gymnasium_h;
	public String greenarea_h;
	public String parkingspaces_ho;
	public String numberofbedrooms_h;
	public String youtube;
	public String urldescription;
	public String numberoffloors_oid;
	public String formofpayment_oid;
	/**
	 * Like price, held as unparsed text with no range or sign checked.
	 */
	public String operatingprofit;
	public String percentofturnover;
	public String references;
	public String road;
	public String metalcurtain;
	public String laundry;
	public String fence;
	public String trackcleaning;
	public String farmacy;
	public String supermarket;
	public String bakery;
	public String restauration;
	public String mosque;
	public String nursery;
	public String scoresurr;
	public String oven;
	public String chillroom;
	public String chillroomarea;
	public String chimney;
	public String hoist;
	public String numberoffacades;
	public String mezzanine;
	public String loftsize;
	public String isinlastfloor;
	public String ttcht;
	public String locationamount;
	public String locationcomments;
	public String paymentcomments;
	public String bulkingtype_oid;
	public String facing_oid;
	public String equipment;
	public String turnover;
	public String floorheighthigher;
	public String stateatdelivery_oid;
	public String securitydoor;
	public String solarpreinstall;
	public String strongpoints;
	public String deposit;
	public String depositamount;
	public String depositcomments;
	public String depositnegotiable;
	public String daydurationrent;
	public String longdurationrent;
	public String hob_oid;
	public String pasdeporte;
	public String pasdeporteamountshare;
	public String pasdeportecommentsshare;
	public String pasdeportenegotiable;
	public String shortdurationrent;
	public String monthlyrentfond;
	public String monthlypension;
	public String barber;
	public String weklyrent;
	public String weeklyrentduration;
	public String weeklyrentnegotiable;
	public String newsecond_oid;
	public String monthlyrentnegotiable;
	public String operationtype_oid;
	public String villafloor_oid;
	public String statedevelopment_oid;
	public String stateatdelivery_oid_2;
	public String stateconstruction_oid;
	/**
	 * Stored as free text; no date format is parsed or checked.
	 */
	public String plannedconstructioncompletion;
	public String dossier;
	public String aboutdeveloper;
	public String noiseisolation;
	public String buildingcount;
	public String housingdevelopment;
	public String flooringcarpet;
	public String fondsyear;
	public String appliancecooker;
	public String appliancedryer;
	public String appliancedishwasher;
	public String applianceextractorhood;
	public String applianceoven;
	public String appliancefreezer;
	public String appliancerefrigerator;
	public String appliancesteamer;
	public String appliancewashingmachine;
	public String activitytype_oid;
	public String appliancemicrowave;
	public String availability;
	public String basements;
	public String buildautorization_oid;
	public String buildingage;
	public String buildingheight;
	public String centralairconditioning;
	public String centralheating;
	public String communialmaintenance;
	public String complexname;
	public String dailyrent;
	public String dailyrentduration;
	public String dailyrentnegotiable;
	/**
	 * Fields ending in share repeat a non-share name, such as depositamount and
	 * depositamountshare. Each pair is stored and set independently, with no sync between them.
	 */
	public String dailyrentnegotiableshare;
	public String dailyrentshare;
	public String daydurationshare;
	public String depositamountshare;
	public String depositcommentsshare;
	public String depositnegotiableshare;
	public String depositshare;
	public String haskitchen;
	public String haskitchenette;
	public String haskitchenwithpantry;
	public String kitchenarea;
	public String localcommercialbuilt;
	public String longdurationshare;
	public String monthlyrent;
	public String monthlyrentnegotiableshare;
	public String monthlyrentshare;
	public String numberofbathrooms;
	public String numberofdining;
	public String numberofsalons;
	public String parking;
	public String partofcomplex;
	public String pasdeportenegotiableshare;
	public String pasdeporteshare;
	public String playground;
	public String prayerroom;
	public String presentation;
	public String profitabilitytype_oid;
	/**
	 * The score fields are plain strings too; this class computes no total or ranking from them.
	 */
	public String scoreaddress;
	public String scorefacebook;
	public String scoremail;
	public String scoremore;
	public String scorephoto;
	public String scorestate;
	public String scoretime;
	public String scorevideo;
	public String shortdurationshare;
	public String sizeflat;
	public String statesecondhand_oid;
	public String strongpointsintro;
	public String terrainsituation_oid;
	public String thermalinsulation;
	public String timemeasurements_oid;
	public String url;
	public String weekdurationrent;
	public String weekdurationshare;
	public String weeklyrentdurationshare;
	public String weeklyrentnegotiableshare;
	public String weklyrentshare;
}
