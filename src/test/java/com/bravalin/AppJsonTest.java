/*
 * Tests the app JSON and the stored-settings rules of AppsBuilderApplication. The tests read its
 * shared preferences file directly to check what was saved. Most of them launch quietly, so init
 * runs but the startup jobs don't touch the JSON under test, and then they swap in their own JSON
 * with setJsonApp.
 */
package com.bravalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.bravalin.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppJsonTest extends AppTest {

	private SharedPreferences settings() {
		return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
	}

	private static ArrayList<Integer> path(Integer... indexes) {
		return new ArrayList<Integer>(List.of(indexes));
	}

	@Test
	public void appJsonComesFromMemoryThenSavedThenShipped() throws Exception {
		// With nothing in memory or saved, the shipped app.json is read and also saved under
		// "json".
		JSONObject shipped = AppsBuilderApplication.getJsonApp(app);
		assertEquals("Home", shipped.getJSONArray("categories").getJSONObject(0).getString("title"));
		assertEquals(shipped.toString(), settings().getString("json", null));
		settings().edit().putString("json", "{\"categories\":[{\"title\":\"Saved\"}]}").commit();
		// The saved value changed, but the JSON in memory wins and the same object comes back.
		assertSame(shipped, AppsBuilderApplication.getJsonApp(app));
		// Clearing the static makes the next read fall back to the saved JSON.
		setStatic("jsonApp", null);
		JSONObject saved = AppsBuilderApplication.getJsonApp(app);
		assertEquals("Saved", saved.getJSONArray("categories").getJSONObject(0).getString("title"));
		// setJsonApp with null keeps the current JSON in place.
		AppsBuilderApplication.setJsonApp(app, null);
		assertSame(saved, AppsBuilderApplication.getJsonApp(app));
	}

	@Test
	public void integrityAndBeaconsNeedNonEmptyArrays() throws Exception {
		AppsBuilderMain main = quietLaunch();
		assertEquals(ABResult.FAILED, app.checkForIntegrity(main, null));
		// Integrity needs at least one categories entry; even an empty object is enough.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(main, new JSONObject("{\"categories\":[]}")));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(main, new JSONObject("{\"categories\":[{}]}")));
		// The JSON loaded at launch gives false here, as do an empty beacons array and a missing
		// one.
		assertFalse(AppsBuilderApplication.hasBeacons(main));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[]}"));
		assertFalse(AppsBuilderApplication.hasBeacons(main));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[{}]}"));
		assertTrue(AppsBuilderApplication.hasBeacons(main));
	}

	@Test
	public void categoryTreeFollowsThePath() throws Exception {
		AppsBuilderMain main = quietLaunch();
		JSONObject json = new JSONObject("{\"categories\":[{\"title\":\"a\",\"child\":[{\"title\":\"b\"}]},{\"title\":\"c\"}]}");
		AppsBuilderApplication.setJsonApp(app, json);
		// Each index picks an entry at the current level: first in categories, then in that
		// entry's child array. So (0,0) goes a, then b.
		assertEquals("b", AppsBuilderApplication.getABCategory(main, path(0, 0)).getString("title"));
		// An empty or null path gives the root JSON itself.
		assertSame(json, AppsBuilderApplication.getABCategory(main, path()));
		assertSame(json, AppsBuilderApplication.getABCategory(main, null));
		// An index out of range, or an entry without child, gives null instead of throwing.
		assertNull(AppsBuilderApplication.getABCategory(main, path(5)));
		assertNull(AppsBuilderApplication.getABCategory(main, path(1, 0)));
		// The array becomes the child of the entry at path (1), here c, so (1,0) now reaches d.
		app.addContentToTree(main, path(1), new JSONArray("[{\"title\":\"d\"}]"));
		assertEquals("d", AppsBuilderApplication.getABCategory(main, path(1, 0)).getString("title"));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		AppsBuilderMain main = quietLaunch();
		// getFeed returns the feed stored under the key and removes it from settings, so it is
		// handed on once.
		String key = app.setNextFeed(main, new JSONObject("{\"feed\":1}"));
		assertEquals(1, app.getFeed(main, key).getInt("feed"));
		assertFalse(settings().contains(key));
	}

	@Test
	public void storedSettingsRules() throws Exception {
		AppsBuilderMain main = quietLaunch();
		// The first call records the start, so only that call is true.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		// Both an empty string and an empty object count as no profile.
		for (String profile : new String[] {"", "{}"}) {
			app.setUserProfile(app, profile);
			assertFalse(app.enabledUserProfile(app));
		}
		app.setUserProfile(app, "{\"id\":1}");
		assertTrue(app.enabledUserProfile(app));
		AppsBuilderApplication.setParseInfo(app, "id", "key");
		// Null values remove the parse entry instead of storing nulls.
		AppsBuilderApplication.setParseInfo(app, null, null);
		assertFalse(settings().contains("parse"));
		// With all-null arguments an empty object is still stored.
		AppsBuilderApplication.setUrbanairshipInfo(app, null, null, null);
		assertEquals("{}", settings().getString("urbanairship", null));
		// After setServer with another address, getServer still gives the baseurl resource.
		app.setServer(main, "http://elsewhere/");
		assertEquals(app.getString(R.string.baseurl), app.getServer());
	}
}
