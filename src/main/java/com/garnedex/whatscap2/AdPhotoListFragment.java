/*
 * Shows a pull-to-refresh list of promotional photos, keeping only those whose showSCShareBar flag
 * is true. initData starts the fetch through rat.getAdPhotoTaker(), and the success callback
 * stores the response and calls checkCompleted. checkCompleted filters the photos into
 * adPhotoList, sizes the per-row visibility array and posts a new ImageAdaptor to the handler. A
 * failed fetch shows the error panel with a retry button that calls pullDownToReload. The adapter
 * binds each row, counts an ad view once per position, and routes image taps to openAdUrl, which
 * jumps to an in-app section or opens a browser activity.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class AdPhotoListFragment  extends _AbstractFragment implements _InterfaceImageListFragment {
	/**
	 * Raw response from the last completed fetch; null means no data yet, and onStart uses that to
	 * decide whether to fetch.
	 */
	AdPhotoListResponse adPhotoListResponse;
	/**
	 * One-element arrays so the anonymous callbacks can change the flags; checkCompleted renders
	 * nothing until isCalled[0] is true.
	 */
	boolean[] isCalling={false};
	boolean[] isCalled ={false};
	List<AdPhotoBean> adPhotoList;
	LayoutInflater inflater;
	PullToRefreshListView pullToRefreshView;	
	ListView listView;
	GridView gvImagesList;
	ImageView ivViewType;
	View txtGridRemind;
	int intCurrentPage;
	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
	/**
	 * Expanded state of each row's llMore panel, indexed by list position, so it survives view
	 * recycling; its length must cover every position the adapter serves.
	 */
	boolean[] visibility;
	/**
	 * Positions already counted through addADCounter, so scrolling back to a row does not count it
	 * again while this fragment instance lives.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
	/**
	 * Posted to the handler so network callbacks can call it off the UI thread; an empty title or
	 * description hides that text view.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final android.view.View.OnClickListener clickListener) {
		_Handler.post(new Runnable() {				
			@Override
			public void run() {	
				if(!TextUtils.isEmpty(strTitle)){
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				}else{
					txtErrorTitle.setVisibility(View.GONE);
				}
			
				if(!TextUtils.isEmpty(strDesc)){
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				}else{
					txtErrorDesc.setVisibility(View.GONE);
				}
				
				// The retry button appears only when both a label and a listener are given, so the
				// no-items message shows no button.
				if(!TextUtils.isEmpty(strButtonText) && clickListener!=null){
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				}else{
					btnErrorRetry.setVisibility(View.GONE);
				}
				llErrorView.setVisibility(View.VISIBLE);
			}
		});
	}
	public void hideErrorMessage() {
		_Handler.post(new Runnable() {				
			@Override
			public void run() {	
				llErrorView.setVisibility(View.GONE);
			}
		});
	}
	public void onCreate(Bundle savedInstanceState) {
		if(rat.ISDEBUG){
			Log.d(getClass().getName(), "onCreate");
		}
		// The retained instance keeps adPhotoListResponse across configuration changes, which lets
		// onStart rebuild the list without a new fetch.
		setRetainInstance(true);
		intCurrentPage = 1;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(rat.ISDEBUG){
			Log.d(getClass().getName(), "onCreateView");
		}
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_imagelist,
				container, false);
		pullToRefreshView = (PullToRefreshListView)
				v.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		
		// Set a listener to be invoked when the list should be refreshed.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reload is posted rather than run inline so it happens after the pull-to-refresh
				// callback returns.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						pullDownToReload();
					}
				});

			}
		});

	
		gvImagesList = (GridView) v.findViewById(R.id.gvImagesList);
		ivViewType = (ImageView) v.findViewById(R.id.ivViewType);
		txtGridRemind = v.findViewById(R.id.txtGridRemind);
		
		llErrorView = v.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView)v.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView)v.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button)v.findViewById(R.id.btnErrorRetry);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "onStart");
		}
		// A retained response with a freshly created view has no adapter yet, so the list is
		// rebuilt from the cached data instead of fetched again.
		if (adPhotoListResponse == null) {
			initData();
		} else if (listView.getAdapter() == null) {
			checkCompleted();
		}
	}

	public void initData() {
		hideErrorMessage();
		showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
		// The return value from getData marks a call in flight; the success callback clears it.
		isCalling[0] = rat.getAdPhotoTaker().getData(new BasicCallBack<AdPhotoListResponse>() {

			@Override
			public void recivedData(AdPhotoListResponse response) {
				adPhotoListResponse = response;
				isCalling[0] = false;
				isCalled[0] = true;
				checkCompleted();
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "get adphotolist fail", ex);
				}
				// Without an attached activity, getResources() cannot be used, so a late failure
				// after detach is dropped.
				if (_self.getActivity() == null) {
					return;
				}

				String strMessage = getResources().getString(
						R.string.error_unknown);
				// Picks the message text by exception type, tested in this order; any other
				// exception keeps the unknown-error text.
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(
							R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(
							R.string.error_server_maintain);
				}
				dismissLoading();
				// The empty title hides the title view, leaving only the description and the retry
				// button.
				showErrorMessage("", strMessage,
						getResources().getString(R.string.btnRetry),
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								pullDownToReload();
							}
						});
			}
		});
		FlurryAgent.logEvent("Free Giveaway List");
	}
	/**
	 * Does nothing until a fetch has succeeded; the list is rebuilt from the whole stored response
	 * on each call.
	 */
	private void checkCompleted() {
		if (isCalled[0]) {
			// For example, a response of 5 photos where 2 have showSCShareBar true yields a list
			// of 2.
			adPhotoList = getSCAdPhotoList(adPhotoListResponse);
			// Created on the first completed load, and again when a later load has another number
			// of rows; load-more replaces it with a larger copy.
			if(visibility==null || visibility.length!=adPhotoList.size()){
				visibility = new boolean[adPhotoList.size()];
			}
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onRefreshComplete();
					// Clearing the adapter first drops any adapter bound to the old list before
					// the new one is set or the empty message is shown.
					listView.setAdapter(null);
					if (adPhotoList != null
							&& adPhotoList.size() > 0) {
						dismissLoading();
						pullToRefreshView.setVisibility(View.VISIBLE);
						gvImagesList.setVisibility(View.GONE);
						txtGridRemind.setVisibility(View.GONE);
						pullToRefreshView.onRefreshComplete();
						ImageAdaptor adapter = new ImageAdaptor();
						listView.setAdapter(adapter);
					} else {
						dismissLoading();
						listView.setAdapter(null);
						showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
						
					}
				}
			});
		}
	}
	/**
	 * Always returns a non-null list, empty when the response or its photo list is null or empty;
	 * a null showSCShareBar counts as false.
	 */
	private List<AdPhotoBean> getSCAdPhotoList(AdPhotoListResponse adPhotoListResponse){
		List<AdPhotoBean> list = new ArrayList<AdPhotoBean>();
		if(adPhotoListResponse!=null && adPhotoListResponse.adPhotoList!=null && adPhotoListResponse.adPhotoList.size()>0){
			for(AdPhotoBean bean:adPhotoListResponse.adPhotoList){
				if(bean.showSCShareBar!=null && bean.showSCShareBar){
					list.add(bean);
				}
			}
		}
		return list;
	}
	protected void pullDownToReload() {
		// Clearing both fields stops checkCompleted from rendering the old data while the new
		// request runs.
		adPhotoListResponse = null;
		isCalled[0] = false;
		initData();
	}
	@Override
	public void reloadFromActivity(String strTagId, String strCatId,
			String strtagNatureId, String strName, String strParentName) {
		
	}
	@Override
	public void dataSetUpdate() {
		
	}
	@Override
	public void scrollToTop() {
		if(rat.ISDEBUG){
			Log.d(getClass().getName(), "scrollToTop");
		}
		_Handler.post(new Runnable() {						
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}
	/**
	 * Serves one row per filtered photo. When bnHaveMore is set, the last position shows a
	 * load-more row that fetches the next page.
	 */
	private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener , _InterfaceImageListAdaptor{
		boolean bnHaveMore = false;
		boolean bnCalling = false;

		/**
		 * The load-more row is inflated once and reused for the last position rather than taken
		 * from convertView.
		 */
		private View lastView = null;
		int intPage = 1;

		@Override
		public int getCount() {
			return adPhotoList == null ? 0 : adPhotoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vw = null;
			// The load-more row replaces the last photo row only while bnHaveMore is true;
			// otherwise that position shows a normal photo row.
			if (position == getCount() - 1 && bnHaveMore) {
				if (lastView == null) {
					lastView = inflater.inflate(
							R.layout.listitem_loadmore, null);
				}
				// bnCalling stops repeated getView calls on the last row from starting a second
				// request while one is in flight.
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore)
							.setVisibility(View.GONE);
					lastView
							.findViewById(R.id.progressBar)
							.setVisibility(View.VISIBLE);
					bnCalling = true;
					// Advances the adapter's page counter and mirrors it into the fragment field.
					intPage++;
					intCurrentPage = intPage;
					rat.getAdPhotoTaker()
					.getData(new BasicCallBack<AdPhotoListResponse>() {

								@Override
								public void recivedData(final AdPhotoListResponse response) {
									_Handler.post(new Runnable() {													
										@Override
										public void run() {

											try {
												if (response != null) {
													bnHaveMore = false;
													if (_AbstractResourceTaker.ISDEBUG) {
														Log.d(getClass()
																.getName(),
																"get more item: bnHaveMore: "
																		+ bnHaveMore);
													}

													// New photos are appended to the stored response and
													// the filter is rerun. The old visibility flags are
													// copied into a new array sized to the new list, so
													// expanded rows stay expanded.
													if (response.count > 0
															&& response.adPhotoList
																	.size() > 0) {
														adPhotoListResponse.adPhotoList
																.addAll(response.adPhotoList);
														adPhotoListResponse.count += response.count;
														boolean[] temp = visibility;
														adPhotoList = getSCAdPhotoList(adPhotoListResponse);
														visibility = new boolean[adPhotoList.size()];
														for(int i=0;i<temp.length;i++){
															visibility[i]=temp[i];
														}
														if (_AbstractResourceTaker.ISDEBUG) {
															Log.d(getClass()
																	.getName(),
																	"get more item: photoListResponse.count: "
																			+ adPhotoListResponse.count);
														}
													}
												} else {
													bnHaveMore = false;
												}
												// Runs whether or not rows were added, so the list
												// redraws without the load-more row once bnHaveMore
												// is cleared.
												notifyDataSetChanged();
												bnCalling = false;
											} catch (Exception e) {
												bnCalling = false;
												bnHaveMore = false;
											}
										}
									});

								}

								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											// On failure, load-more is turned off for this
											// adapter, and the list shows only the photos already
											// loaded.
											bnHaveMore = false;
											notifyDataSetChanged();
											bnCalling = false;
										}
									});
								}

							});
				}
				vw = lastView;
			} else {
				vw = getADPhotoLayout(convertView, parent, position, position);
			}
			return vw;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent,
				int position) {
			return null;
		}
		@Override
		public View getADLayout(View convertView, ViewGroup parent, int position) {
			return null;
		}
		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent,
				int position, int adRealPosition) {
			// reuse the recycled view only if it is an image row
			View v = convertView==null||convertView.findViewById(R.id.ivCaptureImage)==null?null:convertView;
			ViewHolder holder = null;
			// A new row gets a ViewHolder for the image and its progress bar; a reused row takes
			// it from the tag.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) v
						.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) v
						.findViewById(R.id.progress);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			final View vw = v;
			// Both arguments are the same position here, so the photo index and the visibility
			// index line up.
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);



			{
				float imageRatio = photoBean.imageRatio;
				int sw = rat.getScreenWidth();
				// The image fills the screen width, and its height comes from the photo's
				// width-to-height ratio; for example, width 1080 with ratio 1.5 gives height 720.
				int imageHeight = (int) (sw / imageRatio);
				ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
				lp.height = imageHeight;
				lp.width = sw;
				holder.ivCaptureImage.setLayoutParams(lp);
			}
			// Counts the view only when the position is missing from adviewed or marked false,
			// then marks it so later binds skip the counter.
			if((adviewed.get(position)==null || !adviewed.get(position)) || adviewed.get(position)==null){
				adviewed.put(position, true);
			rat.getADUtil().addADCounter(photoBean.photoid);
			}
			



			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
			
			View btnDownload = vw.findViewById(R.id.btnDownload);
			if(btnDownload!=null){
				btnDownload.setVisibility(View.GONE);
			}
			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			// Removes children from the last index down so earlier indices stay valid while
			// removing; recycled rows start with an empty tag list.
			for(int i=plTagList.getChildCount()-1;i>=0;i--){
				plTagList.removeViewAt(i);
			}

			tvCount.setText(photoBean.totalShare + "");
			tvUser.setText("by " + photoBean.userDisplayName);
			tvQuote.setText(photoBean.caption);

			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"ad photo " + photoBean.photoid + " addDate: "
								+ photoBean.addDate);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"ad photo " + photoBean.photoid + " dtAddDate: "
								+ dtAddDate);
			}
			// Falls back to parsing the raw addDate string in this format; if parsing fails,
			// dtAddDate stays null and is passed on as null.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(),
								"ad photo " + photoBean.photoid
										+ " parse dtAddDate error", ex);
					}
				}
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid
						+ " display time: " + strTime);
			}
			tvTime.setText(strTime);

			vw.findViewById(R.id.btnFav).setVisibility(View.GONE);
			// A null or empty url makes the tap do nothing; otherwise it logs an analytics event
			// with the photo id, records the click and opens the URL.
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (photoBean.url != null
									&& !photoBean.url.equals("")) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("Photo Id", "" + photoBean.photoid);
								FlurryAgent.logEvent("Visit Ad Photo Url", params);
								rat.getADUtil().clickAdPhoto(photoBean.photoid);
								openAdUrl(photoBean.url);
							}
						}
					});
			final String imgurl = photoBean.imageHDUri;

			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			}
			final AQuery aqLoadImage = new AQuery(vw);
			// The AQuery call skips the memory cache, uses the file cache and shows the row's
			// progress bar while the image loads.
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl,
					false, true, 0, 0, null, 0,
					Float.MAX_VALUE);
			
			vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The file extension is taken from the last dot in the URL, for example ".png"
					// from "a.png"; a URL without any dot falls back to ".jpg".
					String suffix = imgurl.lastIndexOf('.')>-1?imgurl.substring(imgurl.lastIndexOf('.')):".jpg";
					// The downloaded image is written to a file named from the photo id plus that
					// suffix, and that file is passed to the share dialog.
					File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+suffix);
					String[] packageNameList = new String[]{"com.whatsapp","jp.naver.line.android","com.facebook.katana","com.facebook.orca","com.tencent.mm","com.instagram.android","com.twitter.android","com.tencent.mobileqq","com.android.mms","NO_TARGET_PACKAGE"};
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat,rat.getRTPlug(), packageNameList, tempFile,photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				
				}
			});
			
			
			// The panel state is restored from visibility on every bind, because recycled views
			// keep the state of the row they last showed.
			if (visibility[position]) {
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			} else {
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			}

			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = vw.findViewById(R.id.llMore);
					// The click handler captures position, so it flips the flag for the row this
					// view was last bound to.
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					} else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			

			(vw.findViewById(R.id.txtReport))
			.setVisibility(View.INVISIBLE);
			if(photoBean.showShareBar){
				vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

			}else{
				vw.findViewById(R.id.llShareBar).setVisibility(View.GONE);
			}
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);			

			// The Facebook login button is shown only for photos with showSCShareBar true, and the
			// filter in getSCAdPhotoList keeps only those, so every shown row gets it.
			if(photoBean.showSCShareBar!=null && photoBean.showSCShareBar){
				btnFBLogin.setVisibility(View.VISIBLE);
			}else{
				btnFBLogin.setVisibility(View.GONE);
			}

			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Publishing works only when the hosting activity implements
					// _InterfaceSocialConnectLogin; otherwise the tap does nothing.
					if(getActivity() instanceof _InterfaceSocialConnectLogin){
						((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", photoBean, null);
					}
				}
			});
				
			vw.setVisibility(View.VISIBLE);
			return vw;
		}
		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent,
				int adRealPosition) {
			return null;
		}
		class ViewHolder {ImageView ivCaptureImage; ProgressBar ivProgressBar;}
		
	}
	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// The ==APPNAME== placeholder in the string resource is replaced with the given app name.
		String strmsg = getResources().getString(
				R.string.shareappnotinstalled).replace(
				"==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();

					}
				});
		adb.create().show();
	}
	private void openAdUrl(String url) {
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "openAdUrl: url: " + url + " //in whatscap scheme: " + (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));
		}
		// URLs in the app's own scheme are parsed into a section type, id and name, and handed to
		// the activity if it implements _InterfaceAdToSection.
		if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "openAdUrl for whatscap:// " + (mpValue!=null?mpValue.get(URLScheme2TargetUtil.TYPE) + "/" + mpValue.get(URLScheme2TargetUtil.ID):"null"));
			}
			if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {
				((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
			}
		}else{
			// An intent from getIntentOpenURL is started directly, and an
			// ActivityNotFoundException is ignored. When it returns null, the URL opens in
			// CommonWebActivity through the EXTRA_URL extra.
			Intent intent = rat.getIntentOpenURL(getActivity(), url);
			if (intent != null) {
				try {
					getActivity().startActivity(intent );
				} catch (ActivityNotFoundException e) {
				}
			} else {
				Intent intent1 = new Intent(getActivity(),
						CommonWebActivity.class);
				intent1.putExtra(
						"EXTRA_URL",
						url);
				getActivity().startActivity(
						intent1);						
			}
		}
	}
}
