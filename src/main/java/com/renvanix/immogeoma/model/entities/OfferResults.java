/*
 * Groups a list of Offer summaries with two counts kept as strings; offers may be null.
 */
package com.renvanix.immogeoma.model.entities;

import java.io.Serializable;
import java.util.List;

public class OfferResults implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String resultCount;
	public String totalOffers;
	public List<Offer> offers;
}
