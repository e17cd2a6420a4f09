package com.garnedex.whatscap2;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad rows for the image list: a single shared banner view plus sponsored photos that reuse the
 * normal image row layout.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment{

	LayoutInflater inflater;

	// Expanded state of each row's llMore panel, indexed by list position, so it survives view
	// recycling. It must be at least as long as the positions passed to getADPhotoLayout.
	boolean[] visibility;

	boolean bnIsSelect = false;

	// Position to whether that ad photo's impression was counted. A missing key means it was never
	// counted.
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
	
	/**
	 * AD
	 */
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
	// False until the banner has been returned once. The first request never refreshes the ad.
	private boolean bnShowFirstAdBanner = false;
	// One banner view shared by every banner slot. It is inflated lazily and reused afterwards.
	private View adBanner = null;

	
	private class SecondCreationImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener{
		
		class ViewHolder{
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}
		
		/**
		 * The first call returns the banner, creating it if needed, without refreshing. Later
		 * calls create it or refresh it, but skip both while a lifecycle-aware activity is
		 * stopped. Either way the same adBanner is returned.
		 */
		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Hidden?" + (isHidden() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Detached?" + (isDetached() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Activity exist?" + (getActivity() != null ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Added?" + (isAdded() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"is Removing?" + (isRemoving() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) + "/ stopped: " + ((_InterfaceActivityCycle) getActivity()).isStopped() + " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				if (adBanner == null) {
					// Inflated with no parent because the single view is handed to whichever list
					// slot asks for it.
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
			        ADView adView = (ADView) adBanner.findViewById(R.id.adView);
			        adView.setBannerInList(true);
			        adView.setOnMegaAdSizeChangedListener(this);
			        adView.setADTaker(rat.getADTaker());
			        ADSourceTaker adsTaker = rat.getADSourceTaker();
			        Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
			        // Without current ad-source data the view falls back to the default source and
			        // parameter, with no setting.
			        if (mpADS != null)
			        	adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
			        else
			        	adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM); 
				}
				return adBanner;
			} else {
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner == null) {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					        ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					        adView.setBannerInList(true);
					        adView.setOnMegaAdSizeChangedListener(this);
					        adView.setADTaker(rat.getADTaker());
					        ADSourceTaker adsTaker = rat.getADSourceTaker();
					        Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
					        if (mpADS != null)
					        	adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
				        	else
					        	adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM); 
						} else {
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					        adView.refresh();
						}
					}
				} else {
					if (adBanner == null) {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
				        ADView adView = (ADView) adBanner.findViewById(R.id.adView);
				        adView.setBannerInList(true);
				        adView.setOnMegaAdSizeChangedListener(this);
				        adView.setADTaker(rat.getADTaker());
				        ADSourceTaker adsTaker = rat.getADSourceTaker();
				        Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
				        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
				        if (mpADS != null)
				        	adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
			        else
			        	adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM); 
					} else {
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
				        adView.refresh();
					}
				}
				return adBanner;
			}
		}

		/**
		 * Binds one sponsored photo from adPhotoList[adRealPosition]. Impressions and expanded
		 * state are keyed by the list position instead.
		 */
		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition) {
			View temp;
			// A recycled view containing R.id.secondCreation comes from the other row type, so a
			// fresh row is inflated instead.
			if (convertView == null)
				temp = null;
			else if (convertView.findViewById(R.id.secondCreation) != null)
				temp = null;
			else
				temp = convertView;
			
			// LOGIC Of ViewHodler and View Recycle
			ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress); 
				temp.setTag(holder);
			} else {
				holder = (ViewHolder) temp.getTag();
			} final View vw = temp;
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			// The image fills the screen width and keeps its ratio, e.g. width 1080 with ratio 1.5
			// gives height 720. A ratio of 0 gives Infinity, which the int cast turns into
			// Integer.MAX_VALUE.
			int imageHeight = (int) (sw / imageRatio);
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// An impression is counted on first display of a position. A position recorded as
			// false is counted again only while bnIsSelect is true.
			if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(Integer.valueOf(position), true); 
				rat.getADUtil().addADCounter(photoBean.photoid);
			}
			final TextView tvCount = (TextView)vw.findViewById(R.id.txtShareCount);
			final TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			final TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			final TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
			View btnDownload = vw.findViewById(R.id.btnDownload);
			if (btnDownload != null)
				btnDownload.setVisibility(View.GONE);
			
			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			// Removes children from the end, clearing tags left by the row this view showed
			// before.
			for (int i = plTagList.getChildCount() - 1;i >= 0;i--)
				plTagList.removeViewAt(i);
			
			tvCount.setText("" + photoBean.totalShare);
			tvUser.setText (Html.fromHtml("<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font> <font color=#0492FE >" + photoBean.userDisplayName + "</font>"));
			tvQuote.setText(photoBean.caption);
			
			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			// Falls back to parsing the raw string. If parsing fails, dtAddDate stays null and is
			// still passed to getCommentDisplayTime.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex){
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " parse dtAddDate error", ex);
				};
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " display time: " + strTime);
			tvTime.setText(strTime);
			
			vw.findViewById(R.id.btnFav).setVisibility(View.GONE);
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null or empty url makes the image click do nothing, so no click is logged
					// or counted.
					if (photoBean.url != null && !photoBean.url.equals("")) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Photo Id", "" + photoBean.photoid);
						FlurryAgent.logEvent("Visit Ad Photo Url", params);
						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						openAdUrl(photoBean.url);
					};
				};
			});
			
			final String imgurl =  photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"imgurl: " + imgurl);
			final AQuery aqLoadImage = new AQuery(vw);
			// Memory cache off and file cache on. Target width 0 means no down-sampling.
			aqLoadImage.id(holder.ivCaptureImage)
				.progress(holder.ivProgressBar)
				.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the URL's extension for the shared file name, e.g. "…/a.png" gives
					// "<photoid>.png". With no dot in the URL, ".jpg" is used.
					String s = imgurl.lastIndexOf('.') > -1 ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";

					final File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);
					final CharSequence[] sequences = new CharSequence[]{
							getResources().getText(R.string.share_to_whatsapp),
							getResources().getText(R.string.share_to_line),
							getResources().getText(R.string.share_to_facebook),
							getResources().getText(R.string.share_to_wechat),
							getResources().getText(R.string.share_to_instagram),
							getResources().getText(R.string.share_to_twitter),
							getResources().getText(R.string.share_to_qq),
							getResources().getText(R.string.share_to_message),
							getResources().getText(R.string.share_to_other),

					};
					final String[] packageNameList = new String[]{
							"com.whatsapp",
							"jp.naver.line.android",
							"com.facebook.katana",
							"com.facebook.orca",
							"com.tencent.mm",
							"com.instagram.android",
							"com.twitter.android",
							"com.tencent.mobileqq",
							"com.android.mms",
							"NO_TARGET_PACKAGE"
					};

					BasicCallBack<Boolean> copy = new BasicCallBack<Boolean>(){
						@Override
						public void recivedData(Boolean a) {
							new BasicCallBack<ShareResponse>() {
								@Override
								public void recivedData(ShareResponse a) {
									// The result is posted to _Handler so that the loading dialog
									// and clipboard are touched on its thread.
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											// Success requires status "OK" and a non-empty url.
											// Anything else reports a copy-link failure.
											if (!a.getReturnStatus().equals("OK") || a.url == null || a.url.equals("")) {
												copyLinkFail();
											} else {
												 copyText(a.url,
												 getResources().getString(R.string.share_copyurl_success)
														);
											};
										};
									});
								};
								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											copyLinkFail();
										};
									});
								};
							};
							rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylink");
						};
						@Override
						public void onFail(Exception ex) {};
					};

					BasicCallBack<Boolean> copyFacebook = new BasicCallBack<Boolean>(){
						@Override
						public void recivedData(Boolean a) {
							new BasicCallBack<ShareResponse>() {
								@Override
								public void recivedData(ShareResponse a) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (!a.getReturnStatus().equals("OK") || a.url == null || a.url.equals("")) {
												copyLinkFail();
											} else {
												 copyText(a.url,
												 getResources().getString(R.string.share_copyurlforfacebook_success));
											};
										};
									});

								};
								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											copyLinkFail();
										};
									});
								};
							};
							rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylinkforfacebook");
						};
						@Override
						public void onFail(Exception ex) {};
					};

					// The builder receives the package list and the cached image file for sharing.
					final ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));

					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
			
			View txtReport = vw.findViewById(R.id.txtReport);
			// INVISIBLE rather than GONE, so the report slot keeps its space in the layout.
			txtReport.setVisibility(View.INVISIBLE);
			View commentList = vw.findViewById(R.id.txtComment);
			commentList.setVisibility(View.GONE);

			// 0 is View.VISIBLE and 8 is View.GONE. The panel is restored from the saved state
			// because the view may be recycled.
			if (visibility[position])
		        vw.findViewById(R.id.llMore).setVisibility(0);
	        else 
		        vw.findViewById(R.id.llMore).setVisibility(8);
			// Toggles the stored state and the panel together so they stay in step.
			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = vw.findViewById(R.id.llMore);
					if (visibility[position]) {
				        visibility[position] = false;
				        view.setVisibility(8);
					} else {
				        visibility[position] = true;
				        view.setVisibility(0);
					}
				}
			});
			
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			// showSCShareBar may be null, and null hides the button.
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar)
				btnFBLogin.setVisibility(View.VISIBLE);
			else
				btnFBLogin.setVisibility(View.GONE);
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing when the activity does not implement
					// _InterfaceSocialConnectLogin.
					if (getActivity() instanceof _InterfaceSocialConnectLogin)
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
				}
			});

			// The row is made visible in case a recycled view was left hidden.
			vw.setVisibility(View.VISIBLE);
			return vw;
		}
		
	}

	
}
