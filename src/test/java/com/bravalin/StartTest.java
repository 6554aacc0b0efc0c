/*
 * Checks what the application does when its process starts and when the main activity launches. In
 * onCreate it sets up Parse and Urban Airship push from stored info. A plain launch saves the
 * server URL and turns on Bluetooth notifications, while a quiet launch does neither. The tests
 * also cover invalid app JSON and the chain of start steps up to the mailing-list prompt. Each
 * result is read back from the app's shared preferences or from the Urban Airship singleton.
 */
package com.bravalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {

	/**
	 * Returns a string the app saved in its AB_SHARED_PREFERENCES file, or null if it was never
	 * written. The tests use it to tell whether a setup step ran.
	 */
	private String stored(String key) {
		return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString(key, null);
	}

	@Test
	public void pushSetupAtProcessStart() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
		resetParse();
		// onCreate is called by hand so that it reads the Parse and Urban Airship info stored just
		// above.
		app.onCreate();
		assertTrue(new JSONObject(stored("services")).getString("parse").length() > 0);
		AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
		// The three Urban Airship values reach the options given to takeOff unchanged. The "sender
		// key secret" string checks all three at once.
		assertEquals("sender key secret", options.gcmSender + " " + options.developmentAppKey + " " + options.developmentAppSecret);
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}

	@Test
	public void pushSetupWithNeitherSwitchesParseOffAndSkipsAirship() throws Exception {
		// The instance from before is kept so that assertSame can prove takeOff was not called
		// again when no push info is stored.
		UAirship before = UAirship.shared();
		resetParse();
		app.onCreate();
		assertNull(stored("services"));
		assertSame(before, UAirship.shared());
	}

	@Test
	public void plainLaunchIsReleaseAndSetsUp() {
		launch();
		assertFalse(AppsBuilderApplication.isDemoApp());
		// A plain launch has app id 1234, saves the baseurl resource as server, and turns on
		// Bluetooth notifications.
		assertEquals(1234, AppsBuilderApplication.getAppId(app));
		assertEquals(app.getString(R.string.baseurl), stored("server"));
		assertTrue(app.isEnabledBluetoothNotification(app));
	}

	@Test
	public void pushLaunchDoesNoSetup() {
		// A quiet launch does none of that setup, and it has no message view either.
		AppsBuilderMain main = quietLaunch();
		assertNull(stored("server"));
		assertFalse(app.isEnabledBluetoothNotification(app));
		assertNull(main.findViewById(R.id.mbMessage));
	}

	@Test
	public void appJsonThatFailsIntegrityIsShownAndStops() throws Exception {
		// This JSON, with an empty categories array, fails the integrity check. The error is shown
		// and the chain stops before any login view exists.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[],\"mailinglist\":{\"enable\":true}}"));
		AppsBuilderMain main = launch();
		assertEquals("The app data is not valid.", text(main, R.id.mbMessage));
		assertNull(main.findViewById(R.id.login));
	}

	@Test
	public void chainReachesMailingListPrompt() throws Exception {
		// The logout button is on beforehand, so the assertion below shows that the launch chain
		// turns it off when pageoption has no auth.
		app.setButtonLogout(app, true, true);
		AppsBuilderApplication.setJsonApp(app, new JSONObject(
				"{\"categories\":[{}],\"pageoption\":{},\"mailinglist\":{\"enable\":true,\"message\":\"Join us\"}}"));
		AppsBuilderMain main = launch();
		// The mailing-list prompt appears in the view with id login, with the configured message
		// and an email field.
		await(() -> shown(main, R.id.login));
		assertFalse(app.getButtonLogoutEnabled(app));
		assertEquals("Join us", text(main, R.id.message));
		assertTrue(shown(main, R.id.email));
	}
}
