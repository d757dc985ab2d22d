/*
 * Posts a long URL as JSON to a shortener service and parses its JSON reply. readAll is shared
 * with GoogleMapkiUtil for reading its search answers. Every failure (a network error, a non-200
 * status or bad JSON) ends in null, so callers must check for it.
 */
package com.meldarel.findmycar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the URL shortener service for a short link to a long URL. Call it off the main thread.
 * The service's address is the "findmycar.shortener.url" setting.
 */
public class URLShortener {

	static final String DEFAULT_URL = "https://www.googleapis.com/urlshortener/v1/url";

	/**
	 * Returns the service's JSON answer, whose "id" is the short URL, or null when it failed.
	 */
	public JSONObject getJSONFromUrl(String longUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(
					"findmycar.shortener.url", DEFAULT_URL) + "?key=" + Constants.API_KEY).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// setDoOutput has to be set before getOutputStream. The body is {"longUrl": …} encoded
			// as UTF-8.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(new JSONObject().put("longUrl", longUrl).toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new JSONObject(readAll(conn.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads 4 KB at a time until end of stream, then decodes all the bytes at once as UTF-8,
		// so a multi-byte character split across two reads stays whole.
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		return buf.toString("UTF-8");
	}
}
