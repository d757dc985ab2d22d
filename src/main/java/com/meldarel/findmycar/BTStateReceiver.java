/*
 * Reacts to headset-profile connection broadcasts by saving the latest connected or disconnected
 * state in shared preferences. On a disconnect that follows a connection, it opens
 * TransparentActivity, unless an NFC time was saved under five minutes ago. The stored state is
 * read before it is overwritten, so each disconnect is compared with the state from the previous
 * broadcast.
 */
package com.meldarel.findmycar;

import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

public class BTStateReceiver extends BroadcastReceiver {

	private static final String TAG = "BTStateReceiver";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		if (intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
			
			// A missing EXTRA_STATE yields -1, which matches neither branch below, so such
			// broadcasts, like connecting states, change nothing.
			int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			
			if(status == BluetoothProfile.STATE_DISCONNECTED){
				
				SharedPreferences syspref = ctx.getSharedPreferences(Constants.SYS_PREF, Context.MODE_PRIVATE);
	            
	            // With no stored state, a first disconnect still counts as coming from connected.
	            int iLastState = syspref.getInt(Constants.PREFERENCE_LAST_STATE, BluetoothProfile.STATE_CONNECTED);
	            if(iLastState == BluetoothProfile.STATE_CONNECTED){//last state-connected
	            	long NFCmillisec = syspref.getLong(Constants.PREFERENCE_DATE_NFC, 0);
	            	Date cur = new Date();
	            	
	            	// A missing NFC timestamp reads as 0, so the check always passes.
	            	if((cur.getTime() - NFCmillisec) > 5*60*1000){//more than 5 min
	            		
	    	            Intent popupIntent = new Intent(ctx,TransparentActivity.class);
	    			    // FLAG_ONE_SHOT lets this PendingIntent be sent once; send() throws if it
	    			    // was cancelled, and the catch below only logs that.
	    			    PendingIntent pi = PendingIntent.getActivity(ctx,  0, popupIntent,PendingIntent.FLAG_ONE_SHOT);
	    			    
	    			    try{
	    			    	pi.send();
	    			    }
	    			    catch(Exception ee){
	    			    	ee.printStackTrace();
	    			    }
	    			    
	            	}
	            }
				// Written after the check above so that the comparison used the previous state;
				// commit writes synchronously before onReceive returns.
				SharedPreferences.Editor sysprefedit = syspref.edit();
				sysprefedit.putInt(Constants.PREFERENCE_LAST_STATE, status);
				sysprefedit.commit();
				
				
			}
			else if(status == BluetoothProfile.STATE_CONNECTED){
				
				SharedPreferences syspref = ctx.getSharedPreferences(Constants.SYS_PREF, Context.MODE_PRIVATE);
				SharedPreferences.Editor sysprefedit = syspref.edit();
				sysprefedit.putInt(Constants.PREFERENCE_LAST_STATE, status);
				sysprefedit.commit();
			}
		}
	}
	
}
