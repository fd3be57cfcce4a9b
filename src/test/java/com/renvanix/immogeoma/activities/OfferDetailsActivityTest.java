/*
 * Opens offer detail screens by id against the backend replacement and checks the fields shown,
 * the pictures downloaded into the app's image files, the visit recorded among recently visited
 * offers, and the intents the buttons start. Downloading is also driven directly through
 * ImmogeoMobileApp.downloadImage, once with a path the backend lacks and once with a local socket
 * that sends a cut-short body, to show that neither leaves a file behind.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.Screens;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.server.TestBackend;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts from a reset backend; no device position is set unless the test sets one.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailsActivityTest {

	private final ImmogeoMobileApp _app = ImmogeoMobileApp.getInstance();

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
	}

	/**
	 * Opens an offer, with the given extras true, and waits for the reply.
	 */
	static OfferDetailsActivity open(String offerId, String... flags) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferDetailsActivity.class);
		intent.putExtra("offerId", offerId);
		for (String flag : flags) {
			// Each flag becomes a boolean extra set to true.
			intent.putExtra(flag, true);
		}
		final OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
		// Loading is treated as over once the price has text or the latest dialog is not a
		// ProgressDialog, which covers both a loaded offer and an error.
		await(() -> ((TextView) details.findViewById(R.id.tvOfferDetailsPrice)).length() > 0
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return details;
	}

	private static String message() {
		// No null check: this is only called after a dialog has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsTheOfferWithItsPicturesAndRecordsTheVisit() {
		final OfferDetailsActivity details = open("3");
		// The first seven visible texts, in screen order: price, type, address, area, description,
		// rooms and features.
		assertEquals(asList("4200000 DH", "Apartment", "35 Boulevard Massira Al Khadra, Racine, Casablanca", "210 m²",
				"Top-floor penthouse with a 90 m² terrace and private pool, four bedrooms, two living rooms, sea glimpses.",
				"Bedrooms: 4, Living rooms: 2, Bathrooms: 3, Toilets: 4", "Elevator, Terrace, Swimming pool, Sea view"),
				Screens.visibleTexts(details.findViewById(R.id.container)).subList(0, 7));
		// The visit is recorded at the front of the recently visited list.
		assertEquals("3", _app.getRecentlyVisitedOffers().get(0).id);

		final LinearLayout pictures = (LinearLayout) details.findViewById(R.id.llOfferDetailsPictures);
		assertEquals(2, pictures.getChildCount());
		await(() -> ((ImageView) pictures.getChildAt(1)).getDrawable() != null);
		// The second picture was written to a non-empty file at the app's image path.
		assertTrue(new File(_app.getPathForImage(_app.getRecentlyVisitedOffers().get(0).imageUrls.get(1))).length() > 0);
		final String url = _app.getRecentlyVisitedOffers().get(0).imageUrls.get(0);
		// For a downloaded picture, fileForImage gives the same path that getPathForImage
		// computes.
		assertEquals(_app.getPathForImage(url), _app.fileForImage(url));
	}

	@Test
	public void picturesRefusedOrCutShortAreNotKept() throws Exception {
		// Port 0 lets the system pick a free port, read back with getLocalPort.
		final ServerSocket cut = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				final BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line that ends them.
				while (request.readLine().length() > 0) {
				}
				// Promises 5000 bytes but sends only 4 before the socket closes, so the body is
				// cut short.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\nJFIF".getBytes());
			} catch (IOException e) {
			}
		}).start();
		// A picture path that the backend replacement does not serve.
		for (String url : asList(_app.getUrlLegal().replace("legal", "pictures/none"),
				"http://localhost:" + cut.getLocalPort() + "/cut.jpg")) {
			final List<String> reported = new ArrayList<String>();
			// The callback runs once in either case, so the test waits for that single report.
			_app.downloadImage(url, (u, path) -> reported.add(path));
			await(() -> reported.size() == 1);
			// Neither a refused nor a cut-short picture is kept as a file.
			assertNull(_app.fileForImage(url));
		}
		cut.close();
	}

	@Test
	public void unknownOfferShowsTheServersErrorAndItsButtonsDoNothing() {
		final OfferDetailsActivity details = open("999");
		assertEquals("Offer not found", message());
		assertTrue(_app.getRecentlyVisitedOffers().isEmpty());
		details.findViewById(R.id.btOfferDetailsMap).performClick();
		// With no offer loaded, the map button starts no screen.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	/**
	 * @return The screen the button opened, with the given extras.
	 */
	private static String started(OfferDetailsActivity details, int button, String... extras) {
		details.findViewById(button).performClick();
		final Intent next = shadowOf(details).getNextStartedActivity();
		// Drops everything up to the last dot, leaving the class's simple name.
		String text = next.getComponent().getClassName().replaceAll(".*\\.", "");
		for (String extra : extras) {
			// Each extra is appended after a space, so the map button gives
			// "OfferDetailMapActivity 33.593 -7.642".
			text += " " + next.getExtras().get(extra);
		}
		return text;
	}

	@Test
	public void buttonsOpenTheMapTheRouteAndTheContactForms() {
		final OfferDetailsActivity details = open("8", "project");
		assertEquals("OfferDetailMapActivity 33.593 -7.642", started(details, R.id.btOfferDetailsMap, "lat2", "lon2"));
		details.findViewById(R.id.btOfferDetailsRoute).performClick();
		// setUp set no device position, so the route can't start yet.
		assertEquals("Location unavailable", message());
		Screens.deviceAt(33.5822, -7.6385);
		// lat1 and lon1 carry the device's position, and lat2 and lon2 carry the offer's.
		assertEquals("RouteActivity 33.5822 -7.6385 33.593 -7.642",
				started(details, R.id.btOfferDetailsRoute, "lat1", "lon1", "lat2", "lon2"));
		// A project has a brochure; each contact button opens its form for the offer's advertiser.
		assertEquals("LeadRequestInfoActivity 4 8 2",
				started(details, R.id.btOfferDetailsBrochure, "leadtype", "offerId", "agencyId"));
		assertEquals("LeadRequestInfoActivity 5", started(details, R.id.btOfferDetailsCallAdvertiser, "leadtype"));
	}
}
