package com.meldarel.findmycar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

public class LocationService extends Service {
	
	public String TAG = this.getClass().getSimpleName();
	
	protected static final int HANDLER_MSG_STOP =			0x00;
	
	private final IBinder mBinder = new LocalBinder();

	private LocationManager mLocationManager;

	private LocationListener networkListener;
	private LocationListener gpsListener;
	
	private LocationInfo locInfo;

	private LocationDBAdapter locationDBAdapter;

	public class LocalBinder extends Binder {
		LocationService getService() {
			return LocationService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		locationDBAdapter = new LocationDBAdapter(this);
		locationDBAdapter.open();
		
		// Acquire a reference to the system Location Manager
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// init location listeners
		initLocationListeners();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStartCommand("+intent+", "+flags+", "+startId);
		locInfo = (LocationInfo)intent.getSerializableExtra("locinfo");

		// Stop the service after 5 minutes at the latest
		mHandler.removeMessages(HANDLER_MSG_STOP);
		// The stop message is cleared first, so each start command restarts the full timeout.
		mHandler.sendEmptyMessageDelayed(HANDLER_MSG_STOP, 5 * 60 * 1000);
		
		// Register the listener with the Location Manager to receive location
		// updates
		mLocationManager.removeUpdates(gpsListener);
		// Clears earlier registrations so each listener is registered once and compares against
		// the locInfo from this start.
		mLocationManager.removeUpdates(networkListener);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 1, gpsListener);
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 1000, 1, networkListener);
		
		// If the process is killed, the service is not restarted, so onStartCommand never runs
		// with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		mLocationManager.removeUpdates(gpsListener);
		mLocationManager.removeUpdates(networkListener);
		locationDBAdapter.close();
		gpsListener = null;
		networkListener = null;
		mLocationManager = null;
		locationDBAdapter = null;
		locInfo = null;
		super.onDestroy();
	}
	
	public long getRowID() {
		return locInfo.rowID;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "onBind()");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent arg0) {
		Log.d(TAG, "onUnbind()");
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onRebind(Intent arg0) {
		Log.d(TAG, "onRebind()");
	}

	private void initLocationListeners() {

		gpsListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				Log.d(TAG, "gps onLocationChanged() "+location.getAccuracy());
				
				// Accept only a more accurate fix that lies within the current accuracy radius
				if (location.getAccuracy() < locInfo.accuracy) {
					float[]  resultsArray = new float[1];
					Location.distanceBetween(locInfo.latitude, locInfo.longitude, location.getLatitude(), location.getLongitude(), resultsArray);
					if (resultsArray[0] < locInfo.accuracy) {
						locInfo.latitude = location.getLatitude();
						locInfo.longitude = location.getLongitude();
						locInfo.accuracy = location.getAccuracy();
						
    					// A null address clears the stored address until the GetAddress lookup for
    					// this fix completes.
    					locationDBAdapter.updateLocation(locInfo.rowID, location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);
    					
						LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
						// Each accepted fix starts its own lookup; only the one for the fix that
						// locInfo still holds is written to the row.
						new GetAddress().execute(loc);
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:

					break;
				case LocationProvider.AVAILABLE:

					break;
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		networkListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				Log.d(TAG, "net onLocationChanged() "+location.getAccuracy());

				// Accept only a more accurate fix that lies within the current accuracy radius
				if (location.getAccuracy() < locInfo.accuracy) {
					float[]  resultsArray = new float[1];
					Location.distanceBetween(locInfo.latitude, locInfo.longitude, location.getLatitude(), location.getLongitude(), resultsArray);
					if (resultsArray[0] < locInfo.accuracy) {
						locInfo.latitude = location.getLatitude();
						locInfo.longitude = location.getLongitude();
						locInfo.accuracy = location.getAccuracy();
						
    					locationDBAdapter.updateLocation(locInfo.rowID, location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);

						LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
						new GetAddress().execute(loc);
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:

					break;
				case LocationProvider.AVAILABLE:

					break;
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	// Looks up the address of a location in the background
	private class GetAddress extends  AsyncTask<LatLng, Integer, String> {
		
		private LatLng latLng;

		protected String doInBackground(LatLng... args) {
			latLng = args[0];
			String strAddress =  Utils.getAddressFromLatLng(args[0], getApplicationContext());
			
			return strAddress;
		}
		

		protected void onPostExecute(String strAddress) {
			// Runs on the main thread, so onGetAddress changes locInfo on the same thread as the
			// listeners and the stop handler. A lookup for an earlier fix, or for the row of an
			// earlier start, is dropped.
			if (locInfo != null && locInfo.latitude == latLng.latitude && locInfo.longitude == latLng.longitude)
				LocationService.this.onGetAddress(strAddress);
		}
	}

	public void onGetAddress(String strAddress) {
		// The service may already be destroyed when a lookup finishes
		if (locInfo != null && locInfo.rowID >= 0) {
			
			// Update to database
			locationDBAdapter.updateLocationAddress(locInfo.rowID, strAddress);
			
			// Popup
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.received_location_info), Toast.LENGTH_SHORT).show();

			// Notify listeners
			Log.d(TAG, "locInfo.accuracy = "+locInfo.accuracy);
			// Receivers use the "rowid" extra to reload that location from the database.
			Intent uIntent = new Intent("com.meldarel.findmycar.LOCATION_UPDATED");
			uIntent.putExtra("rowid", locInfo.rowID);
			sendBroadcast(uIntent);
			
			// Stop Service if the location is accurate enough already.
			if (locInfo.accuracy <= 20.0f) {
				mHandler.removeMessages(HANDLER_MSG_STOP);
				stopSelf();
			}
		}
	}
		
	/**
	 * Bound to the main looper, so the delayed stop runs on the same thread as the location
	 * callbacks.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch(msg.what){
				case HANDLER_MSG_STOP:
					stopSelf();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};
	
}
