/*
 * Builds Google Maps link and static map image URLs from coordinates, and turns a LatLng into a
 * readable address with the Android Geocoder. The three static helpers share no state and can be
 * called in any order.
 */
package com.meldarel.findmycar;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Utils {

	/**
	 * A non-null address becomes the q search term and the coordinates only centre the map; with a
	 * null address the coordinates are the query too, e.g. lat 1.5, lng 2.0 gives
	 * q=1.5,2.0&ll=1.5,2.0&z=17.
	 */
	public static final String getMapURL(String address, Double lat, Double lng){
		String url = "http://maps.google.com/maps?";
		
		if (address!=null){
		    String encodedAddress;
			try {
				encodedAddress = URLEncoder.encode(address, "utf-8");
				url +="q="+encodedAddress+"&ll="+lat+","+lng+"&z=17";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Falls back to the raw, unencoded address text.
				url +="q="+address+"&ll="+lat+","+lng+"&z=17";
			}		
		}else{
			url+="q="+lat+","+lng+"&ll="+lat+","+lng+"&z=17";
		}

		return url;
	}
	
	public static String getMapImageUrl(Double lat, Double lng, int w, int h){
		// Centres the map and places one black marker on the same point, sized w by h pixels.
		String imgUrl = "http://maps.googleapis.com/maps/api/staticmap?"
				+ "&zoom=16&"
				+ "size=" + w + "x" + h + "&"
				+ "maptype=roadmap&"
				+ "sensor=true&" + "center=" + lat + "," + lng + "&"
				+ "markers=color:black|" + lat + "," + lng;

		return imgUrl;
	}
	
	public static final String getAddressFromLatLng(LatLng latLng, Context ctx){
		Geocoder geocoder = new Geocoder(ctx);
	    String address = null;
	    List<Address> addresses = null;
		try {
			// Asks for at most one result; an IOException leaves addresses null, so the method
			// returns null.
			addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}	    
	    
	    if (addresses != null) {
	        if (addresses.size() > 0) {
	            Address addressObj = addresses.get(0);      
	            int idx = addressObj.getMaxAddressLineIndex();
	            // A negative index means the Address has no lines, so the else branch builds the
	            // text from its components.
	            if(idx>=0){
		            for(int i=0;i<=idx;i++){
		            	String addressLine = addressObj.getAddressLine(i);
		            	
		             if(addressLine!=null){
		                 // Lines are joined with a space between them.
		                 if (address!=null)
		            	 address +=" "+addressLine;
		                 else
		                 address=addressLine;   
		             	}       
		            }     	
					// strip the country name from the joined address lines
					String countryLine = addressObj.getCountryName();
					if (address != null && countryLine != null) {
						// Removes every occurrence of the country name, not just a trailing one.
						address = address.replace(countryLine, "");
						address = address.trim();
					}
	            	
	            }else{
		            String adminArea = addressObj.getAdminArea()!=null?addressObj.getAdminArea():"";
		            String locality = addressObj.getLocality()!=null?addressObj.getLocality():"";   
		            String subLocality = addressObj.getSubLocality()!=null?addressObj.getSubLocality():""; 		            
		            String thoroughfare = addressObj.getThoroughfare()!=null?addressObj.getThoroughfare():"";
		            String subThoroughfare = addressObj.getSubThoroughfare()!=null?addressObj.getSubThoroughfare():"";

		            // Missing parts become empty strings, so their separating spaces stay in the
		            // result.
		            address = adminArea +" "+locality +" "+subLocality +" "+thoroughfare +" "+subThoroughfare;
		            
	            }	        
	            
	        }
	    }
	    // Null when geocoding fails, finds nothing, or every address line is null.
	    return address;
	}
}
