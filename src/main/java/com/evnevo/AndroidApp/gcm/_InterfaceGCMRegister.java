package com.evnevo.AndroidApp.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Push registration: the GCM registration id, kept until the app version rises or it expires,
 * and its report to the app's server.
 */
public interface _InterfaceGCMRegister {

	public GoogleCloudMessaging getGoogleCloudMessaging(Context ctx);

	/** The stored id while still valid, else "". */
	public String getGCMRegisterId();

	/** The stored id as it is, or "". */
	public String getPerfGCMRegisterId();

	public boolean isGCMRegisterExpiry();

	/** Registers with GCM in the background, then reports the new id. */
	public void registerGCM(Context ctx);

	/** Reports the id to the server; isUpdate stores it as new. */
	public void callRegisterPush(String strGCMRegisterID, boolean isUpdate);
}
