/*
 * Starts a LocationClient for the app when GPS is enabled. The client goes into the application's
 * shared static mLocationClient and is connected at once, replacing any earlier client.
 */
package com.bravalin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
