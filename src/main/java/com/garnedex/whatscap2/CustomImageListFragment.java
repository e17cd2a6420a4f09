/*
 * Fetches a paged photo list from a network taker chosen by list type (hot, new, second creation,
 * favourites, top 50, recommend or search) and shows it either as a list with ad rows mixed in or
 * as a plain grid. onCreate reads the list's filters from the arguments or the saved state.
 * onStart calls initData when no response is held, and initData's callback stores the response and
 * reaches processData through checkCompleted. processData reads the ad settings, sizes the
 * visibility array and installs an adapter on the main thread. Each adapter asks for the next page
 * when its trailing load-more row is drawn and appends the result to the shared photoListResponse,
 * while the position helpers turn adapter rows into photo indexes or ad slots using the ad cycle
 * fields that processData fills.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;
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
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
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

import org.apache.http.conn.HttpHostConnectException;

// ======================================================
//
// Fragment to display a list of photos in a ListView
//
// Interface Name	: _InterfaceImageListFragment
//
// ======================================================
public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	// argument key
	public static final String EXTRA_CUSTOMLAYOUT = "EXTRA_CUSTOMLAYOUT";
	
	// layout type
	String strCurrentLayoutType = "LAYOUTTYPE_LIST";
	
	
	
	// Ads
	boolean bnHaveAD = true;	
	/**
	 * Read only in the two ad photo layouts, where a position already stored in adviewed with a
	 * false value counts another impression only while this is true; set through setIsSelect.
	 */
	boolean bnIsSelect = false;
	/**
	 * When true, processData keeps only the first entry of the ad photo list, so every photo ad
	 * slot shows that same ad.
	 */
	boolean bnListDebug = false;

	// bundle params
	String strCurrentType;			//HOT|NEW|SECONDCREATION|FAV|TOP50|RECOMMEND|SEARCH
	/**
	 * Category id sent in the key beans. It is empty when the bundle lacks it, it is parsed with a
	 * fallback of -1 for the share dialog, and the value "33" makes processData use
	 * SecondCreationImageAdaptor instead of ImageAdaptor.
	 */
	String strCurrentCatId;
	String strCurrentTagId;
	/**
	 * Unlike the other ids this one gets no default, so it can stay null when neither bundle holds
	 * it; getFlurryParameter checks it with TextUtils.isEmpty, which accepts null.
	 */
	String strCurrentTagNatureId;
	/**
	 * Search text used by the search key bean; processData also stores a non-empty value as a
	 * recent search suggestion each time results are shown.
	 */
	String strQuery;			//search
	/**
	 * Supplies the share and bookmark button image URLs that ImageAdaptor rows load; null when the
	 * bundle has no such entry.
	 */
	CategoryCustomLayoutBean customLayout;
	/**
	 * The display names feed only the analytics parameters and are carried unchanged through
	 * reloads; for a tag list strParentName names the tag nature.
	 */
	private String strName = "";
	private String strParentName = "";
	
	// UI
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
	/**
	 * The list inside pullToRefreshView. In list layout it holds ImageAdaptor or
	 * SecondCreationImageAdaptor, possibly wrapped in a HeaderViewListAdapter by the
	 * pull-to-refresh view.
	 */
	ListView listView;
	PullToRefreshListView pullToRefreshView;

	/**
	 * Container for the error title, description and retry button; showErrorMessage shows it and
	 * hideErrorMessage hides it, both through _Handler.
	 */
	View llErrorView;
	
	/**
	 * Used only in grid layout, where processData gives it a GridImageAdapter and hides
	 * pullToRefreshView; list layout does the reverse.
	 */
	GridView gvImagesList;
	View txtGridRemind;
	/**
	 * Layout toggle shown only on the favourites list; its icon shows the layout that a click
	 * switches to.
	 */
	ImageView ivViewType;
	/**
	 * Saved in onCreateView and used by every adapter and ad view builder, so no row can be drawn
	 * before the view has been created.
	 */
	LayoutInflater inflater;

	/**
	 * Scaled button bitmaps shared by all rows, so each custom button image is scaled once. Once
	 * one is set, later downloads for that button are ignored and the cached bitmap is shown
	 * instead.
	 */
	Bitmap bookmarkResizedBitmap;
	Bitmap bookmarkedResizedBitmap;
	Bitmap shareResizedBitmap;
	/**
	 * One flag per adapter row, photo and ad rows alike, true while that row's llMore panel is
	 * open. It is rebuilt larger after each page, keeping the earlier flags by index.
	 */
	boolean[] visibility;
	
	/**
	 * One-element arrays so the inner callbacks can write them. isCalled turns true when the first
	 * response arrives and is never reset in this class, and checkCompleted does nothing until
	 * then; isCalling keeps the value that getData returns.
	 */
	boolean[] isCalling = {false};
	boolean[] isCalled = {false};
	/**
	 * Page number that getKeyBean reads at call time; onCreate and the reloads set it to 1, and
	 * the adapters raise it before each load-more request.
	 */
	int intCurrentPage;
	/**
	 * Items per page taken from the first response of a load.
	 */
	int intPageSize;

	/**
	 * The accumulated list. The first response of a load is kept as the object itself and later
	 * pages append their photos to it; null means nothing has been loaded since the last reset.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * True while the first-page request is in flight, so that onStart does not start a second one.
	 */
	private boolean bnInitLoading = false;

	// Ad variables
	int intADPhotoSize = 0;
	/**
	 * Ad cycle defaults, kept until processData reads the settings. intADPerItem counts the photos
	 * between ads plus the ad row itself, and the three weights split each round of ad rows into
	 * photo ads, mega ads and banners.
	 */
	int intADStartPosition = -1;	
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	int intAdPhotoWeight = 2;	
	int intAdBannerWeight = 1;
	int intAdMegaWeight = 0;

	/**
	 * Row positions whose ad photo impression has already been counted; initData replaces it with
	 * an empty map, so a reload counts them again.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
		
	/**
	 * Photo ads from the ad util, picked in turn by getAdPhotoRealPosition; an empty or null list
	 * turns every photo ad slot into a banner or mega slot.
	 */
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

	/**
	 * Favourite ids as they stood at the last load or update; checkSameFavList compares it with
	 * the ids rat holds now.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();


	/**
	 * Ad settings read in processData; when null the ad fields keep their earlier values.
	 */
	SettingResponse settingResponse;
	
	
	
	

	/**
	 * Save the information
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back when no arguments are present;
		// the active Facebook session is saved into the same bundle.
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA_TYPE", strCurrentType);
		outState.putString("EXTRA_CAT", strCurrentCatId);
		outState.putString("EXTRA_TAG", strCurrentTagId);
		outState.putString("EXTRA_SEARCH", strQuery);
	    outState.putString("EXTRA_TAGNATUREID", strCurrentTagNatureId);
	    outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
	    outState.putString("EXTRA_TITLENAME", strName);
	    outState.putString("EXTRA_PARENTTITLENAME", strParentName);
	    outState.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
	    Session session = Session.getActiveSession();
	    Session.saveSession(session, outState);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreate");
		
		// Retain instance to avoid variables lost
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
	
		// when 1st create, use data from arguments
		if (getArguments() != null) {
			// Arguments win over the saved state, so when both exist the saved values are ignored.
			// Missing values default to TYPE_HOT, empty ids and the list layout; the type must
			// come from one of the two bundles, because the checks below call equals on it.
			Bundle arg = getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"),"");
			strCurrentTagId = CommonUtil.checkStringNull(arg.getString("EXTRA_TAG"),"");
			strQuery = CommonUtil.checkStringNull(arg.getString("EXTRA_SEARCH"), "");
			strCurrentTagNatureId = arg.getString("EXTRA_TAGNATUREID");
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			// The cast only runs when the key is present; otherwise customLayout stays null.
			customLayout = (arg.getSerializable(EXTRA_CUSTOMLAYOUT) != null) ? (CategoryCustomLayoutBean) arg.getSerializable(EXTRA_CUSTOMLAYOUT) : null;	
			this.strName = arg.getString("EXTRA_TITLENAME");
			this.strParentName = arg.getString("EXTRA_PARENTTITLENAME");
		}
		// when rotation or so, get from saveInstanceState Bundle
		else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_CAT"),"");	
			strCurrentTagId = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_TAG"),"");		
			strQuery =  CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_SEARCH"), "");		
			strCurrentTagNatureId = savedInstanceState.getString("EXTRA_TAGNATUREID");
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");			
			customLayout = (savedInstanceState.getSerializable(EXTRA_CUSTOMLAYOUT)!=null) ? (CategoryCustomLayoutBean) savedInstanceState.getSerializable(EXTRA_CUSTOMLAYOUT) : null;		
			strName = savedInstanceState.getString("EXTRA_TITLENAME");
			this.strParentName =  savedInstanceState.getString("EXTRA_PARENTTITLENAME");
		}
		
		// If Fav image list, no Ads displayed.
		if (strCurrentType.equals("TYPE_FAV"))
			bnHaveAD = false;
		
		
		// Only search and top-50 lists log an analytics event on creation; the other types log
		// when they are pulled to refresh or when more items load.
		if (strCurrentType.equals("TYPE_SEARCH")) {
			// Log Event for Flurry		
			logFlurry(false);		
		} else if (strCurrentType.equals("TYPE_TOP50")){
			// Log Event for Flurry		
			logFlurry(false);
		}
		
		
		// Each new instance starts at page 1. With the instance retained, onCreate does not run
		// again when the activity is re-created, so a loaded page count survives rotation.
		intCurrentPage = 1;
	}

	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onActivityCreated");     
		
		super.onActivityCreated(savedInstanceState);
	}

	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Size of the green_button drawable, measured on the first custom button download and reused
	 * to scale every later custom button image; -1 until then.
	 */
	int resShareButton_w = -1;
	int resShareButton_h = -1;
	/**
	 * Set by the first banner row request of the fragment; from then on banner requests refresh
	 * the shared view instead of returning it untouched.
	 */
	private boolean bnShowFirstAdBanner = false;
	/**
	 * Single banner view shared by every banner row of both list adapters; onCreateView may
	 * already have inflated it for some ad sources.
	 */
	private View adBanner = null;
	/**
	 * Same first-request flag and shared view as the banner fields, for the mega ad rows.
	 */
	private boolean bnShowFirstAdMega = false;
	private View adMega = null;

	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater 	layoutInflater, 
			                 ViewGroup 			container, 
			                 Bundle 			savedInstanceState){

		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreateView");  

		// Getting inflater early, in order to inflate advert
		CustomImageListFragment.this.inflater = layoutInflater;
			

		// The root layout holds both the pull-to-refresh list and the grid; processData makes one
		// visible and hides the other.
		View view = inflater.inflate(R.layout.fragment_imagelist, container, false);
		
		pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		// A pull posts the reload to _Handler and reloads the current filters from page 1, which
		// also logs an analytics event through pullDownToReload.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						pullDownToReload(strCurrentTagId,strCurrentCatId,strCurrentTagNatureId,strName,strParentName);
					}
				});
				
			}
		});
		
	    gvImagesList = (GridView) view.findViewById(R.id.gvImagesList);
	    ivViewType = (ImageView) view.findViewById(R.id.ivViewType);
	    
	    txtGridRemind = view.findViewById(R.id.txtGridRemind);
	    llErrorView = view.findViewById(R.id.llErrorView);
	    txtErrorTitle = (TextView)view.findViewById(R.id.txtErrorTitle);
	    txtErrorDesc = (TextView)view.findViewById(R.id.txtErrorDesc);
	    btnErrorRetry = (Button)view.findViewById(R.id.btnErrorRetry);
	    
	    
	    /*
	     *  Advert Initializers
	     */
	    ADSourceTaker adsTaker = rat.getADSourceTaker();	
	    // The current source map carries ADSOURCE, ADPARAM and ADSETTING entries and may be null.
	    Map<String,String> mpADS = (Map<String,String>) adsTaker.getCurrentData();
	    
	    if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));	
	    
	    // For these three sources the banner row view is inflated here and kept in adBanner, so
	    // getAdBannerLayout reuses it instead of inflating its own.
	    if (mpADS != null && 
	    	("DOUBLECLICK".equals(mpADS.get("ADSOURCE")) ||
	    	 "ADMOB".equals(mpADS.get("ADSOURCE")) ||
	    	 "ADMOBMED".equals(mpADS.get("ADSOURCE")) )) {
	    	adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
	    	ADView adView = (ADView)adBanner.findViewById(R.id.adView);
	    	adView.setBannerInList(true);
	    	
	    	// Interface between the ad taker and the ad view
	    	adView.setADTaker(rat.getADTaker());
	    	
	    	if (mpADS != null)
	    		adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
	    	else
	    		adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
	    }
	    
	    if (customLayout != null) {}

		return view;
	}

	/**
	 * Posted to _Handler so that network callbacks can call it. Each part is hidden when its text
	 * is empty, and the button also needs a listener before it is shown; the container is shown in
	 * every case.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
		_Handler.post(new Runnable () {
			public void run() {
				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				}
				else
					txtErrorTitle.setVisibility(View.GONE);
				
				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				}
				else
					txtErrorDesc.setVisibility(View.GONE);				
				
				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);	
				}
				else
					btnErrorRetry.setVisibility(View.GONE);
				
				llErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Posted to _Handler like showErrorMessage, so a hide followed by a show run in the order they
	 * were called.
	 */
	public void hideErrorMessage() {
		_Handler.post(new Runnable () {
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// When a response is held but neither view has an adapter, as when a retained instance
		// gets a new view, checkCompleted redraws from the held data without fetching again.
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStart");
		
		// With the instance retained, photoListResponse survives re-creation, so data is fetched
		// only while no response is held and the first page is not still loading.
		if (photoListResponse == null && !bnInitLoading)
			initData();
		else if (photoListResponse != null && listView.getAdapter() == null
				&& gvImagesList.getAdapter() == null)
			checkCompleted();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onResume");
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStop");
		super.onStop();
	}
	
	public void onPause(){
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPause");
		super.onPause();		
	}
	
	/**
	 * TYPE_NEW and TYPE_SECONDCREATION share the new-list taker, and any type not named here,
	 * TYPE_SEARCH included, falls through to the search taker.
	 */
	private _AbstractHTTPKeyTaker getTaker(String strType) {
		return (strType.equals("TYPE_HOT") ? 
				rat.getPhotoHotListTaker() : 
				
				strType.equals("TYPE_NEW") ? 
				rat.getPhotoNewListTaker() : strType.equals("TYPE_SECONDCREATION") ? rat.getPhotoNewListTaker() :
				
				strType.equals("TYPE_FAV") ? 
				rat.getPhotoFavListTaker() : 
				
				strType.equals("TYPE_TOP50") ? 
				rat.getTop50PhotoTaker() : 
				
				strType.equals("TYPE_RECOMMEND") ? 
				rat.getPhotoRecommendTaker() : 
				
				rat.getPhotoSearchTaker());		
	}
	
	/**
	 * Hot, new and second-creation lists filter by category, tag and tag nature; favourites also
	 * send the stored favourite ids; top 50 and recommend send empty filters; everything else
	 * searches with strQuery. Each bean copies intCurrentPage as it is when called, so callers
	 * must set the page first.
	 */
	private PhotoKeyBean getKeyBean(String strType) {
		return (strType.equals("TYPE_HOT") ? 
				new PhotoKeyBean(this.strCurrentCatId, this.strCurrentTagId, this.strCurrentTagNatureId, this.intCurrentPage) : 
				
				strType.equals("TYPE_NEW") ? 
				new PhotoKeyBean(this.strCurrentCatId, this.strCurrentTagId, this.strCurrentTagNatureId, this.intCurrentPage)
				: strType.equals("TYPE_SECONDCREATION") ? 
				new PhotoKeyBean(this.strCurrentCatId, this.strCurrentTagId, this.strCurrentTagNatureId, this.intCurrentPage)
				: strType.equals("TYPE_FAV") ? 
				new PhotoFavKeyBean (this.strCurrentCatId, this.strCurrentTagId, this.strCurrentTagNatureId, rat.getFavPhotoId(), this.intCurrentPage) : 
				strType.equals("TYPE_TOP50") ? 
				new PhotoSearchKeyBean ("", "", "", this.intCurrentPage) : strType.equals("TYPE_RECOMMEND") ? 
				new PhotoSearchKeyBean ("", "", "", this.intCurrentPage) :				
				new PhotoSearchKeyBean (this.strCurrentCatId, this.strCurrentTagId, this.strQuery, this.intCurrentPage));
	}
	
	// For Log event to Flurry
	private Map<String,String> getFlurryParameter(boolean isLoadMore) {
		// Search lists record only the keywords, top 50 records nothing and recommend records only
		// the load-more flag. For the other lists a category id wins over a tag id, which wins
		// over a tag nature id; category "all", a blank strName or no ids at all each give
		// Category Name "All".
		Map<String, String> parameter = new HashMap<String, String>();
		
		
		if (strCurrentType.equals("TYPE_SEARCH")) {
			parameter.put("Search keywords", strQuery);
		} else if (strCurrentType.equals("TYPE_TOP50")) {
			
		} else if (strCurrentType.equals("TYPE_RECOMMEND")) {
			parameter.put("Is Load More", isLoadMore ? "Y" : "N");			
		} else {
			if (TextUtils.isEmpty(strCurrentCatId) && TextUtils.isEmpty(this.strCurrentTagId) && TextUtils.isEmpty(strCurrentTagNatureId)) {
				parameter.put("Category Name", "All");
			} else if (!TextUtils.isEmpty(strCurrentCatId)) {
				if ("all".equals(strCurrentCatId) || TextUtils.isEmpty(strName))
					parameter.put("Category Name", "All");
				else
					parameter.put("Category Name", strName);				
			} else if (!TextUtils.isEmpty(strCurrentTagId)) {
				// For a tag list strParentName names the tag nature, with "General" put in when it
				// is empty.
				parameter.put("Tag Name", strName);
				if (!TextUtils.isEmpty(strParentName))
					parameter.put("Tag Nature Name", strParentName);
				else
					parameter.put("Tag Nature Name", "General");
			} else if (!TextUtils.isEmpty(strCurrentTagNatureId)) {
				parameter.put("Tag Name", "All");
				parameter.put("Tag Nature Name", strName);
			}
			parameter.put("Is Load More", isLoadMore ? "Y" : "N");
		}
		
		return parameter;
	}
	
	/**
	 * The event name comes from the list type and from which name key getFlurryParameter set;
	 * top-50 events are logged without any parameters.
	 */
	private void logFlurry(boolean isLoadMore) {
		
		Map<String, String> parameter = getFlurryParameter(isLoadMore);
		String strTargetEvent = "";
		
		
		
		
		//SEARCH
		if (strCurrentType.equals("TYPE_SEARCH")) {
			strTargetEvent = "Search Image";
		}
		else if (strCurrentType.equals("TYPE_TOP50")){
			strTargetEvent = "Top 50 Image List";
		} else {
			// Category Name is set for every other list whose ids are all empty or whose category
			// id is set, and Tag Name for tag and tag nature lists; recommend lists set neither
			// key and reach the last branch.
			if (parameter.get("Category Name") != null) {
				//CAT
				if (strCurrentType.equals("TYPE_HOT")) {
					strTargetEvent = "Load Hot Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_NEW")) {
					strTargetEvent = "Load Latest Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_FAV")) {
					strTargetEvent = "Load Bookmarked Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_RECOMMEND")) {
					strTargetEvent = "Load Recommend Photo List";
				}
			}
			else if (parameter.get("Tag Name") != null) {
				//TAG
				if (strCurrentType.equals("TYPE_HOT")) {
					strTargetEvent = "Load Hot Image List By Tag";
				}
				else if (strCurrentType.equals("TYPE_NEW")) {
					strTargetEvent = "Load Latest Image List By Tag";
				}
				else if (strCurrentType.equals("TYPE_FAV")) {
					strTargetEvent = "Load Bookmarked Image List By Tag";
				}
				else if (strCurrentType.equals("TYPE_RECOMMEND")) {
					strTargetEvent = "Load Recommend Photo List";
				}			
			}
			else {
				//HOME
				if (strCurrentType.equals("TYPE_HOT")) {
					strTargetEvent = "Load Hot Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_NEW")) {
					strTargetEvent = "Load Latest Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_FAV")) {
					strTargetEvent = "Load Bookmarked Image List By Category";
				}
				else if (strCurrentType.equals("TYPE_RECOMMEND")) {
					strTargetEvent = "Load Recommend Photo List";
				}					
			}
		}
		
		
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Flurry log: " + strTargetEvent + "/" + parameter);
		
		if (strCurrentType.equals("TYPE_TOP50")) {
			FlurryAgent.logEvent(strTargetEvent);
		}
		else {
			FlurryAgent.logEvent(strTargetEvent, parameter);		
		}
	}

	/**
	 * Starts a fresh first-page load. It refreshes the favourite snapshot, clears the impression
	 * records, shows the loading dialog and sets bnInitLoading before the request, so that onStart
	 * cannot start a second one; results arrive through the callback below.
	 */
	public void initData() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), strCurrentType + "-initData");
		ltPhotoIds = rat.getFavPhotoId();
		adviewed = new HashMap<Integer, Boolean>();
		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
		PhotoKeyBean keyBean = getKeyBean(strCurrentType);
		hideErrorMessage();
		getFlurryParameter(false);
		showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
		bnInitLoading = true;
		// getData's return value is kept in isCalling; the callback below runs when the request
		// completes, not before this method returns.
		isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {


			@Override
			public void recivedData(PhotoListResponse response) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), strCurrentType
							+ " got photolist: "
							+ (response == null ? "null" : response.photoList.size()));
				// A null response is handled as a failure without an exception, so the
				// unknown-error message and a retry button are shown.
				if (response == null) {
					onFail(null);
					return;
				}
				// The first response becomes the held list and sets intPageSize; if a response is
				// already held, only its photos are appended to it.
				if (photoListResponse == null) {
					photoListResponse = response;
					intPageSize = photoListResponse.itemperpage;
				} else {
					photoListResponse.photoList.addAll(response.photoList);
				}
				// isCalled must be set before checkCompleted, which ignores every call until a
				// first response has arrived.
				isCalled[0] = true;
				bnInitLoading = false;

				checkCompleted();

			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), keyTaker.getClass().getName()
							+ " get imagelist fail", ex);
				bnInitLoading = false;
				// Returns before any getResources call when the fragment has lost its activity,
				// because the message lookup needs an attached fragment.
				if (_self.getActivity() == null)
					return;
				String strMessage = getResources().getString(R.string.error_unknown);
				// The first matching exception type picks the message text; anything unmatched,
				// including a null exception, keeps the unknown-error text.
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(
							R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				dismissLoading();
				showErrorMessage("", strMessage,
						getResources().getString(R.string.btnRetry),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Retry goes through pullDownToReload with the current filters, so
								// it resets paging and logs an event just like a pull.
								pullDownToReload(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
							}
						});
			}
		});
	}

	/**
	 * Gate so that processData runs only once a first response exists; onStart can reach this
	 * before that.
	 */
	private void checkCompleted() {
		if (isCalled[0]) {

			processData();
		}
	}

	/**
	 * Returns at once when detached; otherwise all view work is posted to _Handler. It rebuilds
	 * the adapter from photoListResponse without fetching, which is why the layout toggle can
	 * simply call it again.
	 */
	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), strCurrentType + "-processData");
		if (_self.isDetached() || _self.getActivity() == null) {
			return;
		}
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				// Call completed, init view here.
				settingResponse = rat.getADUtil().getSetting();
				adPhotoList = rat.getADUtil().getAdPhotoBeanList();
				if (bnListDebug) {
					List<AdPhotoBean> tempADList = new ArrayList<AdPhotoBean>();
					tempADList.add(adPhotoList.get(0));
					adPhotoList = tempADList;
				}
				// Without settings, the ad fields keep their defaults or the values from an
				// earlier run.
				if (settingResponse != null) {
					intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
					intADStartPosition = settingResponse.startadposition;
					// One more than adperitems because each cycle holds that many photos plus the
					// ad row: adperitems 4 gives 5, so with a start of 3 the ad rows are 3, 8 and
					// 13.
					intADPerItem = settingResponse.adperitems + 1;
					intTimeToRotate = settingResponse.timestorotate;
					// With no ad photos the photo weight drops to 0, so every ad slot becomes a
					// banner or a mega slot.
					intAdPhotoWeight = intADPhotoSize > 0 ? settingResponse.selfadphotocount : 0;
					intAdBannerWeight = settingResponse.adbannercount;
					intAdMegaWeight = settingResponse.admegacount != null ? settingResponse.admegacount:0;
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "AD setting: intADPhotoSize: " + intADPhotoSize + " /intADStartPosition: " + intADStartPosition
								+ " /intADPerItem: " + intADPerItem + " /intTimeToRotate: " + intTimeToRotate + " /intAdPhotoWeight: " + intAdPhotoWeight + " /intAdBannerWeight: " + intAdBannerWeight+ "/intAdMegaWeight: " + intAdMegaWeight);
				}
				// Grid cells hold only photos, so the grid's flag count is the plain photo count.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				if (strCurrentLayoutType.equals("LAYOUTTYPE_GRID")) {
					reallistsize = photoListResponse.photoList.size();
				}
				// The first run allocates all-false flags; later runs copy over the old flags that
				// still fit, so open panels stay open after a redraw.
				if (visibility == null)
					visibility = new boolean[reallistsize];
				else {
					boolean[] temp = visibility;
					visibility = new boolean[reallistsize];
					for (int i = 0; i < temp.length; i++) {
						if (i < reallistsize)
							visibility[i] = temp[i];
					}
				}
				// The toggle switches strCurrentLayoutType, swaps the icon and reruns processData,
				// which rebuilds the adapter from the held photos. The new adapter's page counter
				// starts from intCurrentPage, so paging continues from the last loaded page.
				if (strCurrentType.equals("TYPE_FAV")) {
					ivViewType.setVisibility(View.VISIBLE);
					ivViewType.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
							if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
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


				pullToRefreshView.onRefreshComplete();
				// Both views lose their adapters before one is set again, so only the visible view
				// keeps an adapter; onStart treats two missing adapters as a view that needs
				// redrawing.
				listView.setAdapter(null);
				gvImagesList.setAdapter(null);
				if (photoListResponse != null && photoListResponse.photoList.size() > 0) {

					// A non-empty search text is saved to the recent suggestions provider each
					// time its results are shown.
					if (!TextUtils.isEmpty(strQuery)) {
						SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
								getActivity(), "com.garnedex.whatscap2.service.MySuggestionProvider",
								3);
						suggestions.saveRecentQuery(strQuery, null);
					}
					if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
						pullToRefreshView.setVisibility(View.VISIBLE);
						gvImagesList.setVisibility(View.GONE);
						txtGridRemind.setVisibility(View.GONE);
						pullToRefreshView.onRefreshComplete();

						// Category "33" uses SecondCreationImageAdaptor and every other list
						// layout uses ImageAdaptor; the grid adapter also handles its own item
						// clicks.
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
						GridImageAdapter adapter = new GridImageAdapter();
						gvImagesList.setAdapter(adapter);
						gvImagesList.setOnItemClickListener(adapter);
					}
					dismissLoading();
				} else {
					// With no photos no adapter is set, and the message depends on the list type:
					// the favourites text for favourites, the search text for all others.
					dismissLoading();
					listView.setAdapter(null);
					if (strCurrentType.equals("TYPE_FAV")) {
						showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
					} else {
						showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
					}
				}
			}
		});
	}

	/**
	 * True when the favourite ids saved at the last load still match the ones rat holds now, as
	 * judged by rat.checkPhotoIdListIsSame.
	 */
	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);
		return result;

	}

	@Override
	public void dataSetUpdate() {
		// Runs on _Handler. When the favourites changed the snapshot is updated; a favourites list
		// reloads fully because its contents changed, while other lists only redraw so their
		// bookmark buttons show the new state.
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "dataSetUpdate");
				if (!checkSameFavList()) {
					ltPhotoIds = rat.getFavPhotoId();
					if (strCurrentType.equals("TYPE_FAV")) {
						reloadFromActivity(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
					} else {
						if (listView == null ||
								listView.getAdapter() == null)
							return;
						// The pull-to-refresh list can wrap the adapter in a
						// HeaderViewListAdapter, so the inner BaseAdapter is unwrapped before it
						// is notified.
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							BaseAdapter adapter = ((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
							if (adapter != null)
								adapter.notifyDataSetChanged();
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");

						} else {
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							if (_AbstractResourceTaker.ISDEBUG)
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
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "scrollToTop");
		// Posted to the same handler as the adapter work, so it runs after anything posted before
		// it; only the list scrolls, not the grid.
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}


	/**
	 * Stored for the impression check in the ad photo layouts.
	 */
	public void setIsSelect(boolean isSelect) {
		this.bnIsSelect = isSelect;
	}

	/**
	 * Does the same as reloadFromActivity, but sets the new filters first so that the analytics
	 * event describes the list being loaded.
	 */
	private void pullDownToReload(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
		if (_AbstractResourceTaker.ISDEBUG)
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

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "reloadFromActivity");
		strCurrentTagNatureId = strtagNatureId;
		strCurrentCatId = strCatId;
		strCurrentTagId = strTagId;

		this.strName = strName;
		this.strParentName = strParentName;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "reload strCurrentTagNatureId: " + strCurrentTagNatureId + " strCurrentCat: " + strCurrentCatId + " strTagId: "
					+ strTagId + "/strParentName: " + strParentName + "/ strName: " + strName);

		// Resets paging and the held list so initData starts over. Clearing photoListResponse
		// matters because initData's callback appends to a held response instead of replacing it,
		// and clearing visibility lets processData allocate fresh flags.
		if (listView != null) listView.setAdapter(null);
		if (gvImagesList != null) gvImagesList.setAdapter(null);
		intCurrentPage = 1;
		photoListResponse = null;
		visibility = null;
		initData();

	}

	/**
	 * The message resource holds ==APPNAME==, which is replaced with the given name; the dialog
	 * has a single confirm button that dismisses it.
	 */
	private void showNotInstallAlert(final String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = adb.create();
		dialog.show();
	}

	/**
	 * A row at or after start is an ad when (position - start) is a multiple of intADPerItem. With start 3 and
	 * adperitems 4 (intADPerItem 5), rows 3, 8 and 13 are ads.
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		// Ads appear only when this list shows ads, at least one weight is positive and the cycle
		// length is positive; favourites lists set bnHaveAD to false in onCreate.
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			// With a negative start, for example -1 and cycle 5, (position + 1) % 5 is 0 at rows
			// 4, 9 and 14, the same slots getRealListSize counts after moving the start forward
			// one cycle.
			int mod = (position - intADStartPosition) % intADPerItem;
			if (mod == 0 && position >= intADStartPosition)
				isADView = true;
			else
				isADView = false;
		}
		return isADView;
	}

	/**
	 * Photo count plus inserted ad rows, counting the first ad plus one more per further intADPerItem - 1 photos.
	 * Example: 10 photos, start 3, intADPerItem 5 gives 10 + (6 / 4) + 1 = 12. A negative start is
	 * moved one cycle forward, so -1 becomes 4. Too few photos to reach the first ad slot means no
	 * ads.
	 */
	private int getRealListSize(int intPhotoSize) {

		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
			if (intPhotoSize > 0) {
				int startPosition = intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem;
				if (intPhotoSize >= startPosition + 1) {
					// Both operands are ints, so the division truncates before Math.floor;
					// Math.max keeps the divisor at least 1 when intADPerItem is 1.
					intPhotoSize = intPhotoSize + (int) Math.floor((intPhotoSize - startPosition - 1) / Math.max(intADPerItem - 1, 1)) + 1;
				}
			} else {
				intPhotoSize = 0;
			}
		}
		return intPhotoSize;
	}

	private int getPhotoRealPosition(int position) {
		// Subtracts the ad rows above the position. With start 3 and cycle 5, row 4 gives 4 - 0 -
		// 1 = 3 and row 9 gives 9 - 1 - 1 = 7, because rows 3 and 8 are ads; rows before the start
		// keep their index. With start -1, row 5 gives 5 - 1 = 4.
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {

			int startPosition = intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem;
			if (intADStartPosition < 0)
				position = (int) (position -
						Math.floor((position - intADStartPosition) / intADPerItem)
				);
			else
			if (position < intADStartPosition)
				position = position;
			else
			position = (int) (position -
							Math.floor((position - intADStartPosition) / intADPerItem)
			) - 1;
		}
		return position;
	}

	private int getAdPhotoPosition(int position) {
		// Index of an ad row among all ad rows: start 3 and cycle 5 map rows 3, 8 and 13 to 0, 1
		// and 2, and start -1 maps rows 4 and 9 to 0 and 1 after subtracting one.
		int intphotoposition = intADStartPosition < 0 ? (position - intADStartPosition) / intADPerItem - 1 : (position - intADStartPosition) / intADPerItem ;
		return intphotoposition;
	}

	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		// Ad slots repeat in rounds the size of the three weights added together; the first
		// intAdPhotoWeight slots of each round are photo ads.
		int total = (intAdBannerWeight + intAdPhotoWeight+intAdMegaWeight);
		int remain = adphotoposition % total;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck remain: " + remain + "/ intAdPhotoWeight: " + intAdPhotoWeight+ "/ intAdMegaWeight: " + intAdMegaWeight + "/ adphotosize: " + adphotosize);
		int realposition = -1;
		if (remain < intAdPhotoWeight) {
			if (adphotosize > 0) {
				// Example with photo weight 2, banner 1, mega 0 and two ad photos: ad index 4 has
				// remain 1 and round 1, leaving 4 - 1 = 3 earlier photo slots, so it shows ad
				// photo 3 % 2 = 1. Banner and mega slots, and photo slots with no ad photos,
				// return -1.
				int ad_page = adphotoposition / total;
				// position among photo ads only, skipping banner and mega slots of earlier rounds
				int total_withoutbanner = adphotoposition - intAdBannerWeight * ad_page- intAdMegaWeight * ad_page;
				realposition = total_withoutbanner % adphotosize;
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + " ad_page: " + ad_page + "/total_withoutbanner: " + total_withoutbanner + "/realposition: " + realposition);
			}
		}
		return realposition;
	}


	private boolean isBannerAD(int adphotoposition, int adphotosize) {
		int intSubWeightSum = (intAdPhotoWeight + intAdBannerWeight + intAdMegaWeight);
		// After the photo slots of a round, the first intAdMegaWeight slots are mega ads and the
		// rest are banners. With photo 2, mega 1 and banner 1, ad index 2 gives remain 0 and a
		// mega ad, while index 3 gives 1 and a banner.
		int remain = adphotoposition % intSubWeightSum - (intAdPhotoWeight);
		boolean bnResult = remain >= intAdMegaWeight;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "adcheck isBannerAD remain: " + remain
					+ "/ intAdPhotoWeight: " + intAdPhotoWeight + "/ intAdMegaWeight: "
					+ intAdMegaWeight + "/ adphotosize: " + adphotosize + "/ isBanner: "
					+ bnResult);
		return bnResult;
	}

	private void openAdUrl(String url) {
		if (null != url) url = url.trim();
		if (rat.ISDEBUG)
			Log.d(this.getClass().getName(), "openAdUrl: url: " + url +
					" //in whatscap scheme: " + (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));

		// App-scheme links are parsed into type, id and name and passed to the activity when it
		// implements _InterfaceAdToSection, and nothing happens otherwise. Other links open
		// through the intent rat builds, or in CommonWebActivity when rat builds none; a missing
		// handler for the built intent is ignored.
		if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {// url in whatscap scheme
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (rat.ISDEBUG)
				Log.d(this.getClass().getName(), "openAdUrl for whatscap://: " + ((mpValue != null) ? (mpValue.get(URLScheme2TargetUtil.TYPE) + "/" + mpValue.get(URLScheme2TargetUtil.ID)) : "null"));
			if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {//是否在whatcap 任务范围内的url
				((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
			}
		} else {//not in whatscap (fb, youtube, instagram...)
			Intent intent = rat.getIntentOpenURL(getActivity(), url);
			if (intent != null) {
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


	// copy 文字
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyText(String targetText, String response) {

		// Before Honeycomb the text clipboard API is used; later versions store a ClipData whose
		// label is the copied text itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard =
					(ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard =
					(android.content.ClipboardManager) getActivity().getSystemService(
							Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(clip);
		}
		// The toast uses the custom_toast layout centred vertically and shows the given response
		// text, not the text that was copied.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout =
				inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity()
						.findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	// 讀取失敗
	public void copyLinkFail() {
		// Same toast layout as copyText, showing the fixed copy-failure message.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout =
				inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity()
						.findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.share_copyurl_fail));

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1600);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Grid of photos with no ad cells and a trailing load-more cell; tapping a photo offers share
	 * or un-bookmark. Its fields read photoListResponse when the adapter is built, so processData
	 * creates it only once a non-empty response exists.
	 */
	public class GridImageAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private View lastView = null;
		/**
		 * More pages are expected when the count reaches the page size: count 20 with 20 per page
		 * gives true, 15 gives false, and a page size of 0 gives false.
		 */
		private boolean bnHaveMore =
				photoListResponse.count >= photoListResponse.itemperpage &&
						photoListResponse.itemperpage > 0;
		private boolean bnCalling = false;
		/**
		 * Local page counter that starts from the fragment's page when the adapter is built.
		 */
		private int intPage = intCurrentPage;
		private View adLayout = null;

		@Override
		public int getCount() {
			// Photo count plus one cell for load-more while more pages are expected.
			if (photoListResponse != null && photoListResponse.photoList != null)
				return photoListResponse.photoList.size() + (bnHaveMore ? 1 : 0);
			else
				return 0;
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
		public View getView(int position, View view, ViewGroup parent) {
			View convertView = null;
			// Drawing the last cell starts the next page request; bnCalling stops a second request
			// while the cell is redrawn before the answer arrives.
			if (position==getCount()-1 && bnHaveMore) {
				if (lastView == null) lastView =
						inflater.inflate(R.layout.listitem_loadmore, null);
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					// intCurrentPage must be set before getKeyBean, which reads it; from page 1
					// this asks for page 2.
					intCurrentPage = ++intPage;
					_AbstractHTTPKeyTaker taker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					taker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

						@Override
						public void recivedData(final PhotoListResponse response) {
							_Handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										if (response != null) {
											// Whether more pages follow is judged from this page
											// alone, by the same rule as the starting value.
											bnHaveMore = (response.count >= response.itemperpage &&
													response.itemperpage > 0);
											if (_AbstractResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(), "get more item: " +
														"bnHaveMore: " + bnHaveMore);
											if (response.count > 0 && response.photoList.size() > 0) {
												photoListResponse.photoList.addAll(response.photoList);
												photoListResponse.page = response.page;
												// After each page, itemperpage becomes page times
												// page size and count grows by the page's count:
												// page 2 of 20 gives itemperpage 40 and count 40.
												photoListResponse.itemperpage = response.page * response.itemperpage;
												photoListResponse.count += response.count;

												photoListResponse.dtLastItemDate =
														response.dtLastItemDate;

												// The row flags are reallocated for the new size
												// from getRealListSize and the old ones are copied
												// across by index.
												boolean[] temp = CustomImageListFragment.this.visibility;
												int reallistsize =
														getRealListSize(photoListResponse.photoList.size());
												CustomImageListFragment.this.visibility =
														new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													CustomImageListFragment.this.visibility[i] = temp[i];
												}


												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass().getName(),
															"get more item: photoListResponse.count: " +
																	photoListResponse.count);
												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass().getName(),
															"get more item: photoListResponse.page: " +
																	photoListResponse.page);
											}
										} else {
											bnHaveMore = false;
										}
										// Redraws before clearing bnCalling; any exception while
										// merging ends paging for this adapter.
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
									// A failed page ends paging for this adapter, and the redraw
									// drops the load-more cell because getCount no longer adds it.
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}
					});
				}
				convertView = lastView;
			} else {
				// reuse the recycled view only if it is an image item
				if (view == null)
					convertView = null;
				else if (view.findViewById(R.id.ivCaptureImage) == null)
					convertView = null;
				else
					convertView = view;

				ViewHolder holder;
				// New cells use the griditem_image layout and keep their views in a holder tag, so
				// reused cells skip the lookups.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView =
							inflater.inflate(R.layout.griditem_image, parent, false);

					holder.ivCaptureImage =
							(ImageView) convertView.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar =
							(ProgressBar) convertView.findViewById(R.id.progress);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Grid cells map one to one onto photos, so the position indexes the photo list
				// directly.
				final PhotoBean photoBean =
						photoListResponse.photoList.get(position);

				String imgurl;

				imgurl = photoBean.imageHDUri;

				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "imgurl: " + imgurl);

				// AQuery loads the HD image with memory caching off and file caching on, showing
				// the cell's progress bar while it loads.
				AQuery aqLoadImage = new AQuery(convertView);
				aqLoadImage.id(holder.ivCaptureImage)
						.progress(holder.ivProgressBar).image(imgurl,
						false, true, 0, -1);
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			// The position indexes photoListResponse directly because the grid holds no ad cells.
			PhotoBean photoBean = photoListResponse.photoList.get(position);
			final PhotoBean fphoto = photoBean;
			final AQuery aqLoadImage = new AQuery(view);
			final String imgurl = photoBean.imageHDUri;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String[] items = {
					getResources().getString(R.string.share),
					getResources().getString(R.string.unbookmark)};
			builder.setItems(items, new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						String s;
					 // The extension is the URL's text from its last dot, or .jpg when there is
					 // none: photo 42 from an URL ending "a.png" gives 42.png and a watermark
					 // target tm_wk_42.png in the AQuery temp folder.
					 if (imgurl.lastIndexOf('.')>-1) {
						 s=imgurl.substring(imgurl.lastIndexOf('.'));
					 }else{
						 s=".jpg";
					 }
						File tempFile = aqLoadImage.makeSharedFile(imgurl, fphoto.photoid + s);
						File tempFolder = AQUtility.getTempDir();
						File tempDesFileWaterMark = new File(tempFolder, "tm_wk_" + fphoto.photoid + s);
						// Share targets for ShareAlertDialogBuilder: app package names followed by
						// the SHARETO_FB_COPYURL, SHARETO_COPYURL and NO_TARGET_PACKAGE entries,
						// which are not package names.
						String[] packageNameList = {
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
						// Ids that are empty or not numeric are passed as -1.
						ShareAlertDialogBuilder shareADB= new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark, Long.valueOf(fphoto.photoid), CommonUtil.parseInt(strCurrentCatId,-1),
						CommonUtil.parseInt( strCurrentTagId,-1), CommonUtil.parseInt(strCurrentTagNatureId,-1));
						shareADB.setTitle(getResources().getString(R.string.share));
						shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
						AlertDialog shareAD=shareADB.create();
						shareAD.show();
					} else {
						// Un-bookmarking only acts on a photo that is still a favourite; after a
						// successful delete the first photo with that id is removed from the list
						// and the grid is redrawn.
						List<Long> favPhotoIds = rat.getFavPhotoId();
						if (favPhotoIds.contains(new Long(fphoto.photoid))) {
							FlurryAgent.logEvent("Action - Un-bookmark Image");
							if (rat.delFavPhoto(fphoto)) {
								int indexDel = -1;
								for (int i = 0; i < photoListResponse.photoList.size(); i++) {
									PhotoBean b = photoListResponse.photoList.get(i);
									if (b.photoid == fphoto.photoid) {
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
	 * List adapter that mixes photo rows with ad rows placed by isADView, and picks a photo ad,
	 * banner or mega ad for each ad row; it redraws when an ad view reports a new size. Like the
	 * grid it reads photoListResponse when built.
	 */
	private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {

		private View lastView = null;
		/**
		 * Top-50 lists never page, so they start without a load-more row.
		 */
		private boolean bnHaveMore =
				photoListResponse.count >= photoListResponse.itemperpage &&
						photoListResponse.itemperpage > 0 &&
						!strCurrentType.equals("TYPE_TOP50");
		private boolean bnCalling = false;
		private int intPage = intCurrentPage;
		private SparseArray<View> adBannerList = new SparseArray<View>();

		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}

		@Override
		public int getCount() {
			if (photoListResponse != null && photoListResponse.photoList != null) {
				// Photo rows plus ad rows plus one load-more row: 10 photos with start 3 and cycle
				// 5 give 12 + 1 = 13 rows.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				return reallistsize + (bnHaveMore ? 1 : 0);
			} else
				return 0;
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

			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "getView");
			// Same paging flow as the grid adapter, plus an analytics event for each load-more
			// request.
			if (position == getCount() - 1 && bnHaveMore) {
					if (lastView == null)
						lastView =
							inflater.inflate(R.layout.listitem_loadmore, null);
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					logFlurry(true);
					intCurrentPage = ++intPage;

					_AbstractHTTPKeyTaker taker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					taker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

						@Override
						public void recivedData(final PhotoListResponse response) {
							_Handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										if (response != null) {
											bnHaveMore = (response.count >= response.itemperpage &&
													response.itemperpage > 0);
											if (_AbstractResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(), "get more item: " +
														"bnHaveMore: " + bnHaveMore);
											if (response.count > 0 && response.photoList.size() > 0) {
												photoListResponse.photoList.addAll(response.photoList);
												photoListResponse.page = response.page;
												// Same merge as the grid: itemperpage becomes page
												// times page size and count is summed.
												photoListResponse.itemperpage = response.page * response.itemperpage;
												photoListResponse.count += response.count;

												boolean[] temp = CustomImageListFragment.this.visibility;
												int reallistsize =
														getRealListSize(photoListResponse.photoList.size());
												CustomImageListFragment.this.visibility =
														new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													CustomImageListFragment.this.visibility[i] = temp[i];
												}


												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass().getName(),
															"get more item: photoListResponse.count: " +
																	photoListResponse.count);
												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass().getName(),
															"get more item: photoListResponse.page: " +
																	photoListResponse.page);
											}
										} else {
											bnHaveMore = false;
										}
										// Walks the photos only to log their ids in debug builds.
										int temp = 0;
										for (PhotoBean b : photoListResponse.photoList) {
											if (ResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(), "temp: " + temp +
														" /" + b.photoid);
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
					convertView = lastView;
			} else {
				// Rows other than load-more are photos or ads according to isADView; the row
				// position, not the photo index, is passed on.
				convertView = !isADView(position) ? getImagePhotoLayout(convertView, parent, position) : getADLayout(convertView, parent, position);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}

		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position)
		{
			// Row position to photo index, skipping the ad rows above it.
			int realPosition=getPhotoRealPosition(position);
			 // Only views that contain ivCaptureImage are reused; any other view is replaced by a
			 // new listitem_customlayout view with its holder.
			 View temp = (convertView == null || convertView.findViewById(R.id.ivCaptureImage)==null)?null:convertView;
			 final ViewHolder holder;
			 if(temp == null){
				 holder = new ViewHolder();
				 temp = inflater.inflate(R.layout.listitem_customlayout, parent, false);
				 holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				 holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				 temp.setTag(holder);
			 }else{
				 holder = (ViewHolder)temp.getTag();
			 }
			 final View vw = temp;

			 // Ad photo rows use the same layout and can hide the row or its share bar or show the
			 // login button, so a reused view is reset to visible with the share bar shown and the
			 // login button hidden.
			 vw.setVisibility(View.VISIBLE);
			 vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

			 final PhotoBean photoBean=(PhotoBean)photoListResponse.photoList.get(realPosition);
			 TextView tvCount=(TextView)vw.findViewById(R.id.txtShareCount);
			 TextView tvQuote=(TextView)vw.findViewById(R.id.txtQuote);
			 TextView tvUser=(TextView)vw.findViewById(R.id.txtUser);
			 TextView tvTime=(TextView)vw.findViewById(R.id.txtTime);

			 vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
			 final View btnDownload=vw.findViewById(R.id.btnDownload);
			 final ImageView btnFav=(ImageView)vw.findViewById(R.id.btnFav);
			 final ImageView btnShare=(ImageView)vw.findViewById(R.id.btnShare);

			  final String imgurl= photoBean.imageHDUri;
			  // The share button image comes from customLayout. Its callback reuses
			  // shareResizedBitmap when set; otherwise it scales the download to the height of the
			  // green_button drawable, keeping the aspect ratio, and caches the result for every
			  // row.
			  final AQuery aqLoadImage=new AQuery(vw);

			  ((AQuery)aqLoadImage.id(btnShare)).image(customLayout.customShareButtonImage, false, true, 0, 0,new BitmapAjaxCallback(){
				 @Override
				public void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {	
						 if(shareResizedBitmap!=null){
							 iv.setImageBitmap(shareResizedBitmap);
						 }else if(bm!=null){
							 iv.getLayoutParams();
							 // scale the button image to the height of the green_button drawable
							 if(resShareButton_w==-1||resShareButton_h==-1){
								Bitmap waterMarkTemp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_button);
								resShareButton_h=waterMarkTemp.getHeight();
								resShareButton_w=waterMarkTemp.getWidth();
							 }
								int h = bm.getHeight();
								int w = bm.getWidth(); 
								// Example: with a drawable height of 60 and a 120 by 240 download,
								// ratio 0.25 gives a 30 by 60 bitmap.
								float ratio=(float)(resShareButton_h)/h;
								int finalw=(int)(w * ratio);
								Matrix m = new Matrix();
								RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
								RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
								m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
								if(ResourceTaker.ISDEBUG){ 
									Log.d(getClass().getName(), "btnShare download: "+bm.getWidth()+"x"+bm.getHeight()+"/orginal: "+resShareButton_w+"x"+resShareButton_h+"/ratio: "+ratio+"/ final: "+finalw+"x"+resShareButton_h);
								}
								Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
								shareResizedBitmap=resizedBitmap;
								iv.setImageBitmap(resizedBitmap);
						 }
				}
			 });
			// Row height is set before the image loads: screen width 1080 with imageRatio 1.5
			// gives 720, so rows keep their size while images arrive.
			float imageRatio=photoBean.imageRatio;
		   int sw = rat.getScreenWidth();
		   int imageHeight = (int) (sw/ imageRatio);       
			ViewGroup.LayoutParams lp=holder.ivCaptureImage.getLayoutParams();
			lp.height=imageHeight;
			lp.width=sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			 // A no-op listener replaces the ad-link listener that an ad photo row may have left
			 // on this view.
			 vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
					}

			  });


			  // Download copies the cached image into the gallery folder under a name built from
			  // the current time in yyyyMMddHHmmss form plus the URL's extension, passing the
			  // watermark drawable and screen width to ImageUtils.saveImage. Toasts are posted to
			  // the handler, and a false result shows none.
			  btnDownload.setOnClickListener(new View.OnClickListener()
			  {
				@Override
				public void onClick(View v) {
					String s;
					if( imgurl.lastIndexOf('.')>-1){
						s=imgurl.substring( imgurl.lastIndexOf('.'));
					}else{
						s=".jpg";
					}
					File sourceFile = aqLoadImage.makeSharedFile(imgurl,photoBean.photoid+s);
					 Calendar calendar = Calendar.getInstance();
					 SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
					 File appDir=ImageUtils.getGalleryFolder();
					 String fileName= sdf.format(calendar.getTime())+s;
					 File desFile = new File(appDir, fileName);
					 FlurryAgent.logEvent("Action - Download Image");
					 ImageUtils.saveImage(getActivity(),sourceFile,desFile,R.drawable.watermark,null ,rat.getScreenWidth(),99999,new BasicCallBack<Boolean>(){

						@Override
						public void recivedData(Boolean a) {
							if(a){
								 _Handler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(getActivity(), getString(R.string.message_savephotosuccess),Toast.LENGTH_SHORT).show();
										}
								});
								}
						}

						@Override
						public void onFail(Exception ex) {
							if(ResourceTaker.ISDEBUG){ Log.d(getClass().getName(), "fail to save",ex);}
							_Handler.post(new Runnable(){
										@Override
										public void run() {
											 Toast.makeText(getActivity(), getString(R.string.error_savephotofail),Toast.LENGTH_SHORT).show();
										}
								  });
						}

						  }
						);
				}
			  });
			  btnDownload.setVisibility(View.VISIBLE);
			  final FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
			  // Tags left by a reused view are removed before this photo's tags are added.
			  for(int i= plTagList.getChildCount()-1;i>=0;i--){
				  plTagList.removeViewAt(i);
			  }
			 if(tvCount!=null){
				 tvCount.setText(""+photoBean.totalShare);
			 }
			 // The label reads uploaded by when creationName is empty and created by otherwise;
			 // the user name follows in blue and opens the profile when tapped.
			 tvUser.setText(Html.fromHtml("<font color=#000000>"+
					 ((TextUtils.isEmpty(photoBean.creationName))?getResources().getString(R.string.upload_by):getResources().getString(R.string.create_by))
					 +"</font> <font color=#0492FE >"+photoBean.userDisplayName+"</font>"));
			 tvUser.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			 });

			 tvQuote.setText(photoBean.caption);
			 Date dtAddDate=photoBean.getDtAddDate();
			 // Rows without a date show an empty time text, clearing any text left by a reused
			 // view.
			 if(dtAddDate!=null){
				 tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			 }else{
				 tvTime.setText("");
			 }
			 if(photoBean.tagList!=null&&photoBean.tagList.size()>0){
				   	for(TagBean tag:photoBean.tagList){
				   		TextView tagTextView=new TextView(getActivity());
					 	 tagTextView .setText("#"+tag.name);
					 	 tagTextView.setTextColor(getResources().getColor(R.color.tag_text));
					 	 plTagList.addView( tagTextView);
				   	  }
					 }

				 btnFav.setVisibility(View.VISIBLE);
				 // The bookmark button starts selected when the photo is a favourite and then uses
				 // customBookmarkButtonImage2; each state caches its own scaled bitmap.
				 List<Long> favPhotoIds=rat.getFavPhotoId();
				 	if(favPhotoIds.contains(new Long(photoBean.photoid))){
					 btnFav.setSelected(true);
					 ((AQuery)aqLoadImage.id(btnFav)).image(customLayout.customBookmarkButtonImage2, false, true, 0, 0,new BitmapAjaxCallback(){
						 @Override
						public void callback(String url, ImageView iv, Bitmap bm,
								AjaxStatus status) {
							 if(bookmarkedResizedBitmap!=null){
								 iv.setImageBitmap(bookmarkedResizedBitmap);
							 }else if(bm!=null){
								 ViewGroup.LayoutParams lp=iv.getLayoutParams();
								 if(resShareButton_w==-1||resShareButton_h==-1){
									Bitmap waterMarkTemp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_button);
									resShareButton_h=waterMarkTemp.getHeight();
									resShareButton_w=waterMarkTemp.getWidth();
								 }
			   						int h = bm.getHeight();
			   						int w = bm.getWidth(); 
			   						float ratio=(float)(resShareButton_h)/h;
			   						int finalw=(int)(w * ratio);
			   						Matrix m = new Matrix();
			   						RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			   						RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
			   						m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			   						Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
			   						bookmarkedResizedBitmap=resizedBitmap;
			   						// The view's layout params are set to the scaled size so the
			   						// button is drawn at that size.
			   						lp.height=resShareButton_h;
			   						lp.width=finalw;
			   						iv.setLayoutParams(lp);

			   						iv.setImageBitmap(resizedBitmap);
							 }
						}
					 });

				 	}else{
				 		btnFav.setSelected(false);
				 		((AQuery)aqLoadImage.id(btnFav)).image(customLayout.customBookmarkButtonImage, false, true, 0, 0,new BitmapAjaxCallback(){
			   			 @Override
			   			public void callback(String url, ImageView iv, Bitmap bm,
			   					AjaxStatus status) {
			   				 if(bookmarkResizedBitmap!=null){
								 iv.setImageBitmap(bookmarkResizedBitmap);
							 }else if(bm!=null){
								 iv.getLayoutParams();
								 if(resShareButton_w==-1||resShareButton_h==-1){
									Bitmap waterMarkTemp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_button);
									resShareButton_h=waterMarkTemp.getHeight();
									resShareButton_w=waterMarkTemp.getWidth();
								 }
			   						int h = bm.getHeight();
			   						int w = bm.getWidth(); 
			   						float ratio=(float)(resShareButton_h)/h;
			   						int finalw=(int)(w * ratio);
			   						Matrix m = new Matrix();
			   						RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			   						RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
			   						m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			   						ViewGroup.LayoutParams lp=iv.getLayoutParams();
			   						Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
			   						bookmarkResizedBitmap=resizedBitmap;
			   						lp.height=resShareButton_h;
			   						lp.width=finalw;
			   						iv.setLayoutParams(lp);
			   						iv.setImageBitmap(resizedBitmap);
							 }
						}
			   		 });
				 	}
				   	// The selected state stands for the current bookmark; it flips, and the button
				   	// image changes, only when rat reports that the add or delete succeeded.
				   	btnFav.setOnClickListener(new View.OnClickListener(){

   					@Override
   					public void onClick(View v) {
   						if(btnFav.isSelected()){
   							FlurryAgent.logEvent("Action - Un-bookmark Image");
   					 		if( rat.delFavPhoto(photoBean)){
   					 			btnFav.setSelected(false);
   					 			((AQuery)aqLoadImage.id(btnFav)).image(customLayout.customBookmarkButtonImage, false, true, 0, 0,
   					 					new BitmapAjaxCallback(){
   									   			 @Override
   									   			public void callback(String url, ImageView iv, Bitmap bm,
   									   					AjaxStatus status) {

   									   				 if(bookmarkResizedBitmap!=null){
   														 iv.setImageBitmap(bookmarkResizedBitmap);
   													 }else if(bm!=null){
   														 iv.getLayoutParams();
   														 if(resShareButton_w==-1||resShareButton_h==-1){
   															Bitmap waterMarkTemp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_button);
   															resShareButton_h=waterMarkTemp.getHeight();
   															resShareButton_w=waterMarkTemp.getWidth();
   														 }
   									   						int h = bm.getHeight();
   									   						int w = bm.getWidth(); 
   									   						float ratio=(float)(resShareButton_h)/h;
   									   						int finalw=(int)(w * ratio);
   									   						Matrix m = new Matrix();
   									   						RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
   									   						RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
   									   						m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
   									   						Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
   									   						bookmarkResizedBitmap=resizedBitmap;
   									   						iv.setImageBitmap(resizedBitmap);
   													 }
   												}
   									   		 });
   					 	}

   						}else{
   							FlurryAgent.logEvent("Action - Bookmark Image");
   					 		if( rat.addFavPhoto(photoBean)){
   					 			btnFav.setSelected(true);
   					 			((AQuery)aqLoadImage.id(btnFav)).image(customLayout.customBookmarkButtonImage2, false, true, 0, 0,
   					 					new BitmapAjaxCallback(){
   									   			 @Override
   									   			public void callback(String url, ImageView iv, Bitmap bm,
   									   					AjaxStatus status) {

   									   				 if(bookmarkedResizedBitmap!=null){
   														 iv.setImageBitmap(bookmarkedResizedBitmap);
   													 }else if(bm!=null){
   														 iv.getLayoutParams();
   														 if(resShareButton_w==-1||resShareButton_h==-1){
   															Bitmap waterMarkTemp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_button);
   															resShareButton_h=waterMarkTemp.getHeight();
   															resShareButton_w=waterMarkTemp.getWidth();
   														 }
   									   						int h = bm.getHeight();
   									   						int w = bm.getWidth(); 
   									   						float ratio=(float)(resShareButton_h)/h;
   									   						int finalw=(int)(w * ratio);
   									   						Matrix m = new Matrix();
   									   						RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
   									   						RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
   									   						m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
   									   						Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
   									   						bookmarkedResizedBitmap=resizedBitmap;
   									   						iv.setImageBitmap(resizedBitmap);
   													 }
   												}
   									   		 });
   					 	}
   						}
   					}
				   	});

			 if(_AbstractResourceTaker.ISDEBUG){ Log.d(getClass().getName(), "imgurl: "+imgurl); }

			// The photo loads into the already sized image view with the row's progress bar.
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0,
					null,0,Float.MAX_VALUE);

			 // Same share flow as the grid adapter, with the photo's id and the list's category,
			 // tag and tag nature ids.
			 btnShare.setOnClickListener(new View.OnClickListener()
			 {
				   	@Override
				   	public void onClick(View v) {
						String s;
						if( imgurl.lastIndexOf('.')>-1){
							s=imgurl.substring( imgurl.lastIndexOf('.'));
						}else{
							s=".jpg";
						}
							File tempFile = aqLoadImage.makeSharedFile(imgurl,photoBean.photoid+s);
							File tempFolder = AQUtility.getTempDir();
							File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);	
							String[] packageNameList={"com.whatsapp","jp.naver.line.android","com.facebook.katana","com.facebook.orca","com.tencent.mm",
									"com.instagram.android","com.twitter.android","com.tencent.mobileqq","com.android.mms","SHARETO_FB_COPYURL","SHARETO_COPYURL","NO_TARGET_PACKAGE"};
							ShareAlertDialogBuilder shareADB=new ShareAlertDialogBuilder(getActivity(), rat,rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark,
					   				 Long.valueOf(photoBean.photoid),CommonUtil.parseInt(strCurrentCatId, -1),CommonUtil.parseInt(strCurrentTagId, -1),CommonUtil.parseInt(strCurrentTagNatureId, -1));
							shareADB.setTitle(getResources().getString(R.string.share));
							shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
								shareADB.create().show();

						}

				  });

			 // Flags are indexed by row position, so a reused view shows the panel state of the
			 // row it now draws.
			 if(visibility[position]){
				 vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			 }else{
				 vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			 }
			 vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener(){

 					@Override
 					public void onClick(View v) {
 						View view=vw.findViewById(R.id.llMore);
 						// The click flips the stored flag as well as the view, so the state
 						// survives scrolling.
 						if(visibility[position]){
 							visibility[position]=false;
 							view.setVisibility(View.GONE);
 						}else{
 							visibility[position]=true;
 							view.setVisibility(View.VISIBLE);
 						}
 					}
			 	});

		 	vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
		 	vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(),ReportActivity.class);
						i.putExtra("EXTRA_PHOTOID",photoBean.photoid);
						startActivity(i);
					}
		 	});

				// The comment link shows only when the activity implements
				// _InterfacePhotoCommentDialog, with the count in brackets when it is above zero,
				// for example "(3)".
				if(getActivity() instanceof _InterfacePhotoCommentDialog){
					final TextView txtComment=(TextView)vw.findViewById(R.id.txtComment);
					if(photoBean.comments>0){
						txtComment.setText(getResources().getString(R.string.more_comment)+"("+photoBean.comments+")");
					}else{
						txtComment.setText(getResources().getString(R.string.more_comment));
					}
					txtComment.setVisibility(View.VISIBLE);
					txtComment.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							_InterfacePhotoCommentDialog listener=(_InterfacePhotoCommentDialog)getActivity();
							listener.showCommentDialog(photoBean.photoid);
						}

					});
		   		}else{
		   		 	vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
		   		}

			 return vw;
		}

		@Override
		public View getADLayout(View convertView, ViewGroup parent, int position) {
			// Chooses the kind of ad row: a non-negative index shows that photo ad, -1 shows a
			// banner or mega ad depending on isBannerAD, and any other value yields a hidden
			// listitem_image row.
			int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList == null ? 0 : adPhotoList.size());
			View vw;
			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			} else if (adRealPosition == -1) {
				if (isBannerAD(adPosition, adPhotoList == null ? 0 : adPhotoList.size())) {
					vw = getAdBannerLayout(convertView, parent, adRealPosition);
				} else {
					vw = getAdMegaLayout(convertView, parent, adRealPosition);
				}
			} else {
				ViewHolder holder;
				View temp;
				if (convertView == null) {
					temp = null;
				} else {
					if (convertView.findViewById(R.id.ivCaptureImage) == null) {
						temp = null;
					} else {
						temp = convertView;
					}
				}
				if (temp == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
				} else {
					vw = temp;
					holder = (ViewHolder) vw.getTag();
				}
				vw.setVisibility(View.GONE);
			}
			return vw;
		}

		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition) {

			// Fills a listitem_customlayout row from an AdPhotoBean; photo rows share this layout,
			// so reused views need the resets made below.
			final ViewHolder holder;
			View temp;
			if (convertView == null) {
				temp = null;
			} else {
				if (convertView.findViewById(R.id.ivCaptureImage) == null) {
					temp = null;
				} else {
					temp = convertView;
				}
			}
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_customlayout, parent,
						false);
				holder.ivCaptureImage = (ImageView) temp
						.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp
						.findViewById(R.id.progress);
				temp.setTag(holder);
			} else {
				holder = (ViewHolder) temp.getTag();
			}

			final View vw = temp;

			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight = (int) (sw / imageRatio);

			// Adjust thumbnail size
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			// An impression is counted the first time a position is drawn since the last initData;
			// a position stored as false counts again only while bnIsSelect is true.
			if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect)
					|| adviewed.get(position) == null) {
				adviewed.put(position, true);
				rat.getADUtil().addADCounter(photoBean.photoid);
			}

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
			View btnDownload = vw.findViewById(R.id.btnDownload);
			ImageView btnFav = (ImageView) vw.findViewById(R.id.btnFav);
			ImageView btnShare = (ImageView) vw.findViewById(R.id.btnShare);

			// Ad rows have no download button, and further down the bookmark button is hidden too.
			if (btnDownload != null) {
				btnDownload.setVisibility(View.GONE);
			}

			final AQuery aqLoadImage = new AQuery(vw);

			((AQuery) aqLoadImage.id(btnShare)).image(customLayout.customShareButtonImage, false, true, 0, 0, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// Here a recycled cached bitmap is not reused; the download is scaled again
					// and the cache replaced.
					if (shareResizedBitmap != null && !shareResizedBitmap.isRecycled()) {
						iv.setImageBitmap(shareResizedBitmap);
					} else if (bm != null) {
						ViewGroup.LayoutParams ivParams = iv.getLayoutParams();

						if (resShareButton_w == -1 || resShareButton_h == -1) {
							// use the default share button's size as the target size
							Bitmap waterMarkTemp = BitmapFactory.decodeResource(
									getActivity().getResources(),
									R.drawable.green_button);

							resShareButton_h = waterMarkTemp.getHeight();
							resShareButton_w = waterMarkTemp.getWidth();
						}

						// Adjust size
						int h = bm.getHeight();
						int w = bm.getWidth();

						float ratio = (float) resShareButton_h / (float) h;

						int finalw = (int) ((float) w * ratio);

						Matrix m = new Matrix();
						RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
						RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
						m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
						Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);

						shareResizedBitmap = resizedBitmap;

						iv.setImageBitmap(resizedBitmap);
					}
				}
			});

			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}

			// Add Count
			tvCount.setText("" + photoBean.totalShare);
			// Add name
			tvUser.setText(Html.fromHtml("<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font> <font color=#0492FE >" + photoBean.userDisplayName + "</font>"));

			// Add quote
			tvQuote.setText(photoBean.caption);

			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			}
			// When the bean has no parsed date, addDate is parsed with milliseconds and a numeric
			// zone offset; a failed parse leaves the date null for getCommentDisplayTime.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " parse dtAddDate error", ex);
					}
				}
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " display time: " + strTime);
			}

			tvTime.setText(strTime);

			btnFav.setVisibility(View.GONE);

			// Open the ad's url on image click
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View view) {

					// A null or empty url makes the tap do nothing; otherwise the visit is logged,
					// reported to the ad util and opened through openAdUrl.
					if (photoBean.url != null && !photoBean.url.equals("")) {

						Map params = new HashMap();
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

			// Load image and progress bar
			((AQuery) aqLoadImage.id(holder.ivCaptureImage)
					.progress(holder.ivProgressBar)).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			// Add share
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The ad share uses the builder constructor that takes the AdPhotoBean and the
					// cached file, with no watermark file and a target list without the SHARETO_
					// entries.
					final String suffix = ((imgurl.lastIndexOf(".") > -1) ? imgurl.substring(imgurl.lastIndexOf(".")) : ".jpg");
					// Prepare share file
					final File tempFile = aqLoadImage.makeSharedFile(imgurl,
							photoBean.photoid + suffix);

					final CharSequence options[] =
							new CharSequence[]{
									getResources().getText(R.string.share_to_whatsapp),
									getResources().getText(R.string.share_to_line),
									getResources().getText(R.string.share_to_facebook),
									getResources().getText(R.string.share_to_wechat),
									getResources().getText(R.string.share_to_instagram),
									getResources().getText(R.string.share_to_twitter),
									getResources().getText(R.string.share_to_qq),
									getResources().getText(R.string.share_to_message),
									getResources().getText(R.string.share_to_other)};

					final String[] packageNameList = new String[]{
							"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm", "com.instagram.android", "com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "NO_TARGET_PACKAGE"};

					final BasicCallBack<Boolean> bcbCopy = new BasicCallBack<Boolean>() {
						@Override
						public void recivedData(Boolean b) {
							BasicCallBack<ShareResponse> bcb = new BasicCallBack<ShareResponse>() {
								@Override
								public void recivedData(final ShareResponse a) {

									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();

											// The link is copied only when the status is "OK" and
											// the url is non-empty; any other answer shows the
											// failure toast.
											if (a.getReturnStatus().equals("OK") && a.url != null && !a.url.equals("")) {
												copyText(a.url, getResources().getString(R.string.share_copyurl_success));
											} else {
												copyLinkFail();
											}
										}
									});

								}

								@Override
								public void onFail(final Exception ex) {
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

					BasicCallBack<Boolean> bcbCopyForFacebook = new BasicCallBack<Boolean>() {
						@Override
						public void recivedData(Boolean b) {
							BasicCallBack<ShareResponse> bcb = new BasicCallBack<ShareResponse>() {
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
								public void onFail(final Exception ex) {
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

					ShareAlertDialogBuilder shareADB =
							new ShareAlertDialogBuilder(getActivity(), rat,
									rat.getRTPlug(), packageNameList, tempFile, photoBean);

					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});

			// Same row-position flags and toggle as the photo rows.
			if (visibility[position]) {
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

			// The report link is made invisible, keeping its space, while the comment link is
			// removed from the layout.
			vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
			vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
			// The share bar and the login button follow the bean's flags; a null showSCShareBar
			// counts as false.
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar == true) {
				btnFBLogin.setVisibility(View.VISIBLE);
			} else {
				btnFBLogin.setVisibility(View.GONE);
			}

			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Publishing is handed to the activity when it implements
					// _InterfaceSocialConnectLogin; otherwise the tap does nothing.
					if (getActivity() instanceof _InterfaceSocialConnectLogin) {
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
					}
				}
			});

			vw.setVisibility(View.VISIBLE);

			return vw;
		}

		/**
		 * One shared banner view serves every banner row. The first request returns it without
		 * refreshing, creating it if onCreateView did not; later requests refresh it, or create it
		 * when missing, unless an activity implementing _InterfaceActivityCycle reports it is
		 * stopped.
		 */
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition){

			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Hidden?" + ((_self.isHidden()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Detached?" + ((_self.isDetached()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Activity exist?" + ((_self.getActivity() != null) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "Added?" + ((_self.isAdded()) ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "is Removing?" + ((_self.isRemoving()) ? "true" : "false"));

			if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName() , "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) + "/ stopped: " + ((_InterfaceActivityCycle)getActivity()).isStopped() + " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);

			// bnShowFirstAdBanner is a fragment field, so it stays true across adapters and
			// reloads; only the fragment's first banner request skips the refresh.
			if (!bnShowFirstAdBanner){
				bnShowFirstAdBanner = true;

				if (adBanner == null){
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING"));
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM);
				}

				return adBanner;
			}else{
				if ((getActivity() instanceof _InterfaceActivityCycle)){
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()){
						if (adBanner != null){
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						}
						else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);

							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "initalAD: " +
										((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
							}

							if (mpADS != null)
								adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING") );
							else 
								adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM );
						}
					}
				}else if (adBanner != null){
					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.refresh();
				}
				else {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING") );
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_ADSOURCE , ResourceTaker.MTEL_DEFAULT_ADPARAM);
				}

				return adBanner;
			}
		}

		/**
		 * Same pattern as the banner for one shared mega ad view, fed by the mega ad source taker,
		 * falling back to the default mega source, parameter and setting when the taker has no
		 * data.
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition){
			if (!bnShowFirstAdMega){
				bnShowFirstAdMega = true;

				if (adMega == null){
					adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
					else {
						Map<String, String> mp = new HashMap<String, String>();
						mp.put("ADSETTING", "{\"width\":250,\"height\":250}");

						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
					}
				}

				return adMega;
			}else{
				if ((getActivity() instanceof _InterfaceActivityCycle)){
					if (!((_InterfaceActivityCycle)getActivity()).isStopped()){
						if (adMega != null){
							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.refresh();
						}
						else {
							adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

							ADView adView = (ADView) adMega.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);

							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "initalAD: " +
										((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
							}

							if (mpADS != null)
								adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
							else 
								adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
						}
					}
				}else if (adMega != null){
					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.refresh();
				}
				else {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null , false);

					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);

					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(), "initalAD: " +
								((mpADS != null) ? (mpADS.get("ADSOURCE") + ": " +  mpADS.get("ADPARAM") ) : "null"));
					}

					if (mpADS != null)
						adView.switchADSource(getActivity() ,mpADS.get("ADSOURCE") , mpADS.get("ADPARAM") , mpADS.get("ADSETTING")  );
					else 
						adView.switchADSource(getActivity() ,ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE , ResourceTaker.MTEL_DEFAULT_MEGAADPARAM , ResourceTaker.MTEL_DEFAULT_MEGASETTING  );
				}

				return adMega;
			}
		}

		@Override
		public void onSizeChanged(int w, int h) {
			// An ad view reporting a new size triggers a redraw so that the list lays out its rows
			// again.
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Paged adapter: rows come from the current response, plus a trailing row that fetches the
	 * next page when it is shown.
	 * The adapter serves photo rows and ad rows from one list, so each view builder must check
	 * what kind of layout convertView holds.
	 */
	private class SecondCreationImageAdaptor extends BaseAdapter implements
			AdapterView.OnItemClickListener, _InterfaceImageListAdaptor , ADView.OnMegaAdSizeChangedListener {

		private SparseArray<View> adBannerList;

		/**
		 * Same meanings as in ImageAdaptor: more pages expected, a request in flight, and the last
		 * page requested; all are set in the constructor.
		 */
		private boolean bnHaveMore;

		private boolean bnCalling;

		private int intPage;

		private View lastView = null;

		public SecondCreationImageAdaptor() {

			// Top-50 lists start without a load-more row; for other lists count 20 with 20 per
			// page gives one.
			bnHaveMore = (photoListResponse.count >= photoListResponse.itemperpage
					&& photoListResponse.itemperpage > 0 && !strCurrentType
						.equals("TYPE_TOP50")) ? true : false;
			bnCalling = false;

			intPage = intCurrentPage;
			adBannerList = new SparseArray<View>();
		}

		@Override
		public int getCount() {
			// Same row count as ImageAdaptor: photos, ad rows and the load-more row.
			return (photoListResponse != null && photoListResponse.photoList != null) ? getRealListSize(photoListResponse.photoList
					.size()) + ((bnHaveMore) ? 1 : 0) : 0;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "getView");

			// the last row is the "load more" item while further pages exist
			if (position == getCount() - 1 && bnHaveMore) {
				if (lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);

				if (bnHaveMore && !bnCalling) {

					lastView.findViewById(R.id.txtMore).setVisibility(
							View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(
							View.VISIBLE);

					bnCalling = true;

					logFlurry(true);

					// The page counter rises before getKeyBean reads intCurrentPage.
					intPage++;
					intCurrentPage = intPage;

					_AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						@Override
						public void recivedData(final PhotoListResponse response) {
							_Handler.post(new Runnable() {
								public void run() {

									try {

										if (response != null) {
											bnHaveMore = (response.count >= response.itemperpage && response.itemperpage > 0) ? true
													: false;


											if (_AbstractResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(),
														"get more item: bnHaveMore: " + bnHaveMore);

											if (response.count > 0
													&& response.photoList.size() > 0) {
												photoListResponse.photoList
														.addAll(response.photoList);

												photoListResponse.page = response.page;
												// Same merge as the other adapters: itemperpage
												// becomes page times page size and count is summed.
												photoListResponse.itemperpage = response.page
														.intValue() * response.itemperpage;
												photoListResponse.count += response.count;

												// Flags are rebuilt for the larger row count, with
												// the old ones copied across by index.
												boolean[] temp = visibility;
												int reallistsize = getRealListSize(photoListResponse.photoList
														.size());
												visibility = new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i];
												}

												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass()
															.getName(),
															"get more item: photoListResponse.count: "
																	+ photoListResponse.count);
												if (_AbstractResourceTaker.ISDEBUG)
													Log.d(this.getClass()
															.getName(),
															"get more item: photoListResponse.page: "
																	+ photoListResponse.page);
											}
										} else {
											bnHaveMore = false;
										}

										int temp = 0;
										for (PhotoBean b : photoListResponse.photoList) {

											if (ResourceTaker.ISDEBUG)
												Log.d(this.getClass().getName(), "temp: " + temp + " /" + b.photoid);

											temp++;
										}

										// Redraws, then clears bnCalling; an exception ends paging
										// for this adapter.
										SecondCreationImageAdaptor.this
												.notifyDataSetChanged();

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
									// A failed page ends paging, and the redraw drops the
									// load-more row.
									bnHaveMore = false;
									SecondCreationImageAdaptor.this
											.notifyDataSetChanged();

									bnCalling = false;
								}
							});
						}
					});
				}

				return lastView;
			} else {
				if (!isADView(position))
					return getImagePhotoLayout(convertView, parent, position);
				else {
					return getADLayout(convertView, parent, position);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onSizeChanged(int w, int h) {
			this.notifyDataSetChanged();
		}

		class ViewHolder{
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}


		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			// Row position to photo index, skipping the ad rows above it.
			final int realPosition = getPhotoRealPosition(position);
			View v = convertView;
			ViewHolder holder;
			// Only views holding the secondCreation view are reused, so ad rows built from
			// listitem_image are never drawn over as photo rows.
			if(v == null || v.findViewById(R.id.secondCreation) == null){
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.listitem_secondcreation, parent, false);
				holder.ivCaptureImage = (ImageView) v.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar)v.findViewById(R.id.progress);
				v.setTag(holder);
			}else{
				holder = (ViewHolder) v.getTag();
			}
			final View vw = v;
			vw.setVisibility(View.VISIBLE);
			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);

			TextView tvQuote = (TextView)vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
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

			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			// Height is screen width over imageRatio, set before the image loads so the row keeps
			// its size.
			int imageHeight = (int)(sw/imageRatio);

			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			// A no-op listener on the image, so taps on the photo itself do nothing in these rows.
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});

			FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
			for(int i = plTagList.getChildCount() - 1; i >= 0; i--){
				plTagList.removeViewAt(i);
			}

			String s = "<font color=#000000>"+getResources().getString(R.string.upload_by)+"</font>" + " <font color=#0492FE >"+photoBean.userDisplayName+"</font>";
			String strUserStyleText = photoBean.userDisplayName;
			// Only the display name is shown, parsed as HTML.
			tvUser.setText(Html.fromHtml(strUserStyleText));

			tvUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			});

			String strCreateBy;
			String strCreationName = photoBean.creationName;
			// The label reads upload or create depending on whether creationName is empty, and the
			// creation name line shows only when it has text.
			if(TextUtils.isEmpty(strCreationName)){
				strCreateBy = getResources().getString(R.string.photolist_upload);
			}else{
				strCreateBy = getResources().getString(R.string.photolist_create);
			}

			tvCreatedBy.setText(strCreateBy);

			if(strCreationName == null || strCreationName.equals("")){
				txtCreationName.setVisibility(View.GONE);
			}else{
				txtCreationName.setVisibility(View.VISIBLE);
				txtCreationName.setText(strCreationName);
			}
			txtPoint.setText("" + photoBean.point);
			txtNumberOfComment.setText("" + photoBean.comments);
			tvQuote.setText(photoBean.caption);

			Date dtAddDate = photoBean.getDtAddDate();

			if(dtAddDate != null){
				tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			}else{
				tvTime.setText("");
			}

			List<TagBean> tagList = photoBean.tagList;
			if(tagList != null && tagList.size() > 0){
				for(TagBean tag : tagList){
					TextView tvTag = new TextView(getActivity());
					tvTag.setText("#" + tag.name);
					tvTag.setTextColor(getResources().getColor(R.color.tag_text));
					plTagList.addView(tvTag);
				}
			}

			// Likes are kept in the favourites store under the "secondcreationlikephotos" key; an
			// already-liked photo shows a selected, non-clickable button.
			List<Long> scLikePhotoIds = rat.getFavPhotoId("secondcreationlikephotos");
			if(scLikePhotoIds.contains(new Long(photoBean.photoid))){
				btnLike.setSelected(true);
				btnLike.setClickable(false);
			}else{
				btnLike.setSelected(false);
				btnLike.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {

						// The button turns selected before the server answers; it is restored with
						// a failure toast when the request fails, when the checksum is not "OK",
						// or when saving the like locally fails.
						btnLike.setSelected(true);
						btnLike.setClickable(false);

						rat.getRTPlug().likePhoto(photoBean.photoid, new BasicCallBack<ShareResponse>() {

							@Override
							public void recivedData(ShareResponse data) {
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										if("OK".equals(data.getChecksum())){
											if(!rat.addFavPhoto("secondcreationlikephotos", photoBean)){
												btnLike.setSelected(false);
												btnLike.setClickable(true);
												Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
											}else{
												btnLike.setSelected(true);
												btnLike.setClickable(false);
											}
										}else{
											btnLike.setSelected(false);
											btnLike.setClickable(true);
											Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
										}
									}
								});
							}

							@Override
							public void onFail(Exception e) {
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

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "imgurl: " +imgurl);
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override			
				public void onClick(View v) {
					// The extension is the URL's text from its last dot, or .jpg when there is
					// none; the watermark target sits in the AQuery temp folder as tm_wk_ plus the
					// id and the extension.
					int lastIdx = imgurl.lastIndexOf('.');
					String shareImageFileExt = "";
					if ( lastIdx > -1 ) 
						shareImageFileExt = imgurl.substring(lastIdx);
					else
						shareImageFileExt = ".jpg";

					File shareImgFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+shareImageFileExt);
					File tempDir = AQUtility.getTempDir();
					File waterMarkFile = new File(tempDir, "tm_wk_"+photoBean.photoid+shareImageFileExt);

					CharSequence[] packageNameWording = { getResources().getText(R.string.share_to_whatsapp),
							getResources().getText(R.string.share_to_line),
							getResources().getText(R.string.share_to_facebook),
							getResources().getText(R.string.share_to_wechat),
							getResources().getText(R.string.share_to_instagram),
							getResources().getText(R.string.share_to_twitter),
							getResources().getText(R.string.share_to_qq),
							getResources().getText(R.string.share_to_message),
							getResources().getText(R.string.share_to_copyurlforfacebook),
							getResources().getText(R.string.share_to_copyurl),
							getResources().getText(R.string.share_to_other) 
						};

					String[] packageNameList = { "com.whatsapp",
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


						// Same dialog as the ImageAdaptor photo rows; ids that are empty or not
						// numeric are sent as -1.
						ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(),rat,rat.getRTPlug(),packageNameList,shareImgFile,waterMarkFile,Long.valueOf(photoBean.photoid),CommonUtil.parseInt(strCurrentCatId, -1),CommonUtil.parseInt(strCurrentTagId, -1),CommonUtil.parseInt(strCurrentTagNatureId, -1));
						shareADB.setTitle(getResources().getString(R.string.share));
						shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
						shareADB.create().show();
				}				
			});
			// Flags are indexed by row position and flipped by btnMore, so reused views show the
			// right panel state.
			if(visibility[position])
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			else
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);

			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = vw.findViewById(R.id.llMore);
					if(visibility[position]){
						visibility[position] = false;
						view.setVisibility(View.GONE);
					}
					else{
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
			vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ReportActivity.class);
					i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
					startActivity(i);
				}
			});

			// The comment button shows only when the activity can open the comment dialog.
			if(getActivity() instanceof _InterfacePhotoCommentDialog){
				btnComment.setVisibility(View.VISIBLE);
				btnComment.setOnClickListener(new View.OnClickListener() {	

					@Override
					public void onClick(View v) {
						_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog)getActivity();
						listener.showCommentDialog(photoBean.photoid);
					}
				});
			}else{
				btnComment.setVisibility(View.GONE);
			}

			return vw;
		}


		@Override
		public View getADLayout(View convertView, ViewGroup parent, int position) {
			View vw;
			// Same choice as ImageAdaptor.getADLayout: photo ad, banner or mega ad by slot index,
			// with any other value hidden.
			final int adPhotoPosition = getAdPhotoPosition(position);

			final int adPhotoRealPosition = getAdPhotoRealPosition(adPhotoPosition,
									adPhotoList!=null?adPhotoList.size():0);

			if ( adPhotoRealPosition > -1 ) {
				vw = getADPhotoLayout(convertView, parent,position, adPhotoRealPosition);				
			}else if ( adPhotoRealPosition ==-1){
				if ( isBannerAD (adPhotoPosition,
								adPhotoList!=null?adPhotoList.size():0) ) {
					vw = getAdBannerLayout(convertView, parent,adPhotoRealPosition);
				}else{
					vw = getAdMegaLayout(convertView, parent,adPhotoRealPosition);
				}
			}else {
				View v = convertView;
				ViewHolder holder;
				if(v == null || v.findViewById(R.id.ivCaptureImage) == null){
					holder = new ViewHolder();
					v = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) v.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar)v.findViewById(R.id.progress);
					v.setTag(holder);
				}else{
					holder = (ViewHolder) v.getTag();
				}
				v.setVisibility(View.GONE);
				vw = v;
			}
			return vw;
		}

		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Hidden?" + (isHidden() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Detached?" + (isDetached() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Activity exist?" + (getActivity() != null ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"Added?" + (isAdded() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"is Removing?" + (isRemoving() ? "true" : "false"));
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) + "/ stopped: " + ((_InterfaceActivityCycle) getActivity()).isStopped() + " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);
			// Same shared-banner rule as ImageAdaptor: the first request returns the view without
			// refresh, later ones refresh it unless an activity implementing
			// _InterfaceActivityCycle is stopped; adBanner and its flag are fragment fields shared
			// by both adapters.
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
			        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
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

		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition) {
			// Reused views must lack the secondCreation view and carry this adapter's holder, so
			// the cast below succeeds; otherwise a listitem_image row is inflated.
			View temp;
			if (convertView == null)
				temp = null;
			else if (convertView.findViewById(R.id.secondCreation) != null || !(convertView.getTag() instanceof ViewHolder))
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
			int imageHeight = (int) (sw / imageRatio);
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			// Counts the impression once per position since the last initData, or again for a
			// position stored as false while bnIsSelect is true.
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
			for (int i = plTagList.getChildCount() - 1;i >= 0;i--)
				plTagList.removeViewAt(i);

			tvCount.setText("" + photoBean.totalShare);
			tvUser.setText (Html.fromHtml("<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font> <font color=#0492FE >" + photoBean.userDisplayName + "</font>"));
			tvQuote.setText(photoBean.caption);

			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			// Fallback parse of addDate with milliseconds and a numeric zone; a failure leaves
			// null for getCommentDisplayTime.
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
					// An empty url leaves the tap without effect; otherwise the visit is logged,
					// counted by the ad util and opened.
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
			aqLoadImage.id(holder.ivCaptureImage)
				.progress(holder.ivProgressBar)
				.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
			vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same extension rule as the photo rows: text from the last dot, or .jpg.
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
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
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

					// The ad share dialog gets the AdPhotoBean and the cached file, with no
					// watermark file and no list ids.
					final ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, photoBean);
					shareADB.setTitle(getResources().getString(R.string.share));

					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();
				}
			});

			View txtReport = vw.findViewById(R.id.txtReport);
			// Report stays invisible but keeps its space, while comments are removed from the
			// layout.
			txtReport.setVisibility(View.INVISIBLE);
			View commentList = vw.findViewById(R.id.txtComment);
			commentList.setVisibility(View.GONE);

			// The panel is restored from the saved state because the view may be recycled.
			if (visibility[position])
		        vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
	        else 
		        vw.findViewById(R.id.llMore).setVisibility(View.GONE);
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

			// The share bar and login button follow the bean's flags; a null showSCShareBar hides
			// the button.
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar)
				btnFBLogin.setVisibility(View.VISIBLE);
			else
				btnFBLogin.setVisibility(View.GONE);
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof _InterfaceSocialConnectLogin)
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
				}
			});

			vw.setVisibility(View.VISIBLE);
			return vw;
		}

		/**
		 * @return 廣告
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
			// The first mega request returns the shared view, creating it if needed, without a
			// refresh.
			if (bnShowFirstAdMega == false) {
				bnShowFirstAdMega = true;
				// 初次載入廣告

			if (adMega == null) {
				// 廣告
				adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
				// 加入廣告
				ADView adView = (ADView) adMega.findViewById(R.id.adView);
			adView.setBannerInList(true);

				// 透過ADTaker來顯示廣告
				adView.setOnMegaAdSizeChangedListener(this);
				adView.setADTaker(rat.getADTaker());

				ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
				Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " + (mpADS == null ? "null" : (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"))));
				if (mpADS != null)
					adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING")); 
				else {
					Map<String, String> mp = new HashMap<String, String>();
					mp.put("ADSETTING", "{\"width\":250,\"height\":250}");
					adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
				}
			}
			return adMega;
			}

			// Later requests return the view unchanged while an activity implementing
			// _InterfaceActivityCycle is stopped; otherwise the view is refreshed, or built when
			// missing.
			if (getActivity() instanceof _InterfaceActivityCycle && ((_InterfaceActivityCycle)getActivity()).isStopped()) return adMega;

			if (adMega != null) {
				ADView adView = (ADView) adMega.findViewById(R.id.adView);
				adView.refresh();
			} else {
				// 廣告
				adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
				// 加入廣告
				ADView adView = (ADView) adMega.findViewById(R.id.adView);
			adView.setBannerInList(true);

				// 透過ADTaker來顯示廣告
				adView.setOnMegaAdSizeChangedListener(this);
				adView.setADTaker(rat.getADTaker());

				ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
				Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalMegaAD: " + (mpADS == null ? "null" : (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM"))));
				if (mpADS != null)
					adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING")); 
				else {
					adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
				}
			}
			return adMega;
		}

	}
}
