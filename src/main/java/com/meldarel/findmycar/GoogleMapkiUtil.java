/*
 * Runs a paged place search over HTTP on a background thread and reports back to a caller's
 * Handler. requestMapSearch starts the thread and calls search. search builds the query URL, reads
 * the JSON answer with URLShortener.readAll and turns each result into a SearchItem. Every outcome
 * goes back as one Message whose data names the result.
 */
package com.meldarel.findmycar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place search for MyLocationActivity. The search service's address is the "findmycar.search.url"
 * setting; it takes the query (q), the address to search near (near), the offset (start) and the
 * page size (num), and answers {"results":[{"name","address","lat","lng"}]}.
 */
public class GoogleMapkiUtil {

	static final String DEFAULT_URL = "http://maps.google.com/maps";
	/**
	 * The service gets this as num, and start is the offset: start 0 asks for the first ten
	 * results, start 10 for the next ten.
	 */
	static final int PAGE_SIZE = 10;

	/**
	 * Searches off the main thread and sends the handler one message whose data holds "result":
	 * "success_result" with the "searchList", "timeout_result" or "fail_map_result".
	 */
	public void requestMapSearch(final Handler handler, final String query, final String address,
			final int start) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				try {
					data.putParcelableArrayList("searchList", search(query, address, start));
					data.putString("result", "success_result");
				} catch (SocketTimeoutException e) {
					data.putString("result", "timeout_result");
				} catch (Exception e) {
					e.printStackTrace();
					data.putString("result", "fail_map_result");
				}
				// The message is handled on the handler's own thread, so the caller can update its
				// views there.
				Message msg = handler.obtainMessage();
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}

	private ArrayList<SearchItem> search(String query, String address, int start) throws Exception {
		// The setting is read on every call, so Host can point searches at its local server. Query
		// and address are UTF-8 URL-encoded, so spaces or an & in them can't break the parameters.
		String url = System.getProperty("findmycar.search.url", DEFAULT_URL) + "?output=json&q="
				+ URLEncoder.encode(query, "UTF-8") + "&near=" + URLEncoder.encode(address, "UTF-8")
				+ "&start=" + start + "&num=" + PAGE_SIZE;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each give up after 10 seconds. A read that times out throws
		// SocketTimeoutException, which becomes "timeout_result".
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Any status other than 200 becomes an IOException and so "fail_map_result".
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new java.io.IOException("search answered " + conn.getResponseCode());
		JSONArray results = new JSONObject(URLShortener.readAll(conn.getInputStream()))
				.getJSONArray("results");
		ArrayList<SearchItem> list = new ArrayList<SearchItem>();
		for (int i = 0; i < results.length(); i++) {
			// getDouble and getString throw when a field is missing, so one bad entry fails the
			// whole page instead of being skipped.
			JSONObject r = results.getJSONObject(i);
			list.add(new SearchItem(r.getDouble("lat"), r.getDouble("lng"), r.getString("name"),
					r.getString("address")));
		}
		return list;
	}
}
