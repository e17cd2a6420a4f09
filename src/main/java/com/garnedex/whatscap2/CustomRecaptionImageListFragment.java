/*
 * Shows a pageable, pull-to-refresh list of photo cards for one list type (hot, new, bookmarked,
 * published or creations), with ad rows mixed in at positions set by server settings. initData
 * picks a taker and key bean for the current type and page, and the callback stores or appends the
 * PhotoListResponse. processData then reads the ad settings and attaches a fresh ImageAdapter on
 * the handler thread. The adapter maps each adapter position to a photo, an ad photo, a shared
 * banner view or a shared mega view, and it fetches the next page itself when the footer row is
 * drawn. The fragment and adapter share intCurrentPage, photoListResponse and the visibility
 * array, so a reload must reset them before initData runs again.
 */
package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.ShareUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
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
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

public class CustomRecaptionImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {
	///// Input Extra & Restore /////
	String strCurrentType;
	/**
	 * Category id sent in hot and new key beans, and parsed to an int (default -1) for the share
	 * dialog; empty when neither arguments nor saved state give one.
	 */
	String strCurrentCatId;
	/**
	 * processData attaches an adapter only when this equals LAYOUTTYPE_LIST.
	 */
	String strCurrentLayoutType = "LAYOUTTYPE_LIST";
	/**
	 * Key for TYPE_CREATION requests; -1 when missing from both arguments and saved state.
	 */
	Long longCurrentPhotoId;
	
	///// Reponse /////
	PhotoListResponse photoListResponse;
	/**
	 * True from the start of a first-page request until its callback or failure; onStart checks it
	 * so a pending request is not started twice.
	 */
	private boolean bnInitLoading = false;
	ADView adView;
	/**
	 * Latest ad settings from the ad util, read again on every processData run.
	 */
	SettingResponse settingResponse;
	
	/**
	 * Page number that getKeyBean puts in each request. It starts at 1, the adapter raises it
	 * before each load-more call, and pullDownToReload sets it back to 1.
	 */
	int intCurrentPage;
	/**
	 * Items per page from the first response of a load, written once per initData cycle.
	 */
	int intPageSize;
	
	/**
	 * One-element array holding the boolean that the taker's getData returned for the last
	 * first-page request.
	 */
	boolean[] isCalling = new boolean[]{false};
	/**
	 * Set true when a page response arrives; checkCompleted renders only after that, and nothing
	 * in this class sets it back to false.
	 */
	boolean[] isCalled = new boolean[]{false};
	
	///// Layout /////
	LayoutInflater inflater;
	/**
	 * Pull-to-refresh wrapper; listView below is its inner ListView, which is the list that
	 * actually gets adapters.
	 */
	PullToRefreshListView pullToRefreshView;
	ListView listView;
	/**
	 * Grid view that each render hides and clears; no adapter is ever attached to it here.
	 */
	GridView gvImagesList;
	ImageView ivViewType;
	View txtGridRemind;
	/**
	 * Container for the error title, description and retry button, toggled by showErrorMessage and
	 * hideErrorMessage.
	 */
	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
		
	/**
	 * One flag per adapter row, ad rows included, telling whether that row's More panel is open.
	 * It is sized by getRealListSize and regrown with old flags kept whenever rows are added, and
	 * it is null after pullDownToReload.
	 */
	boolean[] visibility;
	
	/**
	 * Adapter positions whose ad photo impression has already been counted; initData replaces it
	 * with an empty map, so each load counts each ad position once.
	 */
	Map<Integer,Boolean> adviewed = new HashMap<Integer,Boolean>();
	/**
	 * False for TYPE_FAV and TYPE_PUBLISH, which turns off all ad position math so adapter
	 * positions equal photo indexes.
	 */
	boolean bnHaveAD = true;
	/**
	 * Set from outside through setIsSelect; only the ad impression check reads it.
	 */
	boolean bnIsSelect = false;
	int intADPhotoSize = 0;
	/**
	 * Adapter position of the first ad row. The position helpers also accept negative values: with
	 * -1, the first ad lands at intADPerItem - 1.
	 */
	int intADStartPosition = -1;
	/**
	 * Stride between ad rows counting the ad row itself, set to adperitems + 1. It stays 0 until
	 * settings load, and 0 keeps every helper from placing ads. For example, adperitems 5 gives 6,
	 * so with a start of 2 the ads sit at 2, 8 and 14.
	 */
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	
	/**
	 * Within a repeating cycle of ad slots, the first intAdPhotoWeight slots are ad photos, the
	 * next intAdMegaWeight are mega ads and the rest are banners; weights 2, 1 and 0 give photo,
	 * photo, banner, photo, photo, banner.
	 */
	int intAdPhotoWeight = 2;
	int intAdBannerWeight = 1;
	int intAdMegaWeight = 0;
	
	/**
	 * Snapshot of the bookmarked ids taken in initData; checkSameFavList compares it with the
	 * current store to detect bookmark changes made elsewhere.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();
	/**
	 * Ad photos from the ad util, indexed by the value getAdPhotoRealPosition returns.
	 */
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
	
	/**
	 * Photos liked while this fragment lives. Each one adds one to the displayed like count, since
	 * nothing here changes the bean's own like value.
	 */
	List<Long> userTempLikedId = new ArrayList<Long>();
	
	/*----------------------[ Override Structure ]-----------------------*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back, so a restore without arguments rebuilds the
		// same list type, layout, category and photo.
		super.onSaveInstanceState(outState);
		
		///// Data /////
		outState.putString("EXTRA_TYPE", strCurrentType);
		outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
		outState.putString("EXTRA_CAT", strCurrentCatId);
		outState.putLong("EXTRA_PHOTOID", longCurrentPhotoId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
		Log.d(getClass().getName(), "onCreate");
		
		// Keeps this instance and its fields, including photoListResponse, when the activity is
		// recreated, which lets onStart redraw retained data without a new request.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		// Arguments take priority over saved state; checkStringNull supplies TYPE_HOT,
		// LAYOUTTYPE_LIST and an empty category when a value is missing.
		if (getArguments() != null) {
			Bundle arg = getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"), "");
			longCurrentPhotoId = arg.getLong("EXTRA_PHOTOID", -1l);
		} else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_CAT"), "");
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			longCurrentPhotoId = savedInstanceState.getLong("EXTRA_PHOTOID", -1l);
		} 

		if (ResourceTaker.ISDEBUG)
		Log.d(getClass().getName(), "strCurrentTargetId: "+strCurrentCatId);
		
		// Bookmarked and published lists never show ads.
		if (strCurrentType.equals("TYPE_FAV") || strCurrentType.equals("TYPE_PUBLISH"))
			bnHaveAD = false;
		
		intCurrentPage = 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
		Log.d(getClass().getName(), "onCreateView"); 
		
		// Kept so the adapter can inflate rows and the footer with it.
		this.inflater = inflater;
		
		View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);

		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		
		// The refresh is posted to _Handler, so the reload runs as its own message and not inside
		// the library's refresh callback.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) { 
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						pullDownToReload();
					}
				});
			}
		});

		gvImagesList = (GridView) vw.findViewById(R.id.gvImagesList);
		ivViewType = (ImageView) vw.findViewById(R.id.ivViewType);
		txtGridRemind = vw.findViewById(R.id.txtGridRemind);
		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);
		
		{
			// Builds the shared in-list banner early only when the current ad source is one of the
			// three named here; otherwise adBanner stays null until getAdBannerLayout builds it on
			// first use.
			ADSourceTaker adsTaker = rat.getADSourceTaker();
			Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			
			if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
	 
			if (mpADS != null && ("DOUBLECLICK".equals(mpADS.get("ADSOURCE")) 
					|| "ADMOB".equals(mpADS.get("ADSOURCE"))
					|| "ADMOBMED".equals(mpADS.get("ADSOURCE")))) {
				
				adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
				
				ADView adView = (ADView) adBanner.findViewById(R.id.adView);
				adView.setBannerInList(true);
				adView.setADTaker(rat.getADTaker());
				
				if (mpADS != null)
					adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
				else
					adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
			}
		}
		
		return vw;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (_AbstractResourceTaker.ISDEBUG)
		Log.d(getClass().getName(), "onStart");
		
		// Loads only when no data is held and the first page is not still loading, so returning
		// to the fragment keeps the pages already fetched.
		if (photoListResponse == null && !bnInitLoading)
			initData();
		else if (photoListResponse != null && listView.getAdapter() == null)
			checkCompleted();
	}
	
	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStop");
		
		super.onStop();
	}
	
	@Override
	public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
	
	}
	
	///// Private Function /////
	private _AbstractHTTPKeyTaker getTaker(String strType) {
		// Picks the list taker for each type; any other string falls back to the hot list taker.
		return strType.equals("TYPE_HOT")?
			rat.getRecaptionPhotoHotListTaker():
		strType.equals("TYPE_NEW")?
			rat.getRecaptionPhotoNewListTaker():
		strType.equals("TYPE_FAV")?
			rat.getPhotoFavListTaker():
		strType.equals("TYPE_PUBLISH")?
			rat.getPublishPhotoListTaker():
		strType.equals("TYPE_CREATION")?
			rat.getPhotoCreationListTaker():
			rat.getRecaptionPhotoHotListTaker();
	}
	
	/**
	 * Builds the request key for intCurrentPage. Hot and new share the same category key, fav
	 * sends the stored bookmark ids, and creation sends the photo id. A null result makes callers
	 * show the login-first message.
	 */
	private PhotoKeyBean getKeyBean(String strType) {
		PhotoKeyBean bean = null;
		if (strType.equals("TYPE_HOT"))
			bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
		else if (strType.equals("TYPE_NEW"))
			bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
		else if (strType.equals("TYPE_FAV"))
			bean = new PhotoFavKeyBean("", "", "", rat.getFavPhotoId("recaptionfavphotos"), intCurrentPage);
		else if (strType.equals("TYPE_PUBLISH")) {
			// Published lists need both a stored user id and a token; without them the key is
			// null.
			if (rat.getUserId().length() > 0 && rat.getUserToken().length() > 0) {
				
				try {
					// A yyMMddHHmm time stamp in GMT+8 is both the encrypter's second argument and
					// a field of the key, so the token and the request carry the same minute
					// value.
					SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
					tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
					String strTM = tmSDF.format(new Date());
					
					Encrypter encrypter = new Encrypter("ENCRYPTER_KEY_PLACEHOLDER", strTM);
					String encryptedToken = encrypter.encrypt(rat.getUserToken());
					
					bean = new PhotoKeyBean(rat.getUserId(), intCurrentPage, strTM, encryptedToken);
				} catch (Exception ex) {
					// Any failure while formatting or encrypting gives a null key, which shows as
					// the login-first message.
					bean = null;
				}
				
				
			} else
				bean = null;
		} else if (strType.equals("TYPE_CREATION"))
			bean = new PhotoKeyBean(longCurrentPhotoId, intCurrentPage);
		else
			bean = new PhotoKeyBean(intCurrentPage);
				
		return bean;
	}
	
	/*----------------------[ Private Data Operation ]-----------------------*/
	public void initData() {
		// Requests the page in intCurrentPage. onStart and pullDownToReload call it with page 1,
		// and the adapter handles later pages itself.
		if (ResourceTaker.ISDEBUG)
		Log.d(getClass().getName(), strCurrentType + "-initData");

		// Bookmark snapshot used later by checkSameFavList.
		ltPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
		
		adviewed = new HashMap<Integer, Boolean>();
		
		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
		PhotoKeyBean keyBean = getKeyBean(strCurrentType);
		
		// Both hideErrorMessage and showErrorMessage post to _Handler, so the hide runs before any
		// error shown below.
		hideErrorMessage();
		// With no key (publish list and not logged in), the list is cleared, the refresh spinner
		// stopped, and the message shown without a retry button.
		if (keyBean == null) {
			listView.setAdapter(null);
			pullToRefreshView.onRefreshComplete();
			showErrorMessage("", getResources().getString(R.string.login_first), null, null);
		} else {
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
			// Set before the call so an onStart during the request does not start a second one.
			bnInitLoading = true;
			isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
				@Override
				public void recivedData(PhotoListResponse response) {
					// A null response is treated as a failure with no exception, which shows the
					// generic unknown-error text.
					if (response == null) {
						onFail(null);
						return;
					}
					// After pullDownToReload the held response is null, so the response is stored
					// and fixes intPageSize; if one is still held, the new photos are appended to
					// it instead.
					if (photoListResponse == null) {
						photoListResponse = response;
						intPageSize = photoListResponse.itemperpage;
					} else
						photoListResponse.photoList.addAll(response.photoList);
					
					// The completion flag must be set before checkCompleted, or nothing renders.
					isCalled[0] = true;
					bnInitLoading = false;
					checkCompleted();
				}
	
				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) 
						Log.d(getClass().getName(), keyTaker.getClass().getName() + " get imagelist fail", ex);
					bnInitLoading = false;
					// bnInitLoading is cleared first, so a later onStart can retry even when the
					// activity is already gone here.
					if (_self.getActivity() == null)
						return;
					
					// The message defaults to unknown error; timeouts and socket errors switch it
					// to the timeout text, and unknown hosts to the no-network text.
					String strMessage = getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException)
						strMessage = getResources().getString(R.string.error_network_timeout);
					else if (ex instanceof UnknownHostException)
						strMessage = getResources().getString(R.string.error_no_network);
					else if (ex instanceof SocketException)
						strMessage = getResources().getString(R.string.error_network_timeout);
					else if (ex instanceof HttpHostConnectException)
						strMessage = getResources().getString(R.string.error_server_maintain);
					
					dismissLoading();
					// Retry goes through pullDownToReload, so it restarts from page 1 with cleared
					// data.
					showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pullDownToReload();
						}
					});
				}
			});
		}
		
	}
	
	private void checkCompleted() {
		// Renders only after at least one response has arrived.
		if (isCalled[0])
			processData();
	}
	
	@SuppressWarnings("unchecked")
	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), strCurrentType + "-processData");
		
		// Skipped when the fragment is detached or has no activity; the render itself is posted to
		// _Handler.
		if (!_self.isDetached() && _self.getActivity()!=null) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					
					// Ad settings and ad photos are fetched again on each render, so new server
					// values apply at the next render.
					settingResponse = rat.getADUtil().getSetting();
					adPhotoList = rat.getADUtil().getAdPhotoBeanList();
					
					if (settingResponse != null) {
						// With no ad photos, the photo weight becomes 0, so those slots fall to
						// the mega or banner ads.
						intADPhotoSize = (adPhotoList!=null)?adPhotoList.size():0;
						intADStartPosition = settingResponse.startadposition;
						intADPerItem = settingResponse.adperitems + 1;
						intTimeToRotate = settingResponse.timestorotate;
						intAdPhotoWeight = (intADPhotoSize>0)?settingResponse.selfadphotocount:0;
						intAdBannerWeight = settingResponse.adbannercount;
						// admegacount can be null, and null counts as zero mega slots.
						intAdMegaWeight = (settingResponse.admegacount != null)?settingResponse.admegacount:0;
						
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "AD setting: intADPhotoSize: "+intADPhotoSize
									+" /intADStartPosition: "+intADStartPosition
									+" /intADPerItem: "+intADPerItem
									+" /intTimeToRotate: "+intTimeToRotate
									+" /intAdPhotoWeight: "+intAdPhotoWeight
									+" /intAdBannerWeight: "+intAdBannerWeight);
					}
					
					// Resizes the More-panel flags to the new row count and keeps existing flags
					// up to the smaller of the two lengths.
					int reallistsize = getRealListSize(photoListResponse.photoList.size());
					if (visibility == null)
						visibility = new boolean[reallistsize];
					else {
						boolean[] temp = visibility;
						visibility = new boolean[reallistsize];
						for (int i=0; i<temp.length; i++)
							if (i < reallistsize)
								visibility[i] = temp[i];
					}
					
					// Both adapters are cleared before one is attached, so the list never keeps an
					// adapter built from older counts.
					listView.setAdapter(null);
					gvImagesList.setAdapter(null);
					
					// An empty result shows the empty-bookmarks text for TYPE_FAV and the
					// no-results text for every other type.
					if (photoListResponse != null && photoListResponse.photoList.size() > 0) {
						if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
							pullToRefreshView.setVisibility(View.VISIBLE);
							gvImagesList.setVisibility(View.GONE); 
							txtGridRemind.setVisibility(View.GONE);
							
							// Ends the pull-to-refresh spinner before the new adapter replaces the
							// rows.
							pullToRefreshView.onRefreshComplete();
							// A new adapter per render; its paging fields start from
							// photoListResponse and intCurrentPage as they are at this moment.
							ImageAdapter adapter = new ImageAdapter();
							listView.setAdapter(adapter);
						}
						dismissLoading();
					} else {
						dismissLoading();
						pullToRefreshView.onRefreshComplete();
						listView.setAdapter(null);
						if (strCurrentType.equals("TYPE_FAV"))
							showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
						else 
							showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
					}
				}
			});
		}
	}
	
	/**
	 * 取得有廣告版位的實際數目
	 * @param intPhotoSize 實際圖片數目
	 */
	private int getRealListSize(int intPhotoSize) {
		int size = 0;
		
		// Without ads, with no positive weight, or with a zero stride, the row count equals the
		// photo count.
		if (bnHaveAD) { 
			if ((intAdPhotoWeight>0 || intAdBannerWeight>0 || intAdMegaWeight>0) && intADPerItem>0) {	//有廣告 & 每隔多少筆顯示
				if (intPhotoSize>0) { //還有項目
					// A negative start is shifted by one stride; for example, start -1 with
					// intADPerItem 5 gives 4.
					int startPosition = (intADStartPosition>-1)?intADStartPosition:(intADStartPosition+intADPerItem);	//開始顯示的位置
					
					// Too few photos to reach the first ad slot adds no ad rows; for example,
					// start 2 with 2 photos stays at 2 rows.
					if (intPhotoSize >= startPosition+1) {
						// Worked example: 10 photos, start 2, intADPerItem 6 gives (10-2-1)/5 = 1,
						// plus 1, so 2 ads and 12 rows, with ads at positions 2 and 8. The
						// division is already integer division, so Math.floor does not change the
						// result.
						int count = (int) (Math.floor((intPhotoSize-startPosition-1)/Math.max(intADPerItem-1, 1))+1);
						size = intPhotoSize + count;
					} else
						size = intPhotoSize;
				}
			} else
				size = intPhotoSize;
		} else
			size = intPhotoSize;
		
		return size;
	}
	
	/**
	 * 判斷該位置是否要顯示廣告版
	 * @param position Adapter位置
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		
		if (bnHaveAD) {
			if ((intAdPhotoWeight>0 || intAdBannerWeight>0 || intAdMegaWeight>0) && intADPerItem>0) {	//有廣告 & 每隔多少筆顯示
				// An ad row is any position one or more whole strides past the start. With start 2
				// and stride 6, positions 2, 8 and 14 match. The position >= start test drops
				// earlier positions, whose Java remainder can still be 0.
				int mod = (position-intADStartPosition)%intADPerItem;
				if (mod==0 && position>=intADStartPosition)
					isADView = true;
				else
					isADView = false;
			} else
				isADView = false;
		} else
			isADView = false;
		
		return isADView;
	}
	
	/**
	 * 取得該位置隔著幾個廣告已取得該圖片實際位置
	 * @param position Adapter位置
	 */
	private int getPhotoRealPosition(int position) {
		int realpos = position;
		
		if (bnHaveAD) {
			if ((intAdPhotoWeight>0 || intAdBannerWeight>0 || intAdMegaWeight>0) && intADPerItem>0) {	//有廣告 & 每隔多少筆顯示
				int startPosition = (intADStartPosition>-1)?intADStartPosition:(intADStartPosition+intADPerItem);
				
				// For a negative start, the number of ad rows before this one is subtracted. With
				// start -1 and stride 5, position 3 gives 3 - 0 = 3 and position 5 gives 5 - 1 =
				// 4, because position 4 is the first ad row.
				if (intADStartPosition<0) {
					realpos = (int) (position - Math.floor((position-intADStartPosition)/intADPerItem));
				} else if (position < intADStartPosition) {
					realpos = position;
				} else {
					// The extra minus one counts the ad at the start position itself. With start 2
					// and stride 6, position 3 gives 3 - 0 - 1 = 2 and position 9 gives 9 - 1 - 1
					// = 7.
					realpos = (int) (position - Math.floor((position-intADStartPosition)/intADPerItem)) - 1;
				}
					
			}
		}
		
		return realpos;
	}
	
	/**
	 * 取得廣告圖在其廣告位置中的索引位置
	 * @param position Adapter 位置
	 */
	private int getAdPhotoPosition(int position) {
		int intphotoposition = 0;
		
		// Gives the ad row's index among ad rows. With start -1 and stride 5, position 4 gives 5/5
		// - 1 = 0 and position 9 gives 1; with start 2 and stride 6, positions 2 and 8 give 0 and
		// 1.
		if (intADStartPosition < 0) {
			intphotoposition = ((position - intADStartPosition)/intADPerItem)-1;
		} else {
			intphotoposition = (position - intADStartPosition)/intADPerItem;
		}
		
		return intphotoposition;
	}
	
	/**
	 * 取得廣告圖實際位置 若是-1則該廣告索引位置為Banner
	 * @param adphotoposition 廣告位置
	 * @param adphotosize 廣告圖片數目
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		int realposition = -1;

		// The slot cycle length is the sum of the three weights; remain is where this ad slot
		// falls within its cycle.
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition%(total);

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck remain: " + remain + "/ intAdPhotoWeight: "+intAdPhotoWeight + "/ intAdMegaWeight: "+intAdMegaWeight + "/ adphotosize: "+adphotosize);
		
		// Slots with remain below the photo weight pick an ad photo; the others return -1, meaning
		// banner or mega, as does a photo slot when there are no ad photos.
		if (remain < intAdPhotoWeight) {
			if (adphotosize > 0) {
				int ad_page = adphotoposition/total;
				// Subtracts the banner and mega slots of earlier full cycles, counting only photo
				// slots, then cycles through the ad photos. With weights photo 2, banner 1, mega 0
				// and 2 ad photos, slot 3 is in cycle 1, so 3 - 1 = 2 and 2 % 2 = 0.
				int total_withoutbanner = adphotoposition - intAdBannerWeight*ad_page - intAdMegaWeight*ad_page;
				realposition = (total_withoutbanner)%(adphotosize);
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + " ad_page: " + ad_page + "/total_withoutbanner: " +total_withoutbanner+"/realposition: " + realposition);
			} else {
				realposition = -1;
			}
		} else {
			realposition = -1;
		}
				
		return realposition;
	}
	
	private boolean isBannerAD(int adphotoposition, int adphotosize) {
		boolean bnResult = false;
		
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition%(total);
		// After the photo slots, the next intAdMegaWeight slots of a cycle are mega ads and the
		// rest are banners. With weights photo 2, mega 1, banner 1, slot 2 gives 0 (mega) and slot
		// 3 gives 1 (banner).
		remain -= intAdPhotoWeight;
		
		if (remain < intAdMegaWeight)
			bnResult = false;
		else
			bnResult = true;

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck isBannerAD remain: " + remain + "/ intAdPhotoWeight: "+intAdPhotoWeight + "/ intAdMegaWeight: "+intAdMegaWeight + "/ adphotosize: "+adphotosize + "/ isBanner: "+bnResult);
		
		return bnResult;
	}
	
	/*----------------------[ ListView ]-----------------------*/
	public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ADView.OnMegaAdSizeChangedListener {
		/**
		 * Caches the image and its progress bar on each inflated row through setTag.
		 */
		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}
		/**
		 * Footer row, inflated once and reused every time the last position is drawn.
		 */
		private View lastView = null;
		/**
		 * More pages are assumed while the response count reaches its per-page size; for example,
		 * count 20 with itemperpage 20 gives true, while 13 of 20 gives false.
		 */
		private boolean bnHaveMore = (photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage > 0);
		/**
		 * Guards against a second load-more request while one is pending, since getView can draw
		 * the footer many times.
		 */
		private boolean bnCalling = false;
		/**
		 * Adapter's own page counter, copied into intCurrentPage before each request.
		 */
		private int intPage = intCurrentPage;
		
		@Override
		public int getCount() {
			// Counts rows, ads included, plus one footer row while more pages are expected.
			int i = 0;
			if (photoListResponse != null && photoListResponse.photoList != null) {
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				
				i = reallistsize + ((bnHaveMore)?1:0);  
			}
			
			return i;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vw = null;
			// Drawing the footer row is what starts the next page load.
			if (position == getCount() - 1 && bnHaveMore) {
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				
				if (bnHaveMore && !bnCalling) {
					(lastView.findViewById(R.id.txtMore)).setVisibility(View.GONE);
					(lastView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
					
					bnCalling = true;
					// getKeyBean reads intCurrentPage, so the fragment field is updated along with
					// the adapter counter.
					intPage++;
					intCurrentPage = intPage;
					final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					
					// Without a key, paging stops, the footer disappears after the notify, and the
					// login message is shown.
					if (keyBean == null) {
						bnHaveMore = false;
						notifyDataSetChanged(); 
						bnCalling = false;
						showErrorMessage("", getResources().getString(R.string.login_first), null, null);
					} else {
						logFlurry(true);
						keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
							@Override
							public void recivedData(final PhotoListResponse response) {
								// The callback may arrive off the UI thread, so the list is
								// changed and notified inside a posted runnable.
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										 try {
											if (response != null) {
												// Whether another page follows is judged from this
												// page's count and size alone.
												bnHaveMore = (response.count >= response.itemperpage && response.itemperpage > 0);
												if (_AbstractResourceTaker.ISDEBUG) 
													Log.d(getClass().getName(), "get more item: bnHaveMore: "+ bnHaveMore);
												
												// An empty page appends nothing but still updates
												// bnHaveMore and notifies.
												if (response.count > 0 && response.photoList.size() > 0) {
													photoListResponse.photoList.addAll(response.photoList);
													photoListResponse.page = response.page;
													// itemperpage becomes page times page size; page 3
													// at 20 per page gives 60. count adds this page's
													// count.
													photoListResponse.itemperpage = response.page * response.itemperpage;
													photoListResponse.count = photoListResponse.count + response.count;
													// The flags grow to the new row count, and the old
													// ones are copied to the front.
													boolean[] temp = visibility;
													int reallistsize = getRealListSize(photoListResponse.photoList.size());
													visibility = new boolean[reallistsize];
													for (int i=0; i<temp.length ;i++)
														visibility[i] = temp[i];
													
													if (_AbstractResourceTaker.ISDEBUG)
														Log.d(getClass().getName(), "get more item: photoListResponse.count: "+ photoListResponse.count);
													if (_AbstractResourceTaker.ISDEBUG)
														Log.d(getClass().getName(), "get more item: photoListResponse.page: "+ photoListResponse.page);
													
												}
											} else
												bnHaveMore = false;
											
											notifyDataSetChanged();
											bnCalling = false;
										 } catch (Exception ex) {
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
										// A failed page load ends paging, and the notify removes
										// the footer row.
										bnHaveMore = false;
										notifyDataSetChanged();
										bnCalling = false;
									}
								});
							}
						});
					}
				}
				vw = lastView;
			} else if (!isADView(position)) {
				vw = getImagePhotoLayout(convertView, parent, position);
			} else {
				vw = getADLayout(convertView, parent, position);
			}
			
			return vw;
		}
		
		private View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			// Converts the adapter position, which counts ad rows, into an index in
			// photoListResponse.photoList.
			final int realPosition = getPhotoRealPosition(position);
			final ViewHolder holder; 
			// A recycled view is reused only when it has the image and lacks btnFBLogin;
			// getADPhotoLayout uses the opposite btnFBLogin test for its rows.
			View temp = (convertView == null)?null:(convertView.findViewById(R.id.ivCaptureImage)!=null && convertView.findViewById(R.id.btnFBLogin)==null)?convertView:null;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder); 
				
				// Sections are chosen only when a row is first inflated, so a recycled row keeps
				// the sections shown for this list type.
				if ("TYPE_NEW".equals(strCurrentType) || "TYPE_HOT".equals(strCurrentType)) {
					temp.findViewById(R.id.stubCreationBar).setVisibility(View.VISIBLE);
					temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE);
				} else if ("TYPE_PUBLISH".equals(strCurrentType) || "TYPE_FAV".equals(strCurrentType)) {
					temp.findViewById(R.id.stubShareBar).setVisibility(View.VISIBLE);
					temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE);
				} else if ("TYPE_CREATION".equals(strCurrentType)) {
					temp.findViewById(R.id.stubViewCreation).setVisibility(View.VISIBLE);
					temp.setBackgroundColor(getResources().getColor(R.color.creation_grey));
				}
			} else
				holder = (ViewHolder) temp.getTag();
			
			final View vw = temp;
			// A recycled view may have been hidden by getADLayout, so it is made visible again.
			vw.setVisibility(View.VISIBLE);
			
			View llShareBar = (vw.findViewById(R.id.llShareBar));
			llShareBar.setVisibility(View.VISIBLE);
			
			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
			
			//For Image Height
			float imageRatio = photoBean.imageRatio;

	    	int sw = rat.getScreenWidth(); 
			// The image is scaled to the full screen width; for example, a width of 1080 with
			// ratio 1.5 gives a height of 720.
			int imageHeight = (int) (sw/imageRatio);
			
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			final String imgurl = photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			
	    	final AQuery aqLoadImage = (AQuery) new AQuery(vw); 
			// Loads the HD image with the memory cache off and the file cache on; in AQuery, a
			// ratio of Float.MAX_VALUE keeps the image's own aspect ratio.
			aqLoadImage.id(holder.ivCaptureImage)
				.progress(holder.ivProgressBar)
				.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			
			//Check View Creation
			View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
			// Present only in rows whose inflated sections include it; it shows the creation count
			// and opens the creations list for this photo.
			if (btnViewCreation != null) {
				btnViewCreation.setVisibility(View.VISIBLE);
				TextView tvCreationCount = (TextView) btnViewCreation.findViewById(R.id.tvCreationCount);
				tvCreationCount.setText("" + photoBean.totalPublish);
				
				btnViewCreation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_activity, ViewCreationActivity.class);
						intent.putExtra("EXTRA_PHOTOID", photoBean.photoid);
						CustomRecaptionImageListFragment.this.startActivity(intent);
					}
				});
			}
			
			//Check Creation
			View btnCreation = vw.findViewById(R.id.btnCreation);
			if (btnCreation != null) {
				TextView tvCreation = (TextView) btnCreation.findViewById(R.id.txtCreation);
				tvCreation.setText(R.string.strCreation);
				tvCreation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.create_icon, 0, 0, 0);
				btnCreation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_activity, CreationActivity.class);
						intent.putExtra("EXTRA_PHOTOBEAN", photoBean);
						// Started through the activity with REQUESTCODE_CREATION, so the result
						// goes to the activity, not to this fragment.
						_activity.startActivityForResult(intent, Consts.REQUESTCODE_CREATION);
					}
				});
			}
			
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			tvUser.setText("by " + photoBean.userDisplayName);
			tvUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			});
			
			final TextView tvLikeCount = (TextView) vw.findViewById(R.id.txtLikeCount);
			if (tvLikeCount != null) {
				tvLikeCount.setVisibility(View.VISIBLE);
				
				long likeCount = photoBean.like;
				// A like made in this session adds one to the server count held in the bean.
				if (userTempLikedId.contains(photoBean.photoid))
					likeCount++;
				
				tvLikeCount.setText(""+likeCount);
			}
			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			if (tvCount != null) {
				tvCount.setText("" + photoBean.totalShare);
			}
			
			final ImageView btnLike = (ImageView) vw.findViewById(R.id.btnLike);
			if (btnLike != null) {
				// Photos already liked, according to the local store, show a selected and
				// unclickable button.
				List<Long> likePhotoIds = rat.getFavPhotoId("recaptionlikephotos");
				if (likePhotoIds.contains(photoBean.photoid)) {
					btnLike.setSelected(true);
					btnLike.setClickable(false);
				} else {
					btnLike.setSelected(false);
					btnLike.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							// The button is marked liked at once and rolled back if the server or
							// the local store fails.
							btnLike.setSelected(true);
							btnLike.setClickable(false);
							rat.getRTPlug().likePhoto(photoBean.photoid, new BasicCallBack<ShareResponse>() {
								
								@Override
								public void recivedData(ShareResponse response) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											// The count rises only when the server checksum is OK
											// and the photo is also saved in the local liked list.
											if ("OK".equals(response.getChecksum()))  {
												if (!rat.addFavPhoto("recaptionlikephotos", photoBean)) {
													btnLike.setSelected(false);
													btnLike.setClickable(true);
													Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
												} else {
													userTempLikedId.add(photoBean.photoid);
											
													if (tvLikeCount != null) {
														long likeCount = photoBean.like;
														if (userTempLikedId.contains(photoBean.photoid))
															likeCount++;
												
														tvLikeCount.setText(""+likeCount);
													}
											
													btnLike.setSelected(true);
													btnLike.setClickable(false);
												}
											} else {
												btnLike.setSelected(false);
												btnLike.setClickable(true);
												Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
								
								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											btnLike.setSelected(false);
											btnLike.setClickable(true);
											Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
						}
					});
				}
			}
			
			final TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			if (btnFav != null) {
				// Published lists hide bookmarking.
				if (strCurrentType.equals("TYPE_PUBLISH"))
					btnFav.setVisibility(View.GONE);
				else {
					btnFav.setVisibility(View.VISIBLE);
					List<Long> favPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
					if (favPhotoIds.contains(photoBean.photoid)) {
						btnFav.setSelected(true);
						// Creation rows keep their layout's label; other rows show bookmarked or
						// not bookmarked text.
						if (!strCurrentType.equals("TYPE_CREATION"))
							btnFav.setText(R.string.bookmarked);
					} else {
						btnFav.setSelected(false);
						if (!strCurrentType.equals("TYPE_CREATION"))
							btnFav.setText(R.string.notbookmarked);
					}
					btnFav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles according to the current selected state, and changes the UI
							// only when the store's add or delete returns true.
							if (btnFav.isSelected()) {
								FlurryAgent.logEvent("Action - Un-bookmark Image");
								
								if (rat.delFavPhoto("recaptionfavphotos", photoBean)) {
									btnFav.setSelected(false);
									if (!strCurrentType.equals("TYPE_CREATION"))
										btnFav.setText(R.string.notbookmarked);
									
								}
							} else {
								FlurryAgent.logEvent("Action - Bookmark Image");
								
								if (rat.addFavPhoto("recaptionfavphotos", photoBean)) {
									btnFav.setSelected(true);
									if (!strCurrentType.equals("TYPE_CREATION"))
										btnFav.setText(R.string.bookmarked);
								}
							}
						}
					});
				}
			}
			
			if (vw.findViewById(R.id.btnShare) != null) {
				vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vvv) {
						String s;
						// The file suffix comes from the last dot of the URL: ".../b.png" gives
						// ".png", and a URL with no dot gives ".jpg".
						if (imgurl.lastIndexOf('.') > -1)
							s = imgurl.substring(imgurl.lastIndexOf('.'));
						else
							s = ".jpg";
						// Copies the cached image to a file named by photo id and suffix, and
						// reserves a temp file with a tm_wk_ prefix for the watermarked version.
						File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);
						File tempFolder = AQUtility.getTempDir();
						File tempDesFileWaterMark = new File(tempFolder, "tm_wk_" + photoBean.photoid + s);
						
						// Package names are mixed with three entries that are not packages; how
						// each entry is handled is up to ShareAlertDialogBuilder.
						String[] packageNameList = new String[] {
								"com.whatsapp", 
								"jp.naver.line.android",
								"com.facebook.katana",
								"com.facebook.orca",
								"com.tencent.mm",
								"com.instagram.android",
								"com.twitter.android",
								"com.tencent.mobileqq",
								"com.android.mms",
								"SHARETO_FB_COPYURL",
								"SHARETO_COPYURL",
								"NO_TARGET_PACKAGE"
								};
		 	    		// The category id is passed as an int, -1 when it does not parse; the last
		 	    		// two arguments are fixed at -1.
		 	    		ShareAlertDialogBuilder shareADB = 
		 	    				new ShareAlertDialogBuilder(getActivity(), 
		 	    						rat, 
		 	    						rat.getRTPlug(),
		 	    						packageNameList,
		 	    						tempFile,
		 	    						tempDesFileWaterMark,
		 	    						photoBean.photoid,
		 	    						CommonUtil.parseInt(strCurrentCatId, -1),
		 	    						-1,
		 	    						-1);
		 	    		
		 	    		shareADB.setTitle(getResources().getString(R.string.share));
		 	    		shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
		 	    		shareADB.create().show();
					}
				});
			}
			
			if (vw.findViewById(R.id.llMore) != null) {
				vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				     	View view = vw.findViewById(R.id.llMore); 
				    	// The open state is kept per adapter position in visibility, so it
				    	// survives row recycling and redraws.
				    	if (visibility[position]) {
				    		visibility[position] = false;
				    		view.setVisibility(View.GONE);
				    	} else {
			    			visibility[position] = true;
					    	view.setVisibility(View.VISIBLE);
				    	}
					}
				});
				
				if (visibility[position])
					(vw.findViewById(R.id.llMore)).setVisibility(View.VISIBLE);
				else
					(vw.findViewById(R.id.llMore)).setVisibility(View.GONE);
				
				TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
				tvQuote.setText(photoBean.caption);
				
				TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
				Date dtAddDate = photoBean.getDtAddDate();
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "addDate: " + photoBean.addDate);
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dtAddDate: " + dtAddDate);
				if (dtAddDate != null) {
					tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
				} else
					tvTime.setText("");
				
				// Recycled rows still hold the previous photo's tags, so all of them are removed
				// before this photo's tags are added with a leading #.
				FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
	        	// Remove all views first.
	            for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
	            	plTagList.removeViewAt(i);
	            }
	            
	            List<TagBean> tagList = photoBean.tagList;
	            if (tagList != null && tagList.size() > 0) {
		            for (TagBean tag : tagList) {
		            	TextView tvTag = new TextView(getActivity());
		            	tvTag.setText("#" + tag.name);
		            	tvTag.setTextColor(getResources().getColor(R.color.tag_text));
		            	plTagList.addView(tvTag);
		            }
	            }
	            
				View btnComment = vw.findViewById(R.id.txtComment);
				// The comment button appears only when the hosting activity implements
				// _InterfacePhotoCommentDialog.
				if (getActivity() instanceof _InterfacePhotoCommentDialog) {
					if (btnComment != null) {
						btnComment.setVisibility(View.VISIBLE);
						btnComment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog) getActivity();
								listener.showCommentDialog(photoBean.photoid);
							}
						});
					}
				} else {
					if (btnComment != null)
						btnComment.setVisibility(View.GONE);
				}
				
				vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
				vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), ReportActivity.class);
						i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
						startActivity(i);
					}
				});
			}
			
			return vw;
		}
		
		public View getADLayout(View convertView, ViewGroup parent, int position) { 
			View vw = null;
			// Finds the ad slot index, then picks an ad photo by that index or falls back to a
			// banner or mega view.
			int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, (adPhotoList!=null)?adPhotoList.size():0);
			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			} else if (adRealPosition == -1) {
				// -1 means the slot is a banner or mega slot, or a photo slot with no ad photos;
				// isBannerAD decides between banner and mega.
				boolean isBanner = isBannerAD(adPosition, (adPhotoList!=null)?adPhotoList.size():0);
				if (isBanner)
					vw = getAdBannerLayout(convertView, parent, adRealPosition);
				else
					vw = getAdMegaLayout(convertView, parent, adRealPosition);
			} else {
				final ViewHolder holder; 
				View temp = (convertView == null)?null:(convertView.findViewById(R.id.ivCaptureImage)!=null)?convertView:null;
				if (temp == null) {
					holder = new ViewHolder(); 
					temp = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
					temp.setTag(holder); 
				} else
					holder = (ViewHolder) temp.getTag();
				
				vw = temp;
				vw.setVisibility(View.GONE);
			}
			
			return vw;
		}
		
		private View getADPhotoLayout(View convertView, ViewGroup parent, final int position, final int adRealPosition) {
			final ViewHolder holder; 
			// Reuses only rows that have both the image and btnFBLogin, the opposite of the
			// regular photo row test.
			View temp = (convertView == null)?null:(convertView.findViewById(R.id.ivCaptureImage)!=null && convertView.findViewById(R.id.btnFBLogin)!=null)?convertView:null;
			if (temp == null) {
				holder = new ViewHolder(); 
				temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder); 
				
				// Ad photo rows always show the share bar and More sections.
				temp.findViewById(R.id.stubShareBar).setVisibility(View.VISIBLE);
				temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE);
			} else
				holder = (ViewHolder) temp.getTag();
			
			final View vw = temp;
			
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			
			//For Image Height
			float imageRatio =  photoBean.imageRatio;

	    	int sw = rat.getScreenWidth();
			int imageHeight = (int) (sw/imageRatio);
			
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			
			final String imgurl = photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			
	    	final AQuery aqLoadImage = new AQuery(vw); 
			aqLoadImage.id(holder.ivCaptureImage)
				.progress(holder.ivProgressBar)
				.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click does nothing unless the ad has a URL; otherwise it logs the visit,
					// reports the click and opens the URL.
					if (photoBean.url!=null && !photoBean.url.equals("")) {
						Map<String,String> params = new HashMap<String,String>();
						params.put("Photo Id", ""+photoBean.photoid);
						FlurryAgent.logEvent("Visit Ad Photo Url",params);
						
						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						openAdUrl(photoBean.url);
					}
				}
			});
			
			// Counts an impression the first time a position shows, or again when a stored false
			// entry exists while the fragment is selected.
			if ((adviewed.get(position) != null && !adviewed.get(position).booleanValue() && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(position, true);
				
				rat.getADUtil().addADCounter(photoBean.photoid);
			}
			
			//Check View Creation
			View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
			if (btnViewCreation != null) {
				// Ad photos have no creations, so the view-creation button is hidden.
				btnViewCreation.setVisibility(View.GONE);
			}
			
			//Check Creation
			View btnCreation = vw.findViewById(R.id.btnCreation);
			if (btnCreation != null) {
				TextView tvCreation = (TextView) btnCreation.findViewById(R.id.txtCreation);
				// The creation button is relabeled as a share action for ad photos.
				tvCreation.setText(R.string.share);
				tvCreation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whatscap_icon_white, 0, 0, 0);
				
				btnCreation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String s;
						if (imgurl.lastIndexOf('.') > -1)
							s = imgurl.substring(imgurl.lastIndexOf('.'));
						else
							s = ".jpg";
						File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);
						
						String[] packageNameList = new String[] {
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
			
						new BasicCallBack<Boolean>() { 
							@Override
							public void recivedData(Boolean result) {
								new BasicCallBack<ShareResponse>() {
									@Override
									public void recivedData(final ShareResponse response) {
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												if (response.getReturnStatus().equals("OK") && response.url!=null && !response.url.equals(""))
													copyText(response.url, getResources().getString(R.string.share_copyurl_success));
												else 
													copyLinkFail();
											}
										});
									}
				
									@Override
									public void onFail(Exception ex) {
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												copyLinkFail();
											}
										});
									}
								};
								
								rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylink");
							}
							@Override
							public void onFail(Exception ex) {}
						};
						
						new BasicCallBack<Boolean>() { 
							@Override
							public void recivedData(Boolean result) {
								new BasicCallBack<ShareResponse>() {
									@Override
									public void recivedData(final ShareResponse response) {
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												if (response.getReturnStatus().equals("OK") && response.url!=null && !response.url.equals(""))
													copyText(response.url, getResources().getString(R.string.share_copyurlforfacebook_success));
												else 
													copyLinkFail();
											}
										});
									}
				
									@Override
									public void onFail(Exception ex) {
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												copyLinkFail();
											}
										});
									}
								};
								
								rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylinkforfacebook");
							}
							@Override
							public void onFail(Exception ex) {}
						};
						
			    		// This builder overload takes the whole ad bean instead of the id,
			    		// category and watermark file.
			    		ShareAlertDialogBuilder shareADB = 
			    				new ShareAlertDialogBuilder(getActivity(), 
			    						rat, 
			    						rat.getRTPlug(),
			    						packageNameList,
			    						tempFile,
			    						photoBean);
			    		
			    		shareADB.setTitle(getResources().getString(R.string.share));
			    		shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
			    		shareADB.create().show();
					}
				});
			}
			
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			// Shows the upload label and the uploader name in two colors through HTML font tags.
			tvUser.setText(Html.fromHtml("<font color=#000000>"+getResources().getString(R.string.upload_by)+"</font> <font color=#0492FE >"+photoBean.userDisplayName+"</font>"));
			
			TextView tvLikeCount = (TextView) vw.findViewById(R.id.txtLikeCount);
			if (tvLikeCount != null) {
				// Ad photos show no likes or bookmark button.
				tvLikeCount.setVisibility(View.GONE);
			}

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			if (tvCount != null) {
				tvCount.setText("" + photoBean.totalShare);
			}
			
			View btnFav = vw.findViewById(R.id.btnFav);
			if (btnFav != null)
				btnFav.setVisibility(View.GONE);
			
			View btnShare = vw.findViewById(R.id.btnShare);
			if (btnShare != null) {
				btnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			    		CharSequence[] items = new CharSequence[] {getResources().getText(R.string.share_to_whatsapp),
			    				getResources().getText(R.string.share_to_line),
			    				getResources().getText(R.string.share_to_facebook), 
			    				getResources().getText(R.string.share_to_instagram),
			    				getResources().getText(R.string.share_to_twitter),
			    				getResources().getText(R.string.share_to_message),
			    				getResources().getText(R.string.share_to_other)};
			    		
			    		// Choice index maps to a target. Each of 0 to 4 needs its package
			    		// installed and otherwise shows the not-installed alert. Each share
			    		// reports the channel to the server, logs an analytics event, then shares
			    		// the image with the ad URL.
			    		adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								String strExtension;
								if (imgurl.lastIndexOf('.') > -1)
									strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
								else
									strExtension = ".jpg";
								File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + strExtension);
								
			    				ShareUtil shareUtil = new ShareUtil(getActivity());
			    				Map<String, String> param = new HashMap<String, String>();
			    				if (position == 0) {
			    			    	if (ShareUtil.isPackageExist(getActivity(), "com.whatsapp")) { 
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "whatsapp");
				    			    		param.put("To", getString(R.string.flurry_share_whatsapp));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
				    			    		
			    			    			shareUtil.shareImage("com.whatsapp", tempFile, photoBean.url);
			    			    	} else 
			    			    		showNotInstallAlert(getResources().getString(R.string.share_to_whatsapp));
			    				} else if (position == 1) {
			    			    	if (ShareUtil.isPackageExist(getActivity(), "jp.naver.line.android")) {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "line");
				    			    		param.put("To", getString(R.string.flurry_share_line));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
				    			    		
			    			    			shareUtil.shareImage("jp.naver.line.android", tempFile, photoBean.url);
			    			    	} else 
			    			    		showNotInstallAlert(getResources().getString(R.string.share_to_line));
			    				} else if (position == 2) {
			    			    	if (ShareUtil.isPackageExist(getActivity(), "com.facebook.katana")) {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "facebook");
				    			    		param.put("To", getString(R.string.flurry_share_facebook));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
				    			    		
			    			    			shareUtil.shareImage("com.facebook.katana", tempFile, photoBean.url);
			    			    	} else 
			    			    		showNotInstallAlert(getResources().getString(R.string.share_to_facebook));
			    				} else if (position == 3) {
			    			    	if (ShareUtil.isPackageExist(getActivity(), "com.instagram.android")) {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "instagram");
				    			    		param.put("To", getString(R.string.flurry_share_instagram));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
				    			    		
			    			    			shareUtil.shareImage("com.instagram.android", tempFile, photoBean.url);
			    			    	} else 
			    			    		showNotInstallAlert(getResources().getString(R.string.share_to_instagram));
			    				} else if (position == 4) {
			    			    	if (ShareUtil.isPackageExist(getActivity(), "com.twitter.android")) {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "twitter");
				    			    		param.put("To", getString(R.string.flurry_share_twitter));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
					    			    	
			    			    			shareUtil.shareImage("com.twitter.android", tempFile, photoBean.url);
			    			    	} else 
			    			    		showNotInstallAlert(getResources().getString(R.string.share_to_twitter));
			    				} else if (position == 5) {
			    			    	// The messaging choice falls back to a share with no target
			    			    	// package when its package is missing, reported as "unknow".
			    			    	if (ShareUtil.isPackageExist(getActivity(), "com.android.mms")) {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "MMS");
				    			    		param.put("To", getString(R.string.flurry_share_message));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
				    			    		
		    			    				shareUtil.shareImage("com.android.mms", tempFile, photoBean.url);
			    			    	} else {
				    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
				    			    		param.put("To", getString(R.string.flurry_share_message));
				    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
			    			    		
		    			    				shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
			    			    	}
			    				} else if (position == 6) {
		    			    		// The last choice always shares with no target package.
		    			    		rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
		    			    		param.put("To", getString(R.string.flurry_share_other));
		    			    		FlurryAgent.logEvent("Action - Share Ad Photo", param);
		    			    		
			    			    	shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
			    				}
			    				
			    				// The dialog closes after every choice, including when the
			    				// not-installed alert is shown.
			    				dialog.dismiss();
							}
						});
			    		
			    		adb.setTitle(getResources().getString(R.string.share));
			    		adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
			    		adb.create().show();
					}
				});
			}
			
			if (vw.findViewById(R.id.llMore) != null) {
				vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				     	View view = vw.findViewById(R.id.llMore); 
				    	if (visibility[position]) {
				    		visibility[position] = false;
				    		view.setVisibility(View.GONE);
				    	} else {
			    			visibility[position] = true;
					    	view.setVisibility(View.VISIBLE);
				    	}
					}
				});
				
				if (visibility[position])
					(vw.findViewById(R.id.llMore)).setVisibility(View.VISIBLE);
				else
					(vw.findViewById(R.id.llMore)).setVisibility(View.GONE);
				
				TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
				if (tvQuote != null)
					tvQuote.setText(photoBean.caption);
				
				TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
				Date dtAddDate = photoBean.getDtAddDate();
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" addDate: " + photoBean.addDate);
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" dtAddDate: " + dtAddDate);
				// When the bean has no parsed date, addDate is parsed with an ISO-like pattern; a
				// parse failure is only logged.
				if (dtAddDate==null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					try {
						dtAddDate = sdf.parse(photoBean.addDate);
					} catch (Exception ex) {
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" parse dtAddDate error",ex);
					}
				}
				
				String strTime = rat.getCommentDisplayTime(dtAddDate);
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" display time: "+strTime);
				tvTime.setText(strTime);
				
				FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
	        	// Remove all views first.
	            for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
	            	plTagList.removeViewAt(i);
	            }
	            
	            // INVISIBLE rather than GONE, so the report link's space stays in the layout.
	            vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
			}
			
			// Each ad bean chooses whether its share bar is shown.
			vw.findViewById(R.id.llShareBar).setVisibility((photoBean.showShareBar)?View.VISIBLE:View.GONE);
			final View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			
			// A null showSCShareBar counts as false and hides the login button.
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar) {
				if (btnFBLogin != null) {
					btnFBLogin.setVisibility(View.VISIBLE);
					
					btnFBLogin.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The publish request goes to the activity only when it implements
							// _InterfaceSocialConnectLogin; otherwise the click does nothing.
							if (getActivity() instanceof _InterfaceSocialConnectLogin) {
								_InterfaceSocialConnectLogin onSCFBLoginListener = (_InterfaceSocialConnectLogin) getActivity();
								onSCFBLoginListener.publishSCADPhoto("fb", photoBean, null);
							}
						}
					});
				}
			} else {
				if (btnFBLogin != null)
					btnFBLogin.setVisibility(View.GONE);
			}
			
			vw.setVisibility(View.VISIBLE);
			return vw;
		}
		
		private View getAdBannerLayout(final View convertView, final ViewGroup parent, final int adRealPosition) {
			View view = null;
			
			// The first banner slot gets the shared view with no refresh; later slots refresh it,
			// so one view object serves every banner position.
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setADTaker(rat.getADTaker());
					
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					
					if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
			 
					if (mpADS != null)
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					else
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
					
				}
				
				view = adBanner;
			} else {
				
				// When the activity reports its lifecycle, the banner is refreshed only while the
				// activity is not stopped; other activities always get a refresh.
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner == null) {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setADTaker(rat.getADTaker());
							
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
							
							if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
					 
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
						adView.setADTaker(rat.getADTaker());
						
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
						
						if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
				 
						if (mpADS != null)
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						else
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
					} else {
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.refresh();
					}
				}
				
				view = adBanner;
			}
			
			return view;
		}
		
		public View getAdMegaLayout(final View convertView, final ViewGroup parent, final int adRealPosition) {
			View view = null;
			
			if (!bnShowFirstAdMega) {
				bnShowFirstAdMega = true;
				
				if (adMega == null) {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					// The adapter listens for mega ad size changes so rows can be laid out again
					// at the new size.
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					
					if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
			 
					if (mpADS != null)
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					else 
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					
				}
				
				view = adMega;
			} else {
				
				// Same rule as banners: while a lifecycle-aware activity is stopped, the shared
				// mega view is returned without a refresh.
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adMega != null) {
							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.refresh();
						} else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());
							
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
							
							if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
					 
							if (mpADS != null)
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
							else 
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
						} 
					}
				} else {
					if (adMega != null) {
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
						
						if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "initalAD: "+ ((mpADS!=null)?mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"):"null") );
				 
						if (mpADS != null)
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						else 
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					} 
				}
				
				view = adMega;
			}
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
		
		@Override
		public void onSizeChanged(final int w, final int h) {
			// Redraws rows so the mega ad row takes its new size.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Single banner view shared by every banner row, possibly built early in onCreateView.
	 */
	private View adBanner = null;
	private boolean bnShowFirstAdBanner = false;
	private View adMega = null;
	private boolean bnShowFirstAdMega = false;
	
	private void openAdUrl(String url) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "openAdUrl: url: "+url+" //in whatscap scheme: "+((url!=null && url.startsWith(URLScheme2TargetUtil.SCHEME))));
    	// URLs in the app's own scheme open an in-app section; anything else goes to an external
    	// intent or the in-app web page.
    	if (url!=null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {
    		Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
    		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "openAdUrl for whatscap://: "+((mpValue!=null)?mpValue.get(URLScheme2TargetUtil.TYPE)+"/"+mpValue.get(URLScheme2TargetUtil.ID):"null"));
    		
    		// Sections open only when the scheme URL parses and the activity implements
    		// _InterfaceAdToSection; otherwise the click has no effect.
    		if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {
    			((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
    		}
    	} else {
    		// rat builds the intent for the URL; when no app can handle it,
    		// ActivityNotFoundException is swallowed and nothing opens.
    		Intent intent = rat.getIntentOpenURL(getActivity(), url);
    		 
    	    if( intent != null) {
    	        try {
    	            getActivity().startActivity(intent);
    	        } catch (ActivityNotFoundException e) {
    	        }
    	    } else {
    	    	// With no intent from rat, the URL opens in CommonWebActivity under EXTRA_URL.
    	    	Intent webIntent = new Intent(getActivity(), CommonWebActivity.class);
    	    	webIntent.putExtra("EXTRA_URL", url);
    			getActivity().startActivity(webIntent);
    		}
    	}
	}
	
	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// Replaces the ==APPNAME== placeholder in the resource text with the app's display name.
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);

		adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyText(String targetText, String response) {
		// Below Honeycomb only the text clipboard API exists; newer versions get a ClipData whose
		// label is the text itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			ClipData clip = ClipData.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(clip);
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Shows a centered custom toast with the success message instead of a plain toast.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();
	}
	
    /*----------------------[ Copy to Clipboard ]-----------------------*/
    public void copyLinkFail() {
        // Uses the same custom toast layout as copyText, with the copy-failed text.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(getResources().getString(R.string.share_copyurl_fail)); 

        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(1600);
        toast.setView(layout);

        toast.show();
    }
    
	/*----------------------[ External Control ]-----------------------*/
    public void setIsSelect(boolean isSelect) {
    	bnIsSelect = isSelect;
    }
	
    public void pullDownToReload() {
    	// Order matters: photoListResponse must be null before initData, or its callback appends
    	// the new page to old data. Page and row flags also go back to their initial state.
    	if (listView != null) listView.setAdapter(null);
    	intCurrentPage = 1;
		photoListResponse = null;
		
		visibility = null;
		
		initData();
		// Logs a load that is not a load-more.
		logFlurry(false);
    }
    
	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId("recaptionfavphotos");
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);
		
		// Compares the snapshot from initData with the current bookmark store.
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);
		return result;
	}
	
	@Override
	public void dataSetUpdate() {
		// With no arguments, only the bookmark-change path runs.
		dataSetUpdate(false, null, null);
	}
	
    public void dataSetUpdate(final boolean isUpdatePublish, final Long photoId, final Integer count) {
		// Posted so that callers on any thread touch the views on _Handler.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (_AbstractResourceTaker.ISDEBUG) 
					Log.d(getClass().getName(), "dataSetUpdate");
				
				if (isUpdatePublish) {
					// A new publication reloads the published list; hot and new lists instead add
					// count to the matching photo's totalPublish.
					if (strCurrentType.equals("TYPE_PUBLISH")) {
						pullDownToReload();
					} else if ("TYPE_NEW".equals(strCurrentType) || "TYPE_HOT".equals(strCurrentType)) { 
						if (photoListResponse != null && photoListResponse.photoList != null) {
							for (int i=0 ;i<photoListResponse.photoList.size();i++) {
								if (photoListResponse.photoList.get(i).photoid == photoId) {
									photoListResponse.photoList.get(i).totalPublish = photoListResponse.photoList.get(i).totalPublish + count;
									
									if (listView != null && listView.getAdapter() != null) {
										// The ListView wraps the adapter in HeaderViewListAdapter
										// when it has headers or footers, so the inner adapter is
										// the one notified.
										if (listView.getAdapter() instanceof HeaderViewListAdapter) {
											BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
											if (adapter != null)
												adapter.notifyDataSetChanged();
											if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
										} else {
											((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
											if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
										}
										
										listView.invalidate();
									}
									
									// Photo ids are taken as unique, so only the first match is
									// updated.
									break;
								}
							}
						}
					}
				} else {
					// Nothing happens unless bookmarks changed since the last snapshot.
					if (!checkSameFavList()) {
						// The snapshot is refreshed first so later checks compare against the new
						// state.
						ltPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
						
						// The bookmarks list reloads, since items may be added or removed; other
						// lists only redraw to update their bookmark buttons.
						if (strCurrentType.equals("TYPE_FAV")) { 
							pullDownToReload();
						} else {
							if (listView != null && listView.getAdapter() != null) {
								if (listView.getAdapter() instanceof HeaderViewListAdapter) {
									BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
									if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
								} else {
									((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
									if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
								}
								
								listView.invalidate();
							}
						}
					}
				}
			}});
	}
	
	/*----------------------[ ErrorMessage ]-----------------------*/
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
		// Posted to _Handler; empty title or description hides that text view.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				} else 
					txtErrorTitle.setVisibility(View.GONE);
				
				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				} else 
					txtErrorDesc.setVisibility(View.GONE);
				
				// The retry button shows only when both its text and a listener are given.
				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				} else {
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
	
	/*----------------------[ Flurry ]-----------------------*/
	private void logFlurry(boolean isLoadMore) {
		Map<String,String> params = new HashMap<String,String>();
		if (isLoadMore)
			params.put("Is Load More", "Y");
		else
			params.put("Is Load More", "N");
		
		// Types outside the five known ones log no event.
		String strEvent = null;
		if ("TYPE_HOT".equals(strCurrentType))
			strEvent = "Load Hot Recaption Image List";
		else if ("TYPE_NEW".equals(strCurrentType))
			strEvent = "Load New Recaption Image List";
		else if ("TYPE_PUBLISH".equals(strCurrentType))
			strEvent = "Load User Recaption Image List";
		else if ("TYPE_FAV".equals(strCurrentType))
			strEvent = "Load Bookmarked Recaption Image List";
		else if ("TYPE_CREATION".equals(strCurrentType))
			strEvent = "Load Created Recaption Image List";
		
		if (strEvent != null) {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Flurry log: " + strEvent + "/" + params);
			FlurryAgent.logEvent(strEvent,params);
		}
	}
	
	@Override
	public void scrollToTop() {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "scrollToTop");
		// Posted, so it runs after any pending list changes on the handler.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}
}
