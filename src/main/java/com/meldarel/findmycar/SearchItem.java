/*
 * Holds one search result's position, name and address, and moves it between components as a
 * Parcelable. The Parcel constructor forwards to the public one, reading the values in the order
 * writeToParcel writes them.
 */
package com.meldarel.findmycar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One place found by the search service. GoogleMapkiUtil hands a list of them to
 * MyLocationActivity in the "searchList" extra.
 */
public class SearchItem implements Parcelable {

	public double latitude;
	public double longitude;
	public String name;
	public String address;

	public SearchItem(double latitude, double longitude, String name, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
	}

	private SearchItem(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in write order: latitude,
		// longitude, name, address.
		this(in.readDouble(), in.readDouble(), in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order needs the same change in the private constructor, or the
		// doubles and strings are read into the wrong fields.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(name);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {
		public SearchItem createFromParcel(Parcel in) {
			return new SearchItem(in);
		}

		public SearchItem[] newArray(int size) {
			return new SearchItem[size];
		}
	};
}
