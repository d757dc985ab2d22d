/*
 * Stores parked-car locations and their photos in a local SQLite database, opened through the
 * nested helper. A location row is first inserted holding only a timestamp, then filled in by
 * later updates once a fix and an address arrive. Photo rows point at a location through locid.
 * open() must be called before any other method, because every query goes through the db it sets,
 * and close() ends that use.
 */
package com.meldarel.findmycar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class LocationDBAdapter{
	
	public static final String KEY_ID = "_id";
	public static final String TABLE_LOCATION = "location";
	
	public static final String KEY_BT_DATE = "btdate";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_ACCURACY = "accuracy";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_GPS_DATE = "gpsdate";
	
	public static final String TABLE_PHOTO = "photo";
	
	public static final String KEY_LOCATIONID = "locid";
	public static final String KEY_PHOTONAME = "photoname";
	public static final String KEY_PHOTO_DATE = "photodate";
	
	public static final String INDEX_PHOTOLOCID = "idx1";
	public static final String INDEX_PHOTONAME = "idx2";
	
	private final Context context;
	private LocationDBHelper dbHelper;
	/**
	 * Null until open() runs; every method below dereferences it.
	 */
	private SQLiteDatabase db;
	
	/**
	 * gpsdate stays NULL until updateLocation runs, so the queries below use "not null" to pick
	 * out rows that have a fix.
	 */
	private static final String CREATE_LOCATION =
			"create table "+TABLE_LOCATION+" ("+KEY_ID+" integer primary key autoincrement," + KEY_BT_DATE+" integer not null,"
			+KEY_LATITUDE+" real, "+KEY_LONGITUDE+" real, "+KEY_ACCURACY+" real, "+KEY_ADDRESS+" text, "+KEY_GPS_DATE+" integer);";
	
	/**
	 * locid holds a location _id but declares no foreign key, which is why deleteLocation removes
	 * the matching photos itself.
	 */
	private static final String CREATE_PHOTO =
			"create table "+TABLE_PHOTO+" ("+KEY_ID+" integer primary key autoincrement," + KEY_LOCATIONID+" integer not null,"
			+KEY_PHOTONAME+" text, "+KEY_PHOTO_DATE+" integer);";		
	private static final String CREATE_INDEX1 =	
			"create index "+INDEX_PHOTOLOCID+" ON "+TABLE_PHOTO+"("+KEY_LOCATIONID+");";		
	private static final String CREATE_INDEX2 =	
			"create index "+INDEX_PHOTONAME+" ON "+TABLE_PHOTO+"("+KEY_PHOTONAME+");";		

	
	private static final String DATABASE_NAME = "parking.db";
	/**
	 * Raising this number makes onUpgrade run, and onUpgrade deletes all stored locations and
	 * photos.
	 */
	private static final int DATABASE_VERSION = 7;
	
	public LocationDBAdapter(Context ctx)
	{
		this.context = ctx;
		dbHelper = new LocationDBHelper(context, DATABASE_NAME,
				null,
				DATABASE_VERSION);
	}

	/**
	 * getWritableDatabase creates the tables or upgrades them on first use; returning this lets a
	 * caller chain the open onto the constructor.
	 */
	public LocationDBAdapter open() throws SQLException
	{
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	/**
	 * Works only after open(), since db is assigned there.
	 */
	public void close()
	{
		db.close();
	}

	public static class LocationDBHelper extends SQLiteOpenHelper
	{
		public LocationDBHelper(Context ctx, String name,
				SQLiteDatabase.CursorFactory cursor_factory, int db_version)
		{
			super(ctx, name, cursor_factory, db_version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_LOCATION);
			db.execSQL(CREATE_PHOTO);
			db.execSQL(CREATE_INDEX1);
			db.execSQL(CREATE_INDEX2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Every upgrade, whatever the old and new versions, drops all data and rebuilds the
			// schema from scratch.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_LOCATION);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_PHOTO);
			db.execSQL("DROP INDEX IF EXISTS "+INDEX_PHOTOLOCID);
			db.execSQL("DROP INDEX IF EXISTS "+INDEX_PHOTONAME);

			onCreate(db);
		}
	}
	
	/**
	 * Returns null when no row has this id. A row not yet updated has no coordinates, accuracy or
	 * address stored.
	 */
	public LocationInfo getLocationInfo(long rowID) throws SQLException
	{
		Cursor cursor =	db.query(true, TABLE_LOCATION,
				new String[] { KEY_ID, KEY_BT_DATE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY, KEY_ADDRESS, KEY_GPS_DATE },
				KEY_ID +"="+rowID, null, null, null, null, null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				int keyLatitude = cursor.getColumnIndex(KEY_LATITUDE);
				int keyLongitude = cursor.getColumnIndex(KEY_LONGITUDE);
				int keyAccuracy = cursor.getColumnIndex(KEY_ACCURACY);
				int keyAddress = cursor.getColumnIndex(KEY_ADDRESS);
				
				double latitude = cursor.getDouble(keyLatitude);
				double longitude = cursor.getDouble(keyLongitude);
				float accuracy =  cursor.getFloat(keyAccuracy);
				String address = cursor.getString(keyAddress);
				LocationInfo info = new LocationInfo(rowID, latitude, longitude, address, accuracy);
				cursor.close();
				return info;
			}	
			cursor.close();
		}
		return null;
	}
	
	// insert a new location, and returns the rowID of the latest inserted row
	public long addNewLocation() {
		// Milliseconds since the epoch, stored in the integer column btdate.
		Date cur = new Date();
		long millisec = cur.getTime();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BT_DATE, millisec);	
		//.insert(): 
		//        the row ID of the newly inserted row, or -1 if an error occurred
		return db.insert(TABLE_LOCATION, null, initialValues);
	}
	
	// update location
	public boolean updateLocation(long rowID, double latitude, double longitude, float accuracy, String address) {
		Date cur = new Date();
		long millisec = cur.getTime();
		
		ContentValues args = new ContentValues();
		args.put(KEY_LATITUDE, latitude);
		args.put(KEY_LONGITUDE, longitude);
		args.put(KEY_ACCURACY, accuracy);
		args.put(KEY_ADDRESS, address);
		args.put(KEY_GPS_DATE, millisec);
		// True when at least one row matched; rowID is written into the where clause as a literal
		// number.
		return db.update(TABLE_LOCATION, args, KEY_ID+"="+rowID, null) > 0;
	}
	
	// update location address
	public boolean updateLocationAddress(long rowID, String address) {
		
		ContentValues args = new ContentValues();
		args.put(KEY_ADDRESS, address);
		// Only the address changes; gpsdate keeps the value set by updateLocation.
		return db.update(TABLE_LOCATION, args, KEY_ID+"="+rowID, null) > 0;
	}
	
	
	// delete a location
	public boolean deleteLocation(long rowID) {
		// Both deletes always run. The result is true only if each removed something, so a
		// location with no photos returns false even though its row was deleted.
		boolean ret1 = (db.delete(TABLE_LOCATION, KEY_ID + "=" + rowID, null) > 0);
		boolean ret2 = (db.delete(TABLE_PHOTO, KEY_LOCATIONID + "=" + rowID, null) > 0);
		return (ret1 && ret2);
	}

	// delete all locations
	public boolean deleteAllLocation() {
		// Like deleteLocation, an empty photo table makes this return false even when locations
		// were removed.
		boolean ret1 = (db.delete(TABLE_LOCATION, null, null) > 0);
		boolean ret2 = (db.delete(TABLE_PHOTO, null, null) > 0);
		return (ret1 && ret2);
	}
	
	// return a cursor over all locations that have a GPS fix, newest first
	public Cursor getAllMap() {
		return db.query(TABLE_LOCATION, new String[] {
				KEY_ID, 
				KEY_BT_DATE, 
				KEY_LATITUDE,
				KEY_LONGITUDE,
				KEY_ACCURACY,
				KEY_ADDRESS,
				KEY_GPS_DATE }, 
				KEY_GPS_DATE+" not null",
				null, 
				null, 
				null, 
				KEY_BT_DATE+" desc");
	}
	
	public int getMapCount() {
		int x = 0; 
		// Uses the same gpsdate filter as getAllMap, so the count matches that cursor's size.
		Cursor cur = db.rawQuery("SELECT Count(*) FROM "+TABLE_LOCATION+" where "+KEY_GPS_DATE+" not null;", null);
		if (cur.moveToFirst()) x = cur.getInt(0);
		cur.close();
		return x;
	}
	
	public int getPhotoCount() {
		int x = 0; 
		// Counts all photo rows, including any whose location no longer exists.
		Cursor cur = db.rawQuery("SELECT Count(*) FROM "+TABLE_PHOTO+";", null);
		if (cur.moveToFirst()) x = cur.getInt(0);
		cur.close();
		return x;
	}
	
	public long addPhoto(long locID, String photoName) {
		Date cur = new Date();
		long millisec = cur.getTime();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LOCATIONID, locID);
		initialValues.put(KEY_PHOTONAME, photoName);
		initialValues.put(KEY_PHOTO_DATE, millisec);
		
		return db.insert(TABLE_PHOTO, null, initialValues);
	}
	
	// delete a photo
	public boolean deletePhoto(String photoName) {
		// Matches by exact name through a bound argument and reports whether any row went.
		return (db.delete(TABLE_PHOTO, KEY_PHOTONAME + "=?", new String[] { String.valueOf(photoName) }) > 0);
	}

	// get a location ID by photo name
	public long getLocationIDbyPhotoName(String photoName) throws SQLException
	{
		// -1 is returned when no photo has this name.
		long locid = -1;
		
		// If several rows share the name, the first row the cursor returns decides the id.
		Cursor cursor =	db.query(true, TABLE_PHOTO, new String[] { KEY_LOCATIONID }, KEY_PHOTONAME+"=?", new String[] { String.valueOf(photoName) }, null, null, null, null);
		if (cursor != null) {
			
			if(cursor.moveToFirst()) {
				locid = cursor.getLong(cursor.getColumnIndex(KEY_LOCATIONID));
			}
			
			cursor.close();
		}
		
		return locid;
	}
	
	// get a photo name by location ID
	public String getPhotoNamebyLocationID(long locID) throws SQLException
	{
		String photoName = null;
		
		// Sorting by photodate descending makes the first row the most recently added photo for
		// this location.
		Cursor cursor =	db.query(TABLE_PHOTO, new String[] { KEY_PHOTONAME }, KEY_LOCATIONID+"="+locID, null, null, null, KEY_PHOTO_DATE+" desc");
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				int keyIdx = cursor.getColumnIndex(KEY_PHOTONAME);
				photoName = cursor.getString(keyIdx);
			}	
			cursor.close();
		}
		return photoName;
	}
	
	// get a latest location ID
	public long getLatestLocationID() throws SQLException
	{
		long locid = -1;
		
		// With autoincrement ids the highest _id is the newest inserted row, whether or not it has
		// a fix yet.
		Cursor cursor =	db.query(TABLE_LOCATION, new String[] { KEY_ID }, null, null, null, null, KEY_ID+" desc");
		if (cursor != null) {
			
			if(cursor.moveToFirst()) {
				locid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
			}
			
			cursor.close();
		}
		
		return locid;
	}
	
	// get a latest map location ID
	public long getLatestMapLocationID() throws SQLException
	{
		long locid = -1;
		
		// Same as getLatestLocationID but limited to rows whose fix has been stored, so it can be
		// older than the newest row.
		Cursor cursor =	db.query(TABLE_LOCATION, new String[] { KEY_ID }, KEY_GPS_DATE+" not null", null, null, null, KEY_ID+" desc");
		if (cursor != null) {
			
			if(cursor.moveToFirst()) {
				locid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
			}
			
			cursor.close();
		}
		
		return locid;
	}
}
