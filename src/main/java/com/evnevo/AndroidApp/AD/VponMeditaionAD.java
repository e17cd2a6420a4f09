/*
 * Keeps one process-wide location code, "TW" until setLocation replaces it; the value is stored as
 * given, without checks.
 */
package com.evnevo.AndroidApp.AD;

/**
 * The Vpon side of the ADMOBMED source (Vpon banners through AdMob mediation): the location
 * ("TW", "CN"...) that its Vpon requests are made for, set from the ad settings.
 */
public class VponMeditaionAD {

	protected static String strLocation = "TW";

	public static void setLocation(String strCountryCode) {
		strLocation = strCountryCode;
	}
}
