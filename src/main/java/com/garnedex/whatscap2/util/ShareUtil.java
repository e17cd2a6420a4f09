/*
 * Builds Android ACTION_SEND intents that send an image file, text, or both to a chosen messaging
 * or social app, and maps each target key to analytics and display labels. A ShareUtil must be
 * constructed first, because its constructor fills the static target lists and label maps that the
 * static helpers such as isApp and the getters read. shareImage hands any non-empty message to
 * shareTextWithImage. Both check that the target is installed through isPackageExist, build the
 * intent, let getShareIntent pin it to the target's package, and start it with
 * Consts.REQUESTCODE_SHAREIMAGE so the result comes back to the activity. Failures show a
 * one-button AlertDialog instead.
 */
package com.garnedex.whatscap2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.garnedex.whatscap2.Consts;
import com.garnedex.whatscap2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUtil {
	
	public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
	public static final String PACKAGE_FBM = "com.facebook.orca";
	public static final String PACKAGE_LINE = "jp.naver.line.android";
	public static final String PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String PACKAGE_WECHAT = "com.tencent.mm";
	public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String PACKAGE_TWITTER = "com.twitter.android";
	public static final String PACKAGE_QQ = "com.tencent.mobileqq";
	public static final String PACKAGE_QQI = "com.tencent.mobileqqi";
	/**
	 * NO_TARGET_PACKAGE is not a package name; together with TARGET_MMS it is exempt from the
	 * install check and goes through the system chooser. The SHARETO_ keys are used in this class
	 * only as keys in the label maps.
	 */
	public static final String NO_TARGET_PACKAGE = "NO_TARGET_PACKAGE";
	public static final String SHARETO_OTHERS = "SHARETO_OTHERS";
	public static final String SHARETO_FB_COPYURL = "SHARETO_FB_COPYURL";
	public static final String SHARETO_COPYURL = "SHARETO_COPYURL";
	public static final String TARGET_MMS = "com.android.mms";
	
	/**
	 * Filled by the constructor; until a ShareUtil has been created, isApp returns false for every
	 * key.
	 */
	public static List<String> appPackageList = new ArrayList<String>();
	/**
	 * Targets that receive the image and the text in one intent; shareTextWithImage sends text
	 * only to every other target.
	 */
	public static List<String> appSupportImageWithText =  new ArrayList<String>();
	
	private static Map<String,String> mpPackageRTLogName = new HashMap<String, String>();
	/**
	 * Unlike the other label maps this one belongs to the instance and is filled from the
	 * activity's string resources.
	 */
	private Map<String,String> mpPackageFlurryName;
	/**
	 * Static, so each construction overwrites its entries with strings from the newest activity.
	 */
	private static Map<String,String> mpPackageDisplayName = new HashMap<String, String>();
	
	public static final String RTPLUG_SHARETO_WHATSAPP = "whatsapp";
	public static final String RTPLUG_SHARETO_FACEBOOKMESSAGER = "facebookmessager";
	public static final String RTPLUG_SHARETO_LINE = "line";
	public static final String RTPLUG_SHARETO_FACEBOOK = "facebook";
	public static final String RTPLUG_SHARETO_WECHAT = "wechat";
	public static final String RTPLUG_SHARETO_INSTAGRAM = "instagram";
	public static final String RTPLUG_SHARETO_TWITTER = "twitter";
	public static final String RTPLUG_SHARETO_QQ = "qq";
	public static final String RTPLUG_SHARETO_MMS = "MMS";
	public static final String RTPLUG_SHARETO_UNKNOW = "other";
	public static final String RTPLUG_SHARETO_COPYURL_FB = "url_copylinkforfacebook";
	public static final String RTPLUG_SHARETO_COPYURL = "url_copylink";
	
	
	
	
	
	
	

	Activity act;
	
	/**
	 * Each call appends the targets to the static lists again, so the lists can hold repeats;
	 * readers only use contains(), which gives the same answer either way. Keys missing from the
	 * maps below, such as PACKAGE_QQI, make the getters return null.
	 */
	public ShareUtil(Activity act){
		
		appPackageList.add(PACKAGE_FACEBOOK);
		appPackageList.add(PACKAGE_FBM);
		appPackageList.add(PACKAGE_LINE);
		appPackageList.add(PACKAGE_WHATSAPP);
		appPackageList.add(PACKAGE_WECHAT);
		appPackageList.add(PACKAGE_INSTAGRAM);
		appPackageList.add(PACKAGE_TWITTER);
		appPackageList.add(PACKAGE_QQ);
		
		appSupportImageWithText.add(PACKAGE_FBM);
		appSupportImageWithText.add(PACKAGE_WHATSAPP);
		appSupportImageWithText.add(PACKAGE_TWITTER);
		appSupportImageWithText.add(PACKAGE_INSTAGRAM);
		
		mpPackageRTLogName.put(PACKAGE_WHATSAPP, RTPLUG_SHARETO_WHATSAPP);
		mpPackageRTLogName.put(PACKAGE_FBM, RTPLUG_SHARETO_FACEBOOKMESSAGER);
		mpPackageRTLogName.put(PACKAGE_LINE, RTPLUG_SHARETO_LINE);
		mpPackageRTLogName.put(PACKAGE_FACEBOOK, RTPLUG_SHARETO_FACEBOOK);
		mpPackageRTLogName.put(PACKAGE_WECHAT, RTPLUG_SHARETO_WECHAT);
		mpPackageRTLogName.put(PACKAGE_INSTAGRAM, RTPLUG_SHARETO_INSTAGRAM);
		mpPackageRTLogName.put(PACKAGE_TWITTER, RTPLUG_SHARETO_TWITTER);
		mpPackageRTLogName.put(PACKAGE_QQ, RTPLUG_SHARETO_QQ);
		mpPackageRTLogName.put(TARGET_MMS, RTPLUG_SHARETO_MMS);
		mpPackageRTLogName.put(NO_TARGET_PACKAGE, RTPLUG_SHARETO_UNKNOW);
		mpPackageRTLogName.put(SHARETO_OTHERS, RTPLUG_SHARETO_UNKNOW);
		mpPackageRTLogName.put(SHARETO_FB_COPYURL, RTPLUG_SHARETO_COPYURL_FB);
		mpPackageRTLogName.put(SHARETO_COPYURL, RTPLUG_SHARETO_COPYURL);
		
		mpPackageFlurryName = new HashMap<String, String>();
		
		this.act = act;
		
		mpPackageFlurryName.put(PACKAGE_WHATSAPP,act.getString(R.string.flurry_share_whatsapp));
		mpPackageFlurryName.put(PACKAGE_LINE,act.getString(R.string.flurry_share_line));
		mpPackageFlurryName.put(PACKAGE_FACEBOOK,act.getString(R.string.flurry_share_facebook));
		mpPackageFlurryName.put(PACKAGE_FBM,act.getString(R.string.flurry_share_facebook_messager));
		mpPackageFlurryName.put(PACKAGE_WECHAT,act.getString(R.string.flurry_share_wechat));
		mpPackageFlurryName.put(PACKAGE_INSTAGRAM,act.getString(R.string.flurry_share_instagram));
		mpPackageFlurryName.put(PACKAGE_TWITTER,act.getString(R.string.flurry_share_twitter));
		mpPackageFlurryName.put(PACKAGE_QQ,act.getString(R.string.flurry_share_qq));
		mpPackageFlurryName.put(TARGET_MMS,act.getString(R.string.flurry_share_message));
		mpPackageFlurryName.put(NO_TARGET_PACKAGE, act.getString(R.string.flurry_share_other));
		mpPackageFlurryName.put(SHARETO_OTHERS, act.getString(R.string.flurry_share_other));
		mpPackageFlurryName.put(SHARETO_FB_COPYURL, act.getString(R.string.flurry_share_copyurlforfacebook));
		mpPackageFlurryName.put(SHARETO_COPYURL, act.getString(R.string.flurry_share_copyurl));
		

		mpPackageDisplayName.put(PACKAGE_WHATSAPP, act.getString(R.string.share_to_whatsapp));
		mpPackageDisplayName.put(PACKAGE_LINE, act.getString(R.string.share_to_line));
		mpPackageDisplayName.put(PACKAGE_FACEBOOK, act.getString(R.string.share_to_facebook));
		mpPackageDisplayName.put(PACKAGE_FBM, act.getString(R.string.share_to_facebook_messager));
		mpPackageDisplayName.put(PACKAGE_WECHAT, act.getString(R.string.share_to_wechat));
		mpPackageDisplayName.put(PACKAGE_INSTAGRAM, act.getString(R.string.share_to_instagram));
		mpPackageDisplayName.put(PACKAGE_TWITTER, act.getString(R.string.share_to_twitter));
		mpPackageDisplayName.put(PACKAGE_QQ, act.getString(R.string.share_to_qq));
		mpPackageDisplayName.put(TARGET_MMS, act.getString(R.string.share_to_message));
		mpPackageDisplayName.put(NO_TARGET_PACKAGE, act.getString(R.string.share_to_whatsapp));
		mpPackageDisplayName.put(SHARETO_OTHERS, act.getString(R.string.share_to_other));
		mpPackageDisplayName.put(SHARETO_FB_COPYURL, act.getString(R.string.share_to_copyurlforfacebook));
		mpPackageDisplayName.put(SHARETO_COPYURL, act.getString(R.string.share_to_copyurl));
		
		// This put replaces the earlier one for NO_TARGET_PACKAGE, so getDisplayName returns the
		// flurry_share_other string for it.
		mpPackageDisplayName.put(NO_TARGET_PACKAGE, act.getString(R.string.flurry_share_other));
	}
	
	/**
	 * Passes a null message, so it always takes the image-only path.
	 */
	public void shareImage(String target,File flImage){
		shareImage(target, flImage,null);
	}
	/**
	 * A non-empty message wins and is handed over entirely, even when flImage is null; otherwise
	 * the file must exist, or the share_fail dialog shows. Example: target com.whatsapp with text
	 * "hi" and a null file ends in shareTextWithImage's fail dialog, not here.
	 */
	public void shareImage(String target,File flImage,String strMessage){

		if(!TextUtils.isEmpty(strMessage)){
			shareTextWithImage(target,strMessage,flImage);
		}else if (flImage != null && flImage.exists()) {
			// NO_TARGET_PACKAGE and TARGET_MMS skip the install check because they open the
			// chooser below instead of a named app.
			if(!isPackageExist(act, target) && !NO_TARGET_PACKAGE.equals(target) && !TARGET_MMS.equals(target)){
				AlertDialog.Builder adb = new AlertDialog.Builder(act);
				adb.setMessage(R.string.share_noinstalled);
				adb.setPositiveButton(R.string.btnConfirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			    adb.create().show();
			}else{
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        final Uri screenshotUri = Uri.fromFile(flImage);
	
		        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		        shareIntent.setType("image/*");
		        Intent test = this.getShareIntent(shareIntent,target);
		        // For a named app the intent is started directly, with its package already set by
		        // getShareIntent when some activity of that package resolves it. For MMS or no
		        // target the chooser wraps it, and for MMS the intent may already be pinned to the
		        // MMS package.
		        if(!NO_TARGET_PACKAGE.equals(target) && !TARGET_MMS.equals(target)){
		        	act.startActivityForResult(test, Consts.REQUESTCODE_SHAREIMAGE);
		        }else{
		        	act.startActivityForResult(Intent.createChooser(test, act.getResources().getString(R.string.share_via)), Consts.REQUESTCODE_SHAREIMAGE);
		        }
		        
			}
		}else{
        	AlertDialog.Builder adb = new AlertDialog.Builder(act);
			adb.setMessage(R.string.share_fail);
			adb.setPositiveButton(R.string.btnConfirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		    adb.create().show();
        }
	}
	
	public void shareTextWithImage(String target,String strMessage,File flImage){
		
		// Fails when the message is empty, or when the target expects an image
		// (appSupportImageWithText) but flImage is null. Example: LINE with text and no file
		// passes and sends text/plain, while Twitter with text and no file shows share_fail.
		// Whether the file exists is not checked here.
		if(!TextUtils.isEmpty(strMessage) && !(flImage == null && appSupportImageWithText.contains(target))){
			if(!isPackageExist(act, target) && !NO_TARGET_PACKAGE.equals(target) && !TARGET_MMS.equals(target)){
				AlertDialog.Builder adb = new AlertDialog.Builder(act);
				adb.setMessage(R.string.share_noinstalled);
				adb.setPositiveButton(R.string.btnConfirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			    adb.create().show();
			}else{
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		        // The guard above means flImage is non-null in this branch. Targets outside the
		        // list get only the text, even when a file is given.
		        if(appSupportImageWithText.contains(target)){
		        	final Uri screenshotUri = Uri.fromFile(flImage);
		        	shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMessage);
			        shareIntent.setType("image/*");
		        }else{
		        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMessage);
		        	shareIntent.setType("text/plain");
		        }
		        Intent test = this.getShareIntent(shareIntent,target);
		        if(!NO_TARGET_PACKAGE.equals(target) && !TARGET_MMS.equals(target)){
		        	act.startActivityForResult(test, Consts.REQUESTCODE_SHAREIMAGE);
		        }else{
		        	act.startActivityForResult(Intent.createChooser(test, act.getResources().getString(R.string.share_via)), Consts.REQUESTCODE_SHAREIMAGE);
		        }
			}
		}else{
        	AlertDialog.Builder adb = new AlertDialog.Builder(act);
			adb.setMessage(R.string.share_fail);
			adb.setPositiveButton(R.string.btnConfirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		    adb.create().show();
        }
	}
	
	// Check a package in cellphone
	public static boolean isPackageExist(Activity act,String targetPackage){
	 
		List<ApplicationInfo>   packages;
		PackageManager pm;
		pm = act.getPackageManager();
		//get a list of installed apps.
		packages = pm.getInstalledApplications(0);

		boolean result = false;
		
		// Scans the installed applications. QQ targets are special-cased: findUserQQVersion falls
		// back to whichever QQ variant is installed, so asking for PACKAGE_QQ returns true when
		// only PACKAGE_QQI is present, and the reverse. With no installed apps the loop never runs
		// and the result is false.
		for (ApplicationInfo packageInfo : packages) {
			if(PACKAGE_QQ.equals(targetPackage) || PACKAGE_QQI.equals(targetPackage)){
				
				if(findUserQQVersion(packages,targetPackage)!=null){
					result = true;
				}
			}else{
				if(packageInfo.packageName.equals(targetPackage))
					 result = true;
			}
		

		 
		}
		
		return result;
	}
	
	public static boolean isQQPackage(String packageName){
		return PACKAGE_QQ.equals(packageName) || PACKAGE_QQI.equals(packageName);
	}
	
	/**
	 * Reads the installed list and returns the package to use for a QQ share, or null if neither
	 * variant is installed.
	 */
	public static String findUserQQVersion(Activity act, String targetQQPackage){
		List<ApplicationInfo>   packages;
		PackageManager pm;
		pm = act.getPackageManager();
		//get a list of installed apps.
		packages = pm.getInstalledApplications(0);
		
		return findUserQQVersion(packages, targetQQPackage);
	}
	
	/**
	 * Collects installed QQ variants in list order and returns targetQQPackage if it is among
	 * them, otherwise the first one found. Example: with only com.tencent.mobileqqi installed,
	 * target com.tencent.mobileqq gives com.tencent.mobileqqi.
	 */
	private static String findUserQQVersion(List<ApplicationInfo> packages, String targetQQPackage){
		String qqpackage = null;
		List<String>   qqpackages= new ArrayList<String>() ;
		
		for (ApplicationInfo packageInfo : packages) {
			
			if(PACKAGE_QQ.equals(packageInfo.packageName) || PACKAGE_QQI.equals(packageInfo.packageName)){
				
					qqpackages.add(packageInfo.packageName);
				
			}
		}
		
		if(qqpackages!=null && qqpackages.size()>0){
			if(qqpackages.contains(targetQQPackage)){
				qqpackage = targetQQPackage;
			}else{
				qqpackage = qqpackages.get(0);
			}
		}
		
		return qqpackage;
	}
	
	/**
	 * Changes and returns the same intent object. For any target other than NO_TARGET_PACKAGE it
	 * asks PackageManager which activities handle the intent, and if one belongs to strPackageName
	 * it sets that package so only that app can receive the intent. With no match or no handlers
	 * the intent comes back without a package set.
	 */
	public Intent getShareIntent(Intent getintent,
			   String strPackageName){
			  
			  if(!NO_TARGET_PACKAGE.equals(strPackageName)){
			   List<ResolveInfo> resInfo = act.getPackageManager()
			     .queryIntentActivities(getintent, 0);
			   List<Intent> targetInfos = new ArrayList<Intent>();
			   if (!resInfo.isEmpty()) {
			    for (int i = 0; i < resInfo.size(); i++) {
			     ResolveInfo ri = resInfo.get(i);
			     String packageName = ri.activityInfo.packageName;
			     
			     if (packageName.equals(strPackageName)) {
			      
			      getintent.setPackage(strPackageName); // 找到匹配的 packageName 直接寫上去
			      
			      break;
			       
			     } 
			    }
				  return getintent;  
			    
			   }
		  }
		  return getintent;
		 }
	
	
	/**
	 * Covers only the eight packages added by the constructor; PACKAGE_QQI, TARGET_MMS and the
	 * SHARETO_ keys give false.
	 */
	public static boolean isApp(String strTarget){
		return appPackageList.contains(strTarget);
	}
	
	public static boolean isMMSAction(String action){
		return TARGET_MMS.equals(action);
	}
	
	public static boolean isCopyUrlForFB(String action){
		return SHARETO_FB_COPYURL.equals(action);
	}
	
	public static boolean isCopyUrl(String action){
		return SHARETO_COPYURL.equals(action);
	}
	
	/**
	 * Returns null for keys the constructor did not add, for example PACKAGE_QQI.
	 */
	public String getRTName(String strTarget){
		return mpPackageRTLogName.get(strTarget);
	}
	
	public String getFlurryName(String strTarget){
		return mpPackageFlurryName.get(strTarget);
	}
	
	public String getDisplayName(String strTarget){
		return mpPackageDisplayName.get(strTarget);
	}
}
