/*
 * Builds a single-choice share dialog that lists share targets by display name and, when one is
 * tapped, sends the image to that target, records the share through RTPlug and logs a Flurry
 * event. Copy-link targets send no image: they ask RTPlug for a URL and put it on the clipboard.
 * Every constructor first runs the basic one, which stores the activity and a Handler, then fills
 * in the dialog items with buildDialog or buildShareAdDialog. Nothing here shows the dialog; the
 * caller still calls create() and show(). copyText and copyLinkFail post their clipboard and toast
 * work to the Handler, so that work runs on the thread that built this object.
 */
package com.garnedex.whatscap2.Widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnedex.whatscap2.R;
import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.ImageUtils;
import com.garnedex.whatscap2.util.RTPlug;
import com.garnedex.whatscap2.util.ShareUtil;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShareAlertDialogBuilder extends AlertDialog.Builder {
	/**
	 * Activity used for ShareUtil, string resources, the not-installed alert, the clipboard
	 * service and custom toasts.
	 */
	private Activity act;
	/**
	 * Tied to the Looper of the thread that ran the constructor; Handler() throws when that thread
	 * has no Looper, so build this on a Looper thread such as the UI thread.
	 */
	private Handler _Handler;
	/**
	 * Base constructor; each other constructor chains here first, so act and _Handler are set
	 * before any listener a build method creates can use them.
	 */
	public ShareAlertDialogBuilder(Activity context) {
		super(context);
		_Handler = new Handler();
		this.act = context;
	}
	/**
	 * Watermark variant: the four ids are passed unchanged to rtPlug.sharePhoto, and sharing waits
	 * for ImageUtils.saveImage to produce flDes.
	 */
	public ShareAlertDialogBuilder(final Activity activity,final ResourceTaker rat,final RTPlug rtPlug, String[] targetPackageList,
			final File flSource, final File flDes, final Long photoId, final int catId, final int tagId, final int tagNatureId) {
		this(activity);
		buildDialog(rat, rtPlug, targetPackageList, flSource, flDes, photoId, catId, tagId, tagNatureId);
	}
	/**
	 * Ad-photo variant with no extra feature: extraListener is null, so every branch logs "Action
	 * - Share Image" and no listener is told about the share.
	 */
	public ShareAlertDialogBuilder(Activity activity,
			ResourceTaker rat,
			RTPlug rtPlug, String[] targetPackageList,
			File flImage, AdPhotoBean adPhotoBean) {
		this(activity);
		buildShareAdDialog(rat, rtPlug, targetPackageList, flImage, adPhotoBean, null, null, false);
	}
	/**
	 * Full ad-photo variant; bnFromCreation true forces the fallback share wording to an empty
	 * string, whatever extraFeature holds.
	 */
	public ShareAlertDialogBuilder(Activity activity,
			ResourceTaker rat,
			RTPlug rtPlug, String[] targetPackageList,
			File flImage, AdPhotoBean adPhotoBean, ExtraFeatureSelfieBean extraFeature, ExtraFeatureShareListener extraListener, boolean bnFromCreation) {
		this(activity);
		buildShareAdDialog(rat, rtPlug, targetPackageList, flImage, adPhotoBean, extraFeature, extraListener, bnFromCreation);
	}
	
	/**
	 * Same as the full variant, with bnFromCreation fixed to false, so extraFeature's default
	 * wording is used when present.
	 */
	public ShareAlertDialogBuilder(Activity activity,
			ResourceTaker rat,
			RTPlug rtPlug, String[] targetPackageList,
			File flImage, AdPhotoBean adPhotoBean, ExtraFeatureSelfieBean extraFeature, ExtraFeatureShareListener extraListener) {
		this(activity);
		buildShareAdDialog(rat, rtPlug, targetPackageList, flImage, adPhotoBean, extraFeature, extraListener, false);		
	}
	/**
	 * 建立分享的dialog 。
	 * 
	 * @param flSource
	 *            原圖，沒有浮水印的
	 * @param flDes
	 *            有浮水印的圖
	 */
	private void buildDialog(final ResourceTaker rat,final RTPlug rtPlug, final String[] targetPackageList,
			final File flSource, final File flDes, final Long photoId, final int catId, final int tagId, final int tagNatureId) {

		final ShareUtil shareUtil = new ShareUtil(act);
		// Parallel to targetPackageList: the index `which` from onClick selects both the package
		// and its name; an empty list gives a dialog with no items.
		final CharSequence[] displayNameList = new CharSequence[targetPackageList.length];
		for (int i = 0; i < targetPackageList.length; i++) {
			final String p = targetPackageList[i];
			displayNameList[i] = shareUtil.getDisplayName(p);
		}
		// Item 0 starts checked; onClick fires on each tap with no confirm button, so a tap starts
		// the share at once.
		this.setSingleChoiceItems(displayNameList, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// Every share step runs inside recivedData, so the dialog stays open until the
				// save reports back; onFail does nothing, so a failed save shares nothing. A user
				// country of "HK" passes -1 in place of R.drawable.watermark. recivedData goes on
				// whatever the Boolean value is.
				ImageUtils.saveImage(act, flSource, flDes,
						"HK".equals(rat.getUserCountry()) ? -1 : R.drawable.watermark, rat.getScreenWidth(), 99999,

						new BasicCallBack<Boolean>() {

							@Override
							public void onFail(final Exception ex) {
							}

							@Override
							public void recivedData(final Boolean isSaved) {
								final ShareUtil shareUtil = new ShareUtil(act);
								// Result callback for direct shares; both methods are empty, so
								// the outcome of sharePhoto has no effect here.
								final BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {

									@Override
									public void onFail(final Exception ex) {
									}

									@Override
									public void recivedData(final ShareResponse response) {
									}
								};

								final Map<String, String> param = new HashMap<String, String>();

								final String targetPackage = targetPackageList[which];
								final CharSequence displayName = displayNameList[which];

								// When ShareUtil has no mapping, Flurry gets the
								// flurry_share_other string and the RT log gets "other"; for
								// example an unmapped package logs "other" to RTPlug.
								final String flurryName = (shareUtil.getFlurryName(targetPackage) != null ? shareUtil
										.getFlurryName(targetPackage) : act.getString(R.string.flurry_share_other));
								final String rtLogName = (shareUtil.getRTName(targetPackage) != null ? shareUtil
										.getRTName(targetPackage) : "other");

								// Tests run in order: app, MMS, Facebook copy-link, copy-link,
								// then the generic fallback; a target takes only the first branch
								// that matches.
								if (ShareUtil.isApp(targetPackage)) {
									// The installed check comes before any recording: a missing
									// app is neither logged nor shared, only named in the
									// not-installed alert, and the dialog is still dismissed
									// below.
									if (ShareUtil.isPackageExist(act, targetPackage)) {
										rtPlug.sharePhoto(photoId, catId, tagId, tagNatureId, rtLogName, cb);
										param.put("To", flurryName);
										FlurryAgent.logEvent("Action - Share Image", param);
										if (ShareUtil.isQQPackage(targetPackage)) // 如果是QQ另外處理
										{
											// For QQ targets, the package actually sent to comes
											// from findUserQQVersion rather than the listed
											// package.
											final String qqPackage = ShareUtil.findUserQQVersion(act, targetPackage);
											shareUtil.shareImage(qqPackage, flDes);
										} else {
											shareUtil.shareImage(targetPackage, flDes);
										}
									} else {
										showNotInstallAlert(act, displayName.toString());
									}
								}
								// 如果是MMS
								else if (ShareUtil.isMMSAction(targetPackage)) { // mms
									// The MMS target is shared whether or not its package exists;
									// when absent, RTPlug gets "other" and the image goes to
									// "NO_TARGET_PACKAGE", while Flurry still gets flurryName.
									if (ShareUtil.isPackageExist(act, targetPackage)) {
										rtPlug.sharePhoto(photoId, catId, tagId, tagNatureId, rtLogName, cb);
										param.put("To", flurryName);
										FlurryAgent.logEvent("Action - Share Image", param);
										shareUtil.shareImage(targetPackage, flDes);
									} else {
										rtPlug.sharePhoto(photoId, catId, tagId, tagNatureId,
												"other", cb);
										param.put("To", flurryName);
										FlurryAgent.logEvent("Action - Share Image", param);
										shareUtil.shareImage("NO_TARGET_PACKAGE", flDes);
									}
								} else if (ShareUtil.isCopyUrlForFB(targetPackage)) {
									// No image is sent here: the share call's response must have
									// status "OK" and a non-empty url, and that url is copied to
									// the clipboard; any other response or onFail shows the
									// copy-failed toast.
									final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {

										@Override
										public void onFail(final Exception ex) {
											copyLinkFail();
										}

										@Override
										public void recivedData(final ShareResponse response) {
											if (!response.getReturnStatus().equals("OK")
													|| response.url == null || response.url.equals("")) {
												copyLinkFail();
											} else {
												copyText(response.url, act.getResources().getString(R.string.share_copyurlforfacebook_success));
											}
										}
									};
									// Goes through rat.getRTPlug(), not the rtPlug parameter, so
									// the copy-link result reaches copyncb instead of the empty
									// cb.
									rat.getRTPlug().sharePhoto(photoId, catId, tagId, tagNatureId,
											"url_copylinkforfacebook", copyncb);
								}
								// 如果是http
								else if (ShareUtil.isCopyUrl(targetPackage)) {

									final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {

										@Override
										public void onFail(final Exception ex) {
											copyLinkFail();
										}

										@Override
										public void recivedData(final ShareResponse response) {
											if (!response.getReturnStatus().equals("OK")
													|| response.url == null || response.url.equals("")) {
												copyLinkFail();
											} else {
												copyText(response.url, act.getResources().getString(R.string.share_copyurl_success));
											}
										}
									};
									// Same flow as the Facebook copy-link branch, with the
									// "url_copylink" tag and the plain copy-success message.
									rat.getRTPlug().sharePhoto(photoId, catId, tagId, tagNatureId,
											"url_copylink", copyncb);
								} else {
									// Any unrecognised target is recorded as "other" and shared to
									// "NO_TARGET_PACKAGE".
									rtPlug.sharePhoto(photoId, catId, tagId, tagNatureId, "other", cb);
									param.put("To", flurryName);
									FlurryAgent.logEvent("Action - Share Image", param);
									shareUtil.shareImage("NO_TARGET_PACKAGE", flDes);
								}
								// Dismissal does not wait for copy-link responses; those arrive
								// later, and their toasts are posted through _Handler, so they do
								// not need the dialog.
								dialog.dismiss();
							}
						});
			}
		});

	}

	public interface PhotoShareListener {
		public void sharePhoto(String destination);
	}
	/**
	 * 夥伴廣告完成圖片之分享
	 * @param targetPackageList
	 * @param flImage
	 * @param photoId
	 */
	public void buildShareAdDialog(final ResourceTaker rat,final RTPlug rtPlug, final String[] targetPackageList,
			final File flImage, final String strMessage, final Long photoId, final ExtraFeatureSelfieBean extraFeature, final ExtraFeatureShareListener extraListener, final boolean bnFromCreation) {
		// Unlike buildDialog there is no save step: the share runs straight from onClick, and each
		// image share sends strMessage with the image through shareTextWithImage.
		final ShareUtil shareUtil = new ShareUtil(act);
		final CharSequence[] displayNameList = new CharSequence[targetPackageList.length];
		for (int i = 0; i < targetPackageList.length; i++) {
			final String p = targetPackageList[i];
			displayNameList[i] = shareUtil.getDisplayName(p);
		}
		this.setSingleChoiceItems(displayNameList, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {
					
					@Override
					public void onFail(final Exception ex) {
					}
					
					@Override
					public void recivedData(final ShareResponse response) {
					}
				};
				
				final Map<String, String> param = new HashMap<String, String>();
				
				final String targetPackage = targetPackageList[which];
				final CharSequence displayName = displayNameList[which];
				
				final String flurryName = (shareUtil.getFlurryName(targetPackage) != null ? shareUtil
						.getFlurryName(targetPackage) : act.getString(R.string.flurry_share_other));
				final String rtLogName = (shareUtil.getRTName(targetPackage) != null ? shareUtil
						.getRTName(targetPackage) : "other");
				// Debug-only trace of the tapped index, package and display name.
				if(ResourceTaker.ISDEBUG){
					Log.d(this.getClass().getName(), "sharedialog click: ("+which+")"+targetPackage+"/"+displayName);
				}
				if (ShareUtil.isApp(targetPackage)) {
					if (ShareUtil.isPackageExist(act, targetPackage)) {
						// photoId is unboxed here, so it must not be null; ids of 0 or less skip
						// the RTPlug record but still share.
						if(photoId>0){rtPlug.shareAdPhoto(photoId, rtLogName);}
						param.put("To", flurryName);
						// In the app branch the Selfie event and listener call need both
						// extraListener and extraFeature; the MMS and fallback branches test
						// extraListener alone.
						if(extraListener!=null&&extraFeature!=null){
							//額外的 分享紀錄
							FlurryAgent.logEvent("Action - Share Selfie", param);
							//額外的 分享 回傳
							extraListener.shareExtraFeatureShare(rtLogName);
						}else{
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						
						shareUtil.shareTextWithImage(targetPackage, strMessage, flImage);
					} else {
						showNotInstallAlert(act, displayName.toString());
					}
				}
				// 如果是MMS
				else if (ShareUtil.isMMSAction(targetPackage)) {
					if (ShareUtil.isPackageExist(act, targetPackage)) {
						if(photoId>0){rtPlug.shareAdPhoto(photoId, rtLogName);}
						param.put("To", flurryName);
						
						if(extraListener!=null){
							FlurryAgent.logEvent("Action - Share Selfie", param);
							
							extraListener.shareExtraFeatureShare(rtLogName);
						}else{
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						shareUtil.shareTextWithImage(targetPackage, strMessage, flImage);
					} else {
						// When the MMS package is absent, RTPlug gets "other" but the listener
						// still gets rtLogName, and the share still targets targetPackage, not
						// "NO_TARGET_PACKAGE".
						if(photoId>0){rtPlug.shareAdPhoto(photoId, "other");}
						param.put("To", flurryName);
						
						if(extraListener!=null){
							FlurryAgent.logEvent("Action - Share Selfie", param);
							
							extraListener.shareExtraFeatureShare(rtLogName);
						}else{
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						shareUtil.shareTextWithImage(targetPackage, strMessage, flImage);
					}
				} else if (ShareUtil.isCopyUrlForFB(targetPackage)) {
					final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {
						
						@Override
						public void onFail(final Exception ex) {
							copyLinkFail();
						}
						
						@Override
						public void recivedData(final ShareResponse response) {
							if(!response.getReturnStatus().equals("OK")||response.url==null|| response.url.equals("")){
								copyLinkFail();
							}else{
								copyText(response.url, act.getResources().getString(R.string.share_copyurlforfacebook_success));
							}
						}
					};
					// Copy-link branches call RTPlug even when photoId is 0 or less, since they
					// have no photoId > 0 check.
					rat.getRTPlug().shareAdPhoto(photoId, "url_copylinkforfacebook", copyncb);
				}
				// 如果是http
				else if(ShareUtil.isCopyUrl(targetPackage)){
					final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {
						
						@Override
						public void onFail(final Exception ex) {
							copyLinkFail();
						}
						
						@Override
						public void recivedData(final ShareResponse response) {
							if(!response.getReturnStatus().equals("OK")||response.url==null|| response.url.equals("")){
								copyLinkFail();
							}else{
								copyText(response.url, act.getResources().getString(R.string.share_copyurl_success));
							}
						}
					};
					rat.getRTPlug().shareAdPhoto(photoId,"url_copylink", copyncb);
				}else {
					// Fallback: RTPlug and the listener both get "other", and the text and image
					// go to "NO_TARGET_PACKAGE".
					if(photoId>0){rtPlug.shareAdPhoto(photoId, "other");}
					param.put("To", flurryName);
					
					if(extraListener!=null){
						FlurryAgent.logEvent("Action - Share Selfie", param);
						
						extraListener.shareExtraFeatureShare("other");
					}else{
						FlurryAgent.logEvent("Action - Share Image", param);
					}
					
					shareUtil.shareTextWithImage("NO_TARGET_PACKAGE", strMessage, flImage);
				}
				dialog.dismiss();
			}
		});
	}
	
	
	
	/**
	 * 夥伴廣告完成圖片之分享
	 * 
	 * @param targetPackageList
	 * @param flImage
	 * @param adPhotoBean
	 */
	public void buildShareAdDialog(final ResourceTaker rat,final RTPlug rtPlug, final String[] targetPackageList,
			final File flImage, final AdPhotoBean adPhotoBean, final ExtraFeatureSelfieBean extraFeature, final ExtraFeatureShareListener extraListener, final boolean bnFromCreation) {
		// A null adPhotoBean gives -1, so each photoId > 0 check below skips the RTPlug record,
		// while the copy-link branches still send -1.
		final Long photoId = adPhotoBean != null ? Long.valueOf(adPhotoBean.photoid) : Long.valueOf(-1);

		final ShareUtil shareUtil = new ShareUtil(act);
		final CharSequence[] displayNameList = new CharSequence[targetPackageList.length];
		for (int i = 0; i < targetPackageList.length; i++) {
			final String p = targetPackageList[i];
			displayNameList[i] = shareUtil.getDisplayName(p);
		}
		this.setSingleChoiceItems(displayNameList, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {

					@Override
					public void onFail(final Exception ex) {
					}

					@Override
					public void recivedData(final ShareResponse response) {
					}
				};

				final Map<String, String> param = new HashMap<String, String>();

				final String targetPackage = targetPackageList[which];
				final CharSequence displayName = displayNameList[which];

				final String flurryName = (shareUtil.getFlurryName(targetPackage) != null ? shareUtil
						.getFlurryName(targetPackage) : act.getString(R.string.flurry_share_other));
				final String rtLogName = (shareUtil.getRTName(targetPackage) != null ? shareUtil
						.getRTName(targetPackage) : "other");
				if (ResourceTaker.ISDEBUG) {
					Log.d(this.getClass().getName(), "sharedialog click: (" + which + ")" + targetPackage + "/" + displayName);
				}
				if (ShareUtil.isApp(targetPackage)) {
					if (ShareUtil.isPackageExist(act, targetPackage)) {
						if (photoId > 0) {
							rtPlug.shareAdPhoto(photoId, rtLogName);
						}
						param.put("To", flurryName);
						if (extraListener != null && extraFeature != null) {
							// 額外的 分享紀錄
							FlurryAgent.logEvent("Action - Share Selfie", param);
							// 額外的 分享 回傳
							extraListener.shareExtraFeatureShare(rtLogName);
						} else {
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						// Custom text is used only when the bean exists, shareMode is 1 and
						// shareWords is non-empty; otherwise shareImage gets "" if bnFromCreation,
						// else extraFeature's defaultShareOtherWording, or "" when extraFeature is
						// null. Example: shareMode 0, bnFromCreation false, extraFeature set, so
						// defaultShareOtherWording is sent. shareMode is unboxed, so it must not
						// be null.
						if (adPhotoBean != null
								&& adPhotoBean.shareMode.intValue() == 1
								&& !TextUtils.isEmpty(adPhotoBean.shareWords)) {
							shareUtil.shareTextWithImage(targetPackage, adPhotoBean.shareWords, flImage);
						} else {
							shareUtil.shareImage(targetPackage, flImage, bnFromCreation?"":(extraFeature != null?extraFeature.defaultShareOtherWording:""));
						}

					} else {
						showNotInstallAlert(act, displayName.toString());
					}
				}
				// 如果是MMS
				else if (ShareUtil.isMMSAction(targetPackage)) {
					if (ShareUtil.isPackageExist(act, targetPackage)) {
						if (photoId > 0) {
							rtPlug.shareAdPhoto(photoId, rtLogName);
						}
						param.put("To", flurryName);

						if (extraListener != null) {
							FlurryAgent.logEvent("Action - Share Selfie", param);

							extraListener.shareExtraFeatureShare(rtLogName);
						} else {
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						if (adPhotoBean != null
								&& adPhotoBean.shareMode.intValue() == 1
								&& !TextUtils.isEmpty(adPhotoBean.shareWords)) {
							shareUtil.shareTextWithImage(targetPackage, adPhotoBean.shareWords, flImage);
						} else {
							shareUtil.shareImage(targetPackage, flImage, bnFromCreation?"":(extraFeature != null?extraFeature.defaultShareOtherWording:""));
						}
					} else {
						// Absent MMS package: the RTPlug record uses "other", yet the listener
						// gets rtLogName and the share keeps targetPackage.
						if (photoId > 0) {
							rtPlug.shareAdPhoto(photoId, "other");
						}
						param.put("To", flurryName);

						if (extraListener != null) {
							FlurryAgent.logEvent("Action - Share Selfie", param);

							extraListener.shareExtraFeatureShare(rtLogName);
						} else {
							FlurryAgent.logEvent("Action - Share Image", param);
						}
						if (adPhotoBean != null
								&& adPhotoBean.shareMode.intValue() == 1
								&& !TextUtils.isEmpty(adPhotoBean.shareWords)) {
							shareUtil.shareTextWithImage(targetPackage, adPhotoBean.shareWords, flImage);
						} else {
							shareUtil.shareImage(targetPackage, flImage, bnFromCreation?"":(extraFeature != null?extraFeature.defaultShareOtherWording:""));
						}
					}
				} else if (ShareUtil.isCopyUrlForFB(targetPackage)) {
					final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {
						
						@Override
						public void onFail(final Exception ex) {
							copyLinkFail();
						}
						
						@Override
						public void recivedData(final ShareResponse response) {
							if(!response.getReturnStatus().equals("OK")||response.url==null|| response.url.equals("")){
								copyLinkFail();
							}else{
								copyText(response.url, act.getResources().getString(R.string.share_copyurlforfacebook_success));
							}
						}
					};
					// The copy-link result reaches copyncb; the url is copied only for an "OK"
					// status with a non-empty url.
					rat.getRTPlug().shareAdPhoto(photoId, "url_copylinkforfacebook", copyncb);
				}
				// 如果是http
				else if (ShareUtil.isCopyUrl(targetPackage)) {

					final BasicCallBack<ShareResponse> copyncb = new BasicCallBack<ShareResponse>() {

						@Override
						public void onFail(final Exception ex) {
							copyLinkFail();
						}

						@Override
						public void recivedData(final ShareResponse response) {
							if(!response.getReturnStatus().equals("OK")||response.url==null|| response.url.equals("")){
								copyLinkFail();
							}else{
								copyText(response.url, act.getResources().getString(R.string.share_copyurl_success));
							}
						}
					};

					rat.getRTPlug().shareAdPhoto(photoId, "url_copylink", copyncb);
				} else {
					// Fallback mirrors the branches above, but sends to "NO_TARGET_PACKAGE" and
					// passes "other" to the listener.
					if (photoId > 0) {
						rtPlug.shareAdPhoto(photoId, "other");
					}
					param.put("To", flurryName);

					if (extraListener != null) {
						FlurryAgent.logEvent("Action - Share Selfie", param);

						extraListener.shareExtraFeatureShare("other");
					} else {
						FlurryAgent.logEvent("Action - Share Image", param);
					}
					if (adPhotoBean != null
							&& adPhotoBean.shareMode.intValue() == 1
							&& !TextUtils.isEmpty(adPhotoBean.shareWords)) {
						shareUtil.shareTextWithImage("NO_TARGET_PACKAGE", adPhotoBean.shareWords, flImage);
					} else {
						shareUtil.shareImage("NO_TARGET_PACKAGE", flImage, bnFromCreation?"":(extraFeature != null?extraFeature.defaultShareOtherWording:""));
					}
				}
				// Runs on every path through onClick, including the not-installed alert path, so
				// the share list always closes after one tap.
				dialog.dismiss();
			}
		});
	}
	/**
	 * Callback told where an extra-feature share went: it gets the RT log name of the target, or
	 * "other" in the fallback branch.
	 */
	public interface ExtraFeatureShareListener{
		/**
		 * 要記錄 分享目的地 
		 * @param type
		 */
		public void shareExtraFeatureShare(String type);
	}
	

	
	/**
	 * A separate alert, apart from this builder: the display name replaces the "==APPNAME=="
	 * placeholder in shareappnotinstalled, and the confirm button only dismisses it.
	 */
	private void showNotInstallAlert(final Activity act, final String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(act);
		final String strmsg = act.getResources().getString(R.string.shareappnotinstalled)
				.replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}
	/**
	 * targetText is what goes on the clipboard; `response` is only the toast message. Posting to
	 * _Handler runs both on the Handler's thread whichever thread calls this.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) private void copyText(final String targetText ,final String response){
		
		_Handler.post(new Runnable() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// Below Honeycomb the older android.text ClipboardManager takes plain text; from
				// Honeycomb on, a ClipData is set whose label and text are both targetText.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                	final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) act
        					.getSystemService(Context.CLIPBOARD_SERVICE);
        			clipboard.setText(targetText);
                }else{
                	final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) act
        					.getSystemService(Context.CLIPBOARD_SERVICE);
                	ClipData clip = ClipData.newPlainText(targetText,targetText);
                	clipboard.setPrimaryClip(clip);
                }				
				LayoutInflater inflater = act.getLayoutInflater();
				// With toast_layout_root absent from the activity, the root passed is null and
				// inflate returns the inflated custom_toast view itself; when present, inflate
				// attaches to it and returns that root.
				View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) act.findViewById(R.id.toast_layout_root));
				
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(response);
				Toast toast = new Toast(act);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				// Success toasts stay for LENGTH_LONG, while the failure toast in copyLinkFail
				// uses LENGTH_SHORT.
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});
	}
	
	/**
	 * Shows the share_copyurl_fail message in the same centred custom toast; called from each
	 * copy-link callback on a bad response or onFail.
	 */
	public void copyLinkFail(){

		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				LayoutInflater inflater = act.getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) act.findViewById(R.id.toast_layout_root));
				
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(act.getResources().getString(R.string.share_copyurl_fail));
				Toast toast = new Toast(act);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		});
				
	}
}
