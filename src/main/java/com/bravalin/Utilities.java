/*
 * Static helpers shared by the app's screens: HTTP requests to the back end, device registration,
 * the login view and its buttons, logout, and small view and system checks. Settings go through
 * one private SharedPreferences file. There, "services" is a JSON object string that
 * setServiceEvent adds to and registerDevice reads. Requests report through
 * OnAsyncDownloadCompleteListener on the thread that ran them. Callers that touch views post to
 * the UI thread, as checkForAppAuth does.
 */
package com.bravalin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bravalin.AppsBuilderApplication.ABResult;
import com.bravalin.AppsBuilderApplication.DownloadData;
import com.bravalin.AppsBuilderApplication.OnABAuthListener;
import com.bravalin.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.bravalin.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	/**
	 * GET when data is null, else a form POST. The listener gets the body, or null when the
	 * request fails.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, boolean sync) {
		// The same body runs inline when sync is true and on a new thread otherwise. The listener
		// is called on that same thread either way.
		Runnable download = new Runnable() {
			@Override
			public void run() {
				// The listener is called even after an IOException, with this response left as
				// built.
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						// Uri.Builder percent-encodes each key and value, so username "a b" is
						// sent as username=a%20b.
						Uri.Builder form = new Uri.Builder();
						for (Map.Entry<String, String> field : data.entrySet()) {
							form.appendQueryParameter(field.getKey(), field.getValue());
						}
						// setDoOutput makes HttpURLConnection send a POST. The body is written
						// before getInputStream, which sends the request.
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
					}
					// An error status makes getInputStream throw IOException, so a 404 reaches the
					// listener the same way a network failure does.
					response._result = readStream(connection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		};
		if (sync) {
			download.run();
		} else {
			new Thread(download).start();
		}
	}

	private static String readStream(InputStream stream) {
		// \A matches only at the start of input, so the one token is the whole stream. An empty
		// stream has no token and gives "".
		Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network, which counts as
		// unavailable.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Records a push service's id; registerDevice sends one field per service.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		try {
			// put replaces an earlier id of the same service, so each service keeps one entry:
			// {"s":"a"} plus (s, b) gives {"s":"b"}.
			JSONObject services = getServices(context).put(service, id);
			// commit writes synchronously, so a registerDevice call right after sees the new id.
			getSettings(context).edit().putString("services", services.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static JSONObject getServices(Context context) throws JSONException {
		// With nothing stored yet, the services read as an empty object.
		return new JSONObject(getSettings(context).getString("services", "{}"));
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Sends the stored appsbuilderid (may be empty), the app id and the push services' ids; the
	 * back end answers the id to keep.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// BackEndTest shows that a known id is reused: two launches leave one device on the back
		// end.
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		data.put("app_id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
		try {
			JSONObject services = getServices(activity);
			// Each stored service becomes a form field named after the service, next to
			// appsbuilderid and app_id.
			for (Iterator<String> keys = services.keys(); keys.hasNext();) {
				String service = keys.next();
				data.put(service, services.getString(service));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A null body from a failed request, or a body without appsbuilderid, throws
					// here, is caught, and leaves the stored id as it was.
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The app JSON shipped with the app, "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return readStream(context.getAssets().open("app.json"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when mailinglist is absent or is not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailinglist");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to pass and nothing to hide.
		if (focus != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * One login view at a time on the activity's content, as callers look its views up from the
	 * activity.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.removeView(activity.findViewById(R.id.login));
		View login = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(login);
		return login;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundResource(R.color.dialog_background);
		// A clickable view consumes touches, so taps don't fall through to the screen under the
		// dialog.
		view.setClickable(true);
	}

	/**
	 * On the home page the login can't be declined, so the no button is hidden.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No hides the view before its runnable. Yes leaves hiding to its runnable, which
				// in checkForAppAuth hides the view only after a successful login.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * SUCCESS at once with a stored login or a Facebook login; else the login view, whose yes
	 * button sends username and password to the back end.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 from getTimeoutAuthentication means no stored login. Any other value counts as logged
		// in, with no further check here.
		if (app.getTimeoutAuthentication(activity) != -1 || app.getFacebookAuthenticate()) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// A view passed by the caller is reused; otherwise a new login view replaces any earlier
		// one.
		final View v = view != null ? view : inflateLoginView(activity);
		prepareDialogStyle(activity, v);
		final EditText username = (EditText) v.findViewById(R.id.username);
		final EditText password = (EditText) v.findViewById(R.id.password);
		username.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);

		Runnable yesClick = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username.getText().toString());
				data.put("password", password.getText().toString());
				data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
				// The app id is formatted into the login path string, which is then appended to
				// the server base.
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The answer arrives on the download thread, so the view and listener work
						// is posted to the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// Starting from an empty object means a null or non-JSON body
								// leads to the error branch, where optString gives "".
								JSONObject answer = new JSONObject();
								try {
									answer = new JSONObject(response._result);
								} catch (Exception e) {
									e.printStackTrace();
								}
								JSONObject profile = answer.optJSONObject("user_profile");
								// Only a user_profile object counts as success. The login and
								// profile are stored and the logout button is shown before the
								// view is hidden and SUCCESS is reported.
								if (profile != null) {
									app.setTimeoutAuthentication(activity);
									app.setUserProfile(activity, profile.toString());
									app.setButtonLogout(activity, true, isHome);
									v.setVisibility(View.GONE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									// The view stays up for another try, and the listener hears
									// nothing on a failed login.
									app.getAbMessageBar(activity, true).show(answer.optString("error"), "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, v, yesClick, noClick, isHome);
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));
		// The request goes out on its own thread, and local state is cleared at once without
		// waiting for the answer.
		getRemoteFile(activity, url, data, listener, false);
		getSettings(activity).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter is null on a device without Bluetooth, which reports false just as a
		// disabled adapter does.
		listener.callback(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
	}

	public static class FileRequestQueue {
	}
}
