/*
 * Declares storage operations for provinces, alerts, offer alerts, recent searches and offers, and
 * leaves how they persist to implementations. Alerts, offer alerts and offers each get a list
 * save, a list save with an append flag, a single-item save and a getter; alerts and searches
 * travel as string maps while offers use OfferDetails.
 */
package com.renvanix.immogeoma.model;

import com.renvanix.immogeoma.model.entities.OfferDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IDBManager {

	/**
	 * Codes and names arrive as two separate arrays and are read back through two separate
	 * getters.
	 */
	void saveProvinces(String[] lProvinceCodes, String[] lProvinceNames);

	String[] getProvinceValues();

	String[] getProvinceCodes();

	void saveAlerts(ArrayList<HashMap<String, String>> aAlertsInfo);

	void saveAlerts(ArrayList<HashMap<String, String>> aAlertsInfo,
			boolean aAppend);

	void saveAlert(HashMap<String, String> aAlertInfos);

	ArrayList<HashMap<String, String>> getAlerts();

	void saveOfferAlerts(ArrayList<HashMap<String, String>> aAlertsInfo);

	void saveOfferAlerts(ArrayList<HashMap<String, String>> aAlertsInfo,
			boolean aAppend);

	void saveOfferAlert(HashMap<String, String> aAlertInfos);

	ArrayList<HashMap<String, String>> getOfferAlerts();

	void saveLastSearches(ArrayList<HashMap<String, String>> aSearchesInfo);

	void saveLastSearch(HashMap<String, String> aSearchInfos);

	ArrayList<HashMap<String, String>> getLastSearches();

	void saveOffers(ArrayList<OfferDetails> aOffers);

	void saveOffers(ArrayList<OfferDetails> aOffers, boolean aAppend);

	void saveOffer(OfferDetails aOffer);

	ArrayList<OfferDetails> getOffers();

	List<OfferDetails> getRecentlyVisitedOffers();

	void saveRecentlyVisitedOffer(OfferDetails aOffer);

}
