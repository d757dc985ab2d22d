/*
 * A Robolectric shadow for Geocoder whose results live in static fields, so every new Geocoder
 * sees the same data. getFromLocation looks up the exact position key first, falls back to
 * addresses, and trims the answer to maxResults. The statics keep their values across tests in the
 * same JVM unless a test resets them.
 */
package com.meldarel.findmycar;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for the tests. Utils makes a new Geocoder for every lookup, and
 * Robolectric's ShadowGeocoder keeps its addresses per instance, so the tests set them here.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	/**
	 * volatile makes a list swapped in by the test thread visible to a lookup running on another
	 * thread.
	 */
	static volatile List<Address> addresses = new ArrayList<Address>();
	/** Addresses by position ("latitude,longitude"); other positions get the ones above. */
	static final Map<String, List<Address>> at = new ConcurrentHashMap<String, List<Address>>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// The key uses Java's double-to-string form: 37.1 and -93.1 give "37.1,-93.1". Tests must
		// build their keys the same way.
		List<Address> found = at.getOrDefault(latitude + "," + longitude, addresses);
		// subList returns a view of the stored list, not a copy. With three addresses and
		// maxResults 1 it returns the first; an empty list gives an empty result.
		return found.subList(0, Math.min(maxResults, found.size()));
	}
}
