/*
 * Shared constants: activity request and result codes, intent extra keys, and category ids kept as
 * strings.
 */
package com.garnedex.whatscap2;

public final class Consts
{
	// Request codes
	public static int REQUESTCODE_PICK_TOP50 = 3000;
	/**
	 * Request codes run from 3000 upward and result codes from 4000 upward, so a new code should
	 * take the next unused number in its range to stay distinct.
	 */
	public static int REQUESTCODE_PICK_RECAPTION = 3001;
	public static int REQUESTCODE_PICKIMAGE = 3002;
	public static int REQUESTCODE_LOGIN = 3003;
	public static int REQUESTCODE_CREATEACC = 3004;
	public static int REQUESTCODE_SHAREIMAGE = 3005;
	public static int REQUESTCODE_WAITFORGOTOTARGETSECTION = 3006;
	public static int REQUESTCODE_CREATION = 3007;
	public static int REQUESTCODE_PICKIMG_FORCOMMENT = 3008;
	public static int REQUESTCODE_SOCIALCONNECT_LINKUP = 3009;
	public static int REQUESTCODE_SOCIALCONNECT_LINKUP_LOGIN = 3010;
	public static int REQUESTCODE_SOCIALCONNENT_LOGIN = 3011;

	// Result codes
	public static int RESULTCODE_LOGINSUCCESS = 4000;
	/**
	 * Returned by CreateAccountActivity through setResult once an account is created and the user
	 * confirms the success dialog.
	 */
	public static int RESULTCODE_CREATEACC_SUCCESS = 4001;
	public static int RESULTCODE_GOTOTARGETSECTION = 4002;
	public static int RESULTCODE_SOCIALCONNECT_LINKUPED = 4003;
	
	
	// Extras
	public static String EXTRA_PHOTOID = "EXTRA_PHOTOID";
	public static String EXTRA_PHOTOBEAN = "EXTRA_PHOTOBEAN";
	
	// Category ids
	public static String CATID_SECONDCREATION = "33";
	public static String CATID_RECAPTION = "21";
	public static String CATID_FOOTBALLRECAPTION = "28";
}
