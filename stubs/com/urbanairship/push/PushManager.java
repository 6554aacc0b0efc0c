// Stand-in for Urban Airship's PushManager (a push service, not rebuilt here).
package com.urbanairship.push;

public class PushManager {

	private boolean userNotificationsEnabled;

	/**
	 * This stub only stores the flag, while Urban Airship also updates the registration.
	 */
	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
