package com.solsatra.android.GAND.GloftMPL3;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Sends the activity to the background while the phone rings, and restarts through Start after a
 * call that rang while the screen had focus.
 */
class CallStateListener extends PhoneStateListener
{
	final IGPActivity activity;
 
	CallStateListener(IGPActivity activity)
	{
		this.activity = activity;
	}
 
	public void onCallStateChanged(int state, String incomingNumber)
	{
		switch (state)
		{
			case TelephonyManager.CALL_STATE_RINGING:
	            String s = "Ringing (" + incomingNumber + ")";
	            // Remembers whether the screen was in front so the return to idle knows to
	            // relaunch.
	            IGPActivity.wasRinging = IGPActivity.hasFocus;
	            activity.moveTaskToBack(true);
				break;
	        case TelephonyManager.CALL_STATE_IDLE:
	            // Relaunch the game a few seconds after a call that interrupted it ends.
	            if (IGPActivity.wasRinging)
	            {
	                IGPActivity.wasRinging = false;
	            	// callState still holds the previous state here, because it is updated only
	            	// after the switch.
	            	if (IGPActivity.callState == TelephonyManager.CALL_STATE_OFFHOOK || IGPActivity.callState == TelephonyManager.CALL_STATE_RINGING)
	                {	            			
		            	try
		            	{
		            		// Sleeps for three seconds on the thread delivering the callback.
		            		Thread.sleep(3000);
		            	}
		            	catch (Exception e)
		            	{
		            	}
		            	
		        		Intent intent = new Intent(activity, Start.class);
		        		activity.startActivity(intent);
	                }
	            }
	            break;
		}
		
		IGPActivity.callState = state;
		
		super.onCallStateChanged(state, incomingNumber);
	}
}
