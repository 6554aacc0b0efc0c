/*
 * Shows a short message with one action button at the bottom of an activity. getInstance gives the
 * activity's single bar. init must run before show: on first use it inflates the bar into the
 * content view and finds message and button, and later calls only recolour it. show then fills
 * text, icon and button and raises the bar.
 */
package com.bravalin.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalin.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of an activity's content with a message and one button; one bar per
 * activity.
 */
public class MessageBar {

	/**
	 * Keyed weakly by activity, so an entry is not kept alive by this map alone.
	 */
	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();
	private View bar;
	private TextView message;
	private TextView button;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		MessageBar messageBar = bars.get(activity);
		if (messageBar == null) {
			messageBar = new MessageBar();
			bars.put(activity, messageBar);
		}
		return messageBar;
	}

	public void init(Activity activity, boolean alert) {
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			// The bar is added as the last child so it draws over the content. bringToFront in
			// show keeps it on top when views are added after it.
			content.addView(bar);
			message = (TextView) bar.findViewById(R.id.mbMessage);
			button = (TextView) bar.findViewById(R.id.mbButton);
		}
		bar.setBackgroundResource(alert ? R.color.bar_alert : R.color.bar_info);
	}

	/**
	 * iconRes -1 shows no icon. The button hides the bar, then calls the listener if there is one.
	 */
	public void show(String text, String buttonText, int iconRes, final OnMessageClickListener listener) {
		message.setText(text);
		// The framework reads resource id 0 as no drawable.
		message.setCompoundDrawablesWithIntrinsicBounds(iconRes == -1 ? 0 : iconRes, 0, 0, 0);
		button.setText(buttonText);
		// The click listener is replaced on each show, so only the latest caller's listener runs.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
