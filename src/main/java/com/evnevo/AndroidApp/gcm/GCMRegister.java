/*
 * Keeps this device's GCM registration id in shared preferences and reports it to a server at
 * regUrl. checkGCMRegId asks getGCMRegisterId for the saved id, which counts as absent once the
 * app version has risen or the three-day expiry has passed. An absent id leads to registerGCM,
 * which gets a new id on a background task. A present id is resent through callRegisterPush. The
 * id, expiry and version are saved only after a fresh registration is reported without error, and
 * request failures clear the saved id so the next check registers again.
 */
package com.evnevo.AndroidApp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class GCMRegister implements _InterfaceGCMRegister{
	/**
	 * Shared by every getInstance call, so only the arguments of the first call are used; later
	 * arguments are ignored.
	 */
	static GCMRegister _self;
	
	String senderId;
	String tokenBase;
	String regUrl;
	
	Context ctx;
	_AbstractResourceTaker rt;
	
	GoogleCloudMessaging gcm;
	
	public GCMRegister(Context ctx, _AbstractResourceTaker rt, String strGCMSenderId, String strTokenBase, String strRegUrl) {
		this.ctx = ctx;
		this.rt = rt;
		senderId = strGCMSenderId;
		tokenBase = strTokenBase;
		regUrl = strRegUrl;
		
		gcm = this.getGoogleCloudMessaging(ctx);
		gcmsetting = ctx.getSharedPreferences("PREFS_GCMSETTING_NAME",0);
	}
	
	public static GCMRegister getInstance(Context ctx, _AbstractResourceTaker rt, String strGCMSenderId, String strTokenBase, String strRegUrl) {
		if (_self == null)
			_self = new GCMRegister(ctx, rt, strGCMSenderId, strTokenBase, strRegUrl);
		return _self;
	}
	
	public void checkGCMRegId() {
		String strGCMRegId = getGCMRegisterId();
		
		if (_AbstractResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "GCM strGCMRegId got in pref: " + strGCMRegId);
        }
		
		// An empty id means none was saved or it is stale, so a new one is requested; otherwise
		// the saved id is only reported again, with isUpdate false so preferences stay unchanged.
		if (strGCMRegId.equals("")) {
			registerGCM(ctx);
		} else {
			// Runs in the background because callRegisterPush does network work.
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					callRegisterPush(strGCMRegId, false);
					return null;
				}
			}.execute(null, null, null);
		}
	}
	
	@Override
	public GoogleCloudMessaging getGoogleCloudMessaging(Context ctx) {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(ctx);
		}
		return gcm;
	}
	
	@Override
	public String getGCMRegisterId() {
		String regId = getPerfGCMRegisterId();
		if (regId.equals("")) {
			regId = "";
		} else {
			// The version is saved as a string, so it is parsed here; with no saved value, "0"
			// makes any positive current version count as newer.
			int registeredVersion = new Integer(getSetting("PREF_GCM_APPVERSION", "0"));
			int currentVersion= rt.getAppVersion();
			if (currentVersion > registeredVersion || isGCMRegisterExpiry()) {
				regId = "";
			}
		}
		return regId;
	}
	
	@Override
	public String getPerfGCMRegisterId() {
		return getSetting("PREF_GCM_REGISTERID", "");
	}
	
	@Override
	public boolean isGCMRegisterExpiry() {
		// With no saved expiry the default of -1 is always in the past, so the id counts as
		// expired.
		long expirationTime = getSetting("PREF_GCM_REGISTRATION_EXPIRY_TIME", new Long(-1));
		return System.currentTimeMillis() > expirationTime;
	}
	
	@Override
	public void registerGCM(Context ctx) {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(ctx);
		}
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					// GoogleCloudMessaging.register blocks, which is why it runs inside
					// doInBackground.
					String strGCMRegId = gcm.register(senderId);
					if(_AbstractResourceTaker.ISDEBUG){
			            Log.d(this.getClass().getName(), "GCM get RegId: "+strGCMRegId);
			        }
					callRegisterPush(strGCMRegId, true);
				} catch (IOException ex) {
					if(_AbstractResourceTaker.ISDEBUG){
			            Log.e(this.getClass().getName(), "GCM register Error Occur.", ex);
			        }
				}
				return null;
			}
        }.execute(null, null, null);
	}
	
	@Override
	public void callRegisterPush(String strGCMRegisterID, boolean isUpdate) {
		rt.getDeviceId();
		
		URL url;
		try {
			String strToken = strGCMRegisterID;
			url = new URL(regUrl + "?pushtoken=" + strToken + "&" + rt.getCommonParameter());
			
			if(_AbstractResourceTaker.ISDEBUG){
	            Log.d(this.getClass().getName(), "GCM callRegisterPush RegToken: URL: "+url);
	        }
			
			try {
				NetUtil.getResultInputStream(url.toString(), 30000, null, null);

				// Preferences change only after the server call returns without throwing, so a
				// reported failure never stores an unconfirmed id.
				if (isUpdate) {
					updateGCMRegisterId(strGCMRegisterID);
				}

			} catch (IllegalStateException ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.e(this.getClass().getName(), "GCM Error Occur.", ex);
				}
				// Clearing the id makes getGCMRegisterId return empty, which forces a new
				// registration on the next check.
				setSetting("PREF_GCM_REGISTERID", "");
			} catch (ClientProtocolException ex) {
				if(_AbstractResourceTaker.ISDEBUG){
		            Log.e(this.getClass().getName(), "GCM Error Occur.", ex);
		        }
				setSetting("PREF_GCM_REGISTERID", "");
			} catch (IOException ex) {
				if(_AbstractResourceTaker.ISDEBUG){
		            Log.e(this.getClass().getName(), "GCM Error Occur.", ex);
		        }
				setSetting("PREF_GCM_REGISTERID", "");
			}
		} catch (Exception ex) {
			if(_AbstractResourceTaker.ISDEBUG){
	            Log.e(this.getClass().getName(), "GCM Error Occur.", ex);
	        }
		}//end try
	}
	
	private void updateGCMRegisterId(String strGCMRegisterID) {
		setSetting("PREF_GCM_REGISTERID", strGCMRegisterID);
		setSetting("PREF_GCM_REGISTRATION_EXPIRY_TIME",
				System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3);
		setSetting("PREF_GCM_APPVERSION", "" + rt.getAppVersion());
	}
	
	/**
	 * Preference store for the id, expiry and app version; the constructor opens it, so the get
	 * and set helpers depend on that.
	 */
	protected SharedPreferences gcmsetting;
	
	private String getSetting(String strKey, String strDefault) {
		return gcmsetting.getString(strKey, strDefault);
	}

	private void setSetting(String strKey, String strDefault) {
		SharedPreferences.Editor editor = gcmsetting.edit();
		editor.putString(strKey, strDefault);
		editor.commit();
	}

	/**
	 * The Long overloads hold only the expiry time; all other keys use the String overloads.
	 */
	private Long getSetting(String strKey, Long lngDefault) {
		return gcmsetting.getLong(strKey, lngDefault);
	}

	private void setSetting(String strKey, Long lngDefault) {
		SharedPreferences.Editor editor = gcmsetting.edit();
		editor.putLong(strKey, lngDefault);
		editor.commit();
	}
}
