/*
 * Tests the app's sign-in flows through AppsBuilderApplication: username and password login on a
 * page whose options ask for auth, declining or skipping that login, logout against the in-memory
 * back end, and Facebook login with the stub Session. Each test launches the main activity quietly
 * and drives the login dialog by filling its fields and clicking its buttons. Replies that come
 * back later are awaited before anything is asserted. The ABResult values handed to the callbacks
 * are gathered in one list, and each test checks their order.
 */
package com.bravalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.bravalin.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTest {

	/**
	 * Gets every ABResult passed to the callbacks of checkAuthApp and facebookLoginClicked. It is
	 * a copy-on-write list so that await can read it while callbacks add to it. JUnit makes a new
	 * instance for each test, so the list starts empty every time.
	 */
	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	/**
	 * The dialog must already be on screen, because the fields and the yes button are looked up on
	 * main.
	 */
	private void logIn(AppsBuilderMain main, String password) {
		((EditText) main.findViewById(R.id.username)).setText("ann");
		((EditText) main.findViewById(R.id.password)).setText(password);
		click(main, R.id.yes);
	}

	@Test
	public void appLoginOnTheHomePage() throws Exception {
		// Gives ann the password secret, in the username=password form that the back end's login
		// reads from users.properties.
		writeData("users.properties", "ann=secret\n");
		AppsBuilderMain main = quietLaunch();
		// The auth object has no enable key, yet the assertions below show that the login dialog
		// still appears.
		JSONObject page = new JSONObject("{\"pageoption\":{\"auth\":{}}}");
		app.checkAuthApp(main, null, page, results::add, true);
		assertTrue(shown(main, R.id.login));
		assertFalse(shown(main, R.id.no));
		logIn(main, "wrong");
		// A wrong password only brings up the back end's error text, which is awaited because the
		// reply comes later. No result is given, so the dialog stays open for another try.
		await(() -> shown(main, R.id.mbMessage));
		assertEquals("Wrong username or password", text(main, R.id.mbMessage));
		assertTrue(shown(main, R.id.login) && results.isEmpty());
		logIn(main, "secret");
		// SUCCESS arrives only after the back end's reply, so the list is polled before it is
		// compared.
		await(() -> !results.isEmpty());
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertFalse(shown(main, R.id.login));
		// A good login moves the auth timeout off -1, the value logout puts back. It also keeps
		// the profile the back end returned, so its username reads ann.
		assertTrue(app.getTimeoutAuthentication(app) != -1);
		assertEquals("ann", new JSONObject(app.getUserProfile(app)).getString("username"));
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		// A second check while already logged in adds SUCCESS at once, with no dialog, so the
		// existing login is reused.
		app.checkAuthApp(main, null, page, results::add, true);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void appLoginDeclinedDisabledOrAbsent() throws Exception {
		AppsBuilderMain main = quietLaunch();
		// With enable true, the dialog offers a no button. Clicking it gives FAILED and closes the
		// dialog.
		app.checkAuthApp(main, null, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":true}}}"), results::add, false);
		click(main, R.id.no);
		assertFalse(shown(main, R.id.login));
		// Both enable false and a page with no pageoption give SUCCESS with no dialog, so the list
		// reads FAILED, SUCCESS, SUCCESS.
		app.checkAuthApp(main, null, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), results::add, false);
		app.checkAuthApp(main, null, new JSONObject("{}"), results::add, false);
		assertEquals(List.of(ABResult.FAILED, ABResult.SUCCESS, ABResult.SUCCESS), results);
		// The logout button is switched on first, so the last assertion can show that checkForAuth
		// turns it off when the app's pageoption has no auth.
		app.setButtonLogout(app, true, false);
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));
		app.checkForAuth(main);
		assertFalse(app.getButtonLogoutEnabled(app));
	}

	@Test
	public void logoutEndsTheLogin() throws Exception {
		AppsBuilderMain main = quietLaunch();
		// The test seeds a login under the key "". The isEmpty check below proves that the app's
		// logout removed that same key.
		backEnd.logins.put("", "ann");
		// These calls put the app into a logged-in state directly, without going through the
		// dialog.
		app.setTimeoutAuthentication(app);
		app.setUserProfile(app, "{\"username\":\"ann\"}");
		app.setButtonLogout(app, true, true);
		List<String> answers = new CopyOnWriteArrayList<String>();
		// _result carries the raw reply body, which is the back end's {"result":"ok"}.
		app.logout(main, response -> answers.add(response._result));
		await(() -> !answers.isEmpty());
		assertEquals("ok", new JSONObject(answers.get(0)).getString("result"));
		assertTrue(backEnd.logins.isEmpty());
		// Logout resets the timeout to -1 and also clears the profile and the logout button.
		assertEquals(-1, app.getTimeoutAuthentication(app));
		assertFalse(app.enabledUserProfile(app));
		assertFalse(app.getButtonLogoutEnabled(app));
	}

	@Test
	public void facebookLoginAndLogout() throws Exception {
		AppsBuilderMain main = quietLaunch();
		// The stub session opens at once, so SUCCESS is already in the list when the call returns.
		// The user profile comes later, so it is awaited.
		app.facebookLoginClicked(main, "fb-app", null, results::add);
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		await(() -> app.enabledUserProfile(app));
		app.onClickLogout(main);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginWithoutNetworkOpensNothing() {
		AppsBuilderMain main = quietLaunch();
		// With no active network, facebookLoginClicked only shows the connection message. It gives
		// no result at all and leaves the Facebook flag off.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(main, "fb-app", null, results::add);
		assertEquals("Check your internet connection", text(main, R.id.mbMessage));
		assertFalse(Session.getActiveSession().isOpened());
		assertTrue(results.isEmpty() && !app.getFacebookAuthenticate());
	}
}
