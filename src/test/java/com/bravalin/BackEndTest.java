/*
 * Tests the jobs that talk to the BackEnd: device registration at launch, the mailing list prompt
 * and the promo popup. Each test checks both the app's views and what the BackEnd recorded. Job
 * results go into a copy-on-write list, since listeners may be called on download threads while
 * the test thread reads it.
 */
package com.bravalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.bravalin.AppsBuilderApplication.ABResult;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BackEndTest extends AppTest {

	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	@Test
	public void deviceRegistersAtStartAndKeepsItsId() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		// Parse is reset so the second onCreate can initialize it again with the new info.
		resetParse();
		app.onCreate();
		launch();
		// Registration runs on a background thread, so the id appears only once the BackEnd's
		// answer is stored.
		await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		String id = AppsBuilderApplication.getAppsBuilderId(app);
		// devices maps each id to the form fields sent with it; the stored parse service id must
		// be among them.
		Map<String, String> sent = backEnd.devices.get(id);
		assertEquals("1234", sent.get("app_id"));
		assertEquals(new JSONObject(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0)
				.getString("services", "")).getString("parse"), sent.get("parse"));
		launch();
		// A second launch registers again with the kept id and replaces the map stored for it. The
		// test therefore waits for a new map object, not for a new entry.
		await(() -> backEnd.devices.get(id) != sent);
		assertEquals(1, backEnd.devices.size());
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(app));
	}

	private AppsBuilderMain mailingListPrompt() throws Exception {
		AppsBuilderMain main = quietLaunch();
		AppsBuilderApplication.setJsonApp(app, new JSONObject(
				"{\"categories\":[{}],\"mailinglist\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks\"}}"));
		// results::add serves as OnJobCompleteListener, adding one ABResult per finished job.
		app.mailingList(main, results::add);
		assertEquals("Join us", text(main, R.id.message));
		return main;
	}

	@Test
	public void mailingListTakesOnlyAValidEmailOnce() throws Exception {
		AppsBuilderMain main = mailingListPrompt();
		// Empty and malformed emails each show the alert bar and keep the prompt up without
		// calling the listener.
		for (String email : new String[] {"", "not an email"}) {
			((EditText) main.findViewById(R.id.email)).setText(email);
			click(main, R.id.yes);
			assertEquals("Please insert a valid email.", text(main, R.id.mbMessage));
			assertTrue(shown(main, R.id.login));
		}
		((EditText) main.findViewById(R.id.email)).setText("ann@example.com");
		click(main, R.id.yes);
		assertEquals("Thanks", text(main, R.id.mbMessage));
		await(() -> backEnd.mailingList.contains("ann@example.com"));
		// After the thanks message the job is not yet done; it completes when the bar's button is
		// pressed.
		assertTrue(results.isEmpty());
		click(main, R.id.mbButton);
		// Once registered, a second call gives SUCCESS without prompting.
		app.mailingList(main, results::add);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertFalse(shown(main, R.id.login));
	}

	@Test
	public void mailingListDeclinedOrAbsentGivesSuccess() throws Exception {
		AppsBuilderMain main = mailingListPrompt();
		// Declining gives SUCCESS, and so does the next call.
		click(main, R.id.no);
		app.mailingList(main, results::add);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{}]}"));
		// With the registered flag cleared and no mailinglist in the JSON, the job still succeeds
		// without a prompt.
		app.setMailingListRegistered(false);
		app.mailingList(main, results::add);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertFalse(shown(main, R.id.login));
	}

	@Test
	public void promoPopupShowsTheAppsPromo() throws Exception {
		// The promo file name carries the app id 1234.
		writeData("promo_1234.html", "<p>Promo</p>");
		AppsBuilderMain main = quietLaunch();
		app.promoPopup(main, results::add);
		await(() -> shown(main, R.id.promopopupContainer));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
		// The promo HTML is loaded with baseurl as its base, so relative links in it resolve
		// against the back end.
		assertEquals("<p>Promo</p> " + app.getString(R.string.baseurl), page.data + " " + page.baseUrl);
		// The job waits for the popup to be dismissed before it reports.
		assertTrue(results.isEmpty());
		click(main, R.id.mbButton);
		assertFalse(shown(main, R.id.promopopupContainer));
		assertEquals(List.of(ABResult.SUCCESS), results);
	}

	@Test
	public void promoPopupWithoutPromoOrBackEndGivesSuccess() throws Exception {
		AppsBuilderMain main = quietLaunch();
		app.promoPopup(main, results::add);
		await(() -> results.size() == 1);
		// With the BackEnd stopped the request fails, which also gives SUCCESS and no popup.
		backEnd.stop();
		app.promoPopup(main, results::add);
		await(() -> results.size() == 2);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertFalse(shown(main, R.id.promopopupContainer));
	}
}
