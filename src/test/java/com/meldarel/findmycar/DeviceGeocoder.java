package com.meldarel.findmycar;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for the tests. Utils makes a new Geocoder for every lookup, and
 * Robolectric's ShadowGeocoder keeps its addresses per instance, so the tests set them here.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	static volatile List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses.subList(0, Math.min(maxResults, addresses.size()));
	}
}
