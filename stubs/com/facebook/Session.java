// Stand-in for the Facebook SDK's Session (sign-in services are not rebuilt here): opening a session
// makes it OPENED with a new access token at once and calls the request's callback; nothing is saved.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * This stub always returns null, even for a bundle holding a saved session, which the Facebook
	 * SDK would restore.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * This stub opens whatever allowLoginUI is. With no cached token and allowLoginUI false, the
	 * SDK returns null instead.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	private void open(StatusCallback callback) {
		state = SessionState.OPENED;
		accessToken = UUID.randomUUID().toString();
		callback.call(this, state, null);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		/**
		 * The id is ignored here, unlike the SDK, which sets it on the built session.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
