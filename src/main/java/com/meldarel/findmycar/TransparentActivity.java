/*
 * Records a location entry each time the activity is launched, either manually or by an NDEF tag,
 * and optionally collects photos for the same entry. onCreate inserts a row through
 * LocationDBAdapter and then shows the camera dialog, requests one GPS fix, or both; a GPS fix
 * that does not arrive within 20 seconds is followed by a network request. A fix is written to the
 * row, and GetAddress resolves it to an address on a worker thread. onGetAddress then stores the
 * address and starts and binds LocationService with the row. Three waiting flags are shared across
 * dialogs, timeouts and callbacks, and tryFinish closes the activity only once all of them are
 * false. The cancel paths delete the row and reset the stored NFC time.
 */
package com.meldarel.findmycar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TransparentActivity extends Activity {
	
	private static final String TAG = TransparentActivity.class.getSimpleName();
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it is null before any
	 * binding, which the camera-cancel path relies on.
	 */
	protected LocationService locservice;
	
	private LocationManager mLocationManager = null;
	private NfcAdapter nfcAdapter;
	/**
	 * Each handler is created on first use inside its start method, so it stays null until then;
	 * hence the null checks before removeCallbacks in onDestroy and in the shared cancel
	 * listeners.
	 */
	private Handler mGPSHandler = null;
	private Handler mNetworkHandler = null;
	private Handler mCameraHandler = null;
	
	/**
	 * One progress dialog serves both the GPS and the network wait; null means none is showing.
	 */
	private ProgressDialog mPrgDialog = null;
	/**
	 * Non-null while the camera dialog is up. Its presence stops a progress dialog from being
	 * created, so the two dialogs never stack.
	 */
	private AlertDialog mAlert = null;
	
	private LocationListener gpsListener = null;
	private LocationListener networkListener = null;
	
	private Runnable gpstimeoutRunnable = null;
	private Runnable networktimeoutRunnable = null;
	private Runnable cameratimeoutRunnable = null;
	
	/**
	 * Row created in onCreate; onDestroy sets it to -1 so that an address arriving after the
	 * activity is gone is ignored by the check in onGetAddress.
	 */
	long curRowID;
	
	boolean mMethodGPS = false;
	boolean mMethodPhoto = false;
	boolean mWaitingCamera = false;
	boolean mWaitingGPS = false;
	boolean mWaitingNetwork = false;
	/**
	 * Ensures the sound plays at most once per instance, whether from onCreate or from onResume.
	 */
	boolean mSoundPlayed = false;
	/**
	 * Holds the result of bindService; it is cleared when the camera-cancel path unbinds.
	 */
	boolean serviceBound = false;
	
	private SharedPreferences syspref;
	private SharedPreferences.Editor sysprefedit;
	
	protected static final int PICK_CAMERA_REQUEST = 0;
	
	LocationDBAdapter locationDBAdapter;
	
	/**
	 * Path handed to the camera app for the current shot; it is rewritten before every launch and
	 * read back in onActivityResult.
	 */
	protected String mCurrentPhotoPath;
	protected static final String ALBUM = "FindMyCar";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// These flags let the activity show above the lock screen, dismiss the keyguard and turn
		// the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_transparent);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Preferences are shared across the methods below through one editor, and each write is
		// committed right away.
		syspref = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
		sysprefedit = syspref.edit();
		
		mMethodGPS = syspref.getBoolean("preference_method_gps", true);
		mMethodPhoto = syspref.getBoolean("preference_method_photo", true);
		
		Intent intent = getIntent();
		boolean manual = intent.getBooleanExtra("manual", false);
        String action = intent.getAction();
        
        // A manual launch clears the stored NFC time, while a tag launch stores the current time
        // in milliseconds and is then handled as manual.
        if (manual)	saveNFCTime(0);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
        	saveNFCTime(new Date().getTime());
        	manual = true;
        }    
        
        // A manual or tag launch forces location capture on. For example, with both preferences
        // false, a tag launch still sets mMethodGPS to true and the activity proceeds instead of
        // finishing.
        if (manual) mMethodGPS = true;
        
        // No wait flag is set yet, so tryFinish closes the activity at once.
        if (!mMethodGPS && !mMethodPhoto) {
        	tryFinish();
        }
        else {
        	initLocationListeners();
			playSound();
			mSoundPlayed = true;
			resetDate();
        	
			// The row is inserted before any dialog appears, so every cancel path can delete it by
			// curRowID. The adapter stays open until onDestroy.
			locationDBAdapter = new LocationDBAdapter(this);
			locationDBAdapter.open();
			curRowID = locationDBAdapter.addNewLocation();
			
        	try {
        		// The camera dialog is shown first so that mAlert is already set when
        		// startGPSReceiving checks it; in that case no progress dialog is created
        		// underneath.
        		if (mMethodPhoto) {
        			showCameraDialog();
        		}
        		if (mMethodGPS) {
        			if (!startGPSReceiving()) {
        				// GPS Setting 이 되어 있지 않을 경우, Network Provider 로부터 위치정보를 Request 한다.
        				// With that disabled too, nothing is awaited from a provider.
            			if (!startNetworkReceiving()) tryFinish();
        			}
        		}
        		
        	} catch (Exception e) {
        		
        	}
        }
	}

    /**
     * The incoming intent is not stored, so getIntent still returns the launching intent. A tag
     * delivered here by foreground dispatch therefore does not start another record.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // This method gets called, when a new Intent gets associated with the current activity instance.
        // Instead of creating a new activity, onNewIntent will be called.
        super.onNewIntent(intent);
    }

	@Override
	protected void onPause() {
		// Foreground dispatch has to be turned off before the activity leaves the foreground;
		// onResume turns it on again.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (nfcAdapter != null) {
			// The PendingIntent targets this same activity with SINGLE_TOP and CLEAR_TOP, so a
			// scanned tag reaches the running instance instead of stacking a new one.
			Intent nfcIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent
					.getActivity(this, 0, nfcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

			nfcAdapter.enableForegroundDispatch(
					this,
					pi,
					new IntentFilter[] { tagDetected }, null);
		}
		
		if (!mSoundPlayed) {
			playSound();
			mSoundPlayed = true;
		}
	}
	
	/**
	 * GPS 를 이용하여 위치정보를 요청한다.
	 * 20sec 동안의 Timeout 을 설정하여 위치정보 수신이 안될 경우 Network Provider 로부터 위치정보를 요청를 요청하도록 한다.  
	 */
	private boolean startGPSReceiving() {
		// Returns false without requesting anything when GPS is off, which leaves the fallback to
		// the caller.
		boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(gpsEnabled) {
			mWaitingGPS = true;
			
			// Callbacks are delivered on the calling thread's looper, which is the main thread
			// here. This lets the listeners touch the DB adapter and start the AsyncTask directly.
			Looper saveLooper = Looper.myLooper();
			mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, saveLooper);
			
			// While the camera dialog is up, the dialog's No handler or onActivityResult creates
			// the progress dialog later if the wait is still running.
			if (mAlert == null) {
				mPrgDialog = new ProgressDialog(this);
				mPrgDialog.setMessage(getResources().getString(R.string.receiving_location_info));
				mPrgDialog.setCancelable(true);
				// Cancelling abandons the whole record. Network cleanup is included because this
				// same dialog is kept when the timeout switches to the network provider.
				mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						mLocationManager.removeUpdates(gpsListener);
						mGPSHandler.removeCallbacks(gpstimeoutRunnable);
						mWaitingGPS = false;
						// after the GPS timeout this dialog stands for the network wait too
						mLocationManager.removeUpdates(networkListener);
						if (mNetworkHandler != null) mNetworkHandler.removeCallbacks(networktimeoutRunnable);
						mWaitingNetwork = false;
						
						locationDBAdapter.deleteLocation(curRowID);
						saveNFCTime(0);
						tryFinish();
					}
				});
				mPrgDialog.show();
			}
			
			// After 20000 ms with no fix, the GPS request is dropped and the network provider is
			// tried. If that provider is also off, startNetworkReceiving dismisses the dialog and
			// returns false, and tryFinish then runs.
			mGPSHandler = new Handler();
			gpstimeoutRunnable = new Runnable() {
				@Override
		        public void run() {
					mLocationManager.removeUpdates(gpsListener);
					mWaitingGPS = false;
					if (!startNetworkReceiving()) tryFinish();
				}
			};
			final long LOCATION_INTERVAL_TIMEOUT = 20000L;  // 위치 정보 timeout (milisecs).
			mGPSHandler.postDelayed(gpstimeoutRunnable, LOCATION_INTERVAL_TIMEOUT);
			return true;
		}
		else
			return false;
    }
	
	/**
	 * Network Provider 로부터 위치정보를 요청한다.
	 * 20sec 동안의 Timeout 을 설정하여 위치정보 수신이 안될 경우 요청을 종료한다.  
	 */
	private boolean startNetworkReceiving() {
		// Reached from onCreate when GPS is off, or from the GPS timeout. It returns false when
		// the network provider is also disabled.
		boolean networkEnabled = mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		if (networkEnabled)
		{
			mWaitingNetwork = true;

			Looper saveLooper = Looper.myLooper();
			mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener, saveLooper);

			// A dialog left over from the GPS wait is reused, so its cancel listener, which
			// already covers the network wait, stays in force.
			if ((mAlert == null) && (mPrgDialog == null)) {
				mPrgDialog = new ProgressDialog(this);
				mPrgDialog.setMessage(getResources().getString(R.string.receiving_location_info));
				mPrgDialog.setCancelable(true);
				mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						mLocationManager.removeUpdates(networkListener);
						mNetworkHandler.removeCallbacks(networktimeoutRunnable);
						mWaitingNetwork = false;
						
						locationDBAdapter.deleteLocation(curRowID);
						saveNFCTime(0);
						tryFinish();
					}
				});
				mPrgDialog.show();
			}

			// When this timeout fires, nothing further is tried. The request is removed and the
			// dialog is closed, while the row keeps whatever it holds and is not deleted.
			mNetworkHandler = new Handler();
			networktimeoutRunnable = new Runnable() {
				@Override
		        public void run() {
					mLocationManager.removeUpdates(networkListener);
					if (mPrgDialog != null) {
						mPrgDialog.dismiss();
						mPrgDialog = null;
					}
					mWaitingNetwork = false;
					tryFinish();
				}
			};
			final long LOCATION_INTERVAL_TIMEOUT = 20000L;  // 위치 정보 timeout (milisecs).
			mNetworkHandler.postDelayed(networktimeoutRunnable, LOCATION_INTERVAL_TIMEOUT);
			return true;
		}
		else
		{
			// Closes a dialog left from the GPS wait, so that the caller's tryFinish does not
			// leave it orphaned.
			if (mPrgDialog != null) {
				mPrgDialog.dismiss();
				mPrgDialog = null;
			}
			return false;
		}
    }
	
	private void showCameraDialog() {	
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(R.string.camera_dialog_text)
        .setTitle(R.string.camera_dialog_title)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// mWaitingCamera stays true while the camera app runs, which keeps the
                	// activity alive until onActivityResult clears it.
                	mCameraHandler.removeCallbacks(cameratimeoutRunnable);
                    mAlert = null;
                	dialog.dismiss();
                	
                	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	        // Create the File where the photo should go
            	        File f = null;
            			try {
            				f = createImageFile();
            				mCurrentPhotoPath = f.getAbsolutePath();
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	            	        startActivityForResult(takePictureIntent, PICK_CAMERA_REQUEST);
            	        } catch (IOException e) {
            				e.printStackTrace();
            			}
                }
        })

        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            // Declining ends only the camera wait. If a provider wait remains, a progress dialog
            // is shown whose cancel listener matches the active provider, and tryFinish closes the
            // activity only when no wait is left.
            public void onClick(DialogInterface dialog, int id) {
            	mCameraHandler.removeCallbacks(cameratimeoutRunnable);
            	mAlert = null;
            	dialog.dismiss();
            	mWaitingCamera = false;
            	
				if (mWaitingGPS || mWaitingNetwork) {					
                	if (mPrgDialog == null) {
                		mPrgDialog = new ProgressDialog(TransparentActivity.this);
                		mPrgDialog.setMessage(getResources().getString(R.string.receiving_location_info));
                		mPrgDialog.setCancelable(true);
                		
                		if (mWaitingGPS) {
	                		mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        					public void onCancel(DialogInterface dialog) {
	        						mLocationManager.removeUpdates(gpsListener);
	        						mGPSHandler.removeCallbacks(gpstimeoutRunnable);
	        						mWaitingGPS = false;
	        						// after the GPS timeout this dialog stands for the network wait too
	        						mLocationManager.removeUpdates(networkListener);
	        						if (mNetworkHandler != null) mNetworkHandler.removeCallbacks(networktimeoutRunnable);
	        						mWaitingNetwork = false;
	
	        						locationDBAdapter.deleteLocation(curRowID);
	        						saveNFCTime(0);
	        						tryFinish();
	        					}
							});
                		}
                		else if (mWaitingNetwork) {
	                		mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        					public void onCancel(DialogInterface dialog) {
	        						mLocationManager.removeUpdates(networkListener);
	        						mNetworkHandler.removeCallbacks(networktimeoutRunnable);
	        						mWaitingNetwork = false;
	
	        						locationDBAdapter.deleteLocation(curRowID);
	        						saveNFCTime(0);
	        						tryFinish();
	        					}
							});
                		}
                		mPrgDialog.show();
                	}
            	}
				tryFinish();        	
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

			// Cancelling the camera dialog, for example with back, abandons the record entirely:
			// it stops any provider wait, deletes the row and clears the NFC time.
			public void onCancel(DialogInterface dialog) {
				mCameraHandler.removeCallbacks(cameratimeoutRunnable);
				mAlert = null;
            	mWaitingCamera = false;

            	if (mWaitingGPS) {
            		mLocationManager.removeUpdates(gpsListener);
            		mGPSHandler.removeCallbacks(gpstimeoutRunnable);
            		mWaitingGPS = false;
            	}
            	else if (mWaitingNetwork) {
            		mLocationManager.removeUpdates(networkListener);
            		mNetworkHandler.removeCallbacks(networktimeoutRunnable);
            		mWaitingNetwork = false;
            	}
				
            	locationDBAdapter.deleteLocation(curRowID);
            	saveNFCTime(0);

        		// serviceRowID stays -1 when no service is connected. The service is stopped only
        		// when the connected service reports this activity's row.
        		long serviceRowID = -1;
            	if (locservice != null) serviceRowID = locservice.getRowID();
            	if (serviceRowID == curRowID) {
            		// serviceBound is cleared right after unbinding so that onDestroy does not
            		// unbind a second time.
            		unbindService(mConnection);
            		serviceBound = false;
					Intent intent = new Intent(TransparentActivity.this, LocationService.class);
					stopService(intent);
            	}
            	
				tryFinish();        	
			}
		});
            	
        mAlert = alt_bld.create();
        mAlert.show();
        mWaitingCamera = true;
 
		// After 60000 ms the dialog is dismissed, not cancelled, so its cancel listener does not
		// run and the row is kept.
		mCameraHandler = new Handler();
		cameratimeoutRunnable = new Runnable() {
			@Override
	        public void run() {
				mAlert.dismiss();
            	mWaitingCamera = false;
				tryFinish();				
			}
		};
		final long CAMERA_DIALOG_TIMEOUT = 60000L;  // 카메라 다이얼로그 timeout (milisecs).
		mCameraHandler.postDelayed(cameratimeoutRunnable, CAMERA_DIALOG_TIMEOUT);
    }
	
	/**
	 * Resolves the ALBUM folder under the public Pictures directory and creates it if needed;
	 * mkdirs returning false for an existing folder is harmless here.
	 */
	public File getAlbumDir() {
	    File storageDir = new File(Environment.getExternalStoragePublicDirectory(
		    	      Environment.DIRECTORY_PICTURES), ALBUM);
	    	  storageDir.mkdirs();
	    return storageDir;
	}
	
	/**
	 * Only builds a path and does not create the file; the camera app writes to it. The name has
	 * second resolution, IMG_ followed by the yyyyMMdd_HHmmss stamp and .jpg.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;

		File image = new File(getAlbumDir() + "/", imageFileName + ".jpg");
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Asks the media scanner to index the new photo so that it appears in the gallery.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	File f = new File(mCurrentPhotoPath);
    	Uri contentUri = Uri.fromFile(f);
    	mediaScanIntent.setData(contentUri);
    	sendBroadcast(mediaScanIntent);
	}	

	/**
	 * The player releases itself when playback completes, so no reference to it is kept.
	 */
	private void playSound() {
        MediaPlayer audio_play = MediaPlayer.create(this, R.raw.line);
        audio_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	public void onCompletion(MediaPlayer mp) {
        		mp.release();
        	}
        });
        audio_play.start();
	}

	/**
	 * Stores the start time of this record as the last date and clears the photo date, which
	 * onActivityResult fills in once a photo is taken.
	 */
	private void resetDate() {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
	    Date cur = new Date();
	    String datetime = formatter.format(cur);
	    sysprefedit.putString("preference_last_date", datetime);
	    sysprefedit.putString("preference_date_photo", "");
	    sysprefedit.commit();
	}
	
	/**
	 * Both listeners act the same way: a fix writes latitude, longitude and accuracy to curRowID,
	 * then resolves the address off the main thread. Each is registered with requestSingleUpdate,
	 * so it gets at most one fix per request.
	 */
	private void initLocationListeners() {
		gpsListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
				case  LocationProvider.OUT_OF_SERVICE : 
					break;
				case  LocationProvider.TEMPORARILY_UNAVAILABLE : 
					break;
				case  LocationProvider.AVAILABLE : 
					break;
				default : 
				}
			}
		
			// 위치정보가 수신되면 호출
			public void onLocationChanged(Location location) {
				
				// The address lookup runs in the background; its result returns through
				// onGetAddress, which ends the wait.
				LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
				
				locationDBAdapter.updateLocation(curRowID, location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);
				new GetAddress().execute(latlng);
			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}
		};
		
		networkListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
				case  LocationProvider.OUT_OF_SERVICE : 
					break;
				case  LocationProvider.TEMPORARILY_UNAVAILABLE : 
					break;
				case  LocationProvider.AVAILABLE : 
					break;
				default : 
				}
			}
		
			// 위치정보가 수신되면 호출
			public void onLocationChanged(Location location) {
				
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				
			    locationDBAdapter.updateLocation(curRowID, location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);
			    new GetAddress().execute(latLng);
		    }
			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}
		};

	}
	
    /**
     * A successful shot is recorded and the camera is launched again at once, so the user can take
     * several photos in a row. The loop ends when the camera returns any result other than OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
		    switch (requestCode)
		    {
		        case PICK_CAMERA_REQUEST :                                     
		            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
				    Date cur = new Date();
				    String datetime = formatter.format(cur);
		    	    sysprefedit.putString("preference_date_photo", datetime);
				    sysprefedit.commit();
		    	    
		            // Only the file name is stored on the row; the folder is always getAlbumDir.
		            File fp = new File(mCurrentPhotoPath);
		            String photoName = fp.getName();
					locationDBAdapter.addPhoto(curRowID, photoName);

	        		galleryAddPic();
		    	    
		    	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	        // Create the File where the photo should go
		    	        File f = null;
		    			try {
			    	        f = createImageFile();
		    				mCurrentPhotoPath = f.getAbsolutePath();
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		    	             startActivityForResult(takePictureIntent, PICK_CAMERA_REQUEST);
		    	        } catch (IOException e) {
		    				e.printStackTrace();
		    			}
		    	    
		    	    break;
		    }
        } else {
        	// Any non-OK result ends the camera wait, whatever its request code.
        	mWaitingCamera = false;
        	// The file and media entry made for the cancelled shot hold no photo.
        	new File(mCurrentPhotoPath).delete();
        	getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        			MediaStore.Images.Media.DATA + "=?", new String[] { mCurrentPhotoPath });
        	
        	// Cancel....
            if ((mWaitingGPS || mWaitingNetwork) && (mAlert == null)) {
				if (mPrgDialog == null) {
					mPrgDialog = new ProgressDialog(this);
					mPrgDialog.setMessage(getResources().getString(R.string.receiving_location_info));
					mPrgDialog.setCancelable(true);

					if (mWaitingGPS) {
						mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mLocationManager.removeUpdates(gpsListener);
								mGPSHandler.removeCallbacks(gpstimeoutRunnable);
								mWaitingGPS = false;
								// after the GPS timeout this dialog stands for the network wait too
								mLocationManager.removeUpdates(networkListener);
								if (mNetworkHandler != null) mNetworkHandler.removeCallbacks(networktimeoutRunnable);
								mWaitingNetwork = false;

								locationDBAdapter.deleteLocation(curRowID);
								saveNFCTime(0);
								tryFinish();
							}
						});
					}
					else if (mWaitingNetwork) {
						mPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mLocationManager.removeUpdates(networkListener);
								mNetworkHandler.removeCallbacks(networktimeoutRunnable);
								mWaitingNetwork = false;

								locationDBAdapter.deleteLocation(curRowID);
								saveNFCTime(0);
								tryFinish();
							}
						});
					}
					mPrgDialog.show();
				}
			}
			tryFinish();					
        }
    }
    
	@Override
	protected void onDestroy() {
			
		if (locationDBAdapter != null) locationDBAdapter.close();
		// The -1 value makes an address callback that arrives after this point skip its work.
		curRowID = -1;
		// Pending location requests and timeouts end with the activity.
		if (gpsListener != null) {
			mLocationManager.removeUpdates(gpsListener);
			mLocationManager.removeUpdates(networkListener);
		}
		if (mGPSHandler != null) mGPSHandler.removeCallbacks(gpstimeoutRunnable);
		if (mNetworkHandler != null) mNetworkHandler.removeCallbacks(networktimeoutRunnable);
		if (mCameraHandler != null) mCameraHandler.removeCallbacks(cameratimeoutRunnable);
			
		// Unbinds only when a binding is held, so that unbindService is not called for a
		// connection never bound. The binding is held from bindService on, connected or not.
		if (serviceBound) unbindService(mConnection);
			
		super.onDestroy();
	}
	
	/**
	 * This is the exit point for every flow. For example, with photo and GPS both enabled, an
	 * address that arrives while the camera app is open leaves mWaitingCamera true, so the
	 * activity stays until the camera returns a non-OK result.
	 */
	private void tryFinish() {
		if (!mWaitingGPS && !mWaitingNetwork && !mWaitingCamera) {
			finish();
		}
	}

	public void onGetAddress(String strAddress) {
		
		// A negative row marks a destroyed activity, in which case the address is dropped.
		if (curRowID >= 0) {
			locationDBAdapter.updateLocationAddress(curRowID, strAddress);
			
			// 위치정보 수신 시 차량 위치 안내 메시지를 표시할 수 있도록 한다.
				if (mWaitingGPS) {
					mGPSHandler.removeCallbacks(gpstimeoutRunnable);
					mWaitingGPS = false;
				}
				else if (mWaitingNetwork) {
					mNetworkHandler.removeCallbacks(networktimeoutRunnable);
					mWaitingNetwork = false;					
				}
				
				if (mPrgDialog != null) {
					mPrgDialog.dismiss();
					mPrgDialog = null;
				}
				
				Toast.makeText(this, 
					getResources().getString(R.string.received_location_info), Toast.LENGTH_SHORT).show();
	
				// The service receives a snapshot of the row, which now holds both coordinates and
				// address.
				LocationInfo locInfo = locationDBAdapter.getLocationInfo(curRowID);
				Intent intent = new Intent(TransparentActivity.this, LocationService.class);
				intent.putExtra("locinfo", locInfo);
				
				startService(intent);			
				// Binding with flags 0 does not create the service, so the activity binds only
				// once the running-services list shows it.
				if (isServiceRunning()) {
					// Service 가 가동되면 다시 Bind 한다.
					Intent sintent = new Intent(TransparentActivity.this, LocationService.class);
					serviceBound = bindService(sintent, mConnection, 0);
				}
				tryFinish();
		}
	}

	/**
	 * The lookup runs on a worker thread; onPostExecute returns to the main thread, where
	 * onGetAddress may touch dialogs and the database. Only the first LatLng is used.
	 */
	private class GetAddress extends AsyncTask<LatLng, Integer, String> {
        protected String doInBackground(LatLng... args) {
        	String strAddress = Utils.getAddressFromLatLng(args[0], TransparentActivity.this);
        	
        	return strAddress; 
        }
        protected void onPostExecute(String strAddress) {
        	onGetAddress(strAddress);
        }
	}
	
	/**
	 * Binding gives access to the service, through which the camera-cancel path can compare its
	 * row with curRowID.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
		    locservice = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			locservice = null;
		}
	};
	
	/**
	 * Scans every running service and returns true if any has this exact class name, so the string
	 * has to match LocationService's full name.
	 */
	public boolean isServiceRunning() {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

			if (runningServiceInfo.service.getClassName().equals("com.meldarel.findmycar.LocationService")) {
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}
	
	/**
	 * A value of 0 means no tag time is recorded; commit writes the change synchronously.
	 */
	private void saveNFCTime(long millisec) {
		sysprefedit.putLong("preference_date_nfc", millisec);
		sysprefedit.commit();
	}
}
