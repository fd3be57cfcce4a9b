/*
 * Links an image URL to an offer id and a map position.
 */
package com.renvanix.immogeoma.model.entities;

public class PremiumAd {
	public String imageUrl;
	public String offerId;
	public String latitude;
	public String longitude;
}
