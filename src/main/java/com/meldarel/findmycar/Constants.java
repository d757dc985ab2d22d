/*
 * Holds the app-wide constants: the keys read and written in the SYS_PREF preferences file, the
 * parts of a photo file name, and the keys sent to services. All are static, so callers read them
 * without an instance.
 */
package com.meldarel.findmycar;

/**
 * The preference keys below are used inside the SYS_PREF preferences file.
 */
public class Constants {
    /**
     * D is static but not final, so a change made anywhere is seen by every reader for the rest of
     * the process.
     */
    public static boolean D = true;
    
    public static final String PREFERENCE_LAST_STATE = "preference_last_state";
    public static final String PREFERENCE_METHOD_GPS =  "preference_method_gps";
    public static final String PREFERENCE_METHOD_PHOTO =  "preference_method_photo";
    public static final String PREFERENCE_LAST_DATE =  "preference_last_date";
    /**
     * Holds epoch milliseconds. BTStateReceiver compares it against a five-minute window.
     */
    public static final String PREFERENCE_DATE_NFC =  "preference_date_nfc";
    public static final String PREFERENCE_DATE_PHOTO =  "preference_date_photo";
    public static final String PREFERENCE_CONTACTS =  "preference_contacts";
     
    
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * JPEG_FILE_PREFIX and JPEG_FILE_SUFFIX frame a photo's file name, which gives names such as
	 * the IMG_….jpg files the gallery lists.
	 */
	public static final String JPEG_FILE_PREFIX = "IMG_";
	public static final String JPEG_FILE_SUFFIX = ".jpg";
	
	/**
	 * URLShortener.getJSONFromUrl appends this as the key query parameter of every shortener
	 * request.
	 */
	public static final String API_KEY = "YOUR_API_KEY";

	/**
	 * One preferences file shared by the Bluetooth receiver and the contacts screen.
	 */
	public static final String SYS_PREF = "SYS_Pref";

	
}
