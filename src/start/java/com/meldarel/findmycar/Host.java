/*
 * Prepares the host side of a Robolectric run. It starts the two local servers from stubs once per
 * JVM, points the app's service URL properties at them, and gives ShadowMediaPlayer media info.
 * Call start before building any activity, because GoogleMapkiUtil and URLShortener read the
 * properties on each request.
 */
package com.meldarel.findmycar;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

import stubs.PlaceSearchServer;
import stubs.ShortenerServer;

/**
 * The host's part of a run under Robolectric: the stand-in servers of stubs/ started on
 * 127.0.0.1, the app's service settings pointed at them, and media info for ShadowMediaPlayer.
 */
public final class Host {

	static ShortenerServer shortener;
	static PlaceSearchServer placeSearch;

	private Host() {
	}

	public static void start() throws IOException {
		// The servers are created on the first call only and kept in statics, so later calls reuse
		// them, while the properties are set again every time.
		if (shortener == null) {
			shortener = new ShortenerServer(0);
			placeSearch = new PlaceSearchServer(0);
		}
		System.setProperty("findmycar.shortener.url", shortener.url());
		System.setProperty("findmycar.search.url", placeSearch.url());
		// The device plays R.raw.line; under Robolectric it needs the sound's media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}
}
