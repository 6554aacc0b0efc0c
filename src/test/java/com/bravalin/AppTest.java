/*
 * Base class for the Robolectric tests. Each test gets the Application Robolectric builds, with
 * jsonApp cleared. It also gets a BackEnd on the port of the app's baseurl, given a fresh
 * temporary folder for its files. Helpers launch AppsBuilderMain with or without the startup jobs
 * and write files for the BackEnd. Other helpers drive the main looper until async work lands, and
 * read views.
 */
package com.bravalin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackEnd;

/** Shared setup: the app as Robolectric makes it, and the back end's stand-in on its own data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	protected AppsBuilderApplication app;
	protected BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// jsonApp is static and outlives each Application, so without this the previous test's
		// JSON would come back.
		setStatic("jsonApp", null);
		// The port comes from baseurl so the app's requests reach this BackEnd.
		backEnd = new BackEnd(URI.create(app.getString(R.string.baseurl)).getPort(), data.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		// Stopping frees the port for the next test's BackEnd.
		backEnd.stop();
		resetParse();
	}

	/**
	 * Parse allows one initialize per process, and Robolectric makes an Application per test: its
	 * plugins are reset as Parse.destroy() does, leaving out the queue of saves for later, which a
	 * save in the background may still be building.
	 */
	protected static void resetParse() throws Exception {
		Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
		Method reset = corePlugins.getDeclaredMethod("reset");
		reset.setAccessible(true);
		Method instance = corePlugins.getMethod("getInstance");
		instance.setAccessible(true);
		// reset is an instance method on the ParseCorePlugins singleton but static on
		// ParsePlugins, hence invoke(null) only in the second case.
		reset.invoke(instance.invoke(null));
		reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
		reset.setAccessible(true);
		reset.invoke(null);
	}

	protected static void setStatic(String name, Object value) throws Exception {
		// The field is found by name, so a renamed field fails with NoSuchFieldException.
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void writeData(String name, String text) throws Exception {
		// Writes UTF-8 text and replaces any file already there.
		Files.writeString(new File(data.getRoot(), name).toPath(), text);
	}

	protected AppsBuilderMain launch() {
		// setup moves the activity through create, start and resume, so onCreate runs init and,
		// unless it is a push launch, the startup jobs.
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	/** A launch from a push intent: the activity without the startup chain. */
	protected AppsBuilderMain quietLaunch() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "1");
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper clock 20 ms to run posted and due work. It then sleeps 20
		// ms of real time so background threads such as downloads can progress.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view counts as not shown. Only the view's own visibility is checked, not its
		// parents'.
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
