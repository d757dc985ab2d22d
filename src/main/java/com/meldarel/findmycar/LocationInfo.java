/*
 * Holds one location's row id, coordinates, accuracy and address; it is Serializable, so the
 * service can receive it through getSerializableExtra as an intent extra.
 */
package com.meldarel.findmycar;

import java.io.Serializable;

public class LocationInfo implements Serializable {
	private static final long serialVersionUID = -2319869848106966312L;

    public long rowID;
    public double latitude;
    public double longitude;
    public String address;
    public float accuracy;
    
    public LocationInfo(long rowID, double latitude, double longitude, String address, float accuracy ) {
    	this.rowID = rowID;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.accuracy = accuracy;		
    }

}
