/*
 * Tests LeadRequestInfoActivity's five lead types. The activity is built from an intent carrying a
 * lead type, offer, advertiser, site and visual, and then Send is pressed. send reports what the
 * press produced: an error message, the URL loaded in a dialog's WebView, or "" when no new dialog
 * appeared. Lead URLs are compared whole: portal, lead type, offer or advertiser id, e-mail and
 * name, phone, country code, options, then site and visual. The Loads shadow records loads that
 * show no dialog.
 */
package com.renvanix.immogeoma.activities;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvanix.immogeoma.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The contact forms of offer 3 (advertiser 2) on a phone whose account is leila.amrani@example.ma.
 * No page loads here: the test hands the lead page's HTML to the screen as its WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadRequestInfoActivityTest {

	private static final String PORTAL = "https://www.lead-portal.example/fr/action-modal/";
	/**
	 * The account's e-mail and name as URL parts, with '@' encoded as %40 and the space as '+'.
	 */
	private static final String ME = "/leila.amrani%40example.ma/Leila+Amrani";
	/**
	 * The site and visual the form is opened with, last in every lead link.
	 */
	private static final String SITE_VISUAL = "/7/12";

	private static LeadRequestInfoActivity form(int leadType) {
		// An account is added to the phone before each form is built. The e-mail field defaults
		// from it when none is typed.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(
				new Account("leila.amrani@example.ma", "com.google"));
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadRequestInfoActivity.class);
		// idSite and idVisuel become the SITE_VISUAL ending. The offer or agency id follows the
		// lead type, depending on the type.
		intent.putExtra("leadtype", leadType).putExtra("offerId", "3").putExtra("agencyId", "2")
				.putExtra("idSite", "7").putExtra("idVisuel", "12");
		return Robolectric.buildActivity(LeadRequestInfoActivity.class, intent).setup().get();
	}

	private static void type(LeadRequestInfoActivity form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private static String fields(LeadRequestInfoActivity form) {
		String shown = "";
		for (int id : new int[] { R.id.etName, R.id.etMail, R.id.spPhoneCountryCode, R.id.etPhone, R.id.etVisit, R.id.llOptions }) {
			// Collects the resource names of the visible fields in a fixed order, so one string
			// shows which inputs a lead type uses.
			shown += form.findViewById(id).getVisibility() == VISIBLE ? form.getResources().getResourceEntryName(id) + " " : "";
		}
		return shown;
	}

	/**
	 * @return The message Send showed, or the URL its dialog's WebView loads, or "".
	 */
	private static String send(LeadRequestInfoActivity form) {
		// The latest dialog before the press is kept. An unchanged latest dialog then means Send
		// showed nothing new.
		final Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.btSend).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog holding a WebView is the portal page. Any other dialog is a message dialog.
		return dialog == before ? "" : shadowOf(dialog).getView() instanceof WebView
				? shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl() : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void phoneLeadRefusesMissingFieldsThenLoadsThePortalAndDialsTheNumberInItsPage() {
		final LeadRequestInfoActivity form = form(1);
		assertEquals("etName etMail spPhoneCountryCode etPhone ", fields(form));
		// Validation checks the e-mail first, then the phone, then the name, and a name of spaces
		// only counts as missing.
		type(form, R.id.etMail, "leila.amrani@");
		assertEquals("Please enter a valid e-mail address.", send(form));
		type(form, R.id.etMail, "leila.amrani@example.ma");
		assertEquals("Please enter your phone number.", send(form));
		type(form, R.id.etPhone, "0612345678");
		type(form, R.id.etName, "  ");
		assertEquals("Please enter your name.", send(form));

		type(form, R.id.etName, "Leila Amrani");
		type(form, R.id.etMail, "l.amrani@example.ma"); // the address typed, not the phone's account
		final String url = send(form);
		assertEquals(PORTAL + "phone/3/l.amrani%40example.ma/Leila+Amrani/P0612345678/MA/-/-" + SITE_VISUAL, url);
		final WebView page = (WebView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		((ImmogeoWebClient) shadowOf(page).getWebViewClient()).onPageFinished(page, url);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:if(window.HTMLOUT){window.HTMLOUT.processHTML("));
		((LeadRequestInfoActivity.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("HTMLOUT"))
				.processHTML("<html><p><strong> Numero du Tel Mobile: </strong><span>0522987654</span></p></html>");
		// The number dialled is the one read from the page's mobile-phone paragraph, not the one
		// typed.
		final Intent dial = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:0522987654", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	@Config(shadows = Loads.class)
	public void brochureMailVisitAndAdvertiserFormsEachTakeTheirWay() {
		final LeadRequestInfoActivity brochure = form(4);
		assertEquals("etName etMail spPhoneCountryCode etPhone ", fields(brochure));
		type(brochure, R.id.etName, "Leila Amrani");
		assertEquals("Please enter your phone number.", send(brochure));
		type(brochure, R.id.etPhone, "0612345678");
		// Brochure shows no dialog. It opens the PDF in a viewer and loads the portal URL out of
		// sight, which only Loads records.
		assertEquals("", send(brochure));
		final Intent pdf = shadowOf(brochure).getNextStartedActivity();
		assertTrue(Intent.ACTION_VIEW.equals(pdf.getAction()) && pdf.getDataString().endsWith(".pdf?att=1"));
		assertTrue(Loads.URLS.contains(PORTAL + "phone/3" + ME + "/0612345678/MA/-/-" + SITE_VISUAL));

		// The next forms are filled with what was sent: name, phone and its country code.
		final LeadRequestInfoActivity mail = form(2);
		assertEquals("etName etMail spPhoneCountryCode etPhone llOptions ", fields(mail));
		assertEquals("", send(mail)); // no subject ticked
		for (int subject : new int[] { R.id.cbPrice, R.id.cbPlans, R.id.cbOther }) {
			mail.findViewById(subject).performClick();
		}
		// Ticked subjects are sent as codes joined by '_'. Price, plans and other give 1_4_9.
		assertEquals(PORTAL + "info/3" + ME + "/0612345678/MA/-/1_4_9" + SITE_VISUAL, send(mail));

		final LeadRequestInfoActivity visit = form(3);
		assertEquals("etName etMail spPhoneCountryCode etPhone etVisit ", fields(visit));
		assertEquals("", send(visit)); // no date
		visit.findViewById(R.id.etVisit).performClick();
		// The visit field opens a date picker. updateDate counts months from zero, so index 5
		// shows as 06, with the slashes encoded as %2F.
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2025, 5, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the picker's posted callback so the chosen date reaches the field before Send.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) visit.findViewById(R.id.spPhoneCountryCode)).setSelection(1); // FR, chosen now
		assertEquals(PORTAL + "visit/3" + ME + "/P0612345678/FR/-/12%2F06%2F2025" + SITE_VISUAL, send(visit));

		final LeadRequestInfoActivity advertiser = form(5);
		assertEquals("Show phone number: etName etMail spPhoneCountryCode etPhone ",
				advertiser.getSupportActionBar().getTitle() + ": " + fields(advertiser));
		// The advertiser lead carries the agency id, 2, instead of the offer id, and keeps the FR
		// code chosen in the visit form.
		assertEquals(PORTAL + "direct_phone/2" + ME + "/P0612345678/FR/-/-" + SITE_VISUAL, send(advertiser));
	}

	/**
	 * Records the URLs that any WebView loads, shown or not.
	 */
	@Implements(WebView.class)
	public static class Loads extends ShadowWebView {

		/**
		 * Static and shared by every WebView the shadow covers, with no clearing here, so checks
		 * use contains rather than an exact list.
		 */
		static final List<String> URLS = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// The normal shadow behaviour runs first, so getLastLoadedUrl keeps working alongside
			// the record.
			super.loadUrl(url);
			URLS.add(url);
		}
	}
}
