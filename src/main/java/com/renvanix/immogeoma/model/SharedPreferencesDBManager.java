/*
 * Persists the app's saved searches, alerts, offer alerts, favourite offers, recently visited
 * offers and province lists in one private SharedPreferences file, reopened by name in every
 * method. Searches, alerts and offer alerts are stored as numbered string entries ("filter1",
 * "alert2" and so on), each holding "key=value" pairs joined by ";", next to a count key that the
 * getters use to know how many entries to read back into maps. Favourite and recently visited
 * offers are each kept as one Base64 string of a Java-serialized ArrayList, read, changed and
 * written back whole on every save. Bulk save methods first commit a reset or kept count and then
 * call the single-item save, which reads that count from preferences to choose the next index.
 * This is why each reset has to be committed before the loop.
 */
package com.renvanix.immogeoma.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.renvanix.immogeoma.model.entities.OfferDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Class manages information on SharedPreferences
 */
public class SharedPreferencesDBManager implements IDBManager {
	
	// constants
	private static final String APP_PREFERENCES_ID = "ViteConcluAppPreferences";
	/**
	 * Numbered entries use a prefix plus an index starting at 1 (for example "filter1",
	 * "filter2"), and the matching count key holds how many of them the getters read.
	 */
	private static final String PREFERENCE_FILTER = "filter";
	private static final String PREFERENCE_NUM_FILTERS = "numFilters";
	private static final String PREFERENCE_ALERT = "alert";
	private static final String PREFERENCE_OFFER_ALERT = "offerAlert";
	private static final String PREFERENCE_OFFER_ALERT_IDS = "offerAlertIds";
	private static final String PREFERENCE_FAVORITE_OFFERS = "favoriteOffers";
	private static final String PREFERENCE_RECENTLY_VISITED_OFFERS = "recentlyVisitedOffers";
	private static final String PREFERENCE_NUM_OFFER_ALERTS = "numOfferAlerts";
	private static final String PREFERENCE_NUM_ALERT = "numAlerts";
	/**
	 * Entries are written as "key=value" pairs joined by ";", for example "city=Rome;rooms=3". A
	 * key or value that contains ";" or "=" is split apart when it is read back, and only the part
	 * before a second "=" is kept as the value.
	 */
	private static final String FILTER_SEPARATOR = ";";
	private static final String COMMA_SEPARATOR = ",";
	private static final String KEY_VALUE_SEPARATOR = "=";
	/**
	 * Also used as the default when a numbered key is missing, which makes the parser produce a
	 * single "" -> "" pair.
	 */
	private static final String EMPTY = "";
	
	/**
	 * These two keys hold Arrays.toString text, not the ";"/"=" format used above.
	 */
	private static final String PREFERENCE_PROVINCE_CODES = "provinceCodes";
	private static final String PREFERENCE_PROVINCE_VALUES = "provinceValues";
	
	// attributes
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 */
	public SharedPreferencesDBManager(Context context) {
		// The context is kept for the object's lifetime and is only used to reopen the preferences
		// file.
		this.mContext = context;
	}

	/**
	 * Get the last searches
	 */
	@Override
	public ArrayList<HashMap<String, String>> getLastSearches() {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		// A count of 0, which is what you get when nothing has been saved yet, gives an empty
		// list. Otherwise "filter1" through "filterN" are read in order.
		int numFilters = preferences.getInt(PREFERENCE_NUM_FILTERS, 0);
		ArrayList<HashMap<String, String>> lastSearches = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < numFilters; ++i) {
			HashMap<String, String> map = new HashMap<String, String>();
			// A missing entry returns "", which splits to {""}, so the map gets one "" -> "" pair
			// instead of being empty.
			String filterString = preferences.getString(PREFERENCE_FILTER + (i + 1), EMPTY);
			String[] filterKeyValues = filterString.split(FILTER_SEPARATOR);
			for (String keyValueString : filterKeyValues) {
				String[] keyValue = keyValueString.split(KEY_VALUE_SEPARATOR);
				// A pair with no "=" or with an empty value maps to "". For example, "rooms="
				// splits to {"rooms"} because trailing empty strings are dropped.
				map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : EMPTY);
			}
			lastSearches.add(map);
		}
		return lastSearches;
	}
	
	/**
	 * Save the last searches
	 */
	@Override
	public void saveLastSearches(ArrayList<HashMap<String, String>> newLastSearches) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Starts from the stored count, so new searches are appended after the existing ones
		// rather than replacing them.
		int numFilters = preferences.getInt(PREFERENCE_NUM_FILTERS, 0);
		String filterString;
		StringBuffer filterValues;
		for (HashMap<String, String> map : newLastSearches) {
			filterValues = new StringBuffer();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// HashMap iteration order decides the order of the pairs in the string. The reader
				// puts them back into a map, so that order does not matter.
				filterValues.append(entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue() + FILTER_SEPARATOR);
			}
			// Empty maps are skipped and not counted, so the numbering stays contiguous with the
			// count.
			if (filterValues.length() > 0) {
				// Removes the trailing ";". For example, {a=1, b=2} builds "a=1;b=2;" and is
				// stored as "a=1;b=2".
				filterString = filterValues.deleteCharAt(filterValues.length() - 1).toString();
				editor.putString(PREFERENCE_FILTER + (++numFilters), filterString);
			}
		}
		// The new count and all new entries are written in one commit.
		editor.putInt(PREFERENCE_NUM_FILTERS, numFilters);
		editor.commit();
	}

	/**
	 * Get the Alerts
	 */
	@Override
	public ArrayList<HashMap<String, String>> getAlerts() {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		// Parsed exactly like the last searches, but from the "alert" prefix and the numAlerts
		// count.
		int numAlerts = preferences.getInt(PREFERENCE_NUM_ALERT, 0);
		ArrayList<HashMap<String, String>> alerts = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < numAlerts; ++i) {
			HashMap<String, String> map = new HashMap<String, String>();
			String filterString = preferences.getString(PREFERENCE_ALERT + (i + 1), EMPTY);
			String[] filterKeyValues = filterString.split(FILTER_SEPARATOR);
			for (String keyValueString : filterKeyValues) {
				String[] keyValue = keyValueString.split(KEY_VALUE_SEPARATOR);
				map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : EMPTY);
			}
			alerts.add(map);
		}
		return alerts;
	}
	
	/**
	 * Get the Offers
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<OfferDetails> getOffers() {
		try {
			SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
			// With no stored key, an empty list is returned. Any exception while decoding or
			// deserializing also falls through to the empty list.
			if (preferences.contains(PREFERENCE_FAVORITE_OFFERS)) {
				// The string is Base64 of the serialized ArrayList written by saveOffer.
				ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(preferences.getString(PREFERENCE_FAVORITE_OFFERS, null), Base64.DEFAULT)));
				return (ArrayList<OfferDetails>) objectInputStream.readObject();
            }
		} catch (Exception e) {
			//TODO:LOGGER
		}
		return new ArrayList<OfferDetails>();
	}
	
	/**
	 * Get the Offer Alerts
	 */
	@Override
	public ArrayList<HashMap<String, String>> getOfferAlerts() {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		// Uses the "offerAlert" prefix and the numOfferAlerts count, which are written by
		// saveOfferAlert.
		int numOfferAlerts = preferences.getInt(PREFERENCE_NUM_OFFER_ALERTS, 0);
		ArrayList<HashMap<String, String>> offerAlerts = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < numOfferAlerts; ++i) {
			HashMap<String, String> map = new HashMap<String, String>();
			String offerAlertString = preferences.getString(PREFERENCE_OFFER_ALERT + (i + 1), EMPTY);
			String[] offerAlertKeyValues = offerAlertString.split(FILTER_SEPARATOR);
			for (String keyValueString : offerAlertKeyValues) {
				String[] keyValue = keyValueString.split(KEY_VALUE_SEPARATOR);
				map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : EMPTY);
			}
			offerAlerts.add(map);
		}
		return offerAlerts;
	}

	/**
	 * Save the new Alerts
	 */
	@Override
	public void saveAlerts(ArrayList<HashMap<String, String>> newAlerts) {
		// Passing false replaces the existing alerts instead of appending to them.
		saveAlerts(newAlerts, false);
	}
	
	/**
	 * Save the Alerts
	 */
	@Override
	public void saveAlerts(ArrayList<HashMap<String, String>> alerts, boolean append) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Without append the count goes back to 0, so the new alerts overwrite "alert1" onward.
		// Older keys numbered above the new count stay in the file, but they are not read.
		int numAlerts = append ? preferences.getInt(PREFERENCE_NUM_ALERT, 0) : 0;
		editor.putInt(PREFERENCE_NUM_ALERT, numAlerts);
		// The count must be committed before the loop, because saveAlert reads it from preferences
		// to pick the next index.
		editor.commit();
		for (HashMap<String, String> alert : alerts) {
			// Each alert is committed on its own, so a failure partway through leaves the earlier
			// ones saved.
			saveAlert(alert);
		}
	}
	
	/**
	 * Save the new Alert
	 */
	@Override
	public void saveAlert(HashMap<String, String> newAlert) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// The next entry goes at count + 1. For example, with a count of 2 the alert is written to
		// "alert3" and the count becomes 3.
		int numAlerts = preferences.getInt(PREFERENCE_NUM_ALERT, 0);
		StringBuffer alertValues = new StringBuffer();
		for (Map.Entry<String, String> entry : newAlert.entrySet()) {
			alertValues.append(entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue() + FILTER_SEPARATOR);
		}
		// An empty map writes no entry, and the count is rewritten unchanged.
		if (alertValues.length() > 0) {
			String filterString = alertValues.deleteCharAt(alertValues.length() - 1).toString();
			editor.putString(PREFERENCE_ALERT + (++numAlerts), filterString);
		}
		editor.putInt(PREFERENCE_NUM_ALERT, numAlerts);
		editor.commit();
	}
	
	/**
	 * Save the new Offers
	 */
	@Override
	public void saveOffers(ArrayList<OfferDetails> offers) {
		// Passing false clears the stored favourites before the offers are added.
		saveOffers(offers, false);
	}

	/**
	 * Save the new Offers
	 */
	@Override
	public void saveOffers(ArrayList<OfferDetails> offers, boolean append) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (!append) {
			Editor editor = preferences.edit();
			// The removal is committed before the loop, because saveOffer reads the stored list
			// and would otherwise add to it.
			editor.remove(PREFERENCE_FAVORITE_OFFERS);
			editor.commit();
		}
		for (OfferDetails o : offers) {
			// Each saveOffer puts its offer at index 0, so the stored list ends up in reverse
			// input order. For example, [A, B, C] is stored as [C, B, A].
			saveOffer(o);
		}
	}

	/**
	 * Put the offer first in the recently visited list, keeping at most 10 offers
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void saveRecentlyVisitedOffer(OfferDetails newRecentlyVisitedOffer) {
		try {
			SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();

			// Starts empty when nothing has been stored yet.
			ArrayList<OfferDetails> recentlyVisitedOffers = new ArrayList<OfferDetails>();
			if (preferences.contains(PREFERENCE_RECENTLY_VISITED_OFFERS)) {
				ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(preferences.getString(PREFERENCE_RECENTLY_VISITED_OFFERS, null), Base64.DEFAULT)));
				recentlyVisitedOffers = (ArrayList<OfferDetails>) objectInputStream.readObject();
				// The match uses OfferDetails.equals. An offer that is already in the list is
				// moved to the front instead of being listed twice.
				if (recentlyVisitedOffers.contains(newRecentlyVisitedOffer)) {
					recentlyVisitedOffers.remove(newRecentlyVisitedOffer);
				}
			}
			recentlyVisitedOffers.add(0, newRecentlyVisitedOffer);
			// The list holds at most ten before this call and one is added, so removing index 10
			// drops only the oldest. For example, 10 stored plus 1 new gives 11, and the last one
			// is removed.
			if (recentlyVisitedOffers.size() > 10) {
				recentlyVisitedOffers.remove(10);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(recentlyVisitedOffers);
			// Closing flushes the object stream so that baos holds the complete serialized list.
			oos.close();

			// If anything above throws, nothing is committed and the stored list stays as it was.
			editor.putString(PREFERENCE_RECENTLY_VISITED_OFFERS, new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)));
			editor.commit();
		} catch (Exception e) {
            //TODO:LOGGER
		}
	}

	/**
	 * Save the new Offer
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void saveOffer(OfferDetails newOffer) {
		try {
			SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			
			ArrayList<OfferDetails> favoriteOffers = new ArrayList<OfferDetails>();
			if (preferences.contains(PREFERENCE_FAVORITE_OFFERS)) {
				ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(preferences.getString(PREFERENCE_FAVORITE_OFFERS, null), Base64.DEFAULT)));
				// Unlike the recently visited list, the favourites have no size limit.
				favoriteOffers = (ArrayList<OfferDetails>) objectInputStream.readObject();
				if (favoriteOffers.contains(newOffer)) {
					favoriteOffers.remove(newOffer);
				}
			}
			// The newest favourite always goes first, including one that was just moved from
			// further down.
			favoriteOffers.add(0, newOffer);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(favoriteOffers);
			oos.close();

			editor.putString(PREFERENCE_FAVORITE_OFFERS, new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)));
			editor.commit();
		} catch (Exception e) {
			//TODO:LOGGER ?
		}
	}

	/**
	 * Returns the list written by saveRecentlyVisitedOffer, newest first and at most ten. Any
	 * exception while reading it gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<OfferDetails> getRecentlyVisitedOffers () {
		try {
			SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);

			ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(preferences.getString(PREFERENCE_RECENTLY_VISITED_OFFERS, null), Base64.DEFAULT)));
			return (ArrayList<OfferDetails>) objectInputStream.readObject();
		} catch (Exception e) {
			//TODO:LOGGER ?
		}
		return new ArrayList<OfferDetails>();
	}

	/**
	 * Save the Offer Alerts
	 */
	@Override
	public void saveOfferAlerts(ArrayList<HashMap<String, String>> newOfferAlerts) {
		// Passing false replaces the existing offer alerts.
		saveOfferAlerts(newOfferAlerts, false);
	}
	
	/**
	 * Save the Offer Alerts
	 */
	@Override
	public void saveOfferAlerts(ArrayList<HashMap<String, String>> newOfferAlerts, boolean append) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		int numOfferAlerts = preferences.getInt(PREFERENCE_NUM_OFFER_ALERTS, 0);
		// When replacing, the count is reset and the id list is cleared, so saveOfferAlert treats
		// every offer as new.
		if (!append && numOfferAlerts > 0) {
			for (int i = 0; i < numOfferAlerts; ++i) {
				editor.remove(PREFERENCE_OFFER_ALERT + i);
			}
			numOfferAlerts = 0;
			editor.putInt(PREFERENCE_NUM_OFFER_ALERTS, numOfferAlerts);
			editor.remove(PREFERENCE_OFFER_ALERT_IDS);
			// This is committed before the loop because saveOfferAlert reads both the count and
			// the id list from preferences.
			editor.commit();
		}
		for (HashMap<String, String> newOfferAlert : newOfferAlerts) {
			saveOfferAlert(newOfferAlert);
		}
		editor.putInt(PREFERENCE_OFFER_ALERT, numOfferAlerts);
		editor.commit();
	}

	/**
	 * Save the Offer Alert
	 */
	@Override
	public void saveOfferAlert(HashMap<String, String> newOfferAlert) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		// Holds the "offer_id" values of the saved offer alerts joined by ",", and is used to skip
		// duplicates.
		String offerAlertsIds = preferences.getString(PREFERENCE_OFFER_ALERT_IDS, EMPTY);
		String[] ids = offerAlertsIds.split(COMMA_SEPARATOR);
		boolean hasAlert = false;
		String offerId = newOfferAlert.get("offer_id");
		// An alert whose offer_id is already listed is ignored entirely, so the first alert saved
		// for an offer is the one that is kept.
		for (String id : ids) {
			if (id.equals(offerId)) {
				hasAlert = true;
				break;
			}
		}
		if (!hasAlert) {
			// The first id is added without a leading comma. For example, "12,15" plus a new id of
			// 20 becomes "12,15,20".
			offerAlertsIds += (offerAlertsIds.length() == 0 ? EMPTY : COMMA_SEPARATOR) + newOfferAlert.get("offer_id");
			Editor editor = preferences.edit();
			editor.putString(PREFERENCE_OFFER_ALERT_IDS, offerAlertsIds);
			// The next index is chosen as in saveAlert. The id list, the entry and the count are
			// committed together.
			int numOfferAlerts = preferences.getInt(PREFERENCE_NUM_OFFER_ALERTS, 0);
			StringBuffer offerValues = new StringBuffer();
			for (Map.Entry<String, String> entry : newOfferAlert.entrySet()) {
				offerValues.append(entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue() + FILTER_SEPARATOR);
			}
			if (offerValues.length() > 0) {
				String filterString = offerValues.deleteCharAt(offerValues.length() - 1).toString();
				editor.putString(PREFERENCE_OFFER_ALERT + (++numOfferAlerts), filterString);
			}
			editor.putInt(PREFERENCE_NUM_OFFER_ALERTS, numOfferAlerts);
			editor.commit();
		}
	}
	
	/**
	 * Save the last search
	 */
	@Override
	public void saveLastSearch(HashMap<String, String> newLastSearches) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Appends a single search after the existing ones, in the same format as saveLastSearches.
		// Nothing limits how many are kept.
		int numFilters = preferences.getInt(PREFERENCE_NUM_FILTERS, 0);
		StringBuffer filterValues = new StringBuffer();
		for (Map.Entry<String, String> entry : newLastSearches.entrySet()) {
			filterValues.append(entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue() + FILTER_SEPARATOR);
		}
		if (filterValues.length() > 0) {
			String filterString = filterValues.deleteCharAt(filterValues.length() - 1).toString();
			editor.putString(PREFERENCE_FILTER + (++numFilters), filterString);
		}
		editor.putInt(PREFERENCE_NUM_FILTERS, numFilters);
		editor.commit();
	}

	/**
	 * Both arrays are stored as Arrays.toString text in one commit, for example "[AB, CD]".
	 * Nothing here checks that the two arrays have the same length.
	 */
	@Override
	public void saveProvinces(String[] provinceCodes, String[] provinceValues) {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PREFERENCE_PROVINCE_CODES, Arrays.toString(provinceCodes));
		editor.putString(PREFERENCE_PROVINCE_VALUES, Arrays.toString(provinceValues));
		editor.commit();
	}

	/**
	 * Each call rebuilds a new array from the stored text, so changes made to the returned array
	 * are not saved.
	 */
	@Override
	public String[] getProvinceCodes() {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		String pc = preferences.getString(PREFERENCE_PROVINCE_CODES, EMPTY);

		// Stripping the brackets and splitting on ", " reverses Arrays.toString: "[AB, CD]"
		// becomes {"AB", "CD"}. Elements must not contain ", ", or they come back split. Nothing
		// saved, or "[]", gives an empty array.
		return pc.length() > 2 ? pc.substring(1, pc.length()-1).split(", ") : new String[0];
	}

	@Override
	public String[] getProvinceValues() {
		SharedPreferences preferences = this.mContext.getSharedPreferences(APP_PREFERENCES_ID, Context.MODE_PRIVATE);
		String pc = preferences.getString(PREFERENCE_PROVINCE_VALUES, EMPTY);

		// This is parsed the same way as the province codes, and the same rules apply.
		return pc.length() > 2 ? pc.substring(1, pc.length()-1).split(", ") : new String[0];
	}
}
