package com.garnedex.whatscap2;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	boolean bnIsSelect = false;
	boolean bnListDebug = false;

	// bundle params
	String strCurrentType;			//HOT|NEW|SECONDCREATION|FAV|TOP50|RECOMMEND|SEARCH
	String strCurrentCatId;
	String strCurrentTagId;
	String strCurrentTagNatureId;
	String strQuery;			//search
	CategoryCustomLayoutBean customLayout;
	private String strName = "";
	private String strParentName = "";
	
	// UI
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
	ListView listView;
	PullToRefreshListView pullToRefreshView;

	View llErrorView;
	
	GridView gvImagesList;
	View txtGridRemind;
	ImageView ivViewType;
	LayoutInflater inflater;

	Bitmap bookmarkResizedBitmap;
	Bitmap bookmarkedResizedBitmap;
	Bitmap shareResizedBitmap;
	boolean[] visibility;
	
	boolean[] isCalling = {false};
	boolean[] isCalled = {false};
	int intCurrentPage;
	int intPageSize;

	PhotoListResponse photoListResponse;

	// Ad variables
	int intADPhotoSize = 0;
	int intADStartPosition = -1;	
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	int intAdPhotoWeight = 2;	
	int intAdBannerWeight = 1;
	int intAdMegaWeight = 0;

	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
		
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

	List<Long> ltPhotoIds = new ArrayList<Long>();


	SettingResponse settingResponse;
	
	
	
	

	/**
	 * Save the information
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read back in the saved-state branch of onCreate. A key that
		// is renamed on only one side is silently restored as null or as its default.
		outState.putString("EXTRA_TYPE", strCurrentType);
		outState.putString("EXTRA_CAT", strCurrentCatId);
		outState.putString("EXTRA_TAG", strCurrentTagId);
		outState.putString("EXTRA_SEARCH", strQuery);
	    outState.putString("EXTRA_TAGNATUREID", strCurrentTagNatureId);
	    outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
	    outState.putString("EXTRA_TITLENAME", strName);
	    outState.putString("EXTRA_PARENTTITLENAME", strParentName);
	    outState.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
	    // The active Facebook session is stored in the same bundle alongside the list parameters.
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
			// Arguments take precedence. When arguments exist, the saved state is ignored, so
			// these values are restored from arguments on every re-creation.
			Bundle arg = getArguments();
			// Only type, category, tag, query and layout type get defaults. Tag nature id and both
			// names may stay null, which the null-tolerant isEmpty checks further down allow.
			strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"), "TYPE_HOT");
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"),"");
			strCurrentTagId = CommonUtil.checkStringNull(arg.getString("EXTRA_TAG"),"");
			strQuery = CommonUtil.checkStringNull(arg.getString("EXTRA_SEARCH"), "");
			strCurrentTagNatureId = arg.getString("EXTRA_TAGNATUREID");
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString("EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
			// The bean is cast only when present. Otherwise the custom layout stays null.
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
		
		
		// Only search and top-50 lists are logged on creation. Other types are not logged here.
		if (strCurrentType.equals("TYPE_SEARCH")) {
			// Log Event for Flurry		
			logFlurry(false);		
		} else if (strCurrentType.equals("TYPE_TOP50")){
			// Log Event for Flurry		
			logFlurry(false);
		}
		
		
		// Paging starts at 1. getKeyBean reads this field to build the request key.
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
	
	int resShareButton_w = -1;
	int resShareButton_h = -1;
	private boolean bnShowFirstAdBanner = false;
	private View adBanner = null;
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
			

		// attachToRoot is false because the fragment's returned view is attached to the container
		// for it.
		View view = inflater.inflate(R.layout.fragment_imagelist, container, false);
		
		pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
		// listView is the inner ListView owned by the pull-to-refresh wrapper, not a separate view
		// from the layout.
		listView = pullToRefreshView.getRefreshableView();
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				
				// The reload is posted to _Handler rather than run inside the refresh callback.
				// The id and name fields are read when the Runnable runs, not when the pull
				// happened.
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
	    
	    txtGridRemind = (View)view.findViewById(R.id.txtGridRemind);
	    llErrorView = view.findViewById(R.id.llErrorView);
	    txtErrorTitle = (TextView)view.findViewById(R.id.txtErrorTitle);
	    txtErrorDesc = (TextView)view.findViewById(R.id.txtErrorDesc);
	    btnErrorRetry = (Button)view.findViewById(R.id.btnErrorRetry);
	    
	    
	    /*
	     *  Advert Initializers
	     */
	    ADSourceTaker adsTaker = rat.getADSourceTaker();	
	    // The current ad data may be null. The banner is built only for the three ad sources
	    // listed below; for any other value, adBanner stays null.
	    Map<String,String> mpADS = (Map<String,String>) adsTaker.getCurrentData();
	    
	    if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " + (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));	
	    
	    if (mpADS != null && 
	    	("DOUBLECLICK".equals(mpADS.get("ADSOURCE")) ||
	    	 "ADMOB".equals(mpADS.get("ADSOURCE")) ||
	    	 "ADMOBMED".equals(mpADS.get("ADSOURCE")) )) {
	    	// Inflated with no parent, so root layout_* attributes of the item layout are not
	    	// applied.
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

	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
		// All view changes run inside a Runnable posted to _Handler, not directly on the calling
		// thread.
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
				
				// The retry button needs both text and a listener. Otherwise it is hidden, and any
				// listener from an earlier call stays set but unreachable.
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
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStart");
		
		// With the instance retained, photoListResponse survives re-creation, so data is fetched
		// only while no response is held.
		if (photoListResponse == null)
			initData();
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
	
	public void onPasue(){
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPause");
		super.onPause();		
	}
	
	private _AbstractHTTPKeyTaker getTaker(String strType) {
		// TYPE_SECONDCREATION shares the taker of TYPE_NEW. Any unmatched type, including
		// TYPE_SEARCH, falls through to the search taker. Keep this order in step with getKeyBean.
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
	
	private PhotoKeyBean getKeyBean(String strType) {
		// The key is built from the current fields, including intCurrentPage. Favourites also
		// carry rat.getFavPhotoId(). Top-50 and recommend send empty category, tag and query.
		// Unmatched types send the search query.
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
		Map<String, String> parameter = new HashMap<String, String>();
		
		
		if (strCurrentType.equals("TYPE_SEARCH")) {
			parameter.put("Search keywords", strQuery);
		} else if (strCurrentType.equals("TYPE_TOP50")) {
			
		} else if (strCurrentType.equals("TYPE_RECOMMEND")) {
			parameter.put("Is Load More", isLoadMore ? "Y" : "N");			
		} else {
			// Precedence is category, then tag, then tag nature. Example: catId "3" with tagId "7"
			// logs only the category name.
			if (TextUtils.isEmpty(strCurrentCatId) && TextUtils.isEmpty(this.strCurrentTagId) && TextUtils.isEmpty(strCurrentTagNatureId)) {
				parameter.put("Category Name", "All");
			} else if (!TextUtils.isEmpty(strCurrentCatId)) {
				// A category id of "all", or a missing display name, is reported as "All".
				if ("all".equals(strCurrentCatId) || TextUtils.isEmpty(strName))
					parameter.put("Category Name", "All");
				else
					parameter.put("Category Name", strName);				
			} else if (!TextUtils.isEmpty(strCurrentTagId)) {
				// strName may be null here. The map then holds a null value, and get("Tag Name")
				// in logFlurry returns null.
				parameter.put("Tag Name", strName);
				if (!TextUtils.isEmpty(strParentName))
					parameter.put("Tag Nature Name", strParentName);
				else
					parameter.put("Tag Nature Name", "General");
			} else if (!TextUtils.isEmpty(strCurrentTagNatureId)) {
				parameter.put("Tag Name", "All");
				parameter.put("Tag Nature Name", strName);
			}
			// The load-more flag is added for every type that reaches this branch. Top-50 gets an
			// empty map and search gets only the keywords.
			parameter.put("Is Load More", isLoadMore ? "Y" : "N");
		}
		
		return parameter;
	}
	
	private void logFlurry(boolean isLoadMore) {
		
		Map<String, String> parameter = getFlurryParameter(isLoadMore);
		// The event name stays empty for any type not matched below, for example
		// TYPE_SECONDCREATION.
		String strTargetEvent = "";
		
		
		
		
		//SEARCH
		if (strCurrentType.equals("TYPE_SEARCH")) {
			strTargetEvent = "Search Image";
		}
		else if (strCurrentType.equals("TYPE_TOP50")){
			strTargetEvent = "Top 50 Image List";
		} else {
			// The branch depends on which key getFlurryParameter filled. A tag list whose name is
			// null is logged by the home branch instead.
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
		
		// Top-50 is logged without parameters; its parameter map is always empty.
		if (strCurrentType.equals("TYPE_TOP50")) {
			FlurryAgent.logEvent(strTargetEvent);
		}
		else {
			FlurryAgent.logEvent(strTargetEvent, parameter);		
		}
	}
}
