// Stand-in for Urban Airship's push settings (a push service, not rebuilt here).
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	/**
	 * This stub reads no airshipconfig.properties, unlike Urban Airship, so every field starts
	 * empty.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
