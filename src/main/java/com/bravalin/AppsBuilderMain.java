/*
 * Once the application's init reports the launch mode, any mode but PUSH runs these steps in
 * order: the integrity check, the app auth, the mailing list, the promo popup and the beacons. If
 * the app JSON is invalid, the run stops at an alert bar. If the auth result is not SUCCESS, it
 * stops before the mailing list. After that the jobs' results are not read, so a declined mailing
 * list still leads to the promo popup and then to the beacons.
 */
package com.bravalin;

import android.app.Activity;
import android.os.Bundle;

import com.bravalin.AppsBuilderApplication.ABMode;
import com.bravalin.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/**
 * The launcher: sets the app up through init, then runs the startup chain one job after the
 * other, each started from the previous one's callback. A push launch does nothing more.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (mode != ABMode.PUSH) {
					start(app);
				}
			}
		});
	}

	private void start(final AppsBuilderApplication app) {
		final Activity activity = this;
		JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// As AppJsonTest shows, a null JSON or empty categories gives FAILED, and nothing after
		// the bar runs.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app data is not valid.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, null, json, new AppsBuilderApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				if (result == ABResult.SUCCESS) {
					app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {
						@Override
						public void callback(ABResult result) {
							// The mailing list's result is ignored here; only the finish of that
							// job matters.
							app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {
								@Override
								public void callback(ABResult result) {
									app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
										@Override
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}
}
