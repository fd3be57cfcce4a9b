/*
 * Feeds web service replies to JSON2Entity and checks the entities it builds. reply() wraps a
 * result value in the serviceresult envelope the parser expects, and error replies are built by
 * hand. Numbers come back as strings in the entities, and single objects and missing counts get
 * their own checks.
 */
package com.renvanix.immogeoma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvanix.immogeoma.model.entities.FullOffer;
import com.renvanix.immogeoma.model.entities.OfferResults;
import com.renvanix.immogeoma.model.entities.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replies of the web service, read into the app's entities.
 */
@RunWith(RobolectricTestRunner.class)
public class JSON2EntityTest {

	private static JSONObject reply(String result) throws Exception {
		// The result text is inserted raw, so it must itself be valid JSON, such as an object or
		// the number 1.
		return new JSONObject("{\"serviceresult\":{\"result\":" + result + "}}");
	}

	@Test
	public void searchReplyWithAnArrayOrASingleOffer() throws Exception {
		// Numeric ids and prices are kept as their JSON text, so 950000.0 stays "950000.0".
		OfferResults many = JSON2Entity.parseSearchX(reply("{\"totalOffers\":7,\"resultCount\":2,\"offers\":["
				+ "{\"id\":3,\"subtype\":\"duplex\",\"price\":950000.0,\"address\":\"Rue Abou Bakr\"},{\"id\":4}]}"));
		assertEquals("7", many.totalOffers);
		assertEquals("2", many.resultCount);
		assertEquals(2, many.offers.size());
		assertEquals("3", many.offers.get(0).id);
		assertEquals("950000.0", many.offers.get(0).price);

		// A single offers object is read as a one-item list, and the missing resultCount becomes
		// "0".
		OfferResults one = JSON2Entity.parseSearchX(reply("{\"totalOffers\":1,\"offers\":{\"id\":9,\"tx\":\"rent\"}}"));
		assertEquals("0", one.resultCount);
		assertEquals(1, one.offers.size());
		assertEquals("rent", one.offers.get(0).tx);
	}

	@Test
	public void userReplyFillsTheUser() throws Exception {
		// The email key is "Email" with a capital E, and userType "1" makes the user professional.
		JSONObject reply = reply("{\"id\":5,\"Email\":\"salma@example.ma\",\"name\":\"Salma\","
				+ "\"userType\":\"1\",\"phoneNumber\":\"0612345678\"}");
		User user = JSON2Entity.parseUser(reply);
		assertEquals("5", user.id);
		assertEquals("salma@example.ma", user.email);
		assertTrue(user.isProfessional());
		assertEquals("salma@example.ma", JSON2Entity.parseGetUser(reply).email);
	}

	@Test
	public void fullOfferKeepsItsFieldsAndSkipsLists() throws Exception {
		// A JSON null user_oid becomes the text "null", and the pictures array is skipped.
		FullOffer offer = JSON2Entity.parseFullOffer(reply("{\"oid\":77,\"offertype_oid\":\"villa\","
				+ "\"user_oid\":null,\"pictures\":[\"a\"]}"));
		assertEquals("77", offer.oid);
		assertEquals("villa", offer.offertype_oid);
		assertEquals("null", offer.user_oid);
	}

	@Test
	public void errorEnvelopeGivesTheMessageAndNoResult() throws Exception {
		JSONObject error = new JSONObject("{\"serviceresult\":{\"error\":\"Unknown reference\"}}");
		assertEquals("Unknown reference", JSON2Entity.getError(error));
		// A reply without an error gives an empty string, and an error reply gives no string
		// result.
		assertEquals("", JSON2Entity.getError(reply("1")));
		assertEquals(null, JSON2Entity.getStringResult(error));
	}
}
