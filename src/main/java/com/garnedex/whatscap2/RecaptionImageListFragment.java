/*
 * Shows a pull-to-refresh list of captioned photos for one list type (hot, new, bookmarked,
 * published, or the creations of one photo), loads further pages as the last row is drawn, and
 * mixes ad rows in among the photos. initData picks a taker and a key for the type and fetches the
 * first page. processData then reads the ad settings, sizes the per-row expand flags and installs
 * an ImageAdapter. The adapter sends each list row to a photo, an ad photo, a banner or a mega ad
 * through the position helpers, which all read the ad start position, cycle length and weights
 * that processData sets. The instance is retained across recreation, so onStart only fetches when
 * no data is held. pullDownToReload clears all loaded state and starts again from page one, and
 * dataSetUpdate lets the activity push bookmark or publish changes into the list.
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

/**
 * Fields hold the loaded pages, the ad layout settings and the per-row UI flags; the adapter and
 * the callbacks read and write them directly instead of passing them around.
 */
public class RecaptionImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	/**
	 * Kept from onCreateView so the adapter and the ad builders can inflate rows long after that
	 * call returns.
	 */
	LayoutInflater inflater;
	/**
	 * Photo whose creations are listed for TYPE_CREATION; onCreate sets it to -1 when the
	 * arguments or saved state carry none.
	 */
	Long longCurrentPhotoId;
	String strCurrentType, strCurrentCatId;
	/**
	 * One-based page number that getKeyBean puts in every request key; load-more advances it
	 * before building the key, and pullDownToReload resets it to 1.
	 */
	int intCurrentPage;
	/**
	 * Every page loaded so far, appended in order; null means nothing is loaded, which initData's
	 * callback uses to tell the first page from later ones.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * True from the first request until its callback runs, so onStart does not start a second
	 * fetch while one is in flight.
	 */
	private boolean bnInitLoading = false;
	View llErrorView;
	ListView listView;
	PullToRefreshListView pullToRefreshView;
	GridView gvImagesList;
	ImageView ivViewType;
	View txtGridRemind;
	TextView txtErrorTitle, txtErrorDesc;
	Button btnErrorRetry;
	/**
	 * One-element arrays so the anonymous callbacks can change them; isCalled becomes true once a
	 * page has arrived, and checkCompleted builds nothing before that.
	 */
	boolean[] isCalling = new boolean[] {false}, isCalled = new boolean[] {false};
	int intPageSize;
	/**
	 * Only LAYOUTTYPE_LIST gets an adapter in processData; for any other value the loaded data is
	 * not shown in the list.
	 */
	String strCurrentLayoutType = "LAYOUTTYPE_LIST";
	/**
	 * One flag per list row, ad rows included and the load-more row excluded, telling whether that
	 * row's llMore panel is expanded; it is resized to getRealListSize whenever the photo count
	 * changes.
	 */
	boolean[] visibility;
	SettingResponse settingResponse;
	/**
	 * List positions whose ad photo has already been counted as viewed; initData replaces it with
	 * an empty map on every load.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
	ADView adView;
	/**
	 * onCreate turns this off for the bookmarked and published lists, which disables every ad
	 * branch in the position helpers.
	 */
	boolean bnHaveAD = true;
	/**
	 * Set from outside via setIsSelect; getADPhotoLayout reads it to decide whether a position
	 * marked false may be counted again.
	 */
	boolean bnIsSelect = false;
	/**
	 * intADPerItem starts at 0, which keeps isADView false until processData has read a setting;
	 * the three weights describe how the ad rows rotate between ad photos, banners and mega ads.
	 */
	int intADPhotoSize = 0, intADStartPosition = -1, intADPerItem = 0, intTimeToRotate = 0
			, intAdPhotoWeight = 2, intAdBannerWeight = 1, intAdMegaWeight = 0;
	/**
	 * ltPhotoIds is the bookmark id list captured at load time for checkSameFavList;
	 * userTempLikedId holds photos liked in this session so their shown like count is one higher
	 * without a refetch.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>(), userTempLikedId = new ArrayList<Long>();
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
	/**
	 * The first banner row shows the view as built; later banner rows ask it to refresh instead.
	 */
	private boolean bnShowFirstAdBanner = false;
	private View adBanner = null;
	private boolean bnShowFirstAdMega = false;
	private View adMega = null;
	
	/**
	 * Keys match the argument keys read in onCreate, so a recreated fragment without arguments
	 * restores the same list type, layout, category and photo.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA_TYPE", strCurrentType);
		outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
		outState.putString("EXTRA_CAT", strCurrentCatId);
		outState.putLong("EXTRA_PHOTOID", longCurrentPhotoId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "onCreate");
		
		// Keeps this instance, and so the loaded pages, across activity recreation; onStart relies
		// on that to skip refetching.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		// Arguments take priority over saved state; missing values default to the hot list, the
		// list layout, an empty category and photo id -1.
		if (this.getArguments() != null) {
			Bundle arg = this.getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"), "");			
			longCurrentPhotoId = arg.getLong("EXTRA_PHOTOID", -1);
		} else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_CAT"), "");
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			longCurrentPhotoId = savedInstanceState.getLong("EXTRA_PHOTOID", -1);
		}
		
		// Bookmarked and published lists never show ads.
		if (strCurrentType.equals("TYPE_FAV") || strCurrentType.equals("TYPE_PUBLISH"))
			bnHaveAD = false;
		
		// Every new instance starts from the first page.
		intCurrentPage = 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "onCreateView");
		
		this.inflater = inflater;
		
		View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);
		
		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		// The refresh callback posts pullDownToReload to _Handler so the list reset runs after the
		// pull-to-refresh widget's own callback has returned.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

	        @Override
	        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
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
		
		// Reads the current ad source map, with ADSOURCE, ADPARAM and ADSETTING entries, from the
		// ad source taker.
		ADSourceTaker adsTaker = rat.getADSourceTaker();
		Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "initalAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
		
		// For these three ad source identifiers the banner row is built ahead of time; for any
		// other source getAdBannerLayout builds it the first time a banner row is drawn.
		if (mpADS != null 
				&& ("DOUBLECLICK".equals(mpADS.get("ADSOURCE")) ||
						"ADMOB".equals(mpADS.get("ADSOURCE")) ||
						"ADMOBMED".equals(mpADS.get("ADSOURCE")))) {
			adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
			ADView adView = (ADView)adBanner.findViewById(R.id.adView);
			// Marks the ad view as living inside a list row and hands it the shared ad taker
			// before choosing its source.
			adView.setBannerInList(true);
			adView.setADTaker(rat.getADTaker());
			if (mpADS != null) {
				adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
						, mpADS.get("ADSETTING"));
			} else
				adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
		}
				
		return vw;
	}
	
	/**
	 * When the retained data is present but the recreated list has no adapter, checkCompleted
	 * rebuilds the adapter from that data without a network call.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "onStart");
		// A retained fragment keeps its data, so returning to it does not refetch, nor while the
		// first page is still loading.
		if (photoListResponse == null && !bnInitLoading)
			initData();
		else if (photoListResponse != null && listView.getAdapter() == null)
			checkCompleted();
	}
	
	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "onStop");
		
		super.onStop();
	}
	
	/**
	 * Maps the list type to its data taker; any unknown type falls back to the hot list taker.
	 */
	private _AbstractHTTPKeyTaker getTaker(String strType) {
		return strType.equals("TYPE_HOT") ? rat.getRecaptionPhotoHotListTaker() 
				: strType.equals("TYPE_NEW") ? rat.getRecaptionPhotoNewListTaker() 
						: strType.equals("TYPE_FAV") ? rat.getPhotoFavListTaker() 
								: strType.equals("TYPE_PUBLISH") ? rat.getPublishPhotoListTaker() 
										: strType.equals("TYPE_CREATION") ? rat.getPhotoCreationListTaker() : rat.getRecaptionPhotoHotListTaker();
	}
	
	/**
	 * Builds the request key from the current page; it returns null only for TYPE_PUBLISH when the
	 * user id or token is empty, or when building the encrypted token throws, and every caller
	 * treats null as "log in first".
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
			// The published list needs a logged-in user; without one the key stays null.
			if (rat.getUserId().length() > 0 && rat.getUserToken().length() > 0) {
				try {
					// Minute-resolution stamp in a fixed GMT+8 zone, so the value does not depend
					// on the device's zone; the same stamp is passed to Encrypter and sent in the
					// key alongside the encrypted token.
					SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
					tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
					String strTM = tmSDF.format(new Date());
					Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
					String encryptedToken = encrypter.encrypt(rat.getUserToken());
					bean = new PhotoKeyBean(rat.getUserId(), intCurrentPage, strTM, encryptedToken);
				} catch (Exception e) {
				}
			}
		} else if (strType.equals("TYPE_CREATION"))
			bean = new PhotoKeyBean(longCurrentPhotoId, intCurrentPage);
		else
			bean = new PhotoKeyBean(intCurrentPage);
		
		return bean;
	}
	
	/**
	 * Starts a fresh load of the current page for the current type: it shows the loading dialog,
	 * calls the taker and lets the callback either hand off to checkCompleted or show a retryable
	 * error.
	 */
	public void initData() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), this.strCurrentType+"-initData");
		
		// Snapshot of the bookmark ids taken now, so checkSameFavList can later notice bookmarks
		// changed elsewhere.
		ltPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
		// A new map means every ad photo on the reloaded list is counted as viewed again.
		adviewed = new HashMap<Integer, Boolean>();
		
		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
		PhotoKeyBean keyBean = getKeyBean(strCurrentType);
		hideErrorMessage();
		// With no key (not logged in for the published list) no request is made; the list is
		// emptied, the refresh spinner stopped and a login prompt shown.
		if (keyBean == null) {
			listView.setAdapter(null);
			pullToRefreshView.onRefreshComplete();
			showErrorMessage("", getResources().getString(R.string.login_first), null, null);
		} else {
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);			
			bnInitLoading = true;
			// isCalling keeps whatever getData returns for the request it starts.
			isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

				@Override
				public void recivedData(PhotoListResponse response) {
					// A null photoListResponse means the first page, which sets the page size. Later pages
					// are appended.
					if (response == null) {
						// An empty response goes down the failure path with a null exception,
						// which matches no instanceof test and therefore shows the unknown-error
						// text.
						onFail(null);
						return;
					}
					if (photoListResponse == null) {
						photoListResponse = response;
						intPageSize = photoListResponse.itemperpage;
					} else
						photoListResponse.photoList.addAll(response.photoList);
					
					// isCalled is set before checkCompleted, which builds nothing until it is
					// true.
					isCalled[0] = true;
					bnInitLoading = false;
					checkCompleted();
				}

				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), keyTaker.getClass().getName() + " get imagelist fail", ex);
					// Cleared before the activity check so a later onStart can start a new load
					// even when this failure arrived while detached.
					bnInitLoading = false;
					// Nothing is shown once the fragment has lost its activity, since getResources
					// needs one.
					if (_self.getActivity() == null)
						return;
					// Timeouts and other socket errors map to the timeout text and an unresolved
					// host to the no-network text; anything unmatched, including null, keeps the
					// unknown-error text.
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
					// Retry goes through pullDownToReload so the page, the loaded data and the row
					// flags are reset before the new request.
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
	
	/**
	 * Gate used by both the fetch callback and onStart; it only proceeds once a page has arrived.
	 */
	private void checkCompleted() {
		if (isCalled[0])
			processData();
	}
	
	/**
	 * Turns the loaded pages into the visible list on _Handler: it reads the ad settings, sizes
	 * the row flags for the ad-mixed row count and installs a new ImageAdapter, or shows an
	 * empty-list message.
	 */
	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), this.strCurrentType+"-processData");
		
		// Skipped entirely when the fragment is detached, so the list keeps its old state.
		if (!_self.isDetached() && _self.getActivity() != null) {
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					// Ad settings and ad photos are read again on every build, so a later setting
					// change applies at the next reload.
					settingResponse = rat.getADUtil().getSetting();
					adPhotoList = rat.getADUtil().getAdPhotoBeanList();
					if (settingResponse != null) {
						// When no setting is available the previous values, or the field defaults,
						// stay in force.
						intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
						intADStartPosition = settingResponse.startadposition;
						// The setting counts photos between ads; one is added for the ad row
						// itself, so adperitems 4 gives a cycle of 5 rows, four photos and one ad.
						intADPerItem = settingResponse.adperitems + 1;
						intTimeToRotate = settingResponse.timestorotate;
						// With no ad photos their weight drops to 0, so the rotation only cycles
						// banners and mega ads.
						intAdPhotoWeight = intADPhotoSize > 0 ? settingResponse.selfadphotocount : 0;
						intAdBannerWeight = settingResponse.adbannercount;
						// admegacount may be absent; null counts as 0, meaning no mega ad rows.
						intAdMegaWeight = settingResponse.admegacount != null ? settingResponse.admegacount : 0;
						
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "AD setting: intADPhotoSize: "+intADPhotoSize+" /intADStartPosition: "+intADStartPosition+" /intADPerItem: "+intADPerItem+" /intTimeToRotate: "+intTimeToRotate+" /intAdPhotoWeight: "+intAdPhotoWeight+" /intAdBannerWeight: "+intAdBannerWeight);
					}
					// Row count including ad rows; the flags array is sized to it.
					int reallistsize = getRealListSize(photoListResponse.photoList.size());
					// Existing flags are copied for rows that still fit, so expanded panels stay
					// expanded; rows beyond the new size are dropped.
					if (visibility == null)
						visibility = new boolean[reallistsize];
					else {
						boolean[] temp = visibility;
						visibility = new boolean[reallistsize];
						for (int i=0; i<temp.length; i++)
							if (i < reallistsize)
								visibility[i] = temp[i];
					}
					
					// Both adapters are cleared first so neither keeps drawing from the old data
					// while the new adapter is built.
					listView.setAdapter(null);
					gvImagesList.setAdapter(null);
					if (photoListResponse != null && photoListResponse.photoList.size() > 0) {
						if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
							pullToRefreshView.setVisibility(View.VISIBLE);
							gvImagesList.setVisibility(View.GONE);
							txtGridRemind.setVisibility(View.GONE);
							
							// Stops the pull-to-refresh spinner before the new adapter replaces
							// the list content.
							pullToRefreshView.onRefreshComplete();
							ImageAdapter adapter = new ImageAdapter();
							listView.setAdapter(adapter);
						}
						
						dismissLoading();
						// The hosting activity is told the load finished, but only if it
						// implements OnLoadingInterface.
						if (getActivity() != null && getActivity() instanceof OnLoadingInterface)
							((OnLoadingInterface)getActivity()).onComplete(strCurrentType);
					} else {
						// No photos: the bookmarked list gets its own empty message, every other
						// type gets the generic no-items text.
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
	 * True when the row is an ad slot: rows from intADStartPosition onward, every intADPerItem
	 * rows. With start 2 and cycle 5, rows 2, 7 and 12 are ads; with start -1 and cycle 5 the test
	 * becomes (row + 1) % 5, giving rows 4, 9 and 14.
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			int mod = (position - intADStartPosition) % intADPerItem;
			// The position check also filters rows before the start, where Java's remainder can be
			// 0 or negative.
			if (mod == 0 && position >= intADStartPosition)
				isADView = true;
			else
				isADView = false;
		}
		
		return isADView;
	}
	
	// Number of list rows once ad rows are interleaved with the photos
	private int getRealListSize(int intPhotoSize) {
		// Ads apply only when enabled, some weight is positive and the cycle length is set;
		// otherwise the photo count is returned unchanged.
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			if (intPhotoSize > 0) {
				// A negative start is shifted by one cycle: start -1 with cycle 5 gives a first ad
				// at row 4, matching isADView.
				int startPosition = intADStartPosition > -1 ? intADStartPosition : (intADStartPosition+intADPerItem);
				int size = 0;
				if (intPhotoSize >= (startPosition+1)) {
					// With start 2, cycle 5 and 10 photos: (10 - 2 - 1) / 4 = 1, plus 1, plus 10
					// gives 12 rows, that is two ads at rows 2 and 7; fewer than 3 photos gives no
					// ad at all.
					int count = (int)Math.floor((intPhotoSize - startPosition - 1)/Math.max(intADPerItem - 1, 1))+1+intPhotoSize;
					size = count;
				} else
					size = intPhotoSize;
				
				intPhotoSize = size;
			}
		}
		
		return intPhotoSize;
	}
	
	// Maps a list row to its index in the photo list, skipping ad rows
	private int getPhotoRealPosition(int position) {
		// Removes the ad rows above a row to find its photo index; the result is only meaningful
		// for rows that isADView rejects.
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			int startPosition = intADStartPosition > -1 ? intADStartPosition : (intADStartPosition+intADPerItem);
			int realpos;
			// Start -1, cycle 5: row 3 stays photo 3, and row 5, after the ad at row 4, becomes
			// photo 4.
			if (intADStartPosition < 0)
				realpos = (int) (position - Math.floor((position-intADStartPosition)/intADPerItem));
			else {
				// Start 2, cycle 5: rows 0 and 1 map to themselves, and row 8 becomes 8 - (6 / 5)
				// - 1 = photo 6, after the ads at rows 2 and 7.
				if (position < intADStartPosition)
					realpos = position;
				else
					realpos = (int) (position - Math.floor((position-intADStartPosition)/intADPerItem)) - 1;
			}
			position = realpos;
		}
		
		return position;
	}
		
	
	/**
	 * Numbers the ad rows from 0 in list order: start 2 and cycle 5 turns row 7 into ad 1; start
	 * -1 and cycle 5 turns row 4 into ad 0.
	 */
	private int getAdPhotoPosition(int position) {
		//position is the list position of an ad row
		int intphotoposition;
		if (intADStartPosition < 0)
			intphotoposition = (position-intADStartPosition)/intADPerItem-1;
		else
			intphotoposition = (position-intADStartPosition)/intADPerItem;
		
		return intphotoposition;
	}
	
	/**
	 * Picks which ad photo an ad slot shows, or -1 when the slot belongs to a banner or mega ad;
	 * getADLayout only calls it for rows that isADView accepted, where at least one weight is
	 * positive, so the total is never 0.
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		// adphotoposition should be return from getAdPhotoPosition
		int realposition;
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;
		
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "adcheck remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+adphotosize);
		
		// Within each cycle of total slots the first intAdPhotoWeight slots are ad photos, the
		// rest banners and mega ads.
		if (remain < (intAdPhotoWeight)) {
			if (adphotosize > 0) {
				int ad_page = adphotoposition/total;
				// Banner and mega slots of earlier cycles are removed before wrapping over the ad
				// photos: weights photo 2, banner 1, mega 0 and three ad photos turn ad 4 into
				// cycle 1, 4 - 1 = 3, and 3 % 3 = photo 0.
				int total_withoutbanner = adphotoposition - (intAdBannerWeight*ad_page)-(intAdMegaWeight*ad_page);
				realposition = total_withoutbanner%adphotosize;
				
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "adcheck ad real photo position for "+adphotoposition+" ad_page: "+ad_page+"/total_withoutbanner: "+total_withoutbanner+"/realposition: "+realposition);
			} else
				realposition = -1;
		} else
			realposition = -1;

		
		return realposition;
	}
	
	
	/**
	 * For a non-photo slot, decides between banner and mega: after the photo slots the next
	 * intAdMegaWeight slots are mega ads and the rest banners. Weights photo 2, mega 1, banner 1
	 * (total 4) give slots 0 and 1 photos, 2 mega, 3 banner.
	 */
	private boolean isBannerAD(int adphotoposition, int adphotosize) {
		boolean bnResult;
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;
		remain = remain-intAdPhotoWeight;
		bnResult = remain < intAdMegaWeight ? false : true;
		
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "adcheck isBannerAD remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+adphotosize+"/ isBanner: "+bnResult);
		
		return bnResult;
	}
		
	
	/**
	 * Opens an ad's target: links in the app's own scheme go to a section through the activity,
	 * any other link goes to an intent from rat, or to CommonWebActivity when rat returns none.
	 */
	private void openAdUrl(String url) {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "openAdUrl: url: "+url+" //in whatscap scheme: "+(url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));
		
		if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "openAdUrl for whatscap://: "+(mpValue != null ? (mpValue.get(URLScheme2TargetUtil.TYPE)+"/"+mpValue.get(URLScheme2TargetUtil.ID)) : "null"));
			
			// Scheme links are dropped when they cannot be parsed or the activity cannot switch
			// sections.
			if (mpValue != null && getActivity() instanceof _InterfaceAdToSection)
				((_InterfaceAdToSection)this.getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
		} else {
			Intent intent = rat.getIntentOpenURL(this.getActivity(), url);
			if (intent != null) {
				try {
					// A missing handler for the intent is swallowed, so the tap simply does
					// nothing.
					this.getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				Intent i = new Intent(getActivity(), CommonWebActivity.class);
				i.putExtra("EXTRA_URL", url);
				getActivity().startActivity(i);
			}
		}
	}
	
	/**
	 * Tells the user the chosen share app is missing; the app name replaces the ==APPNAME==
	 * placeholder in the string.
	 */
	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());	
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
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyText(String targetText, String response) {
		
		// Older platform versions only have the text clipboard, newer ones take a ClipData whose
		// label and text are both the copied value.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		    clipboard.setText(targetText);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		    ClipData clip = ClipData.newPlainText(targetText, targetText);
		    clipboard.setPrimaryClip(clip);
		}
		
		// The toast layout is inflated against the activity's toast_layout_root view, then shown
		// centred with the given message.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Same centred toast as copyText, showing the copy-link failure text.
	 */
	public void copyLinkFail() {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.share_copyurl_fail));

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1600);
		toast.setView(layout);
		toast.show();
	}
	
	public void setIsSelect(boolean isSelect) {
		bnIsSelect = isSelect;
	}
	
	/**
	 * Adapter built by processData once photoListResponse is set; its field initialisers read that
	 * response, so it must not be created earlier. It also loads further pages and sends each row
	 * to a photo, ad photo, banner or mega builder.
	 */
	public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ADView.OnMegaAdSizeChangedListener {
		/**
		 * The load-more row view, inflated once and returned for that row on every call.
		 */
		private View lastView = null;
		/**
		 * More pages are assumed while the last response filled a whole page; an itemperpage of 0
		 * means none.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage > 0;
		/**
		 * Guards against a second page request, since getView is called repeatedly for the same
		 * last row while one is pending.
		 */
		private boolean bnCalling = false;
		private int intPage = intCurrentPage;
		
		/**
		 * Rows with ads mixed in, plus one load-more row while more pages are expected: 10 photos
		 * with start 2 and cycle 5 give 12 rows, or 13 with paging on.
		 */
		@Override
		public int getCount() {
			int i = 0;
			if (photoListResponse != null && photoListResponse.photoList != null) {
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				i = bnHaveMore ? +1 + reallistsize : reallistsize ;
			}
			
			return i;
		}

		/**
		 * Items are identified by their row position; the rows read the photo list directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Cached child views of a photo row, kept as the row's tag.
		 */
		class ViewHolder {
			ImageView	ivCaptureImage;
			ProgressBar	ivProgressBar;
		}
		
        /**
         * The last row, while more pages are expected, doubles as the trigger for loading the next
         * page; all other rows go to the photo or ad builders.
         */
        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	if (position == (getCount()-1) && bnHaveMore) {
        		if (lastView == null)
        			lastView = inflater.inflate(R.layout.listitem_loadmore, null);
        		
        		// The first draw of the load-more row swaps its text for a spinner and starts one
        		// request; later draws return the same view until bnCalling clears.
        		if (bnHaveMore && !bnCalling) {
        			lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
        			lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        			bnCalling = true;
    				// The page is advanced before getKeyBean because that method reads
    				// intCurrentPage.
    				intPage++;
    				intCurrentPage = intPage;
    				
    				final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
    				PhotoKeyBean keyBean = getKeyBean(strCurrentType);
    				// Without a key paging stops; the load-more row disappears and the login
    				// prompt is shown.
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
								// The response is applied on _Handler before notifyDataSetChanged,
								// since the adapter's data may only change there.
								_Handler.post(new Runnable() {
	
									@Override
									public void run() {
										try {
							    			if (response != null) {
							    				// Paging stays on while the new page is full; a
							    				// short or empty page ends it.
							    				bnHaveMore = response.count >= response.itemperpage && response.itemperpage > 0;
							    				if (_AbstractResourceTaker.ISDEBUG)
							    					Log.d(this.getClass().getName(), "get more item: bnHaveMore: "+bnHaveMore);
							    				// Only a non-empty page changes the list; its photos
							    				// are appended after the ones already loaded.
							    				if (response.count > 0  && response.photoList.size() > 0) {
							    					photoListResponse.photoList.addAll(response.photoList);
									    			photoListResponse.page = response.page;
									    			photoListResponse.itemperpage = response.page * response.itemperpage;
									    			photoListResponse.count += response.count;
									    			
									    			// The row flags grow to the new row count and keep
									    			// the old values, so expanded rows stay expanded.
									    			boolean[] temp = visibility;
													int reallistsize = getRealListSize(photoListResponse.photoList.size());
									    			visibility = new boolean[reallistsize];
									    			for (int i=0; i<temp.length; i++)
									    				visibility[i] = temp[i];
									    			
									    			if (_AbstractResourceTaker.ISDEBUG)
									    				Log.d(this.getClass().getName(), "get more item: photoListResponse.count: "+photoListResponse.count);
									    			if (_AbstractResourceTaker.ISDEBUG)
									    				Log.d(this.getClass().getName(), "get more item: photoListResponse.page: "+photoListResponse.page);
							    				}
							    			} else
							    				bnHaveMore = false;
							    			
							    			// Redraws the list, and bnCalling is cleared only
							    			// afterwards so the redrawn last row may trigger the
							    			// following page.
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
										// A failed request ends paging; the load-more row goes
										// away on the redraw.
										bnHaveMore = false;
										notifyDataSetChanged();
										bnCalling = false;
									}
								});
							}
						});
    				}
				}
        		
        		return lastView;
        	} else if (!isADView(position))
        		return getImagePhotoLayout(convertView, parent, position);
        	else
        		return getADLayout(convertView, parent, position);
		}
       
        /**
         * Binds one photo row: it maps the row to its photo, sizes the image to the screen width,
         * loads it and wires the creation, profile, like, bookmark, share and expand controls.
         */
        private View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
        	ViewHolder holder;
        	View temp;
        	
        	// Row index to photo index, skipping the ad rows above it.
        	int realPosition = getPhotoRealPosition(position);
        	
        	// A recycled view is reused only if it has ivCaptureImage and no btnFBLogin; anything
        	// else, such as an ad photo row showing that button, causes a fresh inflate.
        	temp = convertView == null ? null
        			: (convertView.findViewById(R.id.ivCaptureImage) == null 
        					|| convertView.findViewById(R.id.btnFBLogin) != null ? null : convertView);
        	
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
				
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
				
				// The stubs a row needs depend on the list type and are set only when the row is
				// inflated; a reused row already has them.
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
			} else {
				holder = (ViewHolder) temp.getTag();
			}
			
			final View vw = temp;
			// Reset because ad rows change these: ad photo rows may hide the share bar.
			vw.setVisibility(View.VISIBLE);
			vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);
			
			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
			
			// Height follows the photo's aspect ratio at full screen width: width 1080 with ratio
			// 1.5 gives 720.
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight = (int) (sw / imageRatio);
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
				Log.d(this.getClass().getName(), "imgurl: " + imgurl);
			final AQuery aqLoadImage = new AQuery(vw);
			// AQuery loads the HD image into the row, with the row's progress bar showing until it
			// arrives.
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			
			View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
			if (btnViewCreation != null) {
				btnViewCreation.setVisibility(View.VISIBLE);
				TextView tvCreationCount = (TextView) btnViewCreation.findViewById(R.id.tvCreationCount);
				// Shows how many creations the photo has; the button opens them in
				// ViewCreationActivity.
				tvCreationCount.setText(""+photoBean.totalPublish);
				
				btnViewCreation.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_activity, ViewCreationActivity.class);
			            intent.putExtra("EXTRA_PHOTOID", photoBean.photoid);
			            startActivity(intent);
					}
				});
			}
			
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
			            // Started for a result on the activity with the creation request code, so
			            // the activity receives the outcome.
			            _activity.startActivityForResult(intent, Consts.REQUESTCODE_CREATION);
					}
				});
			}
			
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			// The user name opens that user's profile.
			tvUser.setText("by "+photoBean.userDisplayName);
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
				// A like made in this session adds one to the server count, since the loaded count
				// does not include it.
				long likeCount = photoBean.like;
				if (userTempLikedId.contains(photoBean.photoid))
					likeCount++;
				tvLikeCount.setText(""+likeCount);
			}
			
			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			if (tvCount != null)
				tvCount.setText(""+photoBean.totalShare);
			
			final ImageView btnLike = (ImageView) vw.findViewById(R.id.btnLike);
			if (btnLike != null) {
				// Photos already in the stored like list show as liked and their like button is
				// made unclickable.
				List<Long> likePhotoIds = rat.getFavPhotoId("recaptionlikephotos");
				if (likePhotoIds.contains(photoBean.photoid)) {
					btnLike.setSelected(true);
					btnLike.setClickable(false);
				} else {
					btnLike.setSelected(false);
					btnLike.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							// The button shows as liked at once; the server response either
							// confirms it or undoes it.
							btnLike.setSelected(true);
							btnLike.setClickable(false);
							
							BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {

								@Override
								public void recivedData(ShareResponse response) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											// A like only sticks when the server answers OK and
											// the local like list accepts the photo; every other
											// outcome restores the button and shows a toast.
											if ("OK".equals(response.getChecksum())) {
												if (!rat.addFavPhoto("recaptionlikephotos", photoBean)) {
													btnLike.setSelected(false);
													btnLike.setClickable(true);
													Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
												} else {
													// Recorded so the count, here and on later rebinds,
													// shows one more than the loaded value.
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
							};
							// The like request goes through rat's plug with the callback above.
							rat.getRTPlug().likePhoto(photoBean.photoid, cb);
						}
					});
				}
			}
			
			TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			if (btnFav != null) {
				// Published photos get no bookmark button.
				if ("TYPE_PUBLISH".equals(strCurrentType))
					btnFav.setVisibility(View.GONE);
				else {
					btnFav.setVisibility(View.VISIBLE);
					final TextView btnFav2 = btnFav;
					// Selected state follows the stored bookmark list; the creations list keeps
					// its own button text.
					List<Long> favPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
					if (favPhotoIds.contains(photoBean.photoid)) {
						btnFav2.setSelected(true);
						if (!"TYPE_CREATION".equals(strCurrentType))
							btnFav2.setText(R.string.bookmarked);
					} else {
						btnFav2.setSelected(false);
						if (!"TYPE_CREATION".equals(strCurrentType))
							btnFav2.setText(R.string.notbookmarked);
					}
					btnFav2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Each tap toggles the bookmark and logs a Flurry event; the button
							// changes only when rat's add or delete succeeds.
							if (btnFav2.isSelected()) {
								FlurryAgent.logEvent("Action - Un-bookmark Image");
								if (rat.delFavPhoto("recaptionfavphotos", photoBean)) {
									btnFav2.setSelected(false);
									if (!"TYPE_CREATION".equals(strCurrentType))
										btnFav2.setText(R.string.notbookmarked);
								}
							} else {
								FlurryAgent.logEvent("Action - Bookmark Image");
								if (rat.addFavPhoto("recaptionfavphotos", photoBean)) {
									btnFav2.setSelected(true);
									if (!"TYPE_CREATION".equals(strCurrentType))
										btnFav2.setText(R.string.bookmarked);
								}
							}
						}
					});
				}
			}
			
			if (vw.findViewById(R.id.btnShare) != null) {
				vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// File suffix is taken from the last dot in the URL onwards, or .jpg when
						// there is none.
						String strExtension = imgurl.lastIndexOf('.') > -1 ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
						// AQuery copies the loaded image into a shareable file named after the
						// photo id.
						File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+strExtension);
						
						File tempFolder = AQUtility.getTempDir();
						// Separate temp file, named after the photo, handed to the share dialog
						// beside the image file.
						File tempDesFileWaterMark = new File(tempFolder, "tm_wk_" + photoBean.photoid + strExtension);

						// Share targets offered in the dialog; the last three entries are not
						// package names but markers for copy-link and generic share actions.
						String[] packageNameList = new String[]{"com.whatsapp", "jp.naver.line.android", "com.facebook.katana"
								, "com.facebook.orca", "com.tencent.mm", "com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "SHARETO_FB_COPYURL", "SHARETO_COPYURL", "NO_TARGET_PACKAGE"};
						// The category id is parsed to an int, with -1 when it is empty or not a
						// number.
						ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug() , packageNameList, tempFile, tempDesFileWaterMark, photoBean.photoid, CommonUtil.parseInt(strCurrentCatId, -1), -1, -1);

						shareADB.setTitle(getResources().getString(R.string.share));
						shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
						shareADB.create().show();
					}
				});
			}
			
			// The expand panel toggles through the row's flag, so its state survives recycling and
			// rebinding.
			if (vw.findViewById(R.id.llMore) != null) {
				vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View view = vw.findViewById(R.id.llMore);
						
						// Flags are indexed by list row, which is why visibility must cover every
						// row including ads.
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
					vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
				else
					vw.findViewById(R.id.llMore).setVisibility(View.GONE);
				
				TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
				// The panel shows the caption and, when the add date parses, its display time;
				// otherwise the time is blank.
				tvQuote.setText(photoBean.caption);
				
				TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
				Date dtAddDate = photoBean.getDtAddDate();
				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "addDate: "+photoBean.addDate);
				if (ResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "dtAddDate: "+dtAddDate);
				if (dtAddDate != null) {
					tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
				} else 
					tvTime.setText("");
				
				// Old tag views are removed first because a recycled row still holds the previous
				// photo's tags.
				FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
				for(int i=plTagList.getChildCount()-1;i>=0;i--) {
					plTagList.removeViewAt(i);
				}
				List<TagBean> tagList = photoBean.tagList;
				if (tagList != null && tagList.size() > 0) {
					for (final TagBean tag : tagList) {
						TextView tvTag = new TextView(getActivity());
						tvTag.setText("#"+tag.name);
						tvTag.setTextColor(getResources().getColor(R.color.tag_text));
						plTagList.addView(tvTag);
					}
				}
				
				final View btnComment = vw.findViewById(R.id.txtComment);
				// The comment button appears only when the activity can show the comment dialog.
				if (getActivity() instanceof _InterfacePhotoCommentDialog) {
					if (btnComment != null) {
						btnComment.setVisibility(View.VISIBLE);
						btnComment.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog)getActivity();
								listener.showCommentDialog(photoBean.photoid);
							}
						});
					}
				} else if (btnComment != null)
					btnComment.setVisibility(View.GONE);
				
				// Opens ReportActivity for this photo.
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
        
       /**
        * Builds an ad row: the row is numbered among the ads, mapped to an ad photo index, and
        * when that index is -1 it becomes a banner or mega ad by the rotation in isBannerAD.
        */
       public View getADLayout(View convertView, ViewGroup parent, int position) {
    	   int adPosition = getAdPhotoPosition(position);
    	   // A null ad photo list counts as empty, which turns every photo slot into a banner or
    	   // mega slot.
    	   int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList != null ? adPhotoList.size() : 0);
    	   View vw;
    	   
    	   if (adRealPosition > -1)
    		   vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
    	   else if (adRealPosition == -1) {
    		   if (isBannerAD(adPosition, adPhotoList != null ? adPhotoList.size() : 0))
    			   vw = getAdBannerLayout(convertView, parent, adRealPosition);
    		   else
    			   vw = getAdMegaLayout(convertView, parent, adRealPosition);
    	   } else {
    		   ViewHolder holder;
    		   vw = convertView == null ? null
                	        : (convertView.findViewById(R.id.ivCaptureImage) == null ? null : convertView);
    		   if (vw == null) {
    			   holder = new ViewHolder();
    			   vw = inflater.inflate(R.layout.listitem_image, parent, false);
   					
   	   				holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
   	   				holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
   			        vw.setTag(holder);
    		   } else
    			   holder = (ViewHolder) vw.getTag();
				
   				vw.setVisibility(View.GONE);
    	   }
    	   
    	   return vw;
       }

	/**
	 * Binds an ad photo into a photo row: same image sizing and loading as photos, a click that
	 * opens the ad link, a view counter, and share controls in place of creation, like and
	 * bookmark.
	 */
	private View getADPhotoLayout(View convertView, ViewGroup parent, final int position, final int adRealPosition) {
		ViewHolder holder;
		View temp;
		
		// The opposite of the photo row rule: a recycled view is reused only if it has both
		// ivCaptureImage and btnFBLogin, otherwise a new row is inflated.
		temp = convertView == null ? null
				: (convertView.findViewById(R.id.ivCaptureImage) == null 
						|| convertView.findViewById(R.id.btnFBLogin) == null ? null : convertView);
		
		if (temp == null) {
			holder = new ViewHolder();
			temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
			
			holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
			holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
			temp.setTag(holder);
			
			temp.findViewById(R.id.stubShareBar).setVisibility(View.VISIBLE);
			temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE);
			
		} else {
			holder = (ViewHolder) temp.getTag();
		}
		
		final View vw = temp;
		// adRealPosition comes from getAdPhotoRealPosition, so it is already wrapped into the ad
		// photo list's range.
		final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
		
		float imageRatio = photoBean.imageRatio;
		int sw = rat.getScreenWidth();
		int imageHeight = (int) (sw / imageRatio);
		ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
		lp.height = imageHeight;
		lp.width = sw;
		holder.ivCaptureImage.setLayoutParams(lp);
		
		final String imgurl = photoBean.imageHDUri;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "imgurl: " + imgurl);
		final AQuery aqLoadImage = new AQuery(vw);
		aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
		
		vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only ads with a link react to a tap: the click is logged to Flurry, reported to
				// the ad util and the link opened.
				if (photoBean.url != null && !photoBean.url.equals("")) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Photo Id", ""+photoBean.photoid);
					FlurryAgent.logEvent("Visit Ad Photo Url", params);
					
					rat.getADUtil().clickAdPhoto(photoBean.photoid);
					openAdUrl(photoBean.url);
				}
				
			}
		});
				
		//add AD Counter
		if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect) || adviewed.get(position) == null) {
			adviewed.put(position, true);
			rat.getADUtil().addADCounter(photoBean.photoid);
		}
		
		// Ad photos have no creations, so that button is hidden.
		View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
		if (btnViewCreation != null)
			btnViewCreation.setVisibility(View.GONE);
		
		View btnCreation = vw.findViewById(R.id.btnCreation);
		// The creation button is reused as a share button with the share label and icon.
		if (btnCreation != null) {
			TextView tvCreation = (TextView) btnCreation.findViewById(R.id.txtCreation);
			tvCreation.setText(R.string.share);
			tvCreation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whatscap_icon_white, 0, 0, 0);
			btnCreation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Suffix from the last dot of the URL, or .jpg, for the shared copy of the
					// image.
					String strExtension = imgurl.lastIndexOf('.') > -1 ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
					File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+strExtension);
					
					String[] packageNameList = new String[]{"com.whatsapp", "jp.naver.line.android", "com.facebook.katana"
						, "com.facebook.orca", "com.tencent.mm", "com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "NO_TARGET_PACKAGE"};
					
					BasicCallBack<Boolean> onShareCallBack = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean success) {
							BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {
								@Override
								public void recivedData(final ShareResponse response) {
									_Handler.post(new Runnable() {
										
										@Override
										public void run() {
											dismissLoading();
											if (response.getReturnStatus().equals("OK") && response.url != null && !response.url.equals("")) {
	    										copyText(response.url, getResources().getString(R.string.share_copyurl_success));
	    									} else {
	    										copyLinkFail();
	    									}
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
						public void onFail(Exception ex) {
						}
					};
					
					BasicCallBack<Boolean> onShareForFBCallBack = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean success) {
							BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {
								
								@Override
								public void recivedData(final ShareResponse response) {
									_Handler.post(new Runnable() {
										
										@Override
										public void run() {
											dismissLoading();
											if (response.getReturnStatus().equals("OK") && response.url != null && !response.url.equals("")) {
	    										copyText(response.url, getResources().getString(R.string.share_copyurlforfacebook_success));
	    									} else {
	    										copyLinkFail();
	    									}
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
						public void onFail(Exception ex) {
						}
					};
					
					// The ad variant of the dialog is given the ad photo itself rather than a
					// photo id and category.
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat , rat.getRTPlug() , packageNameList, tempFile, photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
		}
		
		TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
		// Uploader shown as a black label followed by the name in blue.
		tvUser.setText(Html.fromHtml(
	            "<font color=#000000>"+ getResources().getString(R.string.upload_by) +"</font> " +
	            "<font color=#0492FE >"+ photoBean.userDisplayName +"</font>"));
		
		// Ad photos show no likes and cannot be bookmarked.
		TextView tvLikeCount = (TextView) vw.findViewById(R.id.txtLikeCount);
		if (tvLikeCount != null)
			tvLikeCount.setVisibility(View.GONE);
		
		TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
		if (tvCount != null)
			tvCount.setText(""+photoBean.totalShare);
		
		View btnFav = vw.findViewById(R.id.btnFav);
		if (btnFav != null)
			btnFav.setVisibility(View.GONE);
		
		View btnShare = vw.findViewById(R.id.btnShare);
		// The share button opens a single-choice list; picking an entry shares at once and closes
		// the dialog.
		if (btnShare != null) {
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());	
					
					CharSequence[] items = {getResources().getText(R.string.share_to_whatsapp)
							, getResources().getText(R.string.share_to_line), getResources().getText(R.string.share_to_facebook)
							, getResources().getText(R.string.share_to_instagram), getResources().getText(R.string.share_to_twitter)
							, getResources().getText(R.string.share_to_message), getResources().getText(R.string.share_to_other)};
					adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int position) {
							// The shared file is made when an entry is picked, using the same
							// suffix rule as the other share paths.
							String strExtension = imgurl.lastIndexOf('.') > -1 ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
							File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+strExtension);
							ShareUtil shareUtil = new ShareUtil(getActivity());
							
							Map<String, String> param = new HashMap<String, String>();
							
							// Entries follow the items array order: indexes 0 to 4 each need a
							// specific app package and show the not-installed alert when it is
							// missing, 5 is messaging and 6 is any app.
							if (position == 0) {
								//Whatsapp
								if (ShareUtil.isPackageExist(getActivity(), "com.whatsapp")) {
									// Each successful pick reports the share target to the server,
									// logs it to Flurry, then hands the image and the ad link to
									// ShareUtil.
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "whatsapp");
									param.put("To", getString(R.string.flurry_share_whatsapp));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("com.whatsapp", tempFile, photoBean.url);
								} else
									showNotInstallAlert(getResources().getString(R.string.share_to_whatsapp));
							} else if (position == 1) {
								// Line
								if (ShareUtil.isPackageExist(getActivity(), "jp.naver.line.android")) {
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "line");
									param.put("To", getString(R.string.flurry_share_line));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("jp.naver.line.android", tempFile, photoBean.url);
								} else
									showNotInstallAlert(getResources().getString(R.string.share_to_line));
							} else if (position == 2) {
								// Facebook
								if (ShareUtil.isPackageExist(getActivity(), "com.facebook.katana")) {
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "facebook");
									param.put("To", getString(R.string.flurry_share_facebook));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("com.facebook.katana", tempFile, photoBean.url);
								} else
									showNotInstallAlert(getResources().getString(R.string.share_to_facebook));
							} else if (position == 3) {
								// Instagram
								if (ShareUtil.isPackageExist(getActivity(), "com.instagram.android")) {
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "instagram");
									param.put("To", getString(R.string.flurry_share_instagram));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("com.instagram.android", tempFile, photoBean.url);
								} else
									showNotInstallAlert(getResources().getString(R.string.share_to_instagram));
							} else if (position == 4) {
								// Twitter
								if (ShareUtil.isPackageExist(getActivity(), "com.twitter.android")) {
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "twitter");
									param.put("To", getString(R.string.flurry_share_twitter));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("com.twitter.android", tempFile, photoBean.url);
								} else
									showNotInstallAlert(getResources().getString(R.string.share_to_twitter));
							} else if (position == 5) {
								// Message
								if (ShareUtil.isPackageExist(getActivity(), "com.android.mms")) {
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "MMS");
									param.put("To", getString(R.string.flurry_share_message));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("com.android.mms", tempFile, photoBean.url);
								} else {
									// Without the messaging package the share still happens
									// through the generic chooser and is reported as unknow.
									rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
									param.put("To", getString(R.string.flurry_share_message));
									FlurryAgent.logEvent("Action - Share Ad Photo", param);
									shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
								}
							} else if (position == 6) {
								//other
								rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
								// Any other app: reported as unknow and shared through the generic
								// chooser.
								param.put("To", getString(R.string.flurry_share_other));
								FlurryAgent.logEvent("Action - Share Ad Photo", param);
								shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
							}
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
					
					// Same per-row expand flag as photo rows.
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
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			else
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			if (tvQuote != null)
				tvQuote.setText(photoBean.caption);
			
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "ad photo "+photoBean.photoid+" addDate: "+photoBean.addDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "ad photo "+photoBean.photoid+" dtAddDate: "+dtAddDate);
			// When the bean has no parsed date the raw addDate is parsed as a timestamp with
			// milliseconds and a zone offset; a failure leaves the date null.
			if (dtAddDate == null) {
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "ad photo "+photoBean.photoid+" parse dtAddDate error", ex);
				}
			}				
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "ad photo "+photoBean.photoid+" display time: "+strTime);
			tvTime.setText(strTime);
			
			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			for(int i=plTagList.getChildCount()-1;i>=0;i--) {
				plTagList.removeViewAt(i);
			}
			// Report is hidden but keeps its space, so the panel layout matches photo rows.
			vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
		}
		
		// Each ad photo decides whether its share bar is shown.
		vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
		
		View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
		// The social login button shows only when the ad asks for it; a null flag counts as false,
		// and this button's presence decides which rows are later recycled as ad photo rows.
		if (photoBean.showSCShareBar != null && photoBean.showSCShareBar) {
			if (btnFBLogin != null) {
				btnFBLogin.setVisibility(View.VISIBLE);
				btnFBLogin.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof _InterfaceSocialConnectLogin)
							((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", photoBean, null);
					}
				});
			}
		} else {
			if (btnFBLogin != null)
				btnFBLogin.setVisibility(View.GONE);
		}
		
		// Rows can arrive hidden from a recycled placeholder, so the row is made visible again.
		vw.setVisibility(View.VISIBLE);
		
		return vw;
	}
	
	/**
	 * Banner rows share the single adBanner view instead of building one per row; it is created
	 * here if onCreateView did not already build it.
	 */
	private View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
		View vw = null;
		
			// The first banner row shows the view as built, without a refresh, so its first load
			// is not repeated.
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView)adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setADTaker(rat.getADTaker());
					
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "initalAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
					
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
								, mpADS.get("ADSETTING"));
					} else
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
					
				}
				vw = adBanner;
				
			} else {
				
				if (getActivity() instanceof _InterfaceActivityCycle) {
					// With an activity that reports its lifecycle, a stopped activity gets no new
					// banner and no refresh; the existing view is returned as is.
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()) {
						if (adBanner == null) {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView)adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setADTaker(rat.getADTaker());
							
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "initalAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
							
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
										, mpADS.get("ADSETTING"));
							} else
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
						} else {
							ADView adView = (ADView)adBanner.findViewById(R.id.adView);
							// Later banner rows reload the ad in the shared view.
							adView.refresh();
						}
					}
				} else {
					if (adBanner == null) {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView)adBanner.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setADTaker(rat.getADTaker());
						
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "initalAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
						
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
									, mpADS.get("ADSETTING"));
						} else
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
					}  else {
						ADView adView = (ADView)adBanner.findViewById(R.id.adView);
						adView.refresh();
					}
				}
				vw = adBanner;
			}
		
		return vw;
	}
	
	/**
	 * Mega ad rows share the adMega view, built from the mega ad source taker and its defaults;
	 * like the banner, the first row shows it as built and later rows refresh it.
	 */
	public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
		View vw;
			if (!bnShowFirstAdMega) {
				bnShowFirstAdMega = true;
				if (adMega == null) {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView)adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					// The adapter listens for the mega ad's size so the row can be measured again
					// when the ad resizes.
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					
					// Mega ads use their own source taker; without its data the mega defaults,
					// including the mega setting, are used.
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "initalMegaAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
								, mpADS.get("ADSETTING"));
					} else
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM
								, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					
					vw = adMega;
				} 
				vw = adMega;
			} else {
				
				if (getActivity() instanceof _InterfaceActivityCycle) {
					// A stopped activity gets no refresh, matching the banner rule.
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()) {
						if (adMega != null) {
							ADView adView = (ADView)adMega.findViewById(R.id.adView);
							adView.refresh();
						} else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView)adMega.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());
							
							ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "initalMegaAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
										, mpADS.get("ADSETTING"));
							} else
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM
										, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
						}
					}
				} else {
					if (adMega != null) {
						ADView adView = (ADView)adMega.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView)adMega.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						
						ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "initalMegaAD: "+(mpADS != null ? (mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM")) : "null"));
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM")
									, mpADS.get("ADSETTING"));
						} else
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM
									, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					}	
				}
				
				vw = adMega;
			}
		
		return vw;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		}
		
	
	/**
	 * A mega ad size change redraws the list so its row takes the new height.
	 */
	@Override
	public void onSizeChanged(int w, int h) {
		this.notifyDataSetChanged();
	}
				
	}
	
	/**
	 * Compares the bookmark ids captured at load time with the ones stored now; false means
	 * bookmarks were changed elsewhere.
	 */
	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId("recaptionfavphotos");
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "dataSetUpdate "+strCurrentType+" checkSameFavList: org"+ltPhotoIds);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "dataSetUpdate "+strCurrentType+" checkSameFavList: real"+temp);
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "dataSetUpdate "+strCurrentType+" checkSameFavList: "+result);
		
		return result;
	}
	
	/**
	 * Activity-facing update without a publish change, which only checks whether bookmarks moved.
	 */
	@Override
	public void dataSetUpdate() {
		dataSetUpdate(false, null, null);
	}
	
	/**
	 * Applies outside changes on _Handler: a publish change reloads the published list or bumps
	 * one photo's creation count in the hot and new lists, and a bookmark change reloads the
	 * bookmark list or redraws the rows.
	 */
	public void dataSetUpdate(final boolean isUpdatePublish, final Long photoId, final Integer count) {
		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "dataSetUpdate");
				if (isUpdatePublish) {
					// The published list is reloaded from page one; the hot and new lists only add
					// count to the matching photo's creation total and redraw.
					if (strCurrentType.equals("TYPE_PUBLISH"))
						pullDownToReload();
					else if (("TYPE_NEW".equals(strCurrentType) || "TYPE_HOT".equals(strCurrentType)) 
							&& photoListResponse != null && photoListResponse.photoList != null) {
						for (int i=0; i<photoListResponse.photoList.size(); i++) {
							// Stops at the first photo whose id matches.
							if (photoListResponse.photoList.get(i).photoid == photoId) {
								photoListResponse.photoList.get(i).totalPublish = photoListResponse.photoList.get(i).totalPublish + count;
								
								if (listView != null && listView.getAdapter() != null) {
									// A list with header or footer views wraps the adapter in
									// HeaderViewListAdapter, so the real adapter is unwrapped
									// before notifying it.
									if (listView.getAdapter() instanceof HeaderViewListAdapter) {
										BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
										if (adapter != null) adapter.notifyDataSetChanged();
										
										if (_AbstractResourceTaker.ISDEBUG)
											Log.d(this.getClass().getName(), "dataSetUpdate notifyDataSetChanged");
									} else {
										((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
										
										if (_AbstractResourceTaker.ISDEBUG)
											Log.d(this.getClass().getName(), "dataSetUpdate notifyDataSetChanged");
									}
									listView.invalidate();
								}
								break;
							}
						}
					}					
				} else if (!checkSameFavList()) {
					// The snapshot is refreshed first so the same change is not handled twice.
					ltPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
					// The bookmark list itself must reload because its content is the bookmarks;
					// other lists only redraw their bookmark buttons.
					if (strCurrentType.equals("TYPE_FAV"))
						pullDownToReload();
					else if (listView != null && listView.getAdapter() != null) {
						
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
							
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(this.getClass().getName(), "dataSetUpdate notifyDataSetChanged");
						} else {
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
							
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(this.getClass().getName(), "dataSetUpdate notifyDataSetChanged");
						}
						listView.invalidate();
					}
				}				
			}
		});
	}
	
	/**
	 * Full reset to page one: the adapter is detached before the data it reads is cleared, the
	 * null response makes the next callback treat its page as the first, and a fresh flags array
	 * is built for the new rows.
	 */
	public void pullDownToReload() {
		listView.setAdapter(null);
		intCurrentPage = 1;
		photoListResponse = null;
		visibility = null;
		initData();
		// Logged as a non-load-more list load.
		logFlurry(false);
	}
	
	/**
	 * Shows the error panel on _Handler; an empty title or description hides that line, and the
	 * button appears only when both its text and a listener are given.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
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
				
				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				} else
					btnErrorRetry.setVisibility(View.GONE);
				
				llErrorView.setVisibility(View.VISIBLE);
			}
			
		});
	}
	
	/**
	 * Posted like showErrorMessage, so a hide and a show queued in order keep that order.
	 */
	public void hideErrorMessage() {
		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Logs one Flurry list-load event per known list type, flagged as load-more or not; an unknown
	 * type logs nothing.
	 */
	private void logFlurry(boolean isLoadMore) {
		Map<String, String> params = new HashMap<String, String>();
		if (isLoadMore)
			params.put("Is Load More", "Y");
		else
			params.put("Is Load More", "N");
		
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
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Flurry log: "+strEvent+"/"+params);
			
			FlurryAgent.logEvent(strEvent, params);
		}
	}

	/**
	 * Posted to _Handler so it runs after any pending list changes queued before it.
	 */
	@Override
	public void scrollToTop() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "scrollToTop");
		
		_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}

	@Override
	public void reloadFromActivity(String strTagId, String strCatId,
			String strtagNatureId, String strName, String strParentName) {
		
	}
	
}
