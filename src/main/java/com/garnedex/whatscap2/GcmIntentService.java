/*
 * Handles incoming cloud messages on the IntentService worker thread. onHandleIntent gets the
 * message type from GoogleCloudMessaging. For ordinary messages it reads the ttl, msg and payload
 * extras, takes act, id and sound from the payload, and calls showNotification. showNotification
 * posts a notification whose tap opens GCMDialog, passing these values and the notification id. It
 * then advances a static id counter that cycles from 3000 to 3999. onHandleIntent ends by
 * releasing the wake lock taken by the broadcast receiver.
 */
package com.garnedex.whatscap2;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class of Google Cloud Messaging Service
 */
public class GcmIntentService extends IntentService {
	
	/**
	 * The counter is static so it carries across intents while the process lives. Each message
	 * gets its own id, so earlier notifications are not replaced.
	 */
	private static int notiId = 3000;
	
	protected Handler _Handler = new Handler();
	
	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super("WHATSCAP");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		Bundle extras = intent.getExtras();
		// The type separates ordinary messages from send errors and deleted-message notices. Only
		// ordinary messages produce a notification.
		String messageType = gcm.getMessageType(intent);
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "GCM messageType: " + messageType);
		}
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// GCM Error
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// GCM Delete
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
			}
			if (extras != null) {
				if (_AbstractResourceTaker.ISDEBUG) {
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
						Set<String> keyset = extras.keySet();
						Iterator<String> itKey = keyset.iterator();
						while (itKey.hasNext()) {
							if (ResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "GCM Message Key: " + itKey.next());
							}
						}
						if (ResourceTaker.ISDEBUG) {
							Log.d(this.getClass().getName(), "GCM Message value(ttl): " + extras.getString("ttl"));
						}

						if (ResourceTaker.ISDEBUG) {
							Log.d(this.getClass().getName(), "GCM Message value(msg): " + extras.getString("msg"));
						}
						if (ResourceTaker.ISDEBUG) {
							Log.d(this.getClass().getName(), "GCM Message value(payload): " + extras.getString("payload"));
						}
					}
				}
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					String strTitle = null;
					String strMsg = null;
					String strAction = null;
					String strActionName = null;
					String strActionTarget = null;
					String strActionValue = null;
					String strPayload = null;

					// Set to true only when the payload has a sound entry that is non-blank after
					// trimming, e.g. "sound=1".
					Boolean bnSound = false;
					
					strTitle = extras.getString("ttl");
					strMsg = extras.getString("msg");
					
					
					strPayload = extras.getString("payload");
					
					// The app name replaces a missing title, so showNotification never gets a null
					// title.
					if (strTitle == null) {
						strTitle = this.getResources().getString(R.string.app_name);
					}

					// The payload is ";"-separated key=value pairs. For example,
					// "act=cat;id=12;sound=1" gives action cat, value 12 and sound on. Without a
					// payload the action stays null and GCMDialog uses its own default.
					if (strPayload != null) {
						Map mpPayload = text2Map(strPayload, "=", ";");
						strAction = (String)mpPayload.get("act");
						strActionValue = (String)mpPayload.get("id");
						
						if (stringRepure((String) mpPayload.get("sound")) != null) {
							bnSound = true;
						}
						
					}
					// The action name and target are never set here, so showNotification leaves
					// those extras out.
					showNotification(this, strTitle, strMsg, bnSound, 
							strAction, strActionName, strActionTarget, strActionValue);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Builds the GCMDialog intent and wraps it in a PendingIntent. It then posts the notification
	 * under the current notiId and advances the counter.
	 */
	private void showNotification(Context ctx, 
								String title, 
								String msg, 
								Boolean bnSound, 
								String strAction,
								String strActionName,
								String strActionTarget,
								String strActionValue) {
		NotificationManager mNM = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, GCMDialog.class);
		// The dialog gets this id back, so its buttons can cancel this exact notification.
		intent.putExtra(GCMDialog.EXTRA_NOTIFI, notiId);
		intent.putExtra(GCMDialog.EXTRA_TITLE, title);
		intent.putExtra(GCMDialog.EXTRA_DESCRIPTION, msg);
		// Null values are left out, so GCMDialog keeps its own defaults for them.
		if (strAction != null) {
			intent.putExtra(GCMDialog.EXTRA_ACTION, strAction);
		}
		if (strActionName != null) {
			intent.putExtra(GCMDialog.EXTRA_ACTIONNAME, strActionName);
		}
		if (strActionTarget != null) {
			intent.putExtra(GCMDialog.EXTRA_ACTIONTARGET, strActionTarget);
		}
		if (strActionValue != null) {
			intent.putExtra(GCMDialog.EXTRA_ACTIONVALUE, strActionValue);
		}
		// A unique action per call makes each intent distinct under Intent.filterEquals. Without
		// it, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's
		// PendingIntent.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "GCM noti title:"+title);
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "GCM noti msg:"+msg);
		PendingIntent contentIntent =
				PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Android 8 and later show a notification only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mNM.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		
		// The channel id "push" must match the channel created just above. Recreating an existing
		// channel only updates its name and description.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push");
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		// BigTextStyle shows the whole message when the notification is expanded, not only one
		// line.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		builder.setContentIntent(contentIntent);
		
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "notiId: " + notiId);
		mNM.notify(notiId, builder.build());
		
		// The counter wraps from 3999 back to 3000, so after 1000 messages new ones reuse ids and
		// replace the oldest notifications.
		notiId ++;
		if (notiId >= 4000) {
			notiId = 3000;
		}
	}
	
    /**
     * Returns the trimmed input, or null when it is null or blank. Here it decides whether sound
     * is on.
     */
    public static String stringRepure(String inpStr) {
    	String result = null;
		try {
			String s = stringClean(inpStr);
			if (!s.equals("") || s.equalsIgnoreCase("null")) {
				result = s;
			}
		}
		catch (Exception e) {}
    	return result;
    }

    /**
     * Trims the input. Empty or null input gives "", because result is set to "" before the
     * throwing call.
     */
    public static String stringRefill(String inpStr) {
    	String result = null;
		try {
			result = "";
			if (!inpStr.equals("") || inpStr.equalsIgnoreCase("null")) {
				result = stringClean(inpStr);
			}
		}
		catch (Exception e) {}
    	return result;
    }
    
    public static String stringClean(String inpStr) {
    	return inpStr.trim();
    }
    
    /**
     * Parses breakDelim-separated key=value entries into a map with trimmed keys and values. Null
     * delimiters default to ";" and "="; both act as regular expressions. Example: "act=tag;id=5"
     * gives act→tag and id→5. An entry without "=" goes under "default" plus its index.
     */
    public static Map text2Map(String text, String equalDelim, String breakDelim) {
    	Map result = null;
    	if (text == null) {
    		result = new HashMap();
    	}
    	else if (text.equals("")) {
    		result = new HashMap();
    	}
    	else {
    		if (breakDelim == null) {
    			breakDelim = ";";
    		}
    		if (equalDelim == null) {
    			equalDelim = "=";
    		}
    		result = new HashMap();
    		String[] arrayText = text.split(breakDelim);
    		for (int i = 0; i < arrayText.length; i++) {
    			String[] field = arrayText[i].split(equalDelim);
    			if (field.length == 2) {
    				String key = stringRefill(field[0]);
    				String value = stringRefill(field[1]);
    				result.put(key, value);
    			}
    			else if (field.length > 2) {
    				String key = stringRefill(field[0]);
    				String value = field[1];
    				for (int j = 2; j < field.length; j++) {
    					value += equalDelim + field[j];
    				}
    				value = stringRefill(value);
    				result.put(key, value);
    			}
    			else {
    				result.put("default" + i, arrayText[i]);
    			}
    		}
    	}
    	return result;
    }

}
