// Stand-in for Google Play Services' LocationClient (a device service, not rebuilt here): it only
// records that it was connected.
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	private boolean connected;

	public LocationClient(Context context) {
	}

	/**
	 * This stub connects at once and calls no callbacks, unlike Play Services, which connects
	 * asynchronously.
	 */
	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
