/*
 * Shared application object that sets up push services when the process starts, picks the launch
 * mode, and holds process-wide state for every activity. Static fields keep the app description
 * JSON, the app id, the demo flag and a single Volley image queue and loader; their getters fill
 * them lazily from SharedPreferences, resources or a cached file. Most settings are saved in one
 * private preferences file under fixed keys. An activity calls init first, which reports DEMO,
 * RELEASE or PUSH. Later startup steps (mailingList, promoPopup, beacons, checkAuthApp) report
 * completion through listener callbacks, so callers can chain them.
 */
package com.bravalin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.bravalin.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Name of the single private SharedPreferences file that every persisted setting in this class
	 * reads and writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.bravalin.AB_SHARED_PREFERENCES";
	public static final String AB_BEACONS_SERVICES = "com.bravalin.intent.action.beacons_services";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.bravalin.PUSH_INTENT";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.bravalin.intent.action.services";
	public static final String AB_BROADCAST = "com.bravalin.intent.action.broadcast";
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	/**
	 * Byte budget given to BitmapLruImageCache: 1024 * 1024 * 4 = 4,194,304, that is 4 MiB.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	/**
	 * Static, so every activity shares one memory cache, one loader and one request queue.
	 * getImageLoader and getRequestImgQueue create them on first use.
	 */
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	/**
	 * Zero means not yet known; getAppId then parses the value from the app_id string resource.
	 */
	private static int APP_ID;
	private static boolean demo;
	/**
	 * In-memory copy of the app description. getJsonApp reloads it from preferences or the cache
	 * file when this is null.
	 */
	private static JSONObject jsonApp;
	private MediaPlayer player;
	/**
	 * Last feed parsed by getFeed. It is returned again when the next lookup fails to parse.
	 */
	private JSONObject feeds;
	/**
	 * Set by facebookLoginClicked so the later session callback can reach the activity and the
	 * caller's listener.
	 */
	private Activity activity;
	private String server;
	private OnABAuthListener authCallback;
	/**
	 * Set to true once facebookLoginClicked has asked the session to open.
	 */
	public boolean facebookSessionStarted = false;
	public static LocationClient mLocationClient;
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	private static WebView advWebView;
	private boolean noLandscape;
	private boolean gpsEnabled;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process, before any activity, so push services are configured with
		// whatever credentials were stored on an earlier run.
		registerToExternalPushService(getApplicationContext());
	}
	
	/**
	 * Reads the stored Parse credentials and initializes Parse with them only when an
	 * application_id is present. It then tags the installation with the stored AppsBuilder id,
	 * saves it in the background and reports the installation id through
	 * Utilities.setServiceEvent. Urbanairship is started only when a non-empty gcm_sender was
	 * stored.
	 */
	public void registerToExternalPushService(Context context) {
		// getParseInfo yields an empty object when nothing is stored, so the check below then
		// takes the else branch.
		JSONObject parseInfos = getParseInfo(context);
		
		if (parseInfos.has("application_id")) {
			// initialize Parse.com
			Log.i("XXX", "PARSE ENABLED");
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
			Parse.initialize(context, applicationId, clientKey);
			ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		} else {
			Log.i("XXX", "switch off parse");
			Parse.initialize(context, "", "");
		}
		
		// getUrbanairshipInfo defaults to "{}" when the key is absent, so has("gcm_sender") is
		// false when nothing was stored.
		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		
		// initialize Urbanairship
		if (urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
			Log.i("XXX", "URBAN ENABLED");
			String gcmSender = urbanAirshipInfos.optString("gcm_sender");
			String appKey = urbanAirshipInfos.optString("app_key");
			String appSecret = urbanAirshipInfos.optString("app_secret");
			
			// Starts from the default options and overwrites the sender and the development key
			// and secret with the stored values. inProduction is false, so the development pair is
			// the one in effect.
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
			options.gcmSender = gcmSender;
			options.developmentAppKey = appKey;
			options.developmentAppSecret = appSecret;
			options.inProduction = false;
			options.additionalGCMSenderIds = new String [ ] {"YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2"};
			
			
			// takeOff must come before UAirship.shared(), which the next line uses to get the push
			// manager.
			UAirship.takeOff(this, options);
			
			PushManager pushManager = UAirship.shared().getPushManager();
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}
		}
	}
	
	/**
	 * A launch from a push notification carries the AB_NOTIFICATION_PUSH_INTENT extra; it skips
	 * all setup and reports PUSH. Any other launch resets the layout flags, reads the demo and gps
	 * resources ("1" means on) and sets the server to the base URL. It then starts location
	 * retrieval, registers the device and turns on Bluetooth notifications before reporting DEMO
	 * or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Must run before isDemoApp below, which reads the static flag set here.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to R.string.baseurl.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra appsbuilderExtra = new AppsBuilderExtra();
			appsbuilderExtra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			} else {
				// Release mode takes the app id from resources; parseInt throws
				// NumberFormatException if the resource is not a number.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when the app JSON has a "beacons" array with at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beaconList = getJsonApp(activity).optJSONArray("beacons");
			if (beaconList.length() > 0) {
				beacons = true;
			}
		}
		
		return beacons;
	}
	
	/**
	 * Fetches the MessageBar for this activity and re-initializes it on every call with the given
	 * activity and alert flag.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean alert) {
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, alert);
		return abMessageBar;
	}
	
	/**
	 * If no client exists yet, asks AppsBuilderExtra to set one up. It then returns whatever the
	 * static field holds, because this method never assigns mLocationClient itself.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra appsbuilderExtra = new AppsBuilderExtra();
			appsbuilderExtra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean appDemo) {
		demo = appDemo;
	}

	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * The queue is created once, with a path built from the path_cache format filled with the
	 * app_id resource plus "/images". Later calls return the same queue whatever activity is
	 * passed.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity,
					String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))
							+ "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity,
			ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * The cache and the loader are created together on the first call, and the loader shares the
	 * image request queue.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity),mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean disabled) {
		noLandscape = disabled;
	}
		
	private void setGpsEnabled(Boolean enabled) {
		gpsEnabled = enabled;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Saves the two logout flags. Each put is followed by its own commit, so both values end up
	 * persisted.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean homeLogout) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * init sets this preference to true on every launch that is not from a push notification.
	 */
	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit()
				.putBoolean("enabled_bluetooth_notification", enabled)
				.commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean fixedMenu) {
		isLayoutFixedMenu = fixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean tab) {
		isLayoutTab = tab;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean tabSlide) {
		isLayoutTabSlide = tabSlide;
	}
	
	/**
	 * Saves the three Urbanairship values as one JSON string under "urbanairship". JSONObject.put
	 * with a null value removes the key, so a null gcmSender leaves gcm_sender out and
	 * registerToExternalPushService then skips Urbanairship.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if (gcmSender == null && appKey == null && appSecret == null) {
			editor.remove("urbanairship").commit();
		}
		
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	/**
	 * Returns "{}" parsed when nothing is stored. If the stored text is not valid JSON, the result
	 * stays null.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject result = null;
		try {
			result = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * When both arguments are null the "parse" key is removed, so the next getParseInfo returns an
	 * empty object and Parse is not initialized with credentials. A single null value is left out
	 * of the stored JSON, because put with null removes the key.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}
	
	/**
	 * Starts from an empty object, so unreadable stored text also yields an empty object rather
	 * than null.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Records the current time in milliseconds under auth_timeout. The getter below returns -1
	 * when it was never set.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true exactly once for the app's stored data: the first call finds no key (default
	 * true) and writes false, so every later call returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}
	
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings
			.edit()
			.putString("appsbuilderid", abId)
			.commit();
	}

	/**
	 * Defaults to an empty string. registerToExternalPushService adds this value to the Parse
	 * installation.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * TextUtils.isEmpty also covers null, so any null or empty value falls back to
	 * R.string.baseurl. The chosen server is persisted under "server".
	 */
	public void setServer(Activity activity, String server) {
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * Outside demo mode this always returns the base URL, whatever setServer stored. In demo mode
	 * it keeps the in-memory value or reloads the persisted one, falling back to the base URL.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}
	
	/**
	 * Zero marks the id as unset, so the resource is parsed lazily. If the resource itself parses
	 * to 0, it is parsed again on every call.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Stores the feed JSON under a key made from the current time in milliseconds and returns that
	 * key for getFeed. Two calls in the same millisecond produce the same key, and the second
	 * overwrites the first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * One-shot read: the entry is removed before parsing, so a key works only once. A missing key
	 * gives "" and a JSONException, which returns the previously parsed feed, or null if there was
	 * none.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(key).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * A null argument is ignored, and the memory copy and stored copy are left unchanged.
	 */
	public static void setJsonApp(Context context, JSONObject infos) {
		if (infos != null) {
			jsonApp = infos;
			
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}
	}
	
	/**
	 * Looks first in memory, then under the "json" preference, then in the file returned by
	 * Utilities.getCacheJsonFile. Text that does not parse leaves jsonApp null.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Writes the loaded JSON back to preferences, so the next cold start reads it from
			// there instead of the cache file. setJsonApp does nothing when jsonApp is null.
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Creates one MediaPlayer on first use and returns the same instance afterwards.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * Succeeds only when the JSON is non-null and holds a non-empty "categories" array; any other
	 * case gives FAILED.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		if (jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		} else {
			return ABResult.FAILED;
		}
	}
	
	public void logout (Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout (activity, listener);
	}
	
	/**
	 * Authentication applies when pageoption.auth is an object. Its "enable" defaults to true when
	 * the key is absent. When it applies, Utilities.checkForAppAuth is queued on the UI thread.
	 * Otherwise SUCCESS is reported at once on the caller's thread.
	 */
	public void checkAuthApp (final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		
		try {
			if (json != null && json.has("pageoption")) {
				// optJSONObject gives null if pageoption is not an object. The chained call then
				// throws NullPointerException, which the catch below logs, leaving auth null and
				// the result SUCCESS.
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Does nothing when parent is null, so the runnable never runs. runOnUiThread runs it at once
	 * if the caller is already on the UI thread.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}

	/**
	 * Clears both logout flags only when pageoption exists and has no "auth" entry. A missing
	 * pageoption leaves the stored flags unchanged.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) { // If Authentication is not enabled disable the logout button
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prompts for an email only when the mailing list config is enabled and the user is not yet
	 * registered; otherwise it reports SUCCESS immediately. Both a valid submission and a refusal
	 * mark the user registered, so the prompt is not shown again. An invalid address shows a retry
	 * message and does not invoke the callback.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);

		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					
					// Reads the field through the activity's view hierarchy, not through the
					// inflated view v below.
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					EmailValidator emailValidator = EmailValidator.getInstance();
					if (TextUtils.isEmpty(emailSet) || !emailValidator.isValid(emailSet)) {
						cancel = true;
					}

					final MessageBar mMessageBar = getAbMessageBar(activity, false);

					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
									@Override
									public void onMessageClick() {}
								});
					} else {
						// Marks the user registered before the request is sent. The null listener
						// means the server's reply is never inspected.
						setMailingListRegistered(true);

						activity.findViewById(R.id.login).setVisibility(View.GONE);
						final HashMap<String, String> data = new HashMap<String, String>();
						final String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);

						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
									@Override
									public void onMessageClick() {
										callback.callback (ABResult.SUCCESS);
									}
								});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				public void run() {
					setMailingListRegistered(true);
					callback.callback (ABResult.SUCCESS);
				}
			};

			// The dialog is built and shown on the UI thread. The yes and no runnables are handed
			// to Utilities.prepareRunnableAuth.
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View v = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle (activity, v);
					TextView messageView = (TextView) v.findViewById(R.id.message);
					EditText emailView = (EditText) v.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback (ABResult.SUCCESS);
		}
	}
	
	/**
	 * Downloads the promo message for this app id. An empty message or any exception reports
	 * SUCCESS at once. Otherwise the popup layout is inflated into the activity's content root,
	 * the HTML is shown in a WebView, and SUCCESS is reported only when OK is tapped.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final String url = app.getServer() + String.format (activity.getString(R.string.get_promo_popup), getAppId(activity));
		
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject data = new JSONObject(response._result);
					final String content = data.optString("message");

					if (TextUtils.isEmpty(content)) {
						listener.callback (ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posted to the content view so that the inflation and view changes run on
						// that view's UI thread.
						container.post(new Runnable() {
							@Override
							public void run() {
								LayoutInflater inflater = activity.getLayoutInflater();
								View v = inflater.inflate(R.layout.promopopup, container);
								final View mContainer = v.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
								    public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback (ABResult.SUCCESS);
									}
								});
								// Uses the server as base URL, so relative links inside the promo
								// HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback (ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * position is a path of indexes through the category tree. Every index except the last steps
	 * into that entry's "child" array, and the entry at the last index gets childCategories as its
	 * new "child". Example: [2, 0] sets categories[2].child[0].child. Only the in-memory jsonApp
	 * changes; nothing is persisted.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if (position == null || position.size() == 0) {
			return;
		}

		try {
			JSONArray categories = getJsonApp(activity).getJSONArray("categories");
			int i;

			for (i = 0; i < position.size() - 1; i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}

			// After the loop, i equals position.size() - 1, so this addresses the last index of
			// the path.
			categories.getJSONObject(position.get(i)).put("child", childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the same index path as addContentToTree. A null or empty path returns the whole app
	 * JSON, and [1, 3] returns categories[1].child[3]. A path that leaves the tree returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		JSONObject category = getJsonApp(activity);
		if (positions == null || positions.size() == 0) {
			return category;
		}

		try {
			JSONArray categories = category.getJSONArray("categories");
			int i;

			for (i = 0; i < positions.size() - 1; i++) {
				categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
			}

			category = categories.getJSONObject(positions.get(i));
		} catch (NullPointerException e) {
			e.printStackTrace();
			category = null;
		} catch (JSONException e) {
			// The path does not lead to an existing category
			e.printStackTrace();
			category = null;
		}

		return category;
	}
	
	/**
	 * Stores the activity and callback for the session callback. It restores a session from the
	 * saved state when possible, otherwise builds one with the given Facebook app id, and makes it
	 * the active session. A cached token is opened directly. A new, failed or closed session is
	 * opened only when the network is available; otherwise a message bar asks the user to check
	 * the connection.
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;
		
		Session session = null;

		if (savedInstanceState != null) {
			session = Session.restoreSession (activity, null, this, savedInstanceState);
		}
		
		if (session == null) {
			session = new Session.Builder (activity).setApplicationId(facebookId).build();
		}
		
		Session.setActiveSession(session);
		if (session.getState().equals (SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead (new Session.OpenRequest (activity).setCallback(this));
		}

		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			
			if (Utilities.isNetworkAvailable(activity)) {
				
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest (activity).setCallback(this));
				} else {
					Session.openActiveSession (activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	
	/**
	 * When the session is open, this records facebookAuth as true and sends the access token to
	 * the facebook_register endpoint on a new thread. The returned user_profile is stored through
	 * setUserProfile. The auth callback gets SUCCESS right away, without waiting for the server
	 * reply. A session that is not open causes no action.
	 */
	private void facebookView (Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// opt returns null when user_profile is missing. toString then
								// throws, the catch logs it, and the stored profile stays as it
								// was.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && (session.isClosed())) {
			
		}
	}

	/**
	 * Closes the active session and clears its token, then resets the facebookAuth preference. An
	 * already closed session is left alone.
	 */
	public void onClickLogout (Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();

		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	/**
	 * Syncs the beacons listed in the app JSON into the local database, then waits for
	 * Utilities.verifyBluetooth. SUCCESS is reported whatever boolean that check returns. Without
	 * beacons it reports SUCCESS at once.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			// RETRIEVE BEACONS AND STORE THEM ON DATABASE
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				try {
					// Every stored beacon is disabled first, so beacons absent from the new JSON
					// stay disabled. Listed ones get their enabled value from the JSON through
					// update or add.
					dbHelper.disableAllBeacons();
					Cursor cursor = dbHelper.getAllBeacons();
					// Collects the ids already stored, to decide below between update and insert.
					while (cursor.moveToNext()) {
						ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
					}
					cursor.close();
					for (int x = 0; x < ibeacons.length(); x++) {
						JSONObject ibeacon = ibeacons.optJSONObject(x);
						// optInt gives 0 when "id" is missing, so such entries are all matched as
						// id 0.
						if (ids.contains(ibeacon.optInt("id"))) {
							dbHelper.updateBeacon(ibeacon.optInt("id"), 
									ibeacon.optBoolean("enabled"), 
									ibeacon.optString("uuid"), 
									ibeacon.optInt("major"), 
									ibeacon.optInt("minor"), 
									ibeacon.optDouble("longitude"), 
									ibeacon.optDouble("latitude"), 
									ibeacon.optString("message"), 
									ibeacon.optString("redirect_url"),
									ibeacon.optString("distance"),
									ibeacon.optInt("timeout")
							);
						} else {
							dbHelper.addBeacon(ibeacon.optInt("id"), 
									ibeacon.optBoolean("enabled"), 
									ibeacon.optString("uuid"), 
									ibeacon.optInt("major"), 
									ibeacon.optInt("minor"), 
									ibeacon.optDouble("longitude"), 
									ibeacon.optDouble("latitude"), 
									ibeacon.optString("message"), 
									ibeacon.optString("redirect_url"),
									ibeacon.optString("distance"),
									ibeacon.optInt("timeout")
							);
						}
					}
				} finally {
					// The database is closed in finally, so it is released even when a sync step
					// throws.
					dbHelper.close();
				}
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * True only when the stored profile text is longer than 3 characters. The empty default gives
	 * false, and "{}" (length 2) also gives false.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}
	
	/**
	 * Result passed to the job and auth listeners; the code above only ever sends SUCCESS to the
	 * job listeners.
	 */
	public enum ABResult {SUCCESS, FAILED}
	/**
	 * Launch mode that init reports to its listener.
	 */
	public enum ABMode {DEMO, RELEASE, PUSH}
	
	public interface OnJobCompleteListener {
		void callback (ABResult result);
	}

	public interface OnABAuthListener {
		void onAuthListener (ABResult result);
	}

	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(JSONObject response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}
	
	public interface OnSuccessListener {
		void callback (boolean response);
	}
	
	/**
	 * Holds a download result. Callers such as promoPopup and facebookView parse _result as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}
}
