// Stand-in for the newRequestQueue(Context, String) form of Volley, which the served Volley 1.0.19
// lacks: the queue's disk cache is that folder under the app's cache dir. The rest is the served Volley.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cacheFolder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheFolder)),
				new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
