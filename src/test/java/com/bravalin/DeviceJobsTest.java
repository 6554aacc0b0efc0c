/*
 * Tests the device-side jobs and shared objects: the beacons sync into SQLite, the shared location
 * client, the Volley image loader with its caches, and the message bar. beaconRows flattens the
 * beacons table into one string, so a whole table state can be checked in one assertion.
 */
package com.bravalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bravalin.AppsBuilderApplication.ABResult;
import com.google.android.gms.location.LocationClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends AppTest {

	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	private String beaconRows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		StringBuilder rows = new StringBuilder();
		Cursor cursor = db.getAllBeacons();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Columns are joined by commas and rows end with semicolons, in table column
				// order. A NULL column gives getString null, which append writes as "null".
				rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
			}
		}
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsSyncToTheTable() throws Exception {
		AppsBuilderMain main = quietLaunch();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"u1\",\"major\":2,"
				+ "\"minor\":3,\"longitude\":4.5,\"latitude\":6.5,\"message\":\"Hi\",\"redirect_url\":\"r\",\"distance\":\"near\",\"timeout\":7},"
				+ "{\"id\":2,\"enabled\":true}]}"));
		app.beacons(main, results::add);
		// Beacon 2 lacks most fields: missing strings are stored empty and missing numbers as 0.
		// The two coordinates are NULL and show as null.
		assertEquals("1,1,u1,2,3,4.5,6.5,Hi,r,near,7;2,1,,0,0,null,null,,,,0;", beaconRows());
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[{\"id\":2,\"enabled\":true,\"uuid\":\"u2\"},{\"id\":3}]}"));
		app.beacons(main, results::add);
		// Beacon 1, gone from the JSON, stays with enabled 0. Beacon 2 is updated. Beacon 3 is new
		// and, without enabled, is stored disabled.
		assertTrue(beaconRows().matches("1,0,u1,.*;2,1,u2,.*;3,0,.*;"));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[]}"));
		// An empty beacons array still reports SUCCESS.
		app.beacons(main, results::add);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void locationClientIsConnectedAndShared() throws Exception {
		// Cleared so the first call builds a new client instead of reusing one from an earlier
		// test.
		setStatic("mLocationClient", null);
		LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
		// The client comes back already connected, and the next call returns the same instance.
		assertTrue(client.isConnected());
		assertSame(client, AppsBuilderApplication.getGoogleServicesLocationClient(app));
	}

	@Test
	public void imagesComeFromTheBackEndThenTheMemoryCache() throws Exception {
		// Both statics are cleared so this test builds a new loader and queue with their own
		// caches.
		setStatic("mImageLoader", null);
		setStatic("requestImgQueue", null);
		// A 4x4 PNG in the data folder is served by the BackEnd as logo.png.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data.getRoot(), "logo.png"));
		AppsBuilderMain main = quietLaunch();
		String url = app.getServer() + "logo.png";
		List<Bitmap> bitmaps = new CopyOnWriteArrayList<Bitmap>();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					bitmaps.add(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		AppsBuilderApplication.getImageLoader(main).get(url, listener);
		await(() -> !bitmaps.isEmpty());
		// The second get is answered from the memory cache at once, with the very bitmap the
		// network response delivered.
		assertNotNull(AppsBuilderApplication.getImageLoader(main).get(url, listener).getBitmap());
		assertSame(bitmaps.get(0), bitmaps.get(1));
		// The request queue's disk cache sits under the cache dir in a folder named with the app
		// id.
		assertTrue(new File(app.getCacheDir(), "bravalin_1234/images").isDirectory());
	}

	@Test
	public void messageBarShowsAndHides() {
		AppsBuilderMain main = quietLaunch();
		List<String> clicks = new CopyOnWriteArrayList<String>();
		app.getAbMessageBar(main, true).show("Saved", "UNDO", -1, () -> clicks.add("clicked"));
		// In the inflated layout the bar is mbMessage's parent.
		View bar = (View) main.findViewById(R.id.mbMessage).getParent();
		assertEquals("Saved UNDO", text(main, R.id.mbMessage) + " " + text(main, R.id.mbButton));
		assertEquals(app.getColor(R.color.bar_alert), ((ColorDrawable) bar.getBackground()).getColor());
		click(main, R.id.mbButton);
		assertEquals(List.of("clicked"), clicks);
		// The click hides the bar.
		assertFalse(shown(main, R.id.mbMessage) && bar.getVisibility() == View.VISIBLE);
		// The same bar is reused with alert false, which recolours it to bar_info.
		app.getAbMessageBar(main, false).show("Hello", "OK", -1, null);
		assertEquals(app.getColor(R.color.bar_info), ((ColorDrawable) bar.getBackground()).getColor());
		click(main, R.id.mbButton);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
