/*
 * Shows a pageable list of photos fetched from the server for one list type (hot, new, bookmarked,
 * top 50, recommend, search or second creation), narrowed by category, tag or tag-nature ids, with
 * ad rows mixed in between the photos. onCreate reads the type and filters, and onStart calls
 * initData, which picks a taker and key bean for that type and requests page 1. The callback
 * stores photoListResponse, and processData then installs ImageAdaptor, SecondCreationImageAdaptor
 * or GridImageAdapter. Each adapter fetches the next page when its last "load more" row is drawn,
 * appends to the shared photoListResponse and grows the shared visibility array. Ad placement uses
 * isADView, getRealListSize and related helpers, driven by the intAD* fields that processData
 * fills from the ad settings.
 */
package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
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
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	/**
	 * Kept from onCreateView so the adapters and the ad banner code can inflate rows later without
	 * asking the activity.
	 */
	LayoutInflater inflater;
	PullToRefreshListView pullToRefreshView;
	ListView listView;
	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
	GridView gvImagesList;
	ImageView ivViewType;
	View txtGridRemind;
	
	/**
	 * Null means no page has arrived yet; reloadFromActivity sets it back to null. The first
	 * response becomes this object, and the adapters append later pages into its photoList, so
	 * every adapter reads the same growing list.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * True from the moment initData sends its request until either callback runs; onStart checks
	 * it so a restart during the first load does not send a second request.
	 */
	private boolean bnInitLoading = false;
	SettingResponse settingResponse;
	/**
	 * Page number that getKeyBean puts into each request. It starts at 1, is reset to 1 by
	 * reloadFromActivity, and the adapters raise it by one before each load-more request.
	 */
	int intCurrentPage;
	int intPageSize;
	
	/**
	 * Chooses the taker, the key bean, the Flurry event name and whether ads appear. onCreate
	 * falls back to "TYPE_HOT" when neither the arguments nor the saved state give one.
	 */
	String strCurrentType;
	String strCurrentCatId;
	String strCurrentTagId;
	String strCurrentTagNatureId;
	/**
	 * Either "LAYOUTTYPE_LIST" or "LAYOUTTYPE_GRID"; processData reads it to choose between the
	 * list adapters and GridImageAdapter, and the toggle button flips it for the bookmarked type.
	 */
	String strCurrentLayoutType = "LAYOUTTYPE_LIST";
	
	/**
	 * Cleared for the bookmarked type in onCreate; isADView, getRealListSize and
	 * getPhotoRealPosition all return the plain photo layout while it is false.
	 */
	boolean bnHaveAD = true;
	
	/**
	 * Set only when the host activity implements MenuFragment.MenuListener, and stays null
	 * otherwise; getFlurryParameter and logFlurry call it for every type except search and top 50.
	 */
	MenuFragment.MenuListener menuActivityListener;
	
	String strQuery;
	
	/**
	 * One flag per list row telling whether that row's llMore panel is expanded, indexed by
	 * adapter position without the upload-button offset. processData and each load-more callback
	 * reallocate it to the new row count and copy the old flags across, so open panels stay open
	 * as pages are added.
	 */
	boolean[] visibility;

	/**
	 * Set from outside through setIsSelect; the ad photo rows read it when deciding whether to
	 * count an impression again for a row already present in adviewed.
	 */
	boolean bnIsSelect = false;
	
	/**
	 * When true, processData keeps only the first ad photo so ad rotation can be observed with a
	 * single entry.
	 */
	boolean bnListDebug = false;
	
	private String strName = "";  //current tag name or category name
	private String strParentName = ""; //current tag's tag nature name;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA_TYPE", strCurrentType);
		outState.putString("EXTRA_CAT", strCurrentCatId);
		outState.putString("EXTRA_TAG", strCurrentTagId);
		outState.putString("EXTRA_SEARCH", strQuery);
		outState.putString("EXTRA_TAGNATUREID", strCurrentTagNatureId);
		outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
		outState.putString("EXTRA_TITLENAME", strName);
		outState.putString("EXTRA_PARENTTITLENAME", strParentName);
		Session session = Session.getActiveSession();
		 Session.saveSession(session, outState);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host leaves menuActivityListener null.
		if (activity instanceof MenuFragment.MenuListener) {
			menuActivityListener = (MenuFragment.MenuListener) activity;
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreate");
		// Keeps this instance, and with it photoListResponse and the adapters' data, across
		// activity recreation, which is what lets onStart rebuild the list without fetching again.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		// Arguments take priority; saved state is read only when the fragment has no arguments.
		if (getArguments() != null) {				
			Bundle arg = getArguments();
			// The second argument to CommonUtil.checkStringNull is the fallback used for this
			// field; type falls back to "TYPE_HOT", the ids and query to "", and layout to
			// "LAYOUTTYPE_LIST".
			strCurrentType =  CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"), "");
			strCurrentTagId = CommonUtil.checkStringNull(arg.getString("EXTRA_TAG"), "");
			strQuery = CommonUtil.checkStringNull(arg.getString("EXTRA_SEARCH"), "");
			// Tag nature id and both title names get no fallback and may stay null, which the
			// Flurry and reload code then pass along as is.
			strCurrentTagNatureId = arg.getString("EXTRA_TAGNATUREID");
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			strName = arg.getString("EXTRA_TITLENAME");
			strParentName = arg.getString("EXTRA_PARENTTITLENAME");
		} else if (savedInstanceState != null){			
			strCurrentType =  CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_CAT"), "");
			strCurrentTagId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TAG"), "");
			strQuery = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_SEARCH"), "");
			strCurrentTagNatureId = savedInstanceState.getString("EXTRA_TAGNATUREID");
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			strName = savedInstanceState.getString("EXTRA_TITLENAME") ;
			strParentName = savedInstanceState.getString("EXTRA_PARENTTITLENAME") ;
		}
		if (strCurrentType.equals("TYPE_FAV")) {
			bnHaveAD = false;
		}
		// Search and top 50 log their Flurry event once when the fragment is created; the other
		// types are logged only through pullDownToReload and the load-more rows.
		if (strCurrentType.equals("TYPE_SEARCH")) {
			logFlurry(false);
		} else if (strCurrentType.equals("TYPE_TOP50")) {
			logFlurry(false);
		}
		// Every new instance starts from the first page regardless of what page was saved.
		intCurrentPage = 1;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater l, ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreateView");
		inflater = l;
		// The pull-to-refresh wrapper owns the ListView; listView is its inner refreshable view,
		// and both lists plus the error panel live in this one layout.
		View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);
		pullToRefreshView = (PullToRefreshListView)vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		// A pull posts a reload through the handler with the current filters unchanged, so the
		// list restarts from page 1 with the same type and ids.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						pullDownToReload(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);	
					}
				});
			}
		});
		gvImagesList = (GridView)vw.findViewById(R.id.gvImagesList);
		ivViewType = (ImageView) vw.findViewById(R.id.ivViewType);
		txtGridRemind = vw.findViewById(R.id.txtGridRemind);
		
		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);
		
		// The banner row is prepared here only when the current ad source is "DOUBLECLICK",
		// "ADMOB" or "ADMOBMED"; for any other source adBanner stays null and getAdBannerLayout
		// builds it on first use.
		ADSourceTaker adsTaker = rat.getADSourceTaker();
		Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
    	if (_AbstractResourceTaker.ISDEBUG)
    		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
    				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
    	if (mpADS != null && ("DOUBLECLICK".equals(mpADS.get("ADSOURCE"))||
    			"ADMOB".equals(mpADS.get("ADSOURCE")) || 
    			"ADMOBMED".equals(mpADS.get("ADSOURCE")))) {
			// Stored in the shared adBanner field, which getAdBannerLayout returns for every
			// banner row instead of inflating a new view.
			adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
			ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
			adView.setBannerInList(true);
			adView.setADTaker(rat.getADTaker());
			if (mpADS != null) {
				adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
			} else {
				adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
			}
		} 
		return vw;
	}
	
	/**
	 * Posted to the handler so it can be called from the network callbacks. An empty title or
	 * description hides that text view, and the retry button appears only when both button text
	 * and a listener are given; processData's "no items" messages pass null for both and so show
	 * no button.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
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
	 * Posted like showErrorMessage so a hide queued after a show runs after it.
	 */
	public void hideErrorMessage() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStart");
		// Loads only when nothing has been loaded and the first page is not still loading, so
		// returning to the fragment keeps the current list and page.
		if (photoListResponse == null && !bnInitLoading) {
			initData();	
		} else if (photoListResponse != null && listView.getAdapter() == null
				&& gvImagesList.getAdapter() == null) {
			// Data is present but neither list has an adapter, for example after the retained
			// instance gets a fresh view from onCreateView; checkCompleted rebuilds the adapters
			// from the stored response without a network call.
			checkCompleted();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onResume");
		
	}
	
	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStop");
		super.onStop();
	}
	
	 public void onPause() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onPause");
		super.onPause();
    }

	/**
	 * Maps the list type to the taker that fetches it: "TYPE_NEW" and "TYPE_SECONDCREATION" share
	 * the new-list taker, and any type not named here, "TYPE_SEARCH" included, falls through to
	 * the search taker.
	 */
	private _AbstractHTTPKeyTaker getTaker(String strType) {		
		return strType.equals("TYPE_HOT")? rat.getPhotoHotListTaker() :
			(strType.equals("TYPE_NEW") || strType.equals("TYPE_SECONDCREATION"))? rat.getPhotoNewListTaker() :
			(strType.equals("TYPE_FAV"))? rat.getPhotoFavListTaker() :
			(strType.equals("TYPE_TOP50"))? rat.getTop50PhotoTaker() :
			(strType.equals("TYPE_RECOMMEND"))? rat.getPhotoRecommendTaker() :
			rat.getPhotoSearchTaker();
	}
	
	/**
	 * Snapshot of the bookmarked photo ids taken at each initData; checkSameFavList compares it
	 * with the current ids to see whether bookmarks changed elsewhere.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();
	/**
	 * Builds the request key from the current filters and intCurrentPage. Bookmarks also send the
	 * current bookmark id list, top 50 and recommend send empty filters, and the default search
	 * key carries category, tag and strQuery.
	 */
	private PhotoKeyBean getKeyBean(String strType) {
		return strType.equals("TYPE_HOT")? new PhotoKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId, intCurrentPage) :
			(strType.equals("TYPE_NEW") || strType.equals("TYPE_SECONDCREATION"))? new PhotoKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId, intCurrentPage) :
			(strType.equals("TYPE_FAV"))? new PhotoFavKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId, rat.getFavPhotoId(), intCurrentPage) :
			(strType.equals("TYPE_TOP50"))? new PhotoSearchKeyBean("", "", "", intCurrentPage)  :
			(strType.equals("TYPE_RECOMMEND"))? new PhotoSearchKeyBean("", "", "", intCurrentPage) :
			new PhotoSearchKeyBean(strCurrentCatId, strCurrentTagId, strQuery, intCurrentPage);
	}
	
	/**
	 * Builds the Flurry parameters for the current list. For example a hot list not on the home
	 * page with category id "12" and strName "Funny" gives {"Category Name": "Funny", "Is Load
	 * More": "N"}; a tag list with an empty parent name reports "Tag Nature Name" as "General".
	 */
	private Map<String, String> getFlurryParameter(boolean isLoadMore) {
		
		Map<String, String> parameter = new HashMap<String, String>();
		
		if (strCurrentType.equals("TYPE_SEARCH")) {
			parameter.put("Search keywords", strQuery);
			parameter.put("Is Load More", isLoadMore? "Y": "N");
			if (!TextUtils.isEmpty(rat.getSuggestedSearchFrom())) {
				parameter.put("From suggested keywords", rat.getSuggestedSearchFrom());	
			}
		} else if (strCurrentType.equals("TYPE_TOP50")) {
			
		} else if (strCurrentType.equals("TYPE_RECOMMEND")) {
			parameter.put("Is Load More", isLoadMore? "Y": "N");
		} else {
			// Only lists opened outside the home page carry category or tag names; the checks run
			// category, then tag, then tag nature, so the first non-empty id wins.
			if (!menuActivityListener.isHomePageForFlurry()) {
				if (TextUtils.isEmpty(strCurrentCatId) && 
						TextUtils.isEmpty(strCurrentTagId) && TextUtils.isEmpty(strCurrentTagNatureId)) {
					parameter.put("Category Name", "All");
				} else if (!TextUtils.isEmpty(strCurrentCatId)) {
					// The category id "all" or a missing title is reported as "All".
					if ("all".equals(strCurrentCatId) || TextUtils.isEmpty(strName)) {
						parameter.put("Category Name", "All");
					} else {
						parameter.put("Category Name", strName);
					}
				} else if (!TextUtils.isEmpty(strCurrentTagId)) {
					parameter.put("Tag Name", strName);
					if (!TextUtils.isEmpty(strParentName)) {
						parameter.put("Tag Nature Name", strParentName);	
					} else {
						parameter.put("Tag Nature Name", "General");
					}	
				} else if (!TextUtils.isEmpty(strCurrentTagNatureId)) {
					parameter.put("Tag Name", "All");
					parameter.put("Tag Nature Name", strName);	
				}
			}
			parameter.put("Is Load More", isLoadMore? "Y": "N");
		}
		return parameter;
	}
	
	/**
	 * Chooses the event name in this order: search, top 50, home page by type, then by category or
	 * by tag depending on which key getFlurryParameter filled, with the last branch reusing the
	 * category names. A type not listed in the chosen branch leaves the name as "". Top 50 is
	 * logged without parameters.
	 */
	private void logFlurry(boolean isLoadMore) {
		
		Map<String, String> parameter = getFlurryParameter(isLoadMore);
			
		String strTargetEvent = "";
		
		if (strCurrentType.equals("TYPE_SEARCH")) {
			strTargetEvent = "Search Image";
		} else if (strCurrentType.equals("TYPE_TOP50")) {
			strTargetEvent = "Top 50 Image List";
		} else if (menuActivityListener.isHomePageForFlurry()) {
			if (strCurrentType.equals("TYPE_HOT")) 
				strTargetEvent = "Load Hot Image List on Homepage";
			else if (strCurrentType.equals("TYPE_NEW"))
				strTargetEvent = "Load Latest Image List on Homepage";
			else if (strCurrentType.equals("TYPE_FAV"))
				strTargetEvent = "Load Bookmarked Image List on Homepage";
			else if (strCurrentType.equals("TYPE_RECOMMEND"))
				strTargetEvent = "Load Recommend Photo List on Homepage";
			else if (strCurrentType.equals("TYPE_SECONDCREATION"))
				strTargetEvent = "Load SecondCreation Photo List on Homepage";
			
		} else if (parameter.get("Category Name") != null){
			if (strCurrentType.equals("TYPE_HOT")) 
				strTargetEvent = "Load Hot Image List By Category";
			else if (strCurrentType.equals("TYPE_NEW"))
				strTargetEvent = "Load Latest Image List By Category";
			else if (strCurrentType.equals("TYPE_FAV"))
				strTargetEvent = "Load Bookmarked Image List By Category";
			else if (strCurrentType.equals("TYPE_RECOMMEND"))
				strTargetEvent = "Load Recommend Photo List";
		} else if (parameter.get("Tag Name") != null) {
			if (strCurrentType.equals("TYPE_HOT")) 
				strTargetEvent = "Load Hot Image List By Tag";
			else if (strCurrentType.equals("TYPE_NEW"))
				strTargetEvent = "Load Latest Image List By Tag";
			else if (strCurrentType.equals("TYPE_FAV"))
				strTargetEvent = "Load Bookmarked Image List By Tag";
			else if (strCurrentType.equals("TYPE_RECOMMEND"))
				strTargetEvent = "Load Recommend Photo List";
		} else {
			if (strCurrentType.equals("TYPE_HOT")) 
				strTargetEvent = "Load Hot Image List By Category";
			else if (strCurrentType.equals("TYPE_NEW"))
				strTargetEvent = "Load Latest Image List By Category";
			else if (strCurrentType.equals("TYPE_FAV"))
				strTargetEvent = "Load Bookmarked Image List By Category";
			else if (strCurrentType.equals("TYPE_RECOMMEND"))
				strTargetEvent = "Load Recommend Photo List";
		}
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "Flurry log: " + strTargetEvent + "/" + parameter);
		}
		if (strCurrentType.equals("TYPE_TOP50")) {
			FlurryAgent.logEvent(strTargetEvent);
		} else {
			FlurryAgent.logEvent(strTargetEvent, parameter);
		}
	}

	/**
	 * One-element arrays so the anonymous callback in initData can change them. isCalled turns
	 * true on the first successful page and this class does not reset it, so checkCompleted keeps
	 * building adapters from then on.
	 */
	boolean[] isCalling = new boolean[]{false};
	boolean[] isCalled = new boolean[]{false};
	public void initData() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), strCurrentType + "-initData");
		}
		// Refreshes the bookmark snapshot so checkSameFavList compares against the ids as they
		// were at this load.
		ltPhotoIds = rat.getFavPhotoId();
		// A fresh map lets every ad photo row count its impression again after a reload.
		adviewed = new HashMap<Integer, Boolean>();
		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
		PhotoKeyBean keyBean = getKeyBean(strCurrentType);
		
		hideErrorMessage();
		getFlurryParameter(false);
		// The loading dialog stays until processData or the failure path dismisses it.
		showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
		// Set before the request so onStart, if it runs while the request is out, does not start
		// another one.
		bnInitLoading = true;
		// The first callback to arrive decides the fragment's state: success triggers processData,
		// failure shows the error panel with a retry button.
		isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
			
			@Override
			public void recivedData(PhotoListResponse a) {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), strCurrentType + " got photolist: " +  (a == null? "null" : a.photoList.size()));
				}
				// After reloadFromActivity the field is null, so the new first page replaces the
				// old data; a non-null field means pages are appended instead.
				if (photoListResponse == null) {
					photoListResponse = a;
					intPageSize = photoListResponse.itemperpage;
				} else {
					photoListResponse.photoList.addAll(a.photoList);
				}
				isCalled[0] = true;
				// Cleared before checkCompleted so a restart after this point rebuilds from data
				// rather than refetching.
				bnInitLoading = false;
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), keyTaker.getClass().getName() + 
	                		" get imagelist fail", ex);
				}
				bnInitLoading = false;
				// A fragment no longer attached to an activity cannot read resources, so the
				// failure is dropped quietly.
				if (_self.getActivity() == null) {
					return;
				}
				// Picks the message by exception type, checked in this order with the first match
				// winning: timeouts and connect or socket errors give the timeout text, an unknown
				// host gives the no-network text, and the last two cases give the
				// server-maintenance text; anything else keeps the unknown-error text.
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
			    } else if (ex instanceof ConnectException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
			    } else if (ex instanceof UnknownHostException) {
			    	strMessage = getResources().getString(R.string.error_no_network);
			    } else if (ex instanceof SocketException) {
			    	strMessage = getResources().getString(R.string.error_network_timeout);
			    } else if (ex instanceof ConnectTimeoutException) {
			    	strMessage = getResources().getString(R.string.error_network_timeout);
			    } else if (ex instanceof HttpHostConnectException) {
			    	strMessage = getResources().getString(R.string.error_server_maintain);
			    } else if (ex instanceof IllegalStateException) {
			    	strMessage = getResources().getString(R.string.error_server_maintain);
			    }
				
				dismissLoading();
				// Retry goes through pullDownToReload, which logs a Flurry event and then reloads
				// from page 1 with the current filters.
				showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pullDownToReload(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
					}
				});
			}
		});
	}
	
	/**
	 * Does nothing until the first page has arrived, which lets onStart call it safely at any
	 * time.
	 */
	private void checkCompleted() {
		if (isCalled[0]) {
			processData();
		}
	}
	
	/**
	 * Builds the visible list from photoListResponse. It is reached from the first page's
	 * callback, from onStart when the view was recreated, and from the layout toggle, and it
	 * reallocates visibility and a new adapter each time.
	 */
	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), strCurrentType + "-processData");
		}
		// A detached fragment has no activity to inflate rows or read resources, so nothing is
		// built.
		if (_self.isDetached() || _self.getActivity() == null) 
			return;
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Ad settings are read every time; when they are null the intAD* fields keep their
				// earlier or default values, and the default intADPerItem of 0 turns ads off.
				settingResponse = rat.getADUtil().getSetting();
				adPhotoList = rat.getADUtil().getAdPhotoBeanList();
				if (bnListDebug){
					List<AdPhotoBean> tempADList = new ArrayList<AdPhotoBean>();
					tempADList.add(adPhotoList.get(0));
					adPhotoList = tempADList;
				}
				if (settingResponse != null) {
					intADPhotoSize = (adPhotoList != null)? adPhotoList.size() : 0;
					intADStartPosition = settingResponse.startadposition;
					// The period includes the ad row itself: a setting of 4 photos per ad gives 5,
					// so rows 3, 8, 13 are ads when the start is 3.
					intADPerItem = settingResponse.adperitems + 1;
					intTimeToRotate = settingResponse.timestorotate;
					// With no ad photos to show, the photo weight drops to 0 so the slot cycle
					// only rotates between banner and mega ads.
					intAdPhotoWeight = (intADPhotoSize > 0)? settingResponse.selfadphotocount : 0;
					intAdBannerWeight = settingResponse.adbannercount;
					// admegacount can be null in the settings, which counts as no mega ads.
					intAdMegaWeight = (settingResponse.admegacount != null)? settingResponse.admegacount : 0;
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "AD setting: " +
							"intADPhotoSize: " + intADPhotoSize +
							" /intADStartPosition: " + intADStartPosition +
							" /intADPerItem: " + intADPerItem +
							" /intTimeToRotate: " + intTimeToRotate +
							" /intAdPhotoWeight: " + intAdPhotoWeight +
							" /intAdBannerWeight: " + intAdBannerWeight +
							"/intAdMegaWeight: " + intAdMegaWeight
							);
					}
				}
				
				// Row count including ad rows, used to size visibility; the grid has no ad rows,
				// so it uses the plain photo count.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				if (strCurrentLayoutType.equals("LAYOUTTYPE_GRID"))
					reallistsize = photoListResponse.photoList.size();
				// On the first build the array is new; on a rebuild the old flags are copied up to
				// the new length, so a shorter list drops the extra flags and a longer one starts
				// the new rows collapsed.
				if (visibility == null) {
					visibility = new boolean[reallistsize];
				} else {
					boolean[] temp = visibility;
					visibility = new boolean[reallistsize];
					for (int i = 0; i < temp.length; i++) {
						if (i < reallistsize) visibility[i] = temp[i]; 
					}
				}
				// Only the bookmark list offers the grid toggle; each tap flips the layout, swaps
				// the icon to the other mode, and reruns processData with the same data so no
				// request is made.
				if (strCurrentType.equals("TYPE_FAV")) {
					ivViewType.setVisibility(View.VISIBLE);
					ivViewType.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
							if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")){
								strCurrentLayoutType = "LAYOUTTYPE_GRID";
								ivViewType.setImageResource(R.drawable.btn_listview);
							} else {
								strCurrentLayoutType = "LAYOUTTYPE_LIST";
								ivViewType.setImageResource(R.drawable.btn_girdview);
							}
							processData();
						}
					});
				}	
				// Both lists are emptied first so the one hidden below does not keep an adapter
				// over the shared data.
				pullToRefreshView.onRefreshComplete();
				listView.setAdapter(null);
				gvImagesList.setAdapter(null);
				// A non-empty first page builds an adapter; an empty or missing list shows a
				// no-items message instead, worded for bookmarks or for search.
				if (photoListResponse != null && photoListResponse.photoList.size() > 0){
					//save search keywords in cursor
					if (!TextUtils.isEmpty(strQuery)) {
						SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
				                "com.garnedex.whatscap2.service.MySuggestionProvider", 3);
						suggestions.saveRecentQuery(strQuery, null);
					}
					if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")){
						
						pullToRefreshView.setVisibility(View.VISIBLE);
						gvImagesList.setVisibility(View.GONE);
						txtGridRemind.setVisibility(View.GONE);
						pullToRefreshView.onRefreshComplete();
						// A category id of exactly "33" switches list rows to
						// SecondCreationImageAdaptor, which has no upload row; every other list
						// uses ImageAdaptor.
						if ("33".equals(strCurrentCatId)) {
							SecondCreationImageAdaptor adapter = new SecondCreationImageAdaptor();
							listView.setAdapter(adapter);
						} else {
							ImageAdaptor adapter = new ImageAdaptor();
							listView.setAdapter(adapter);
						}
						
					} else {
						gvImagesList.setVisibility(View.VISIBLE);
						txtGridRemind.setVisibility(View.VISIBLE);
						pullToRefreshView.setVisibility(View.GONE);
						// The grid adapter is also the click listener, since a grid cell tap opens
						// its share and unbookmark dialog.
						GridImageAdapter adapter = new GridImageAdapter();
						gvImagesList.setAdapter(adapter);					
						gvImagesList.setOnItemClickListener(adapter);	
					}
					dismissLoading();
					// Hosts that implement OnLoadingInterface are told which type finished
					// loading.
					if (getActivity() != null && getActivity() instanceof OnLoadingInterface) {
						((OnLoadingInterface) getActivity()).onComplete(strCurrentType);
					}
				} else {
					dismissLoading();
					listView.setAdapter(null);
					if (strCurrentType.equals("TYPE_FAV"))
						showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
					else 
						showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
				}
			}
		});
	}
	
	/**
	 * True when the bookmarked ids taken at the last initData match the current ones, compared by
	 * rat.checkPhotoIdListIsSame.
	 */
	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId();
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);
		return result;
	}
	
	@Override
	public void dataSetUpdate() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "dataSetUpdate");
				if (!checkSameFavList()){
					ltPhotoIds = rat.getFavPhotoId();
					if (strCurrentType.equals("TYPE_FAV")) {
						reloadFromActivity(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
					} else if (listView != null && listView.getAdapter() != null) {
						// The pull-to-refresh list can wrap the adapter in a
						// HeaderViewListAdapter, so the real BaseAdapter is unwrapped before
						// notifying it.
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							BaseAdapter adapter = ((BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter());
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							if (ResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
						} else {
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
							if (ResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
						}		
						listView.invalidate();
					}
				}
			}
		});
	}
	
	@Override
	public void scrollToTop() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "scrollToTop");
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
		
	}
	
	public void setIsSelect(boolean isSelect) {
		bnIsSelect = isSelect;
	}
	
	/**
	 * Stores the new filters and names before logging so the Flurry event describes the list about
	 * to load, then hands the same values to reloadFromActivity, which stores them again and
	 * reloads.
	 */
	private void pullDownToReload(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "pullDownToReload");
		strCurrentTagNatureId = strtagNatureId;
		strCurrentCatId = strCatId;
		strCurrentTagId = strTagId;
		this.strName = strName;
		this.strParentName = strParentName;
		logFlurry(false);
		reloadFromActivity(strTagId, strCatId, strtagNatureId, strName, strParentName);
	}
	
	@Override
	public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "reloadFromActivity");
		strCurrentTagNatureId = strtagNatureId;
		if (Consts.CATID_SECONDCREATION.equals(strCurrentCatId)) {
		}
		strCurrentCatId = strCatId;
		strCurrentTagId = strTagId;
		this.strName = strName;
		this.strParentName = strParentName;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "reload strCurrentTagNatureId: " + strCurrentTagNatureId +
					" strCurrentCat: " + strCurrentCatId + " strTagId: " + strTagId + "/" + "strParentName: " + strParentName + "/" + " strName: " + strName);
		//redo search
		if (listView != null) listView.setAdapter(null);
		if (gvImagesList != null) gvImagesList.setAdapter(null);
		intCurrentPage = 1;
		photoListResponse = null;
		visibility = null;
		initData();
	}
	
	/**
	 * Builds a one-button dialog whose text comes from the shareappnotinstalled string with the
	 * ==APPNAME== placeholder replaced by the given app name.
	 */
	private void showNotInstallAlert(String strAppName){
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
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
	
	/**
	 * One banner view shared by every banner row of whichever adapter is active; onCreateView may
	 * create it early for some ad sources.
	 */
	private View adBanner = null;
	/**
	 * False until the first banner row is served; that first row is returned without a refresh and
	 * every later request refreshes the ad. Reloads do not reset it.
	 */
	private boolean bnShowFirstAdBanner = false;
	/**
	 * Shared mega ad view and its first-use flag, handled the same way as the banner pair through
	 * getAdMegaLayout.
	 */
	private View adMega = null;
	private boolean bnShowFirstAdMega = false;
	
	/**
	 * Ad photo entries from the ad utility, refreshed in each processData; getAdPhotoRealPosition
	 * indexes into it with wrap-around.
	 */
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
	int intADPhotoSize = 0;
	
	/**
	 * Adapter row of the first ad; a negative value shifts the first ad to start plus
	 * intADPerItem, as getRealListSize and getAdPhotoPosition compute.
	 */
	int intADStartPosition = -1;
	/**
	 * Ad period including the ad row; the default 0 keeps isADView false until processData loads
	 * settings.
	 */
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	
	/**
	 * Each cycle of ad slots gives intAdPhotoWeight slots to ad photos, then intAdMegaWeight to
	 * mega ads, then intAdBannerWeight to banners; getAdPhotoRealPosition and isBannerAD split the
	 * cycle in that order.
	 */
	int intAdPhotoWeight = 2;
	int intAdBannerWeight = 1;
	int intAdMegaWeight = 0;
	
	/**
	 * Ad photo row positions whose impression has already been sent to the ad utility; initData
	 * replaces it so a reload counts again.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
	
	/**
	 * Returns false whenever ads are off: the bookmark list, all three weights at zero, or no ad
	 * period set above 0.
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
		    // A row is an ad when its distance from the start is a multiple of intADPerItem.
		    // Example: start 3, per item 5 puts ads at 3, 8, 13. A row before the start is never
		    // an ad.
		    int mod = (position - intADStartPosition)%intADPerItem;
		    if (mod == 0 && position >= intADStartPosition) {
		    	isADView = true;
		    } else {
		    	isADView = false;
		    }
		}
		return isADView;
	}

	/**
	 * Counts list rows once ad rows are mixed in among intPhotoSize photos. Example: start 3, per
	 * item 5, 10 photos gives 10 + (10 - 3 - 1) / 4 + 1 = 12 rows, with ads at rows 3 and 8. A
	 * negative start moves the first ad to start + per item, so start -1 with per item 5 also
	 * gives 12 rows, with ads at rows 4 and 9. If there are fewer photos than the first ad row
	 * needs, no ad row is added. Zero photos gives 0.
	 */
	private int getRealListSize(int intPhotoSize) {
		int size = intPhotoSize;
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
	        if (size > 0) {
	        	int startPosition = intADStartPosition;
	        	if (intADStartPosition > -1) {
	        		startPosition = intADStartPosition;
	        	}	else {
	        		startPosition = intADStartPosition + intADPerItem;
	        	}
	               if (size >= startPosition + 1) {
	                   // Math.max keeps the divisor at least 1, so a period of 1 (0 photos per ad)
	                   // divides by 1 instead of 0. The division is already integer division, so
	                   // Math.floor changes nothing here.
	                   size = size + (int)Math.floor((size - startPosition - 1) / Math.max(intADPerItem - 1, 1)) + 1;
	               }
	          } else {
	        	  size = 0;
	          }
	      }
	     return size;
	}
	
	/**
	 * Converts an adapter row into an index in photoListResponse.photoList by removing the ad rows
	 * above it. With start 3 and period 5, row 4 gives 4 - 0 - 1 = 3 and row 9 gives 9 - 1 - 1 =
	 * 7; with ads off the row is returned as is, which the grid relies on.
	 */
	private int getPhotoRealPosition(int position) {
		int realpos = position;
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			int intDefaultDivideFirstFix = intADStartPosition;
		    if (intADStartPosition > -1) {
		    	intDefaultDivideFirstFix = intADStartPosition;
		    } else {
		    	intDefaultDivideFirstFix = intADStartPosition + intADPerItem;
		    }
		    
		    // For a negative start the first ad lies at start plus period; with start -1 and
		    // period 5 the ads fall on rows 4 and 9, and row 5 gives 5 - 1 = 4.
		    if (intADStartPosition < 0) {
		    	realpos = (int) (position - Math.floor((position - intADStartPosition) / intADPerItem));
		    } else {
		        // Rows before the first ad need no shift, since no ad sits above them.
		        if (position < intADStartPosition) {
		            realpos = position;
		        } else {
		            realpos = (int) (position - Math.floor((position - intADStartPosition) / intADPerItem)) - 1;
		        }
		    }
		    
		}
		return realpos;
		
		
	} 
	
	/**
	 * Numbers ad rows from 0 in order of appearance. With start 3 and period 5, rows 3 and 8 give
	 * slots 0 and 1; with start -1 and period 5, rows 4 and 9 give (5 / 5) - 1 = 0 and (10 / 5) -
	 * 1 = 1.
	 */
	private int getAdPhotoPosition(int position) {
		int intphotoposition;
		if (intADStartPosition < 0) {
			intphotoposition = ((position - intADStartPosition)/intADPerItem) - 1;
		} else {
			intphotoposition = (position - intADStartPosition)/intADPerItem;
		}
		return intphotoposition;
	}

	/**
	 * Maps an ad slot index to a position in the ad photo list.
	 * Within each cycle of (photo + banner + mega) weights, the first slots are ad photos;
	 * the other slots return -1.
	 * @param adphotoposition ad slot index
	 * @param adphotosize ad photo list size
	 * @return position in the ad photo list, or -1 if the slot is not an ad photo
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		int realposition;
		// Callers reach here only for rows isADView accepted, which needs at least one weight
		// above 0, so total is at least 1 for non-negative weights.
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck adphotoposition: " + adphotoposition + "/remain: " + remain + 
				"/ intAdPhotoWeight: " + intAdPhotoWeight + "/ intAdMegaWeight: " + intAdMegaWeight +
				"/ adphotosize: " + adphotosize);
		if (remain < intAdPhotoWeight) {//show ad photo
			if (adphotosize > 0) {
				// Example with photo weight 2, banner 1, mega 0 and 5 ad photos: slot 4 has remain
				// 1, ad_page 1 and total_withoutbanner 4 - 1 = 3, giving entry 3; slots 0, 1, 3, 4
				// map to entries 0, 1, 2, 3 and slots 2 and 5 become banners.
				int ad_page = adphotoposition / total;
				int total_withoutbanner = adphotoposition - (intAdBannerWeight * ad_page) - (intAdMegaWeight * ad_page);
				realposition= total_withoutbanner % adphotosize;
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + 
						" ad_page: " + ad_page + "/total_withoutbanner: " + total_withoutbanner +  "/realposition: " + realposition);
			} else {
				realposition= -1;
			}
		} else {
			realposition= -1;
		}
		return realposition;
	}
	
	
	/**
	 * Splits the non-photo part of a cycle: after subtracting the photo weight, slots below the
	 * mega weight are mega ads and the rest are banners. With weights photo 2, mega 1, banner 1
	 * (total 4), slot 2 is mega and slot 3 is a banner.
	 */
	private boolean isBannerAD(int adphotoposition, int adphotosize) {
		boolean bnResult;
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;
		remain = remain - intAdPhotoWeight;
		if (remain < intAdMegaWeight) {//show mega ad
			bnResult = false;
		} else {
			bnResult = true;
		}
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck isBannerAD remain: " + remain + "/ " +
					"intAdPhotoWeight: " + intAdPhotoWeight + "/ intAdMegaWeight: " + intAdMegaWeight +
					"/ adphotosize: " + adphotosize + "/ isBanner: " + bnResult);
		return bnResult;
	}

	/**
	 * Trims the URL, then routes it: the app's own scheme is parsed into type, id and name and
	 * handed to the activity if it implements _InterfaceAdToSection, otherwise nothing opens. Any
	 * other URL goes to the intent from rat.getIntentOpenURL, with a missing handler ignored, or
	 * to CommonWebActivity when that intent is null.
	 */
	private void openAdUrl(String url) {
		if (url != null) {
			url = url.trim();
		}
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "openAdUrl: url: " + url + " //in whatscap scheme: " + 
				(url != null? url.startsWith(URLScheme2TargetUtil.SCHEME) : false));
		if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) { //check Whatscap scheme
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "openAdUrl for whatscap://: " + 
						(mpValue != null? mpValue.get(URLScheme2TargetUtil.TYPE)+ "/" + mpValue.get(URLScheme2TargetUtil.ID) : "null"));
			if (mpValue != null && (getActivity() instanceof _InterfaceAdToSection)) {
				((_InterfaceAdToSection) getActivity()).goToTargetSection(
						mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID),  mpValue.get(URLScheme2TargetUtil.NAME));
			}	
		} else {
			Intent intent = rat.getIntentOpenURL(getActivity(), url);	
			if(intent != null){
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				intent = new Intent(getActivity(), CommonWebActivity.class);
				intent.putExtra("EXTRA_URL", url);
				getActivity().startActivity(intent);
			}
		}
	}
	
	/**
	 * Adapter for the normal photo list. Rows run: an optional upload button at row 0 for the
	 * recommend type, then photo and ad rows, then a load-more row when another page may exist.
	 */
	private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, 
			_InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {
		
		private View lastView = null;
		/**
		 * Another page is assumed while the last response filled a whole page: count 20 with
		 * itemperpage 20 gives true, count 13 gives false; top 50 lists never page.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && 
				photoListResponse.itemperpage > 0 && !strCurrentType.equals("TYPE_TOP50");
		private boolean bnCalling = false;
		/**
		 * Page counter owned by this adapter; it is copied into intCurrentPage before each request
		 * so getKeyBean asks for the right page.
		 */
		private int intPage = intCurrentPage;
		private boolean bnHaveUploadButton = "TYPE_RECOMMEND".equals(strCurrentType);
		private SparseArray<View> adBannerList = new SparseArray<View>();
		
		@Override
		public int getCount() {
			// Example: 10 photos with ad start 3 and period 5 give 12 rows, plus one load-more row
			// and, for the recommend type, one upload row, so 14.
			return (photoListResponse != null && photoListResponse.photoList != null) ?
					getRealListSize(photoListResponse.photoList.size()) 
					+ (bnHaveMore? 1 : 0) + (bnHaveUploadButton? 1 : 0): 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "getView");
			
			// Drawing the last row is what triggers the next page. bnCalling stops a second
			// request while this one is out, since the list can redraw this row many times; the
			// same lastView is reused for every redraw.
			if (position == getCount() - 1 && bnHaveMore) { //last
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					logFlurry(true);
					intPage++;
					intCurrentPage = intPage;
					_AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean =	getKeyBean(strCurrentType);
					
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						
						@Override
						public void recivedData(final PhotoListResponse a) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (a != null) {
											// Recomputed from the newest page alone, so a short
											// page ends further loading.
											bnHaveMore = a.count >= a.itemperpage && a.itemperpage > 0;
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);
											}
											if (a.count > 0 && a.photoList.size() > 0) {
												// Appends the page to the shared list. itemperpage
												// becomes the total loaded so far (page 3 of 20
												// items gives 60) and count accumulates, so a later
												// adapter built by processData compares count
												// against that total.
												photoListResponse.photoList.addAll(a.photoList);
												photoListResponse.page = a.page;
												photoListResponse.itemperpage = a.page * a.itemperpage;
												photoListResponse.count = photoListResponse.count + a.count;
												// The flags array grows to the new row count with
												// the old flags copied over; the upload and
												// load-more rows are not part of its size.
												boolean[] temp = visibility;
												int reallistsize = getRealListSize(photoListResponse.photoList.size());
												visibility = new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i]; 
												}
												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);
												}
												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);
												}
											}
										} else {
											bnHaveMore = false;
										}
										// Walks the list only to log each photo id in debug
										// builds.
										int temp = 0;
										for (PhotoBean b : photoListResponse.photoList) {
											if (ResourceTaker.ISDEBUG)
												Log.d(getClass().getName(), "temp: " + temp + " /" + b.photoid);
											temp++;
										}
										// bnCalling is cleared after the redraw, so the redraw
										// itself cannot start another request.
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
									// A failed page ends paging; getCount drops the load-more row
									// on the next redraw.
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}
					});
				}
				return lastView;
			} else {
				// Upload button row for the recommend list; it opens SubmitImageActivity2 and is
				// inflated fresh each time.
				if (bnHaveUploadButton && position == 0) {
					final View listitem = inflater.inflate(R.layout.imglistitem_firstbutton, parent, false);
					View button = listitem.findViewById(R.id.btnUpload);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), SubmitImageActivity2.class);
							startActivity(intent);
						}
					});
					return listitem;
				} else {
					// The upload row is removed from the row number so ad placement and the
					// visibility index match the list without it; for example with start 3 and an
					// upload row, adapter row 4 becomes 3 and is an ad.
					int positionWOTopBanner = position - (bnHaveUploadButton? 1 : 0);
					return (!isADView(positionWOTopBanner))? getImagePhotoLayout(convertView, parent, positionWOTopBanner) :
							getADLayout(convertView, parent, positionWOTopBanner);	
				}
				
				
			} 
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
		}
		
		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			int realPosition = getPhotoRealPosition(position);
			
			View temp;
			if (convertView == null || convertView.findViewById(R.id.ivCaptureImage) == null) {
				temp = null;
			} else {
				temp = convertView;
			}
			ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
		
			} else {
				holder = (ViewHolder) temp.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					temp = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
					temp.setTag(holder);
				}
			}
			final View vw = temp;
			// Recycled rows may come from the hidden ad path, which set them GONE.
			vw.setVisibility(View.VISIBLE); //back the visibility from gone
			// The share bar may have been hidden when this view last showed an ad photo with
			// showShareBar false.
			vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);
			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
			
			TextView tvShareCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
			
			// The Facebook button belongs to ad photos only and is hidden on normal photos.
			vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
			
			final View btnDownload = vw.findViewById(R.id.btnDownload);
			
			final String imgurl = photoBean.imageHDUri;
			
			final AQuery aqLoadImage = new AQuery(vw); 
			
			/// handle image ratio  ===================
			float imageRatio = photoBean.imageRatio;
			// The image fills the screen width and takes its height from the ratio: width 1080
			// with ratio 1.5 gives 720. A ratio of 0 makes the float division infinite, which the
			// int cast turns into Integer.MAX_VALUE.
			int sw = rat.getScreenWidth();
			int imageHeight =(int) (sw/imageRatio);
			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// ================================================
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			
			// Saves the image to the gallery. The extension is taken from the last '.' in the URL,
			// so ".../a.png" gives ".png", with ".jpg" when there is none. The source is AQuery's
			// cached copy, and the target name is a fourteen-digit timestamp plus that extension,
			// saved with the watermark drawable at screen width.
			btnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = ".jpg"; 
		    		if (imgurl.lastIndexOf('.') > -1) {
		    			s = imgurl.substring(imgurl.lastIndexOf('.'));
		    		}
		    		File sourceFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
		    		Calendar calendar = Calendar.getInstance();
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		    		File appDir = ImageUtils.getGalleryFolder();
		    		String fileName = sdf.format(calendar.getTime()) + s;
		    		File desFile = new File(appDir, fileName );
		    		FlurryAgent.logEvent("Action - Download Image");
		    		ImageUtils.saveImage(getActivity(), sourceFile, desFile, 
		    				R.drawable.watermark, null, rat.getScreenWidth(), 99999, new BasicCallBack<Boolean>() {
		    					
		    					@Override
		    					public void recivedData(Boolean a) {
		    						// Only a true result shows the success toast; false shows
		    						// nothing.
		    						if (a) {
		    							_Handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(getActivity(), getString(R.string.message_savephotosuccess), Toast.LENGTH_SHORT).show();
											}
										});
		    							
		    						}
		    					}
		    					@Override
		    					public void onFail(Exception ex) {
		    						if (ResourceTaker.ISDEBUG)
		    							Log.d(getClass().getName(), "fail to save", ex);
		    						_Handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), getString(R.string.error_savephotofail), Toast.LENGTH_SHORT).show();
										}
									});
		    						
		    					}
		    				});
				}
			});
			btnDownload.setVisibility(View.VISIBLE);
			FlowLayout plTagList = ((FlowLayout) vw.findViewById(R.id.predicate_layout));
			// Tag views left from the recycled row are removed back to front before this photo's
			// tags are added.
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}
			
			if (tvShareCount != null) {
				tvShareCount.setText("" + photoBean.totalShare);
			}
			// The label reads "create by" when the photo has a creation name and "upload by"
			// otherwise, followed by the display name in blue.
			tvUser.setText(Html.fromHtml("<font color=#000000>" +
					(TextUtils.isEmpty(photoBean.creationName)?  
							getResources().getString(R.string.upload_by): getResources().getString(R.string.create_by)) + 
							"</font> <font color=#0492FE >" +
							photoBean.userDisplayName + "</font>"));
			tvUser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			});
			tvQuote.setText(photoBean.caption);
			
			java.util.Date dtAddDate = photoBean.getDtAddDate();
			if (dtAddDate != null ) {
				tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			} else {
				tvTime.setText("");
			}
			List<TagBean> tagList = photoBean.tagList;
			if (tagList != null && tagList.size() > 0){
				for (TagBean tag : tagList){
					TextView tvTag = new TextView(getActivity());
					tvTag.setText("#"+tag.name);
					tvTag.setTextColor(getResources().getColor(R.color.tag_text));
					plTagList.addView(tvTag);
				}
			}
			
			
			final TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			btnFav.setVisibility(View.VISIBLE);
			//set default
			List<Long> favPhotoIds = rat.getFavPhotoId();
			if (favPhotoIds.contains(new Long(photoBean.photoid))) {
				btnFav.setSelected(true);
				btnFav.setText(R.string.bookmarked);
			}
			else {
				btnFav.setSelected(false);
				btnFav.setText(R.string.notbookmarked);
			}
			
			btnFav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btnFav.isSelected()) {
						FlurryAgent.logEvent("Action - Un-bookmark Image");
						if (rat.delFavPhoto(photoBean)) {
							btnFav.setSelected(false);
							btnFav.setText(R.string.notbookmarked);
						}
					} else {
						FlurryAgent.logEvent("Action - Bookmark Image");
						if (rat.addFavPhoto(photoBean)) {
							btnFav.setSelected(true);
							btnFav.setText(R.string.bookmarked);
						}
					}
				}
			});
			
			
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "imgurl: " + imgurl);
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, 
					false, true, 0, 0, null, 0, Float.MAX_VALUE);
			
			View btnShare = vw.findViewById(R.id.btnShare);
			// Sharing prepares AQuery's cached file and a watermark target named tm_wk_ plus id
			// plus extension in AQuery's temp folder, then opens ShareAlertDialogBuilder with the
			// package list. The filter ids are parsed to int with -1 as fallback.
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = ".jpg"; 
		    		if (imgurl.lastIndexOf('.') > -1) {
		    			s = imgurl.substring(imgurl.lastIndexOf('.'));
		    		}
		    		File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
					
			    	File tempFolder = AQUtility.getTempDir();
					File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);
					String[] packageNameList = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm",
								"com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", 
								"SHARETO_FB_COPYURL", "SHARETO_COPYURL",
								"NO_TARGET_PACKAGE"};
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), 
							rat, rat.getRTPlug(), 
							packageNameList , tempFile, tempDesFileWaterMark,  photoBean.photoid, 
							CommonUtil.parseInt(strCurrentCatId, -1),
							CommonUtil.parseInt(strCurrentTagId, -1),
							CommonUtil.parseInt(strCurrentTagNatureId, -1));
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
	    	
	    	// The expanded state is read from visibility on every bind, so a recycled row shows
	    	// the state of the row it now stands for; the click flips both the flag and the panel.
	    	if (visibility[position]){
	    		vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
	    	} else {
	    		vw.findViewById(R.id.llMore).setVisibility(View.GONE);
	    	}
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
	    	vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
	    	vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ReportActivity.class);
					i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
					startActivity(i);
				}
	    	});
			// The comment link appears only when the activity can show the comment dialog, with
			// the count in parentheses when above 0.
			if (getActivity() instanceof _InterfacePhotoCommentDialog) {
				TextView txtComment = (TextView) vw.findViewById(R.id.txtComment);
				if (photoBean.comments > 0) {
					txtComment.setText(getResources().getString(R.string.more_comment) + "("+photoBean.comments+")");
				} else {
					txtComment.setText(getResources().getString(R.string.more_comment));	
				}
				txtComment.setVisibility(View.VISIBLE);
				txtComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog) getActivity();
						listener.showCommentDialog(photoBean.photoid);
					}
				});
			} else {
				vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
			}
			
			return vw;
		}
		
		@Override
		public View getADLayout(View convertView, ViewGroup parent, final int position) {
			int adPosition = getAdPhotoPosition(position);
			// A null ad list is passed as size 0, which turns photo slots into -1 as well.
			int adRealPosition = getAdPhotoRealPosition(adPosition, (adPhotoList != null)? adPhotoList.size() : 0);
			View vw;
			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			} else if (adRealPosition == -1) {
				boolean bnBanner = isBannerAD(adPosition, (adPhotoList != null)? adPhotoList.size() : 0);
				if (bnBanner) {
					vw = getAdBannerLayout(convertView, parent, adRealPosition);
				} else {
					vw = getAdMegaLayout(convertView, parent, adRealPosition);
				}
			} else {
				// no ad to show: return a hidden row
				View temp;
				if (convertView == null || convertView.findViewById(R.id.ivCaptureImage) == null) {
					temp = null;
				} else {
					temp = convertView;
				}
				if (temp == null) {
					ViewHolder holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
			
				} else {
					vw = temp;
					ViewHolder tag = (ViewHolder) vw.getTag();
				}
				vw.setVisibility(View.GONE);
				
			}
			return vw;
		}
		
		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, final int position, int adRealPosition) {
			View vw;
			try {
		// ad photo ===================
			View temp;
			if (convertView == null || convertView.findViewById(R.id.ivCaptureImage) == null) {
				temp = null;
			} else {
				temp = convertView;
			}
			ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				vw = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
				vw.setTag(holder);
		
			} else {
				vw = temp;
				holder = (ViewHolder) vw.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
				}
			}
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			
			/// handle image ratio  ===================
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight =(int) (sw/imageRatio);
			
			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// ================================================
			
			if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(position, true);
				rat.getADUtil().addADCounter(photoBean.photoid);
			}
			
			final TextView tvShareCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
			View btnDownload = vw.findViewById(R.id.btnDownload);
			if (btnDownload != null) {
				btnDownload.setVisibility(View.GONE);
			}
			FlowLayout plTagList = ((FlowLayout) vw.findViewById(R.id.predicate_layout));
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}
			tvShareCount.setText("" + photoBean.totalShare);
			
			tvUser.setText(Html.fromHtml("<font color=#000000>" +
					getResources().getString(R.string.upload_by) + 
							"</font> <font color=#0492FE >" +
							photoBean.userDisplayName + "</font>"));
			tvQuote.setText(photoBean.caption);
			
			java.util.Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			// When the bean has no parsed date, the raw addDate is parsed with a millisecond
			// ISO-style pattern; if that fails the date stays null and is passed to
			// getCommentDisplayTime as is.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " parse dtAddDate error", ex);
				}
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " display time: " + strTime);
			tvTime.setText(strTime);
			    
			vw.findViewById(R.id.btnFav).setVisibility(View.GONE);
			
			// A tap on an ad photo with a non-empty URL logs the visit, reports the click to the
			// ad utility and opens the URL through openAdUrl.
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (photoBean.url != null && !photoBean.url.equals("")) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Photo Id", "" + photoBean.photoid);
						FlurryAgent.logEvent("Visit Ad Photo Url", params);
						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						openAdUrl(photoBean.url);
					}
				}
			});
			
			final String imgurl = photoBean.imageHDUri;
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "imgurl: " + imgurl);
			final AQuery aqLoadImage = new AQuery(vw); 
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, 
					false, true, 0, 0, null, 0, Float.MAX_VALUE);
			View btnShare = vw.findViewById(R.id.btnShare);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = ".jpg"; 
		    		if (imgurl.lastIndexOf('.') > -1) {
		    			s = imgurl.substring(imgurl.lastIndexOf('.'));
		    		}
		    		File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
					
					// Ad photos share through the AdPhotoBean constructor with a shorter target
					// list that has no copy-URL entries.
					String[] packageNameList = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm",
								"com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "NO_TARGET_PACKAGE"};
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), 
							rat, rat.getRTPlug(), 
							packageNameList , tempFile, photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
	    	
	    	if (visibility[position]){
	    		vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
	    	} else {
	    		vw.findViewById(R.id.llMore).setVisibility(View.GONE);
	    	}
	    	final View view1 = vw;
	    	vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = view1.findViewById(R.id.llMore);
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					} else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
					
				}
			});
	    	// INVISIBLE keeps the report link's space in the row while hiding it.
	    	vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
	    	
			vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
			// The share bar and the Facebook button follow the bean's flags; a null showSCShareBar
			// counts as false.
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar? View.VISIBLE : View.GONE);
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			if (photoBean.showSCShareBar == null || !photoBean.showSCShareBar) {
				btnFBLogin.setVisibility(View.GONE);
			} else {
				btnFBLogin.setVisibility(View.VISIBLE);
			}
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof _InterfaceSocialConnectLogin) {
						
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
					} 
				}
			});
			vw.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				vw = inflater.inflate(R.layout.listitem_noitem, null);
			}
			return vw;
		}
		
		
		
		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			
			View returnView;
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Hidden?" + (_self.isHidden()? "true" : "false"));
				Log.d(getClass().getName(), "Detached?" + (_self.isDetached()? "true" : "false"));
				Log.d(getClass().getName(), "Activity exist?" + (_self.getActivity() != null? "true" : "false"));
				Log.d(getClass().getName(), "Added?" + (_self.isAdded()? "true" : "false"));
				Log.d(getClass().getName(), "is Removing?" + (_self.isRemoving()? "true" : "false"));
			}
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) +
					"/ stopped: " + (( _InterfaceActivityCycle) getActivity()).isStopped() + 
					" /bnShowFirstAdBanner: " + bnShowFirstAdBanner);
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					// The ad source comes from the source taker's current data; when it has none
					// the default source and parameter are used.
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		        	if (_AbstractResourceTaker.ISDEBUG)
		        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
		        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
		    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
		    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
					}
				} 
				returnView = adBanner;
			} else {
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!(( _InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner != null) { 
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						} else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
				        	if (_AbstractResourceTaker.ISDEBUG)
				        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
				        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
				    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
							} else {
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
				    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
							}
						}
					}
				} else {
					if (adBanner != null) { 
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			        	if (_AbstractResourceTaker.ISDEBUG)
			        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
			        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
			    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
			    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
						}
					}
				}
				returnView = adBanner;
			}
			return returnView;
		}
		
		/**
		 * Same flow as getAdBannerLayout for the mega view, using the mega source taker and the
		 * default mega source, parameter and setting when no data is present. A stopped host gets
		 * the existing view back without a refresh.
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
			View returnView;
			if (!bnShowFirstAdMega) {
				bnShowFirstAdMega = true;
				if (adMega == null) {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adMega.findViewById(R.id.adView); 
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		        	if (_AbstractResourceTaker.ISDEBUG)
		        		Log.d(getClass().getName(), "initalMegaAD: " + (mpADS != null ? 
		        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
		    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						HashMap<String, String> mapADInfo = new HashMap<String, String>();
						mapADInfo.put("ADSETTING", "{\"width\":250,\"height\":250}");
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, 
    						ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					}
				} 
				returnView = adMega;
			} else {
				if (getActivity() instanceof _InterfaceActivityCycle &&
						(( _InterfaceActivityCycle) getActivity()).isStopped()) {
					
				} else {
					if (adMega != null) { 
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adMega.findViewById(R.id.adView); 
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			        	if (_AbstractResourceTaker.ISDEBUG)
			        		Log.d(getClass().getName(), "initalMegaAD: " + (mpADS != null ? 
			        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
			    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, 
	    						ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
						}
					}
				}
				returnView = adMega;
			}
			return returnView;
		}

		/**
		 * Caches the image and progress views in the row's tag so recycled rows skip the lookups.
		 */
		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}

		/**
		 * Called by ADView when a mega ad changes size; redrawing the list lets the row take its
		 * new height.
		 */
		@Override
		public void onSizeChanged(int w, int h) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Grid of bookmarked photos, reached only through the layout toggle. It has no ad rows, so
	 * cell positions are photo indexes, plus a load-more cell while more pages may exist.
	 */
	public class GridImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private View lastView = null;
		/**
		 * Unlike the list adapters this does not exclude top 50, since the grid only serves
		 * bookmarks.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage 
				&& photoListResponse.itemperpage > 0;
		private boolean bnCalling = false;
		private int intPage = intCurrentPage;

		@Override
		public int getCount() {
			return (photoListResponse != null && photoListResponse.photoList != null) ?
						photoListResponse.photoList.size() + (bnHaveMore? 1 : 0): 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View vw;
			// Same paging flow as the list adapters, but without a Flurry event.
			if (position == getCount() - 1 && bnHaveMore) { //last
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					intPage++;
					intCurrentPage = intPage;
					
					_AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean =	getKeyBean(strCurrentType);
					
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						
						@Override
						public void recivedData(final PhotoListResponse a) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
									if (a != null) {
										bnHaveMore = a.count >= a.itemperpage && a.itemperpage > 0;
										if (ResourceTaker.ISDEBUG) {
											Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);
										}
										if (a.count > 0 && a.photoList.size() > 0) {
											photoListResponse.photoList.addAll(a.photoList);
											photoListResponse.page = a.page;
											photoListResponse.itemperpage = a.page * a.itemperpage;
											photoListResponse.count = photoListResponse.count + a.count;
											// The grid also keeps the newest page's last item
											// date.
											photoListResponse.dtLastItemDate = a.dtLastItemDate;
											
											// The flags array is grown here as well so it stays in
											// step if the layout is toggled back to a list.
											boolean[] temp = visibility;
											int reallistsize = getRealListSize(photoListResponse.photoList.size());
											visibility = new boolean[reallistsize];
											for (int i = 0; i < temp.length; i++) visibility[i] = temp[i]; 
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);
											}
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);
											}
										}
									} else {
										bnHaveMore = false;
									}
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
				View temp;
				// A recycled cell is reused only if it holds ivCaptureImage; otherwise a fresh
				// griditem_image cell is inflated.
				if (convertView == null || convertView.findViewById(R.id.ivCaptureImage) == null) {
					temp = null;
				} else {
					temp = convertView;
				}
				ViewHolder holder;
				if (temp == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.griditem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
			
				} else {
					vw = temp;
					holder = (ViewHolder) vw.getTag();
				}
				final PhotoBean photoBean = photoListResponse.photoList.get(position);
				final String imgurl = photoBean.imageHDUri;
				
				if (ResourceTaker.ISDEBUG)
		    		Log.d(getClass().getName(), "imgurl: " + imgurl);
				
				final AQuery aqLoadImage = new AQuery(vw); 
				
				aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, 
						false, true, 0, -1);
			}
			return vw;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final PhotoBean photoBean = photoListResponse.photoList.get(position);
			final AQuery aqLoadImage = new AQuery(view);
			final String imgurl = photoBean.imageHDUri;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String[] items = {getResources().getString(R.string.share), 
					getResources().getString(R.string.unbookmark)};
			builder.setItems(items, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                if (which == 0) {
		                	String s = ".jpg"; 
				    		if (imgurl.lastIndexOf('.') > -1) {
				    			s = imgurl.substring(imgurl.lastIndexOf('.'));
				    		}
				    		File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
				    		
					    	File tempFolder = AQUtility.getTempDir();
							File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);
		                	String[] packageNameList = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm",
									"com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", 
									"SHARETO_FB_COPYURL", "SHARETO_COPYURL",
									"NO_TARGET_PACKAGE"};
							ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), 
									rat, rat.getRTPlug(), 
									packageNameList , tempFile, tempDesFileWaterMark, 
									photoBean.photoid, CommonUtil.parseInt(strCurrentCatId, -1), CommonUtil.parseInt(strCurrentTagId, -1), CommonUtil.parseInt(strCurrentTagNatureId, -1));
							shareADB.setTitle(getResources().getString(R.string.share));
							shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
							shareADB.create().show();
		                } else {
		                	 List<Long> favPhotoIds = rat.getFavPhotoId();
						     if (favPhotoIds.contains(new Long(photoBean.photoid))){
						    	FlurryAgent.logEvent("Action - Un-bookmark Image");
								if (rat.delFavPhoto(photoBean)){
									int indexDel = -1;
									for (int i = 0; i < photoListResponse.photoList.size(); i++){
										PhotoBean b = photoListResponse.photoList.get(i);
										if (b.photoid == photoBean.photoid){
											indexDel = i;
											break;
										}
									}
									photoListResponse.photoList.remove(indexDel);
									notifyDataSetChanged();
								}
						    }
		                }
		           }
		    });
		    builder.show();
		}
		
		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}
	}



	/**
	 * List adapter for the second creation category. It has no upload row, uses the
	 * listitem_secondcreation layout with creation name, points, comment count and a like button,
	 * and places ads and pages like ImageAdaptor.
	 */
	private class SecondCreationImageAdaptor extends BaseAdapter implements 
			AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {
		
		private View lastView = null;
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && 
				photoListResponse.itemperpage > 0 && !strCurrentType.equals("TYPE_TOP50");
		private boolean bnCalling = false;
		private int intPage = intCurrentPage;
		private SparseArray<View> adBannerList = new SparseArray<View>();
		
		/**
		 * Ad rows and the load-more row only; the row number is used directly for ad placement and
		 * visibility.
		 */
		@Override
		public int getCount() {
			return (photoListResponse != null && photoListResponse.photoList != null) ?
					getRealListSize(photoListResponse.photoList.size()) 
					+ (bnHaveMore? 1 : 0): 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "getView");
			
			if (position == getCount() - 1 && bnHaveMore) { //last
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					logFlurry(true);
					intPage++;
					intCurrentPage = intPage;
					_AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean =	getKeyBean(strCurrentType);
					
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						@Override
						public void recivedData(final PhotoListResponse a) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (a != null) {
											bnHaveMore = a.count >= a.itemperpage && a.itemperpage > 0;
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);
											}
											
											if (a.count > 0 && a.photoList.size() > 0) {
												photoListResponse.photoList.addAll(a.photoList);
												photoListResponse.page = a.page;
												photoListResponse.itemperpage = a.page * a.itemperpage;
												photoListResponse.count = photoListResponse.count + a.count;
												boolean[] temp = visibility;
												int reallistsize = getRealListSize(photoListResponse.photoList.size());
												visibility = new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i]; 
												}
												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);
												}
												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);
												}
											}
										} else {
											bnHaveMore = false;
										}
										int temp = 0;
										for (PhotoBean b : photoListResponse.photoList) {
											if (ResourceTaker.ISDEBUG)
												Log.d(getClass().getName(), "temp: " + temp + " /" + b.photoid);
											temp++;
										}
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
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}
					});
				}
				return lastView;
			} else {
				return (!isADView(position))?
						getImagePhotoLayout(convertView, parent, position) :
						getADLayout(convertView, parent, position);
			} 
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
		}
		
		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			int realPosition = getPhotoRealPosition(position);
			View temp;
			// Reuse is keyed on R.id.secondCreation so listitem_image rows from the ad paths are
			// not rebound as second creation rows.
			if (convertView == null || convertView.findViewById(R.id.secondCreation) == null) {
				temp = null;
			} else {
				temp = convertView;
			}
			final ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_secondcreation, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
		
			} else {
				holder = (ViewHolder) temp.getTag();
			}
			final View vw = temp;
			vw.setVisibility(View.VISIBLE); //back the visibility from gone
			
			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
			
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvCreatedBy = (TextView)vw.findViewById(R.id.txtCreatedby);
			TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
			
			TextView txtCreationName = (TextView)vw.findViewById(R.id.txtCreationName);
			
			TextView txtPoint = (TextView)vw.findViewById(R.id.txtNumberOfPoint);
			TextView txtNumberOfComment = (TextView)vw.findViewById(R.id.txtNumberOfComment);
			final TextView btnLike = (TextView)vw.findViewById(R.id.btnLike);
			TextView btnComment = (TextView)vw.findViewById(R.id.btnComment);
			TextView btnShare = (TextView)vw.findViewById(R.id.btnShare);
			
			
			final String imgurl = photoBean.imageHDUri;
			
			final AQuery aqLoadImage = new AQuery(vw); 
			
			/// handle image ratio  ===================
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight =(int) (sw/imageRatio);
			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// ================================================
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			FlowLayout plTagList = ((FlowLayout) vw.findViewById(R.id.predicate_layout));
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}
			String s = "<font color=#000000>" +
					getResources().getString(R.string.upload_by) + 
					"</font> <font color=#0492FE >" +
					photoBean.userDisplayName + "</font>";
			
			// The user line shows only the display name, parsed as HTML.
			String strUserStyleText = photoBean.userDisplayName;
			tvUser.setText(Html.fromHtml(strUserStyleText));
			tvUser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			});
			
			String strCreationName = photoBean.creationName;
			// The label reads upload when the creation name is null or empty and create otherwise,
			// and the creation name view is hidden in the same case.
			String strCreateBy = strCreationName == null || TextUtils.isEmpty(strCreationName)?
					getResources().getString(R.string.photolist_upload) :
					getResources().getString(R.string.photolist_create);
			tvCreatedBy.setText(strCreateBy);
			if (strCreationName == null || strCreationName.equals("")) {
				txtCreationName.setVisibility(View.GONE);
			} else {
				txtCreationName.setVisibility(View.VISIBLE);
				txtCreationName.setText((strCreationName));
			}
			
			
			txtPoint.setText("" + photoBean.point);
			txtNumberOfComment.setText("" + photoBean.comments);
			tvQuote.setText(photoBean.caption);
			
			java.util.Date dtAddDate = photoBean.getDtAddDate();
			if (dtAddDate != null) {
				tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			} else {
				tvTime.setText("");
			}
			List<TagBean> tagList = photoBean.tagList;
			if (tagList != null && tagList.size() > 0){
				for (TagBean tag : tagList){
					TextView tvTag = new TextView(getActivity());
					tvTag.setText("#"+tag.name);
					tvTag.setTextColor(getResources().getColor(R.color.tag_text));
					plTagList.addView(tvTag);
				}
			}
			
			// Likes are stored in a separate id list named "secondcreationlikephotos"; an already
			// liked photo shows selected and not clickable.
			List<Long> scLikePhotoIds = rat.getFavPhotoId("secondcreationlikephotos");
			if (scLikePhotoIds.contains(new Long(photoBean.photoid))) {
				btnLike.setSelected(true);
				btnLike.setClickable(false);
			} else {
				btnLike.setSelected(false);
				// setOnClickListener makes the view clickable again, so a recycled button that was
				// disabled becomes tappable for an unliked photo.
				btnLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The like shows at once and is disabled; it stays only when the server
						// answers with checksum "OK" and the id is stored locally, and any other
						// outcome turns the button back on.
						btnLike.setSelected(true);
						btnLike.setClickable(false);
						rat.getRTPlug().likePhoto(photoBean.photoid, new BasicCallBack<ShareResponse>() {
							@Override
							public void recivedData(ShareResponse a) {
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										if ("OK".equals(a.getChecksum())) {
											if (!rat.addFavPhoto("secondcreationlikephotos", photoBean)) {
												btnLike.setSelected(false);
												btnLike.setClickable(true);
											} else {
												btnLike.setSelected(true);
												btnLike.setClickable(false);
											}
										} else {
											btnLike.setSelected(false);
											btnLike.setClickable(true);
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
									}
								});
							}
						});
					}
				});
			}
			
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "imgurl: " + imgurl);
			// Second creation rows load the image with the second argument true, where the other
			// list rows pass false.
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, 
					true, true, 0, 0, null, 0, Float.MAX_VALUE);
			// Sharing prepares the same cached file and tm_wk_ watermark target as ImageAdaptor
			// and passes the filter ids parsed with -1 as fallback.
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = ".jpg"; 
		    		if (imgurl.lastIndexOf('.') > -1) {
		    			s = imgurl.substring(imgurl.lastIndexOf('.'));
		    		}
		    		File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
					
			    	File tempFolder = AQUtility.getTempDir();
					File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);
					String[] packageNameList = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm",
								"com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", 
								"SHARETO_FB_COPYURL", "SHARETO_COPYURL",
								"NO_TARGET_PACKAGE"};
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), 
							rat, rat.getRTPlug(), 
							packageNameList , tempFile, tempDesFileWaterMark, 
							photoBean.photoid, CommonUtil.parseInt(strCurrentCatId, -1), CommonUtil.parseInt(strCurrentTagId, -1), CommonUtil.parseInt(strCurrentTagNatureId, -1));
															
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
	    	
	    	// visibility is indexed by the raw row number here, since this adapter has no upload
	    	// row.
	    	if (visibility[position]){
	    		vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
	    	} else {
	    		vw.findViewById(R.id.llMore).setVisibility(View.GONE);
	    	}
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
	    	vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
	    	vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ReportActivity.class);
					i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
					startActivity(i);
				}
	    	});
			// The comment button appears only when the activity can show the comment dialog.
			if (getActivity() instanceof _InterfacePhotoCommentDialog) {
				btnComment.setVisibility(View.VISIBLE);
				btnComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog) getActivity();
						listener.showCommentDialog(photoBean.photoid);
					}
				});
			} else {
				btnComment.setVisibility(View.GONE);
			}
			
			return vw;       
		}
		
		@Override
		public View getADLayout(View convertView, ViewGroup parent, final int position) {
			int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, (adPhotoList != null)? adPhotoList.size() : 0);
			View vw;
			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			} else if (adRealPosition == -1) {
				boolean bnBanner = isBannerAD(adPosition, (adPhotoList != null)? adPhotoList.size() : 0);
				if (bnBanner) {
					vw = getAdBannerLayout(convertView, parent, adRealPosition);
				} else {
					vw = getAdMegaLayout(convertView, parent, adRealPosition);
				}
			} else {
				// no ad to show: return a hidden row
				View temp;
				if (convertView == null || convertView.findViewById(R.id.ivCaptureImage) == null) {
					temp = null;
				} else {
					temp = convertView;
				}
				if (temp == null) {
					ViewHolder holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
			
				} else {
					vw = temp;
					ViewHolder holder = (ViewHolder) vw.getTag();
					if (holder == null) {
						ViewHolder holder1 = new ViewHolder();
						vw = inflater.inflate(R.layout.listitem_image, parent, false);
						holder1.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
						holder1.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
						vw.setTag(holder1);
					}
				}
				vw.setVisibility(View.GONE);
				
			}
			return vw;
		}
		
		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, final int position, int adRealPosition) {
			View temp = null;
			ViewHolder holder;
			View vw;
			if (temp == null) {
				holder = new ViewHolder();
				vw = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
				vw.setTag(holder);
		
			} else {
				vw = temp;
				holder = (ViewHolder) vw.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
				}
			}
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			
			/// handle image ratio  ===================
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight =(int) (sw/imageRatio);
			
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "holder: " + (holder == null ? "null" : (holder.ivCaptureImage == null ? " holder.ivCaptureImage null" : "holder.ivCaptureImage not null" )));
			
			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// ================================================
			
			if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(position, true);
				rat.getADUtil().addADCounter(photoBean.photoid);
			}
			
			final TextView tvShareCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
			View btnDownload = vw.findViewById(R.id.btnDownload);
			if (btnDownload != null) {
				btnDownload.setVisibility(View.GONE);
			}
			FlowLayout plTagList = ((FlowLayout) vw.findViewById(R.id.predicate_layout));
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}
			tvShareCount.setText("" + photoBean.totalShare);
			
			tvUser.setText(Html.fromHtml("<font color=#000000>" +
					getResources().getString(R.string.upload_by) + 
							"</font> <font color=#0492FE >" +
							photoBean.userDisplayName + "</font>"));
			tvQuote.setText(photoBean.caption);
			
			java.util.Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			// Same fallback parse of the raw date as in ImageAdaptor; a failed parse leaves null
			// for getCommentDisplayTime.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " parse dtAddDate error", ex);
				}
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " display time: " + strTime);
			tvTime.setText(strTime);
			    
			vw.findViewById(R.id.btnFav).setVisibility(View.GONE);
			
			// A tap with a non-empty URL logs the visit, reports the click and opens it through
			// openAdUrl.
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (photoBean.url != null && !photoBean.url.equals("")) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Photo Id", "" + photoBean.photoid);
						FlurryAgent.logEvent("Visit Ad Photo Url", params);
						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						openAdUrl(photoBean.url);
					}
				}
			});
			
			final String imgurl = photoBean.imageHDUri;
			if (ResourceTaker.ISDEBUG)
	    		Log.d(getClass().getName(), "imgurl: " + imgurl);
			final AQuery aqLoadImage = new AQuery(vw); 
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, true, true, 0, 0, null, 0, Float.MAX_VALUE);
			View btnShare = vw.findViewById(R.id.btnShare);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = ".jpg"; 
		    		if (imgurl.lastIndexOf('.') > -1) {
		    			s = imgurl.substring(imgurl.lastIndexOf('.'));
		    		}
		    		File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);
					
					
					final CharSequence[] items = {getResources().getText(R.string.share_to_whatsapp), getResources().getText(R.string.share_to_line), getResources().getText(R.string.share_to_facebook), 
							getResources().getText(R.string.share_to_wechat), getResources().getText(R.string.share_to_instagram),
							getResources().getText(R.string.share_to_twitter), getResources().getText(R.string.share_to_qq), getResources().getText(R.string.share_to_message), 
							getResources().getText(R.string.share_to_other)};
					String[] packageNameList = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm",
								"com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "NO_TARGET_PACKAGE"};
					BasicCallBack copyFBURLCallback = new BasicCallBack<Boolean>() {
						@Override
						public void recivedData(Boolean a) {
							BasicCallBack<ShareResponse> copyFBURLCallBack = new BasicCallBack<ShareResponse>() {
								
								@Override
								public void recivedData(final ShareResponse a) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (a.getReturnStatus().equals("OK") && a.url != null && !a.url.equals("")) {
												copyText(a.url, getResources().getString(R.string.share_copyurlforfacebook_success));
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
					BasicCallBack copyURLCallback = new BasicCallBack<Boolean>() {
						
						@Override
						public void recivedData(Boolean a) {
							BasicCallBack<ShareResponse> copyURLCallBack = new BasicCallBack<ShareResponse>() {
								
								@Override
								public void recivedData(final ShareResponse a) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (a.getReturnStatus().equals("OK") && a.url != null && !a.url.equals("")) {
												copyText(a.url, getResources().getString(R.string.share_copyurl_success));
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
					// The share dialog gets the short target list and the AdPhotoBean, as in
					// ImageAdaptor.
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), 
							rat, rat.getRTPlug(), 
							packageNameList , tempFile, photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
	    	
	    	// The expanded state is read from visibility by row and flipped by the More button.
	    	if (visibility[position]){
	    		vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
	    	} else {
	    		vw.findViewById(R.id.llMore).setVisibility(View.GONE);
	    	}
	    	final View view1 = vw;
	    	vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = view1.findViewById(R.id.llMore);
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					} else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
					
				}
			});
	    	// The report link keeps its space but is hidden for ads, and comments are hidden
	    	// entirely.
	    	vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
	    	
			vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar? View.VISIBLE : View.GONE);
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			if (photoBean.showSCShareBar == null || !photoBean.showSCShareBar) {
				btnFBLogin.setVisibility(View.GONE);
			} else {
				btnFBLogin.setVisibility(View.VISIBLE);
			}
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof _InterfaceSocialConnectLogin) {
						
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
					} 
				}
			});
			vw.setVisibility(View.VISIBLE);
			return vw;
		}
		
		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			View returnView;
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Hidden?" + (_self.isHidden()? "true" : "false"));
				Log.d(getClass().getName(), "Detached?" + (_self.isDetached()? "true" : "false"));
				Log.d(getClass().getName(), "Activity exist?" + (_self.getActivity() != null? "true" : "false"));
				Log.d(getClass().getName(), "Added?" + (_self.isAdded()? "true" : "false"));
				Log.d(getClass().getName(), "is Removing?" + (_self.isRemoving()? "true" : "false"));
			}
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) +
					"/ stopped: " + (( _InterfaceActivityCycle) getActivity()).isStopped() + 
					" /bnShowFirstAdBanner: " + bnShowFirstAdBanner);
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		        	if (_AbstractResourceTaker.ISDEBUG)
		        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
		        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
		    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
		    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
					}
				} 
				returnView = adBanner;
			} else {
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!(( _InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner != null) { 
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						} else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
				        	if (_AbstractResourceTaker.ISDEBUG)
				        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
				        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
				    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
							} else {
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
				    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
							}
						}
					}
				} else {
					if (adBanner != null) { 
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adBanner.findViewById(R.id.adView); 
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			        	if (_AbstractResourceTaker.ISDEBUG)
			        		Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? 
			        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
			    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, 
			    				ResourceTaker.MTEL_DEFAULT_ADPARAM);
						}
					}
				}
				returnView = adBanner;
			}
			return returnView;
		}
		
		/**
		 * Same shared mega flow as ImageAdaptor.getAdMegaLayout.
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
			View returnView;
			if (!bnShowFirstAdMega) {
				bnShowFirstAdMega = true;
				if (adMega == null) {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adMega.findViewById(R.id.adView); 
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		        	if (_AbstractResourceTaker.ISDEBUG)
		        		Log.d(getClass().getName(), "initalMegaAD: " + (mpADS != null ? 
		        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
		    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						HashMap<String, String> mapADInfo = new HashMap<String, String>();
						mapADInfo.put("ADSETTING", "{\"width\":250,\"height\":250}");
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, 
    						ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					}
				} 
				returnView = adMega;
			} else {
				if (getActivity() instanceof _InterfaceActivityCycle &&
						(( _InterfaceActivityCycle) getActivity()).isStopped()) {
					
				} else {
					if (adMega != null) { 
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adMega.findViewById(R.id.adView); 
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
			        	if (_AbstractResourceTaker.ISDEBUG)
			        		Log.d(getClass().getName(), "initalMegaAD: " + (mpADS != null ? 
			        				mpADS.get("ADSOURCE")+ ": " + mpADS.get("ADPARAM") : "null"));
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), 
			    				mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, 
	    						ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
						}
					}
				}
				returnView = adMega;
			}
			return returnView;
		}
		

		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}

		/**
		 * Redraws the list when a mega ad resizes so its row takes the new height.
		 */
		@Override
		public void onSizeChanged(int w, int h) {
			notifyDataSetChanged();
		} 
	}
	
	/**
	 * Puts the text on the clipboard with the old text API below Honeycomb and as a plain ClipData
	 * from Honeycomb on, using the text as its own label, then shows the response in the custom
	 * centered toast.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyText(String targetText, String response) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(targetText,targetText);
			clipboard.setPrimaryClip(clip);
		}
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
	 * Shows the copy-failed message in the same custom centered toast layout as copyText.
	 */
	public void copyLinkFail() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(
				R.string.share_copyurl_fail));
		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1600);
		toast.setView(layout);
		toast.show();
	}
}
