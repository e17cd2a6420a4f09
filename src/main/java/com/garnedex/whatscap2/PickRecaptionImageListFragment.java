/*
 * Shows a paged, pull-to-refresh list of photos with ad rows mixed in, lets the user pick one, and
 * returns the chosen image as the host activity's result. onStart calls initData, which picks a
 * data taker and request key from the current type; the response reaches processData, which reads
 * the ad settings and installs ImageAdapter. The adapter maps each row to a photo, an ad photo or
 * a shared banner using the ad fields, and its footer row fetches later pages as it is drawn.
 * Confirming a pick saves the image and finishes the activity, following the camera-capture result
 * convention when that action started it.
 */
package com.garnedex.whatscap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.ImageUtils;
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
import java.io.OutputStream;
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
 * The fragment is retained across configuration changes (setRetainInstance in onCreate), so the
 * loaded response, the expanded-row flags and the ad counters stay on the instance, and onStart
 * can rebuild the list without a new request.
 */
public class PickRecaptionImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	/**
	 * Intent extra that carries the whole PhotoBean to the creation screen when the creation
	 * button is pressed.
	 */
	public static final String EXTRA_PHOTOBEAN = "EXTRA_PHOTOBEAN";
	/**
	 * Key used for the photo id in fragment arguments, saved state and the intent that opens the
	 * creation list for one photo.
	 */
	public static final String EXTRA_PHOTOID = "EXTRA_PHOTOID";

	ADView adView;
	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry; 
	ImageView ivViewType;
	
	LayoutInflater inflater;
	PullToRefreshListView pullToRefreshView;
	ListView listView;	
	GridView gvImagesList;	
	View txtGridRemind;					
	
	/**
	 * strCurrentType chooses the data taker, the request key, whether ads appear, which bar a row
	 * shows and which analytics event is logged; strCurrentCatId is sent with the hot and new
	 * requests.
	 */
	String strCurrentType, strCurrentCatId;
	/**
	 * Only "LAYOUTTYPE_LIST" gets an adapter in processData; the grid and its hint are hidden in
	 * that case.
	 */
	String strCurrentLayoutType = "LAYOUTTYPE_LIST";
	/**
	 * Read only by the creation-list request key; it is -1 when the arguments or saved state lack
	 * it.
	 */
	Long longCurrentPhotoId;
	/**
	 * Holds the first page; later pages are appended to its photoList. Null means nothing is
	 * loaded, which onStart and pullDownToReload both rely on.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * True while the first page is being requested, so a second onStart in that window does not
	 * start another request.
	 */
	private boolean bnInitLoading = false;
	SettingResponse settingResponse;
	/**
	 * Row positions that have already counted an ad-photo impression; initData replaces it on
	 * every load, so counting starts over after a refresh.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
	/**
	 * False for the favourite and published lists, which turns every ad check below into a plain
	 * photo mapping.
	 */
	boolean bnHaveAD = true;
	/**
	 * Set from outside through setIsSelect and read only in the impression test of
	 * getADPhotoLayout.
	 */
	boolean bnIsSelect = false;
	private boolean isFromPhotoComment = false;
	
	int intADPhotoSize = 0;
	int intADStartPosition = -1;
	/**
	 * Ad period in rows, including the ad row itself. While it is 0, before settings are read,
	 * isADView, getRealListSize and getPhotoRealPosition all treat the list as photos only.
	 */
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	/**
	 * Out of every intAdPhotoWeight + intAdBannerWeight consecutive ad rows, the first
	 * intAdPhotoWeight show ad photos and the rest show banners; processData replaces both from
	 * the settings.
	 */
	int intAdPhotoWeight = 2;
	int intAdBannerWeight = 1;
	
	
	/**
	 * One flag per row, indexed by list position including ad rows, that remembers whether the
	 * row's "more" section is open; resized, not cleared, when rows are added.
	 */
	boolean[] visibility;
	/**
	 * Single-element arrays so the callbacks in initData can write them. isCalled turns true on
	 * the first response and nothing here clears it, so checkCompleted rebuilds the list on every
	 * later call.
	 */
	boolean[] isCalling = new boolean[] {false};
	boolean[] isCalled = new boolean[] {false};
	int intCurrentPage;
	int intPageSize;	
			
	/**
	 * Favourite photo ids, reloaded from storage each time initData runs.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();
	
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

	/**
	 * Fragment-wide, so only the very first banner row this fragment draws skips the refresh path
	 * in getAdBannerLayout.
	 */
	private boolean bnShowFirstAdBanner = false;
	private View adBanner = null;

    /**
     * Save Instance State Here
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match the ones onCreate reads back when the fragment starts
        // without arguments.
        super.onSaveInstanceState(outState);
        // Save Instance State here
        outState.putString("EXTRA_TYPE", strCurrentType);                
        outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);        
        outState.putString("EXTRA_CAT", strCurrentCatId);
        outState.putLong(EXTRA_PHOTOID, longCurrentPhotoId);
        outState.putBoolean("EXTRA_ISFROMPHOTOCOMMENT", isFromPhotoComment);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "onCreate");}
		
		// Set OnRetainInstance(true)
        setRetainInstance(true);
        
		super.onCreate(savedInstanceState);
		// Arguments take precedence; saved state is read only when no arguments were supplied.
		// Missing strings fall back to the hot list, the list layout and an empty category.
		if (getArguments() != null) {
			Bundle arg = getArguments();			
			strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");										//取得 Type 參數			
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST"); //取得 Layout Type 參數			
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"), "");					//取得 CatId 參數
			longCurrentPhotoId = arg.getLong(EXTRA_PHOTOID, -1L);
			isFromPhotoComment = arg.getBoolean("EXTRA_ISFROMPHOTOCOMMENT", false);
		} else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TYPE"), "TYPE_HOT");										//取得 Type 參數			
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST"); //取得 Layout Type 參數			
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_CAT"), "");					//取得 CatId 參數
			longCurrentPhotoId = savedInstanceState.getLong(EXTRA_PHOTOID, -1L);
			isFromPhotoComment = savedInstanceState.getBoolean("EXTRA_ISFROMPHOTOCOMMENT", false);
		}		
		// The favourite and published lists never show ads; every other type keeps the default of
		// true.
		if (strCurrentType.equals("TYPE_FAV") || strCurrentType.equals("TYPE_PUBLISH")) {bnHaveAD = false;}
		// Paging is 1-based; getKeyBean sends this page number and the adapter footer advances it.
		intCurrentPage = 1;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "onCreateView");}
		
		// Kept so the adapter can inflate rows, the footer and banners after this method returns.
		this.inflater = inflater;
		/* ===== Inflate the layout for this fragment ===== */		
		View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);
		/* ==================== */
		
		/* xyz 取得Widget's id */
		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview); // 找到 pull to refresh listview
		listView = pullToRefreshView.getRefreshableView(); // 取得 ListView 的reference		
		// The refresh is posted to _Handler rather than run inside the listener, so the reload
		// runs after the pull-to-refresh callback has returned.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {																	// 設定 pull to refresh listview 的 onRefresh 事件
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
		gvImagesList = (GridView) vw.findViewById(R.id.gvImagesList); // 取得 GridView 的reference
		
		ivViewType = (ImageView) vw.findViewById(R.id.ivViewType); // 找到 ImageView 點下切換切換		 
		 
		txtGridRemind = vw.findViewById(R.id.txtGridRemind);
		
		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry); 
						
		// Builds a banner view for the fragment, wiring it to the app's ad taker and to the ad
		// source currently held by the source taker.
		adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
		ADView adView = (ADView) adBanner.findViewById(R.id.adView);	
		adView.setBannerInList(true);
		adView.setADTaker(rat.getADTaker());
		
		ADSourceTaker adsTaker = rat.getADSourceTaker();
		Map<String, String> mpADS = (Map) adsTaker.getCurrentData();
		if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));}
		// With no current ad-source data, the default source and parameter from ResourceTaker are
		// used instead, and no setting string is passed.
		if (mpADS != null) {
			adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));	
		} else {
			adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
		}		
		/* ==================== */
				
		return vw;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "onStart");}
		
		// Data is loaded only once, and not again while the first page is still loading. A
		// retained fragment that already holds a response reuses it when restarted.
		if (photoListResponse == null && !bnInitLoading) {
			initData();
		} else if (photoListResponse != null && listView.getAdapter() == null) {
			checkCompleted();
		}
	}
	
	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "onStop");}
		super.onStop();
	}
		
		
	/**
	 * Maps the list type to the taker that fetches it; any unknown type falls back to the hot-list
	 * taker, so the request never lacks a taker.
	 */
	private _AbstractHTTPKeyTaker getTaker(String strType) {		
        if (strType.equals("TYPE_HOT")) {
        	return rat.getRecaptionPhotoHotListTaker();
        } else if (strType.equals("TYPE_NEW")) {
        	return rat.getRecaptionPhotoNewListTaker();
        } else if (strType.equals("TYPE_FAV")) {    
        	return rat.getPhotoFavListTaker();
        } else if (strType.equals("TYPE_PUBLISH")) {        
        	return rat.getPublishPhotoListTaker();
        } else if (strType.equals("TYPE_CREATION")) {
        	return rat.getPhotoCreationListTaker();
        } else {        	
        	return rat.getRecaptionPhotoHotListTaker();
        }			
	}
	
	/**
	 * Builds the request key for the current page. It returns null only for the published list
	 * when there is no user id or token, or when encrypting the token throws; callers treat null
	 * as "log in first".
	 */
	private PhotoKeyBean getKeyBean(String strType) {		
        PhotoKeyBean bean = null;
        if (strType.equals("TYPE_HOT")) {
        	bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
        } else if (strType.equals("TYPE_NEW")) {
        	bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
        } else if (strType.equals("TYPE_FAV")) {
        	bean = new PhotoFavKeyBean("", "", "", rat.getFavPhotoId("recaptionfavphotos"), intCurrentPage);
        } else if (strType.equals("TYPE_PUBLISH")) {
        	// Both the user id and the token must be non-empty; otherwise bean stays null.
        	if (rat.getUserId().length() > 0 && rat.getUserToken().length() > 0) {
	        	try {
	        		// The token is encrypted with a minute-resolution timestamp in GMT+8,
	        		// formatted yyMMddHHmm, and that same timestamp string is sent in the key next
	        		// to the encrypted token.
	        		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
	    	        tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	    	        String strTM = tmSDF.format(new Date());
		        	Encrypter encrypter = new Encrypter("ENCRYPTION_SALT_PLACEHOLDER", strTM);
		            String encryptedToken = encrypter.encrypt(rat.getUserToken());
		        	bean = new PhotoKeyBean(rat.getUserId(), intCurrentPage, strTM, encryptedToken);
	        	} catch (Exception ex) {
	        		
	        	}
        	}
        } else if (strType.equals("TYPE_CREATION")) {
            // The creation list is keyed by the photo id from the arguments, plus the page.
            bean = new PhotoKeyBean(longCurrentPhotoId, intCurrentPage);
        } else {        	
        	// Any other type sends only the page number.
        	bean = new PhotoKeyBean(intCurrentPage);
        }        
		return bean;
	}
		
	/**
	 * Starts the first-page request for the current type. The response is stored or appended by
	 * the callback and then rendered through checkCompleted and processData; a failure shows an
	 * error panel whose retry button calls pullDownToReload.
	 */
	public void initData() {
		if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), strCurrentType+ "-initData");}
				
		ltPhotoIds = rat.getFavPhotoId("recaptionfavphotos");
		// A new map, so ad impressions are counted again for the newly loaded rows.
		adviewed = new HashMap<Integer, Boolean>();
		
		final _AbstractHTTPKeyTaker type_imgListTaker = getTaker(strCurrentType);		
		final PhotoKeyBean type_imgListKeyBean = getKeyBean(strCurrentType);
        
		// hideErrorMessage and showErrorMessage both post to _Handler, so they run in the order
		// called here and a following error message is not hidden again.
		hideErrorMessage();
		// With no request key the loader is never shown and no request is made; the user is asked
		// to log in.
		if (type_imgListKeyBean == null) {
			showErrorMessage("", getResources().getString(R.string.login_first), null, null);			
		} else {
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
			logFlurry(false);
			// Set before getData so that an onStart during the request does not call initData a
			// second time; both callback paths clear it.
			bnInitLoading = true;
			isCalling[0] = type_imgListTaker.getData(type_imgListKeyBean, new BasicCallBack<PhotoListResponse>() {
				@Override
				public void recivedData(PhotoListResponse response) {					
					// A null response is handled as a failure with no exception, which falls
					// through to the generic unknown-error text.
					if (response == null) {
						onFail(null);
						return;
					}
					// After pullDownToReload the field is null, so a fresh response replaces the
					// list; otherwise the new photos are appended to the list already held.
					if (photoListResponse == null) {
						photoListResponse = response;
						intPageSize = photoListResponse.itemperpage;
					} else {
						photoListResponse.photoList.addAll(response.photoList);
					}
					isCalled[0] = true;
					bnInitLoading = false;
					checkCompleted();
				}
				@Override
				public void onFail(final Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), type_imgListTaker.getClass().getName() + " get imagelist fail", ex);}
					bnInitLoading = false;
					// If the fragment is no longer attached, the error UI is skipped, because
					// getResources and the views need an activity.
					if (_self.getActivity() == null) {
						return;
					}
					
					// Picks the message from the exception type; a null or unlisted exception
					// keeps the unknown-error text.
					String strMessage = getResources().getString(R.string.error_unknown);
			        if (ex instanceof SocketTimeoutException) {
			        	strMessage = getResources().getString(R.string.error_network_timeout);
			        } else if (ex instanceof UnknownHostException) {
			        	strMessage = getResources().getString(R.string.error_no_network);
			        } else if (ex instanceof SocketException) {
			        	strMessage = getResources().getString(R.string.error_network_timeout);		        	
		        	} else if (ex instanceof HttpHostConnectException) {
		        		strMessage = getResources().getString(R.string.error_server_maintain);  		
		        	}
			        dismissLoading();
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
	 * Renders only after a response has arrived; onStart calls this when a retained fragment
	 * already holds data but its new views have no adapter.
	 */
	private void checkCompleted() {
		if (isCalled[0]) {
			processData();
		}		
	}
	
	/**
	 * Runs on _Handler: it reloads the ad settings, resizes the expanded flags to the new row
	 * count, then shows either an empty-list message or a fresh adapter.
	 */
	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), strCurrentType+ "-processData");}
		
		// Nothing is posted once the fragment is detached or has no activity, since the runnable
		// touches resources and views.
		if (!_self.isDetached() && _self.getActivity() != null) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {	
					
					// Ad settings and ad photos are read again on every render, so a rebuild picks
					// up changed settings.
					settingResponse = rat.getADUtil().getSetting();
					adPhotoList = rat.getADUtil().getAdPhotoBeanList();
					
					if (settingResponse != null) {
						intADPhotoSize = (adPhotoList != null ? adPhotoList.size() : 0);						
						intADStartPosition = settingResponse.startadposition;
						// The setting counts photos between ads, and the period here includes the
						// ad row itself: adperitems 4 gives intADPerItem 5, so with start 3 the
						// ads fall on rows 3, 8, 13.
						intADPerItem = settingResponse.adperitems + 1; 
						intTimeToRotate = settingResponse.timestorotate;
						// With no ad photos the photo weight is 0, so getAdPhotoRealPosition
						// returns -1 for every ad row and each ad row becomes a banner.
						intAdPhotoWeight = (intADPhotoSize > 0 ? settingResponse.selfadphotocount : 0);
						intAdBannerWeight = settingResponse.adbannercount;
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "AD setting: " + "intADPhotoSize: " + intADPhotoSize + 
									" /intADStartPosition: " + intADStartPosition + 
									" /intADPerItem: " + intADPerItem +
									" /intTimeToRotate: " + intTimeToRotate +
									" /intAdPhotoWeight: " + intAdPhotoWeight +
									" /intAdBannerWeight: " + intAdBannerWeight);
						}
					}
					
						
					// Row count with ads included; the expanded-flag array must be at least this
					// long because rows index it by list position.
					int reallistsize = getRealListSize(photoListResponse.photoList.size());
					
					// Flags for rows that still exist keep their values; extra new rows start
					// closed.
					if (visibility == null) { //若沒有 visibility 陣列就開，有就不變
		                visibility = new boolean[reallistsize];					                
		            } else {
		            	boolean[] temp = visibility;
		                visibility = new boolean[reallistsize];
		                for (int i=0; i<temp.length; i++) {
		                	if (i<reallistsize) {
		                		visibility[i] = temp[i];
		                	}
		                }
		            }		
											
					
					// Both adapters are detached before the new one is set, so the list never
					// draws with stale counts while the data changes.
					listView.setAdapter(null);
					gvImagesList.setAdapter(null);
					// An empty result shows a message instead of a list; the favourite list has
					// its own wording.
					if (photoListResponse == null || photoListResponse.photoList.size() <= 0) {						
						dismissLoading();
						listView.setAdapter(null);
						if (strCurrentType.equals("TYPE_FAV")) {
							showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
						} else {
							showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
						} 
					} else {
						if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
							pullToRefreshView.setVisibility(View.VISIBLE);							
							gvImagesList.setVisibility(View.GONE);							
							txtGridRemind.setVisibility(View.GONE);		
							
							pullToRefreshView.onRefreshComplete(); // 更改資料，記得做完後restore pull to refresh listview
							/* ==================== */
							
							ImageAdapter adapter = new ImageAdapter();
							listView.setAdapter(adapter);							
						}
						// The loading dialog is dismissed after the adapter is set, whatever the
						// layout type.
						dismissLoading();
					}
				}
				
			});
		}
	}
	
	/**
	 * A row is an ad when its distance from intADStartPosition is a multiple of intADPerItem.
	 * Rows before the start are never ads. With start 3 and period 5 the ads are rows 3, 8, 13
	 * and so on.
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		if (bnHaveAD && intADPerItem > 0 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
			int mod = (position - intADStartPosition) % intADPerItem;
			isADView = (mod == 0 && position >= intADStartPosition);
		}
		return isADView;
	}
	
	/**
	 * Total row count once ad rows are mixed in. With start 3, a period of 5 and 10 photos this is
	 * 10 + (10 - 3 - 1) / 4 + 1 = 12: ads sit at rows 3 and 8, and the other 10 rows are photos. With
	 * fewer photos than start + 1 no ad fits, so the size equals the photo count. An empty list
	 * gives 0 either way.
	 */
	private int getRealListSize(int intPhotoSize) {
		if (bnHaveAD && intADPerItem > 0 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
			if (intPhotoSize > 0) {
				int startPosition = (intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem);			
				
				int size;
				if (intPhotoSize >= (startPosition+1)) {
					size = intPhotoSize + ((int) Math.floor((intPhotoSize - startPosition - 1) / Math.max(intADPerItem - 1, 1)) + 1);
				} else {
					size = intPhotoSize;
				}
				return size;
			} else {
				return 0;
			}
        } else {            
        	return intPhotoSize;
        }
	}
	
	/**
	 * Turns a list row into an index in photoListResponse.photoList by subtracting the ad rows
	 * above it. With start 3 and period 5, row 4 gives 4 - 0 - 1 = 3 and row 9 gives 9 - 1 - 1 =
	 * 7, because rows 3 and 8 are ads. Rows before the start map to themselves.
	 */
	private int getPhotoRealPosition(int position) {
		if (bnHaveAD && intADPerItem > 0 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
			int startPosition = (intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem);
			int realpos = 0;
			if(intADStartPosition<0){
                // For a negative start, no extra 1 is subtracted: with start -1 and period 5 the
                // first ad is row 4, and row 5 gives 5 - 6 / 5 = 4.
                realpos = (int) (position - Math.floor((position - intADStartPosition) / intADPerItem));
            }else{
                if (position < intADStartPosition) {
                    realpos = position;
                } else {
                	realpos = (int) (position - Math.floor((position - intADStartPosition) / intADPerItem)) - 1;
                }                    
            }
			return realpos;
		}
        return position;
    }
	
	/**
	 * Counts which ad slot an ad row is, starting at 0. With start 3 and period 5, row 3 is slot 0
	 * and row 8 is slot 1; with start -1, row 4 gives 5 / 5 - 1 = 0.
	 */
	private int getAdPhotoPosition(int position) {
		int intphotoposition;
		if (intADStartPosition < 0 ) {
			intphotoposition = ((position-intADStartPosition) / intADPerItem) - 1;
		} else {
			intphotoposition = ((position-intADStartPosition) / intADPerItem);
		}		
		return intphotoposition;
	}
	
	/**
	 * Chooses between an ad photo and a banner for an ad slot, cycling through the ad photos and
	 * skipping the banner slots. With photo weight 2, banner weight 1 and 3 ad photos, slots 0, 1,
	 * 2, 3, 4 give photos 0, 1, a banner, photo 2 (3 - 1), then photo 0 (4 - 1 wraps). It returns
	 * -1 for banners and when there are no ad photos.
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		int total = intAdBannerWeight + intAdPhotoWeight;
		int remain = adphotoposition % total;
		int realposition;
		if(remain < intAdPhotoWeight){
			if (adphotosize > 0) {
				int ad_page = adphotoposition / total;			
				int total_withoutbanner = adphotoposition - (intAdBannerWeight * ad_page);
				realposition = (total_withoutbanner % adphotosize);
				if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + " ad_page: " + ad_page + "/total_withoutbanner: " + total_withoutbanner + "/realposition: " + realposition);}
	            return realposition;
			} else {
				return -1;
			}            
        }else{            
        	return -1;
        }
	}	
	
	/**
	 * Opens an ad link. Links in the app's own scheme go to a section inside the app; any other
	 * link, null included, goes to an external handler or to the in-app web screen.
	 */
	private void openAdUrl(String url) {
		if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "openAdUrl: url: " + url + " //in whatscap scheme: " + (url!=null && url.startsWith(URLScheme2TargetUtil.SCHEME)));}
		
		if (url==null || !url.startsWith(URLScheme2TargetUtil.SCHEME)) {			
			Intent intent = rat.getIntentOpenURL(getActivity(), url);
			// When ResourceTaker builds an intent it is started, and a missing handler is ignored;
			// otherwise the URL is shown in CommonWebActivity.
			if (intent != null) {
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				Intent intent1 = new Intent(getActivity(), CommonWebActivity.class);
	            intent1.putExtra("EXTRA_URL", url);
	            getActivity().startActivity(intent1);
			}	            
		} else {
			// The scheme link is split into type, id and name, and it is acted on only when it
			// parses and the host activity can route to a section.
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "openAdUrl for whatscap://: " + (mpValue!=null ? mpValue.get(URLScheme2TargetUtil.TYPE)+"/"+mpValue.get(URLScheme2TargetUtil.ID) : "null"));}
			
			if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {
				((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
			}			
		}
	}
	
	/**
	 * Adapter for the list. Row count and row kinds come from the fragment's ad fields and
	 * photoListResponse. The last row is a "load more" footer while more pages are expected, and
	 * drawing it fetches the next page and appends it.
	 */
	public class ImageAdapter extends BaseAdapter implements OnItemClickListener, _InterfaceImageListAdaptor  {
	       
	       /**
	        * Caches the image view and its progress bar on each inflated row, so recycled rows
	        * skip the lookups.
	        */
	       class ViewHolder  
	       {  
	           ImageView ivCaptureImage;
	           ProgressBar ivProgressBar;	         
	       }  
	       
	       
	       
	       /**
	        * The footer view is inflated once and reused for every footer draw.
	        */
	       private View lastView = null;
	       /**
	        * Banner shared by every banner row of this adapter; it hides the fragment field of the
	        * same name.
	        */
	       private View adBanner = null;
	       /**
	        * More pages are expected when the first page was full: count 20 with 20 per page gives
	        * true, and count 7 gives false. A per-page of 0 means no paging.
	        */
	       private boolean bnHaveMore = (photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage>0 ? true : false );
	       /**
	        * True while a next-page request is in flight, so redrawing the footer does not send a
	        * duplicate.
	        */
	       private boolean bnCalling = false;
	       /**
	        * Page counter for this adapter, starting from the fragment's page at construction
	        * time.
	        */
	       private int intPage = intCurrentPage;
	       
		   @Override
		   public int getCount() {
			   int i = 0;
			   if (photoListResponse != null && photoListResponse.photoList != null) {
				   int reallistsize = getRealListSize(photoListResponse.photoList.size());
				   i += reallistsize;
				   if (bnHaveMore) {i++;}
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
			   View vw; 
			   if ((position == getCount()-1) && bnHaveMore)	
			   {
				   if (lastView == null) {
					   lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				   }
			    
				   // The request starts the first time the footer is drawn and again only after
				   // the previous one has finished.
				   if (bnHaveMore && !bnCalling) {
					   lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					   lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					   
					   bnCalling = true;
					   final _AbstractHTTPKeyTaker type_imgListTaker = getTaker(strCurrentType);				
					   // The page is advanced before getKeyBean because the key reads
					   // intCurrentPage; paging resumes from here if the fragment creates a new
					   // adapter.
					   intPage = intPage + 1;
					   intCurrentPage = intPage;
					   
					   final PhotoKeyBean type_imgListKeyBean = getKeyBean(strCurrentType);
					   // Without a request key (not logged in) paging stops, the footer is removed
					   // by the data change, and the login message is shown.
					   if (type_imgListKeyBean == null) {
						   bnHaveMore = false;
						   notifyDataSetChanged();
						   bnCalling = false;
						   showErrorMessage("", getResources().getString(R.string.login_first), null, null);	
						   return lastView;
					   }
					   logFlurry(true);
					   type_imgListTaker.getData(type_imgListKeyBean, new BasicCallBack<PhotoListResponse>() {
						   @Override
						   public void recivedData(final PhotoListResponse response) {
							   // Results are applied on _Handler, so the list data, flags and
							   // adapter change together on that thread.
							   _Handler.post(new Runnable() {
								   @Override
								   public void run() {								   
									   try {
										   if (response != null) {
											   // Same rule as at construction: a full page (20 of
											   // 20) means there may be more, while a short page
											   // ends paging.
											   bnHaveMore = (response.count >= response.itemperpage && response.itemperpage > 0);
											   if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);}
											   // Only a non-empty page is merged; an empty one
											   // still updates bnHaveMore and refreshes the rows.
											   if (response.count > 0 && response.photoList.size() > 0 ) {																				
												   photoListResponse.photoList.addAll(response.photoList);
												   photoListResponse.page = response.page;
												   // Stored as the total loaded so far: after page 3
												   // with 20 per page it becomes 60, while count keeps
												   // adding each page's count.
												   photoListResponse.itemperpage = (response.page * response.itemperpage);
												   photoListResponse.count += response.count;
												   // The expanded flags grow to the new row count,
												   // keeping existing rows' flags.
												   boolean[] temp = visibility;
												   int reallistsize = getRealListSize(photoListResponse.photoList.size());
									               visibility = new boolean[reallistsize];
									                for (int i=0; i<temp.length; i++) {
									                        visibility[i] = temp[i];
									                }
												   if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);}
												   if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);}
											   }
										   } else {
											   // A null response ends paging, and the footer
											   // disappears on the data change below.
											   bnHaveMore = false;
										   }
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
				   // Rows that are not footers are photos unless they fall on the ad period.
				   if (!isADView(position)) {
					   vw = getImagePhotoLayout(convertView, parent, position);
				
				   } else {					
					   vw = getADLayout(convertView, parent, position);					
				   }				
			   }		
			   return vw;			
		   }
		   
		   @Override
		   public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			   View temp; 
			   int realPosition = getPhotoRealPosition(position);
			   // A recycled view is reused only when it has the image view and no btnFBLogin;
			   // getADPhotoLayout reuses only views that do have btnFBLogin, so the two row kinds
			   // don't take each other's views.
			   if (convertView == null) {temp = null;} 
			   else if (convertView.findViewById(R.id.ivCaptureImage) == null || convertView.findViewById(R.id.btnFBLogin) != null) {temp = null;} 
			   else {temp = convertView;}
			   
			   ViewHolder holder;
			   
			   if (temp == null) {
				   holder = new ViewHolder();
				   temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
				   holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				   holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				   temp.setTag(holder);
				   // Hot and new rows show the creation bar, other types show the share bar; all
				   // show the "more" section. This runs only on fresh inflation, since all rows in
				   // one fragment share a type.
				   if ("TYPE_NEW".equals(strCurrentType) || "TYPE_HOT".equals(strCurrentType) ) {
					   temp.findViewById(R.id.stubCreationBar).setVisibility(View.VISIBLE); 
					   temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE); 
				   } else {
					   temp.findViewById(R.id.stubShareBar).setVisibility(View.VISIBLE); 
					   temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE); 
				   }	
			   } else {
				   holder = (ViewHolder) temp.getTag();
			   }
			   final View vw = temp;
			   
			   vw.setVisibility(View.VISIBLE);
			   vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);
			   
			   final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
			   
			   /* xyz 準備需要的參數 */
			   float imageRatio = photoBean.imageRatio;   
		       int sw = rat.getScreenWidth();
		       // The image fills the screen width and keeps the photo's ratio: width 1080 with
		       // ratio 1.5 gives height 720.
		       int imageHeight = (int) (sw / imageRatio);
		       ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams(); 
		       lp.height = imageHeight;  
		       lp.width = sw; 
		       holder.ivCaptureImage.setLayoutParams(lp);
               vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {                       
                   }
               });
			   /* xyz 取得要設給ImageView的值 */
			   String imgurl = photoBean.imageHDUri;					   
			   if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "imgurl: " + imgurl);}
			   /* xyz 設定值到ImageView上 */
			   AQuery aqLoadImage = new AQuery(vw);
			   // Loads with memory cache off and file cache on, no target width and the aspect
			   // ratio kept; the file cache is what makeSharedFile copies from when the photo is
			   // picked.
			   aqLoadImage
			    .id(holder.ivCaptureImage)		    
			    .progress(holder.ivProgressBar) 		    
			    .image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			   
		       View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
		       // The creation-list button passes the photo id and the host intent's action and
		       // extras, so the next screen can answer the same pick request; its result comes
		       // back to the host under REQUESTCODE_PICK_RECAPTION.
		       if (btnViewCreation != null) {
		           btnViewCreation.setVisibility(View.VISIBLE);                   
		           TextView tvCreationCount = (TextView)btnViewCreation.findViewById(R.id.tvCreationCount);
		           tvCreationCount.setText(photoBean.totalPublish+"");
		           btnViewCreation.setOnClickListener(new OnClickListener() {
		               @Override
		               public void onClick(View v) {
                           Intent intent = new Intent(_activity, PickViewCreationActivity.class);
                           intent.putExtra(EXTRA_PHOTOID, photoBean.photoid);
                           intent.setAction(_activity.getIntent().getAction());
                           if (_activity.getIntent().getExtras() != null) {
                               intent.putExtras(_activity.getIntent().getExtras());
                           }
                           _activity.startActivityForResult(intent, Consts.REQUESTCODE_PICK_RECAPTION);
                       }
		           });
		       }
		       
		       View btnCreation = vw.findViewById(R.id.btnCreation);
		       if (btnCreation != null) {                   
		           btnCreation.setOnClickListener(new OnClickListener() {
		               @Override
		               public void onClick(View v) {                           
                           Intent intent = new Intent(_activity, PickImageCreationActivity.class);
                           intent.putExtra(EXTRA_PHOTOBEAN, photoBean);
                           intent.setAction(_activity.getIntent().getAction());
                           // the caller's extras (EXTRA_OUTPUT), as for PickViewCreationActivity
                           if (_activity.getIntent().getExtras() != null) {
                               intent.putExtras(_activity.getIntent().getExtras());
                           }
                           _activity.startActivityForResult(intent, Consts.REQUESTCODE_PICK_RECAPTION);
		               }
                   });
		       }
		       
		       // Author name, like count and share count come from the photo; the favourite button
		       // is always hidden here.
		       TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
		       tvUser.setText("by "+photoBean.userDisplayName);
		       
               TextView tvLikeCount = (TextView) vw.findViewById(R.id.txtLikeCount);
               if (tvLikeCount != null) {
                   tvLikeCount.setVisibility(View.VISIBLE);
                   tvLikeCount.setText(photoBean.like+"");
               }

			   /* 取得要設給TextView的值 */
			   TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
               if (tvCount != null) {tvCount.setText(photoBean.totalShare+"");}	       		       		   
		       
			   TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			   if (btnFav != null) {btnFav.setVisibility(View.GONE);}
			   
		        // The share button is relabelled as "pick" and opens a confirmation dialog.
		        // Confirming saves a watermarked copy and returns it as the activity result, then
		        // finishes the activity.
		        View btnShare = vw.findViewById(R.id.btnShare);                        
                if (btnShare != null) {
                	TextView tvShare = (TextView)btnShare.findViewById(R.id.txtShare);
                	tvShare.setText(R.string.btnPick);
                    btnShare.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            adb.setTitle(getResources().getString(R.string.btnPick));
                            adb.setMessage(R.string.pick_image_message);
                            adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                	FlurryAgent.logEvent("Action - Pick Image");
                                	
                                	String Action = getActivity().getIntent().getAction();
                                	String s;
			            			// The extension is everything from the last dot in the URL,
			            			// such as ".png" for ".../a.png"; without any dot it is
			            			// ".jpg".
			            			if (imgurl.lastIndexOf('.') > -1) {
			            				s = imgurl.substring(imgurl.lastIndexOf('.'));
			            			} else {
			            				s = ".jpg";
			            			} 
    						    	// The file is named by photo id and extension from the cached
    						    	// download of imgurl; the watermarked copy goes into AQuery's
    						    	// temp dir with a "tm_wk_" prefix.
    						    	File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
    						    	
					                File tempFolder = AQUtility.getTempDir();					                
					                File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);
					                FragmentActivity activity = getActivity();
					                if ("HK".equals(rat.getUserCountry())) {}
					                
						        	// Given the shared file, the destination for the watermarked
						        	// copy, the watermark drawable and size limits. Success
						        	// returns the watermarked copy; failure returns the
						        	// unwatermarked shared file.
						        	ImageUtils.saveImageToGallery(activity, tempFile, tempDesFileWaterMark, R.drawable.watermark, rat.getScreenWidth(), 99999, new BasicCallBack<Boolean>() {
										@Override
										public void recivedData(Boolean success) {											
											// A camera-capture request expects the platform
											// convention: write to the EXTRA_OUTPUT URI when given
											// and return RESULT_OK with no data, otherwise return
											// a bitmap in the "data" extra.
											if ("android.media.action.IMAGE_CAPTURE".equals(Action))
											{
												Bundle extras = getActivity().getIntent().getExtras();
												Uri saveUri = extras != null ? (Uri) extras.getParcelable( MediaStore.EXTRA_OUTPUT ) : null;
												if ( saveUri != null )
												{
													BitmapFactory.Options options = new BitmapFactory.Options();										
													options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
													Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempDesFileWaterMark, rat.getScreenWidth(), 9999);
													
													try {					
														OutputStream outstream = getActivity().getContentResolver().openOutputStream(saveUri);
														// Written as JPEG at quality 70; a failure to open
														// or write the stream is ignored and RESULT_OK is
														// still set.
														bitmap.compress( Bitmap.CompressFormat.JPEG, 70, outstream);
														outstream.close();							
													} catch (Exception ex) {}
													_activity.setResult(Activity.RESULT_OK);
												} else {
													BitmapFactory.Options options = new BitmapFactory.Options();										
													options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
													Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempDesFileWaterMark, rat.getScreenWidth(), 9999);						
													_activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
												}
												
												_activity.finish();
											}
											else{
		                                    	// Any other action gets the file URI of the
		                                    	// watermarked copy as the result data.
		                                    	Intent intent = new Intent();											
												Uri uri = Uri.fromFile(tempDesFileWaterMark);								
												intent.setData(uri);				
												_activity.setResult(Activity.RESULT_OK, intent);
											
		                                    	dialog.dismiss();
		                                    	_activity.finish();
											}
											
										}

										@Override
										public void onFail(Exception ex) {											
											// Same three outcomes as on success, but built from
											// the unwatermarked shared file.
											if ("android.media.action.IMAGE_CAPTURE".equals(Action))
											{
												Bundle extras = getActivity().getIntent().getExtras();
												Uri saveUri = extras != null ? (Uri) extras.getParcelable( MediaStore.EXTRA_OUTPUT ) : null;
												if ( saveUri != null )
												{
													BitmapFactory.Options options = new BitmapFactory.Options();										
													options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
													Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);
													
													try {					
														OutputStream outstream = getActivity().getContentResolver().openOutputStream(saveUri);
														bitmap.compress( Bitmap.CompressFormat.JPEG, 70, outstream);
														outstream.close();							
													} catch (Exception ex2) {}
													_activity.setResult(Activity.RESULT_OK);
												} else {
													BitmapFactory.Options options = new BitmapFactory.Options();										
													options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
													Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);						
													_activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
												}
												
												_activity.finish();
											}
											else{
										    	Intent intent = new Intent();								    	
												Uri uri = Uri.fromFile(tempFile);	
												intent.setData(uri);
												_activity.setResult(Activity.RESULT_OK, intent);
												
										    	dialog.dismiss();
										    	_activity.finish();
											}
										}
									});
                                }
                            });
                            adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
                            adb.create().show();
                        }
                    });
                }
		   
			   // Only rows with a "more" section get the toggle, caption, time and tags; the open
			   // state is read from and written to visibility by row position, so it survives
			   // recycling.
			   if (vw.findViewById(R.id.llMore) != null) {
				   vw.findViewById(R.id.btnMore).setOnClickListener(new OnClickListener(){
					   @Override 
					   public void onClick(View v){ 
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
				   // Applied on every bind, because a recycled view may still show the previous
				   // row's state.
				   if (visibility[position]) { 
					   vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
				   } else { 
					   vw.findViewById(R.id.llMore).setVisibility(View.GONE); 
				   } 			   
				   
				   TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
				   tvQuote.setText(photoBean.caption);
				   
			       TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
		           Date dtAddDate = photoBean.getDtAddDate();
		           if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "addDate: "+photoBean.addDate);}
		           if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "dtAddDate: "+dtAddDate);}
		           if (dtAddDate != null) {
		               tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
		           } else {
		               tvTime.setText("");
		           }
				    				    
				   FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
				   // Old tag views are removed first, since a recycled row still holds the
				   // previous photo's tags.
				   for (int i=plTagList.getChildCount()-1; i>=0; i--) {
					   plTagList.removeViewAt(i);
				   }
				   List<TagBean> tagList = photoBean.tagList;
				   if (tagList != null && tagList.size() > 0) {
					   for (TagBean tag : tagList) {
						   TextView tvTag = new TextView(getActivity());
						   tvTag.setText("#" + tag.name); // Show a "#" before every tag
						   tvTag.setTextColor(getResources().getColor(R.color.tag_text));
						   plTagList.addView(tvTag);
					   }
				   }
				   
				   // The report button is hidden on every photo row.
				   View btnReport = vw.findViewById(R.id.txtReport); 
				   btnReport.setVisibility(View.GONE);  // Hide the Report Button
		       }
	           return vw;                  
		   }
		   
		   @Override
		   public View getADLayout(View convertView, ViewGroup parent, int position) {
			   int adPosition = getAdPhotoPosition(position); 
				
			   int adRealPosition = getAdPhotoRealPosition(adPosition, (adPhotoList != null ? adPhotoList.size() : 0));
			   if (adRealPosition > -1) {
				   return getADPhotoLayout(convertView, parent, position, adRealPosition);
			   } else {
				   if (adRealPosition == -1) {
					   return getAdBannerLayout(convertView, parent, adRealPosition);
				   } else {
					   View vw; 
					   if (convertView == null) {vw = null;} else if (convertView.findViewById(R.id.ivCaptureImage) == null) {vw = null;} else {vw = convertView;}
					   ViewHolder holder;
					   if (vw == null) {
						   holder = new ViewHolder();
						   vw = inflater.inflate(R.layout.listitem_image, parent, false);
						   holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
						   holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);					   
						   vw.setTag(holder);
					   } else {
						   holder = (ViewHolder) vw.getTag();
					   }	
					   vw.setVisibility(View.GONE);
					   return vw;
				   }
			   }
		   }
		   
		   @Override
		   public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition) {
			   View temp; 
				   		   
			   // Reuse needs a view that has both the image and btnFBLogin; anything else is
			   // inflated fresh.
			   if (convertView == null) {temp = null;} 
			   else if (convertView.findViewById(R.id.ivCaptureImage) == null || convertView.findViewById(R.id.btnFBLogin) == null) {temp = null;} 
			   else {temp = convertView;}
			   ViewHolder holder;
			   
			   if (temp == null) {
				   holder = new ViewHolder();
				   temp = inflater.inflate(R.layout.listitem_recaption, parent, false);
				   holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				   holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				   temp.setTag(holder);
				   if ("TYPE_NEW".equals(strCurrentType) || "TYPE_HOT".equals(strCurrentType) ) {
					   temp.findViewById(R.id.stubCreationBar).setVisibility(View.VISIBLE); 
					   temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE); 
				   } else {
					   temp.findViewById(R.id.stubShareBar).setVisibility(View.VISIBLE); 
					   temp.findViewById(R.id.stubMore).setVisibility(View.VISIBLE); 
				   }	
			   } else {
				   holder = (ViewHolder) temp.getTag();
			   }
			   final View vw = temp;

			   // adRealPosition is already wrapped to the ad-photo list size by
			   // getAdPhotoRealPosition.
			   final AdPhotoBean photoBean = adPhotoList.get(adRealPosition); 			   
			   /* xyz 準備需要的參數 */
			   float imageRatio = photoBean.imageRatio;  
		       int sw = rat.getScreenWidth();
		       int imageHeight = (int) (sw / imageRatio);
		       ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams(); 
		       lp.height = imageHeight;  
		       lp.width = sw; 
		       holder.ivCaptureImage.setLayoutParams(lp);
		       		   
			   /* xyz 取得要設給ImageView的值 */
			   String imgurl = photoBean.imageHDUri;
			   if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "imgurl: " + imgurl);}
			   /* xyz 設定值到ImageView上 */
			   AQuery aqLoadImage = new AQuery(vw);
			   aqLoadImage
			    .id(holder.ivCaptureImage)		    
			    .progress(holder.ivProgressBar) 		    
			    .image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);			   		   
			   
			   // A tap does nothing unless the ad has a non-empty URL; then it logs the photo id
			   // to Flurry, records the click through the ad util, and opens the link.
			   vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new OnClickListener() {
				   @Override
				   public void onClick(View v) {
					   if (photoBean.url!=null && !photoBean.url.equals("")) {
						   Map<String, String> params = new HashMap<String, String>();
			        	   params.put("Photo Id", photoBean.photoid + "");
			        	   FlurryAgent.logEvent("Visit Ad Photo Url", params);
					   	   rat.getADUtil().clickAdPhoto(photoBean.photoid);
					   	   openAdUrl(photoBean.url);
					   }					   
				   }
			   });
			   // The impression is counted the first time this row position shows an ad photo
			   // after initData last replaced the map.
			   if ((adviewed.get(position) != null && adviewed.get(position) != true && bnIsSelect == true) || adviewed.get(position) == null) {
				   adviewed.put(position, true);
				   rat.getADUtil().addADCounter(photoBean.photoid);
			   }
			   
		       View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
		       if (btnViewCreation != null) {btnViewCreation.setVisibility(View.GONE);}
		       
		       // The creation button is reused as a pick button with the app icon; the picked ad
		       // image is returned unwatermarked.
		       View btnCreation = vw.findViewById(R.id.btnCreation);
		       if (btnCreation != null) {
	               TextView tvCreation = (TextView)btnCreation.findViewById(R.id.txtCreation);
	               tvCreation.setText(R.string.btnPick);

                   tvCreation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whatscap_icon_white, 0, 0, 0);
	               btnCreation.setOnClickListener(new OnClickListener() {
	                   @Override
	                   public void onClick(View v) {
	                       AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
	                       adb.setTitle(getResources().getString(R.string.btnPick));
	                       adb.setMessage(R.string.pick_image_message);
	                       adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
	                           public void onClick(DialogInterface dialog,int which){
	                        	   FlurryAgent.logEvent("Action - Pick Image");
	                        	
	                        	   String Action = getActivity().getIntent().getAction();
								   // Camera-capture requests follow the platform convention: write
								   // to EXTRA_OUTPUT when given, otherwise return a bitmap in the
								   // "data" extra. The shared file name comes from the photo id
								   // and the URL's extension, as for photo rows.
								   if ("android.media.action.IMAGE_CAPTURE".equals(Action))
								   {
									   Bundle extras = getActivity().getIntent().getExtras();
									   Uri saveUri = extras != null ? (Uri) extras.getParcelable( MediaStore.EXTRA_OUTPUT ) : null;
									   if ( saveUri != null )
									   {
										   String s;
										   if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";} 
										   File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
										   BitmapFactory.Options options = new BitmapFactory.Options();										
										   options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
										   Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);
										
										   try {
											   	OutputStream outstream = getActivity().getContentResolver().openOutputStream(saveUri);
											   	bitmap.compress( Bitmap.CompressFormat.JPEG, 70, outstream);
											   	outstream.close();							
										   } catch (Exception ex) {}
										   _activity.setResult(Activity.RESULT_OK);
										
									   } else {
										   String s;
										   if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";}
										   File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);				

										   BitmapFactory.Options options = new BitmapFactory.Options();										
										   options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
										   Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);						
											
										   _activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
										
									   	}
									   _activity.finish();
								   }
								   else
								   {
									   String s;
									   if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";}
									   File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);									
									
			                           // Non-capture callers get the file URI of the shared copy
			                           // as result data.
			                           Intent intent = new Intent();
									   
									   Uri uri = Uri.fromFile(tempFile);								
			                           intent.setData(uri);
			                           _activity.setResult(Activity.RESULT_OK, intent); 
			                           dialog.dismiss();
			                           _activity.finish();
								   }
	                       		}
	                       });
	                       adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
	                       adb.create().show();
	                   }
	               });
	           }
		       /* xyz 取得要設給TextView的值 */
		       TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
		       tvUser.setText("by "+photoBean.userDisplayName);
		       
               TextView tvLikeCount = (TextView) vw.findViewById(R.id.txtLikeCount);
               if (tvLikeCount != null) {tvLikeCount.setVisibility(View.GONE);}
               
		       TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
		       if (tvCount != null) {tvCount.setText(photoBean.totalShare+"");}
		       		       
		       View btnFav = vw.findViewById(R.id.btnFav);
		       if (btnFav != null) {btnFav.setVisibility(View.GONE);}
		       
		       // The share button runs the same pick flow as the creation button, again without a
		       // watermark.
		       View btnShare = vw.findViewById(R.id.btnShare);
		       if (btnShare != null) { 
		           btnShare.setOnClickListener(new OnClickListener() {
		               @Override
		               public void onClick(View v) {
                           AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                           adb.setTitle(getResources().getString(R.string.btnPick));
                           adb.setMessage(R.string.pick_image_message);
                           adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
                               public void onClick(DialogInterface dialog,int which){
                            	   FlurryAgent.logEvent("Action - Pick Image");
                            	
                            	   String Action = getActivity().getIntent().getAction();
							   	   if ("android.media.action.IMAGE_CAPTURE".equals(Action))
							   	   {
								   	   Bundle extras = getActivity().getIntent().getExtras();
								   	   Uri saveUri = extras != null ? (Uri) extras.getParcelable( MediaStore.EXTRA_OUTPUT ) : null;
								   	   if ( saveUri != null )
								   	   {
								   		   	String s;
								   		   	if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";}
								   		   	File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
								    	
								   		   	BitmapFactory.Options options = new BitmapFactory.Options();										
								   		   	options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
								   		   	Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);				
											
								   		   	try {					
								   		   		OutputStream outstream = getActivity().getContentResolver().openOutputStream(saveUri);
								   		   		bitmap.compress( Bitmap.CompressFormat.JPEG, 70, outstream);
								   		   		outstream.close();							
								   		   	} catch (Exception ex) {}							
								   		   	_activity.setResult(Activity.RESULT_OK);								

								   	   } else {
								   		   	String s;
								   		   	if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";} 
								   		   	File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);				
											
								   		   	BitmapFactory.Options options = new BitmapFactory.Options();										
								   		   	options.inPreferredConfig = Bitmap.Config.ARGB_8888;						
								   		   	Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);								
								
								   		   	_activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
								
								   	   }
								   		_activity.finish();
							   	   }
							   	   else
							   	   {
							   		   	String s;
							   		   	if (imgurl.lastIndexOf('.') > -1) {s = imgurl.substring(imgurl.lastIndexOf('.'));} else {s = ".jpg";}
							   		   	File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);									
								
		                                Intent intent = new Intent();
								   
		                                Uri uri = Uri.fromFile(tempFile);
		                                intent.setData(uri);          
		                                _activity.setResult(Activity.RESULT_OK, intent);
		                                dialog.dismiss();
		                                _activity.finish();
							   	   }
                                }
                            });
                           adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
                           adb.create().show();
                       }
		           });
		       }
		       
		       if (vw.findViewById(R.id.llMore) != null) {
		           vw.findViewById(R.id.btnMore).setOnClickListener(new OnClickListener(){
		               @Override 
		               public void onClick(View v){ 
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
		           if (visibility[position]) { 
		               vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
		           } else { 
		               vw.findViewById(R.id.llMore).setVisibility(View.GONE); 
		           } 
		           
		           TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
		           if (tvQuote != null) {tvQuote.setText(photoBean.caption);}
		           
	               TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
	               Date dtAddDate = photoBean.getDtAddDate();
	               if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" addDate: "+photoBean.addDate);}
	               if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" dtAddDate: "+dtAddDate);}
	               // When the bean has no parsed date, the raw addDate is parsed as an ISO-style
	               // timestamp with milliseconds and zone offset; a parse failure leaves null,
	               // which is still passed to getCommentDisplayTime.
	               if (dtAddDate == null) {
	            	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	            	   try {
	            		   dtAddDate = sdf.parse(photoBean.addDate);
	            	   } catch (Exception ex) {
	            		   if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" parse dtAddDate error", ex);}
	            	   }
	               }
	               String strTime = rat.getCommentDisplayTime(dtAddDate);
	               if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" display time: "+strTime);}
	               tvTime.setText(strTime);
	            
	               FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
	               for (int i=plTagList.getChildCount()-1; i>=0; i--) {
	                   plTagList.removeViewAt(i);
	               }		    
	           
		           vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
		       }
		       // The ad decides whether its share bar shows.
		       vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
		       
	           View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
	           // The social-login button shows only when the ad's flag is true, and its tap goes
	           // to the activity if it can publish.
	           if (photoBean.showSCShareBar != null && photoBean.showSCShareBar) {
	               if (btnFBLogin != null) {
	                   btnFBLogin.setVisibility(View.VISIBLE);
	                   btnFBLogin.setOnClickListener(new OnClickListener() {
	                       @Override
	                       public void onClick(View v) {
	                           if (getActivity() instanceof _InterfaceSocialConnectLogin) {
	                               ((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
	                           }                            
	                       }
	                   });
	               }
	           } else {
	               if (btnFBLogin != null) {
	                   btnFBLogin.setVisibility(View.GONE);
	               }
	           }									
			   vw.setVisibility(View.VISIBLE);

			   return vw;	
		   }
			   
		   @Override
		   public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			   View adBanner;
				// The first banner this fragment draws is returned without a refresh, since it was
				// just set up.
				if (!bnShowFirstAdBanner) {
					bnShowFirstAdBanner = true;
					if (this.adBanner == null) {
						this.adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) this.adBanner.findViewById(R.id.adView);	
						adView.setBannerInList(true);
						adView.setADTaker(rat.getADTaker());
						
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map) adsTaker.getCurrentData();
						if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));}
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));	
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
						}
					}
					adBanner = this.adBanner;
				} else {				
					// Later banner rows refresh the shared ad. When the activity reports itself
					// stopped, an existing view is returned as-is.
					if (getActivity() instanceof _InterfaceActivityCycle) {
						// A stopped activity gets the existing banner unchanged; the banner is
						// still built if it does not exist yet.
						if (!((_InterfaceActivityCycle) getActivity()).isStopped() || this.adBanner == null) {
							if (this.adBanner == null) {
								this.adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
								ADView adView = (ADView) this.adBanner.findViewById(R.id.adView);	
								adView.setBannerInList(true);
								adView.setADTaker(rat.getADTaker());
								
								ADSourceTaker adsTaker = rat.getADSourceTaker();
								Map<String, String> mpADS = (Map) adsTaker.getCurrentData();
								if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));}
								if (mpADS != null) {
									adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));	
								} else {
									adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
								}
							} else {
								ADView adView = (ADView) this.adBanner.findViewById(R.id.adView);
								adView.refresh();
							}						
						}
					} else {
						// Activities that don't report their life cycle get a refresh on every
						// later banner draw.
						if (this.adBanner == null) {
							this.adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) this.adBanner.findViewById(R.id.adView);	
							adView.setBannerInList(true);
							adView.setADTaker(rat.getADTaker());
							
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map) adsTaker.getCurrentData();
							if (_AbstractResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));}
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));	
							} else {
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
							}
						} else {
							ADView adView = (ADView) this.adBanner.findViewById(R.id.adView);
							adView.refresh();
						}
					}
				
					adBanner = this.adBanner;
				}
			   return adBanner;
		   }	   
		   
		   @Override
	       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		   }
	    }
	
	/**
	 * Changes the impression test only for positions whose stored flag is false.
	 */
	public void setIsSelect(boolean isSelect) {
		this.bnIsSelect = isSelect;
	}
	
	/**
	 * Full reload from page 1; the order matters because initData's callback appends to any
	 * response still held.
	 */
	public void pullDownToReload() {
	    if (listView != null) {listView.setAdapter(null);}
	    intCurrentPage = 1;
	    photoListResponse = null;
	    // Cleared so processData allocates flags for the new rows instead of keeping the old open
	    // states.
	    visibility = null;
	    initData();
	}

	@Override
	public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
		
	}
	
	@Override
	public void dataSetUpdate() {
		
	}
	
	/**
	 * Posted so the jump runs on _Handler after any pending adapter change.
	 */
	@Override
	public void scrollToTop() {
		if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "scrollToTop");}
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}
	
	/**
	 * Fills and shows the error panel on _Handler; empty title or description lines are hidden,
	 * and the button shows only when it has both text and a listener.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener){
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				} else {
					txtErrorTitle.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				} else {
					txtErrorDesc.setVisibility(View.GONE);
				}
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
	
	/**
	 * Posted like showErrorMessage, so a hide followed by a show keeps that order.
	 */
	public void hideErrorMessage(){
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Logs one analytics event per list type, marked Y for a later page or N for the first load;
	 * an unknown type logs nothing.
	 */
	private void logFlurry(boolean isLoadMore) {
		Map<String, String> params = new HashMap<String, String>();
		if (isLoadMore) {
			params.put("Is Load More", "Y");
		} else {
			params.put("Is Load More", "N");
		}
		String strEvent = null;
		if ("TYPE_HOT".equals(strCurrentType)) {
			strEvent = "Load Hot Recaption Image List";
		} else if ("TYPE_NEW".equals(strCurrentType)){
			strEvent = "Load New Recaption Image List";
		} else if ("TYPE_PUBLISH".equals(strCurrentType)){
			strEvent = "Load User Recaption Image List";
		} else if ("TYPE_FAV".equals(strCurrentType)){
			strEvent = "Load Bookmarked Recaption Image List";
		} else if ("TYPE_CREATION".equals(strCurrentType)){
			strEvent = "Load Created Recaption Image List";
		}
		if (strEvent != null) {
			FlurryAgent.logEvent(strEvent, params);
		}
		
	}	

}
