/*
 * Shows a pull-to-refresh list of captioned photos for one list type (hot, new, bookmarked, the
 * logged-in user's, tied to one photo id, or a search), fetched page by page through a taker
 * chosen by type, with ad rows mixed in. onCreate reads the type, category, query and photo id.
 * onStart calls initData once; its callback stores the response and reaches processData through
 * checkCompleted, which reloads ad settings and installs a fresh ImageAdaptor. The adapter maps
 * each list position to a photo, an ad photo, a shared banner or mega ad view, or a final
 * load-more row that fetches the next page and appends it to the shared photoListResponse.
 * intCurrentPage, photoListResponse, visibility and the ad counters are shared by fragment and
 * adapter, and pullDownToReload resets them before fetching again.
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
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.Encrypter;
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

public class FootballRecaptionImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	/**
	 * Holds, in its single slot, the boolean returned by keyTaker.getData when initData starts the
	 * first-page request.
	 */
	boolean[] isCalling = new boolean[] { false };
	/**
	 * Set true in its single slot once a first-page response has been stored; checkCompleted reads
	 * it, so processData runs only when photoListResponse is non-null, which processData relies on
	 * when it reads photoList.
	 */
	boolean[] isCalled = new boolean[] { false };

    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_LAYOUTTYPE = "EXTRA_LAYOUTTYPE";
    public static final String EXTRA_CAT = "EXTRA_CAT";
    public static final String EXTRA_SEARCH = "EXTRA_SEARCH";
    public static final String EXTRA_PHOTOID = "EXTRA_PHOTOID";
    public static final String EXTRA_PHOTOBEAN = "EXTRA_PHOTOBEAN";

    public static final String TYPE_HOT = "TYPE_HOT";
    public static final String TYPE_NEW = "TYPE_NEW";
    public static final String TYPE_FAV = "TYPE_FAV";
    public static final String TYPE_PUBLISH = "TYPE_PUBLISH";
    public static final String EXTRA_PUBLISH_COUNT = "EXTRA_PUBLISH_COUNT";
    public static final String TYPE_CREATION = "TYPE_CREATION";

    public static final String LAYOUTTYPE_GRID = "LAYOUTTYPE_GRID";
    public static final String LAYOUTTYPE_LIST = "LAYOUTTYPE_LIST";

    /**
     * Only LAYOUTTYPE_LIST makes processData install an adapter; the value is saved and restored
     * with the other list settings.
     */
    String strCurrentLayoutType = LAYOUTTYPE_LIST;

	/**
	 * Accumulated list for the current type: the first response of a load is stored as is, and
	 * later responses are appended to its photoList. Setting it to null, as pullDownToReload does,
	 * makes the next response replace it instead of being appended.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * True while the first-page request of initData is pending, so onStart does not start a second
	 * request when the fragment restarts mid-load.
	 */
	private boolean bnInitLoading = false;
	LayoutInflater inflater;
	ListView listView;
	GridView gvImagesList;
	PullToRefreshListView pullToRefreshView;
	/**
	 * Page number that getKeyBean puts into every request key; it starts at 1, and the adapter
	 * raises it before each load-more request.
	 */
	int intCurrentPage;
	int intPageSize;
	ADView adView;

	/**
	 * Ad-photo list positions whose impression getADPhotoLayout has already counted; initData
	 * replaces it with an empty map, so after a reload each position is counted again on its first
	 * bind.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();

	ImageView ivViewType;
	View txtGridRemind;

	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;

	/**
	 * Per adapter row, whether that row's llMore panel is expanded. It is indexed by list position
	 * including ad rows and sized by getRealListSize. It is carried over when the list grows and
	 * dropped by pullDownToReload, so a reload starts with every panel collapsed.
	 */
	boolean[] visibility;

	/**
	 * False for bookmark and publish lists, set in onCreate; when false, isADView, getRealListSize
	 * and getPhotoRealPosition treat the list as photos only.
	 */
	boolean bnHaveAD = true;
	/**
	 * Read when counting ad-photo impressions; set from outside through setIsSelect.
	 */
	boolean bnIsSelect = false;
	int intADPhotoSize = 0;
	/**
	 * First adapter row that can be an ad. A value of -1 moves the first ad to row intADPerItem -
	 * 1, as isADView and getRealListSize compute.
	 */
	int intADStartPosition = -1;
	/**
	 * Row period of ads, filled by processData. Until settings arrive it stays 0, which fails the
	 * ad gate, so no ad rows appear even though the weight defaults below are positive.
	 */
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	/**
	 * Relative shares of ad photos, banners and mega ads within each cycle of ad slots. With 2, 1
	 * and 0, every third ad slot is a banner and the other two are ad photos; see
	 * getAdPhotoRealPosition and isBannerAD.
	 */
	int intAdPhotoWeight = 2;
	int intAdBannerWeight = 1;
    int intAdMegaWeight = 0;

	/**
	 * Snapshot of the stored bookmark ids, taken by initData; checkSameFavList compares it with
	 * the current store to decide whether dataSetUpdate must refresh.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();
	/**
	 * Ad photos from the ad utility, indexed by getAdPhotoRealPosition and refreshed on every
	 * processData.
	 */
	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
	SettingResponse settingResponse;

	String strCurrentType;
	Long longCurrentPhotoId;
	String strCurrentCatId;
	String strQuery;

	List<Long> userTempLikedId = new ArrayList<Long>();

	/**
	 * False until the adapter first asks for a banner row. The first request only ensures the
	 * shared banner view exists; later requests refresh its ad.
	 */
	boolean bnShowFirstAdBanner = false;
	/**
	 * One banner view returned for every banner row of the list; onCreateView may build it early
	 * when the ad source is one of three listed names.
	 */
	private View adBanner = null;
	private boolean bnShowFirstAdMega = false;
	/**
	 * Shared view for mega ad rows, built on the first mega row from the mega ad source taker.
	 */
	private View adMega = null;

	/**
	 * Stores the list settings under the same keys as the fragment arguments, so onCreate reads
	 * either source with identical code.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_TYPE, this.strCurrentType);
        outState.putString(EXTRA_LAYOUTTYPE, this.strCurrentLayoutType);
        outState.putLong(EXTRA_PHOTOID, this.longCurrentPhotoId);
		outState.putString(EXTRA_CAT, this.strCurrentCatId);
		outState.putString(EXTRA_SEARCH, this.strQuery);
	}

	/**
	 * Reads the list settings, with arguments taking precedence over saved state. Missing strings
	 * fall back to TYPE_HOT, LAYOUTTYPE_LIST and an empty category and query, and a missing photo
	 * id falls back to -1.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreate");

		// A retained instance keeps photoListResponse and the ad state across configuration
		// changes, which lets onStart reuse the loaded list instead of fetching it again.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			Bundle arg = getArguments();
			this.strCurrentType = CommonUtil.checkStringNull(arg.getString(EXTRA_TYPE), TYPE_HOT);
            this.strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString(EXTRA_LAYOUTTYPE), LAYOUTTYPE_LIST);
			this.strCurrentCatId = CommonUtil.checkStringNull(arg.getString(EXTRA_CAT), "");
			this.strQuery = CommonUtil.checkStringNull(arg.getString(EXTRA_SEARCH), "");
            this.longCurrentPhotoId = arg.getLong(EXTRA_PHOTOID, -1);
		} else if (savedInstanceState != null) {
			this.strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_TYPE), TYPE_HOT);
            this.strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_LAYOUTTYPE), LAYOUTTYPE_LIST);
			this.strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_CAT), "");
			this.strQuery = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_SEARCH), "");
            this.longCurrentPhotoId = savedInstanceState.getLong(EXTRA_PHOTOID, -1);
		}

		if (this.strCurrentType.equals(TYPE_FAV) || this.strCurrentType.equals(TYPE_PUBLISH))
			bnHaveAD = false;

		// Each new instance starts at the first page; getKeyBean reads this value.
		this.intCurrentPage = 1;
	}

	/**
	 * Builds the list UI (pull-to-refresh list, grid, layout toggle, grid hint and error panel),
	 * then possibly a banner ad view ahead of time.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreateView");
		
		this.inflater = inflater;

		View vw = inflater.inflate(R.layout.fragment_imagelist_footballrecaption, container, false);

		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		// A pull gesture posts pullDownToReload to _Handler rather than running it inside the
		// listener callback.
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


        // The current ad source map supplies ADSOURCE, ADPARAM and ADSETTING; it may be null.
        ADSourceTaker adsTaker = (ADSourceTaker) rat.getADSourceTaker();
        Map<String,String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "initalAD: "+
                    ((mpADS!=null) ? mpADS.get("ADSOURCE")+ ": " +
                            mpADS.get("ADPARAM") : "null"));

		// Only the three named sources get a banner built here; for other sources the banner is
		// created lazily in getAdBannerLayout. Because adBanner is then already non-null, the
		// adapter's first banner row reuses this view without configuring it again.
		if ( mpADS != null &&
                ("DOUBLECLICK".equals(mpADS.get("ADSOURCE")) ||
                        "ADMOB".equals(mpADS.get("ADSOURCE")) ||
                        "ADMOBMED".equals(mpADS.get("ADSOURCE"))) )
		{
            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
            adView.setBannerInList(true);
			adView.setADTaker(rat.getADTaker());
            if (mpADS!=null)
                adView.switchADSource(getActivity(),mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
            else
                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
		}

		return vw;
	}

    @Override
    public void onStart() {
        super.onStart();

        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "onStart");

        // Data is fetched only once per retained instance, and not again while the first page is
        // still loading. Reloads go through pullDownToReload or dataSetUpdate.
        if (null == photoListResponse && !bnInitLoading){
            initData();
        }
        else if (null != photoListResponse && listView.getAdapter() == null){
            // A retained instance that has data but a fresh view gets its adapter rebuilt from the
            // stored response, without a network call.
            checkCompleted();
        }
    }

    public void onStop()
    {
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "onStop");

        super.onStop();
    }

    /**
     * HOT and NEW have their own takers and FAV has the bookmark taker. Every other type,
     * including publish, creation and search, goes through the search taker, and the key bean from
     * getKeyBean tells these requests apart.
     */
    private _AbstractHTTPKeyTaker getTaker(String strType)
    {
        return (strType.equals(TYPE_HOT)) ? rat.getRecaptionPhotoHotListTaker() : (strType.equals(TYPE_NEW)) ? rat.getRecaptionPhotoNewListTaker() : (strType.equals(TYPE_FAV)) ? rat.getPhotoFavListTaker() : rat.getPhotoSearchTaker();
    }

    /**
     * Builds the request key for a type, always from the current intCurrentPage, so callers must
     * set the page first. It returns null for the publish list when no user is logged in or
     * encryption fails, and initData shows that as a login prompt.
     */
    private PhotoKeyBean getKeyBean(String strType)
    {
        PhotoKeyBean bean;
        if (strType.equals(TYPE_HOT))
        {
            bean = new PhotoKeyBean(strCurrentCatId, "", "",intCurrentPage);
        }
        else if (strType.equals(TYPE_NEW))
        {
            bean = new PhotoKeyBean(strCurrentCatId, "","",intCurrentPage);
        }
        else if (strType.equals(TYPE_FAV))
        {
            // The bookmark request carries the locally stored bookmark ids along with the page.
            bean = new PhotoFavKeyBean("", "","",rat.getFavPhotoId("footballrecaptionfavphotos"),intCurrentPage);
        }
        else if (strType.equals(TYPE_PUBLISH))
        {
            bean = null;
            // Both the user id and the token must be non-empty; otherwise bean stays null.
            if (rat.getUserId().length()>0&&rat.getUserToken().length()>0)
            {
                try {
                    // The timestamp has minute precision (two-digit year, then month, day, hour
                    // and minute) in GMT+8. It is sent with the request and also used with the
                    // fixed key string to encrypt the user token.
                    SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
                    tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                    String strTM = tmSDF.format(new java.util.Date());
                    Encrypter encrypter = new Encrypter("ENCRYPTION_KEY_PLACEHOLDER", strTM);
                    String encryptedToken = encrypter.encrypt(rat.getUserToken());
                    // The request carries the user id, page, timestamp and encrypted token. Any
                    // exception from formatting or encryption leaves bean null.
                    bean = new PhotoKeyBean(rat.getUserId(), intCurrentPage, strTM, encryptedToken);
                }
                catch (Exception e)
                {

                }
            }

        }
        else if (strType.equals(TYPE_CREATION))
        {
            // The creation list is keyed by the photo id taken from the arguments or saved state.
            bean = new PhotoKeyBean(longCurrentPhotoId, intCurrentPage);
        }
        else
        {
            // Any other type is a search by category and query.
            bean = new PhotoSearchKeyBean(strCurrentCatId, "",strQuery,intCurrentPage);
        }
        return bean;
    }

    /**
     * Starts the first-page load for the current type. The success callback stores or appends the
     * response, clears bnInitLoading and goes through checkCompleted. The failure callback maps
     * the exception to a message and shows the error panel with a retry button that runs
     * pullDownToReload.
     */
    public void initData()
    {

        if (ResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), strCurrentType+"-initData");

        // Bookmark snapshot for checkSameFavList, retaken with each load.
        ltPhotoIds = rat.getFavPhotoId("footballrecaptionfavphotos");
        adviewed = new HashMap<Integer, Boolean>();

        final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);

        final PhotoKeyBean keyBean = getKeyBean(strCurrentType);

        // hideErrorMessage and showErrorMessage both post to _Handler, so the hide posted here
        // runs before any error shown later in this load.
        hideErrorMessage();
        // A null key comes only from the publish list without a login. The list is cleared and the
        // login prompt shown, and no request is sent.
        if (null == keyBean)
        {
            listView.setAdapter(null);
            pullToRefreshView.onRefreshComplete();
            showErrorMessage("", getResources().getString(R.string.login_first), null, null);
        }
        else {
            showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);

            // Set before getData, so onStart treats the load as running even if the fragment
            // restarts before the callback.
            bnInitLoading = true;
            isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

                @Override
                public void recivedData(PhotoListResponse a) {
                    // photoListResponse is null on a fresh instance or after pullDownToReload, so
                    // the first response becomes the list; a non-null value means this response is
                    // appended.
                    if (null == photoListResponse) {
                        photoListResponse = a;
                        intPageSize = photoListResponse.itemperpage;
                    } else {
                        photoListResponse.photoList.addAll(a.photoList);
                    }

                    isCalled[0] = true;
                    bnInitLoading = false;
                    checkCompleted();
                }

                @Override
                public void onFail(Exception ex) {
                    if (_AbstractResourceTaker.ISDEBUG)
                        Log.d(getClass().getName(), keyTaker.getClass().getName() +" get imagelist fail", ex);
                    bnInitLoading = false;
                    // A fragment without an activity cannot read its resources, so the failure is
                    // dropped once the activity is gone.
                    if (_self.getActivity() == null)
                        return;

                    // The message starts as the unknown-error text and is replaced by the first
                    // matching exception test below, in the order written.
                    String strMessage = getResources().getString(R.string.error_unknown);

                    if (ex instanceof SocketTimeoutException) {
                        strMessage = getResources().getString(R.string.error_network_timeout);
                    }
                    else if (ex instanceof UnknownHostException) {
                        strMessage = getResources().getString(R.string.error_no_network);
                    }
                    else if (ex instanceof SocketException) {
                        strMessage = getResources().getString(R.string.error_network_timeout);
                    }
                    else if (ex instanceof HttpHostConnectException) {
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
	 * Runs processData only after a response has arrived. onStart also calls it to rebuild the
	 * adapter when a retained instance already holds data but its new view has none.
	 */
	private void checkCompleted()
	{
		if (isCalled[0]) {
            processData();
		}
	}

    /**
     * Posts the rebuild of the list to _Handler: reload ad settings, resize visibility, then
     * either install a new ImageAdaptor or show the empty-list message.
     */
    private void processData()
    {
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), strCurrentType+"-processData");

        // Nothing is drawn once the fragment has lost its activity, because the posted code reads
        // resources and views.
        if (_self.isDetached()||_self.getActivity()==null) return;
        _Handler.post(new Runnable() {
            public void run() {

                // Ad settings are read again on every rebuild. When they are null, the previous
                // values or the field defaults stay.
                settingResponse = rat.getADUtil().getSetting();
                adPhotoList = rat.getADUtil().getAdPhotoBeanList();

                if (settingResponse!=null) {
                    intADPhotoSize = (adPhotoList != null) ? adPhotoList.size() : 0;
                    intADStartPosition = settingResponse.startadposition;
                    // The setting counts photos between ads, so one is added to get the row
                    // period: adperitems 4 gives intADPerItem 5, which is one ad and four photos
                    // in each five rows.
                    intADPerItem = settingResponse.adperitems.intValue()+1;
                    intTimeToRotate = settingResponse.timestorotate;
                    // With no ad photos the photo weight is forced to 0, so every ad slot goes to
                    // banners or mega ads.
                    intAdPhotoWeight = (intADPhotoSize>0) ? settingResponse.selfadphotocount.intValue() : 0;
                    intAdBannerWeight = settingResponse.adbannercount;
                    // admegacount may be absent; it then counts as 0, which means no mega slots.
                    intAdMegaWeight = (settingResponse.admegacount!=null) ? settingResponse.admegacount.intValue() : 0;

                    if (_AbstractResourceTaker.ISDEBUG)
                        Log.d(getClass().getName(), "AD setting: " +
                                "intADPhotoSize: " + intADPhotoSize +
                                " /intADStartPosition: " + intADStartPosition +
                                " /intADPerItem: " + intADPerItem +
                                " /intTimeToRotate: " + intTimeToRotate +
                                " /intAdPhotoWeight: " + intAdPhotoWeight +
                                " /intAdBannerWeight: " + intAdBannerWeight+
                                "/intAdMegaWeight: "+intAdMegaWeight);
                }

                // visibility is sized to the row count including ad rows; for example, 10 photos
                // with start 2 and period 5 give 12 entries.
                int reallistsize = getRealListSize(photoListResponse.photoList.size());

                // Expanded states from the previous array are copied for the rows that still
                // exist; a null array, as after pullDownToReload, leaves every row collapsed.
                boolean[] temp = visibility;
                visibility = new boolean[reallistsize];
                if (temp==null)
                {

                }
                else
                {
                    for (int i=0; i<temp.length; i++)
                    {
                        if (i<reallistsize)
                            visibility[i] = temp[i];
                    }
                }

                // Clearing both adapters first means each rebuild installs a brand-new
                // ImageAdaptor, whose intPage and bnHaveMore are taken from the current page and
                // response.
                listView.setAdapter(null);
                gvImagesList.setAdapter(null);

                if (photoListResponse != null && photoListResponse.photoList.size()>0) {

                    // In list layout the pull-to-refresh view is shown, the grid and its hint are
                    // hidden and the refresh indicator is stopped before the adapter is set.
                    if (strCurrentLayoutType.equals(LAYOUTTYPE_LIST)) {
                        pullToRefreshView.setVisibility(View.VISIBLE);
                        gvImagesList.setVisibility(View.GONE);
                        txtGridRemind.setVisibility(View.GONE);
                        pullToRefreshView.onRefreshComplete();
                        ImageAdaptor adapter = new ImageAdaptor();
                        listView.setAdapter(adapter);
                    }

                    dismissLoading();
                } else {
                    dismissLoading();

                    pullToRefreshView.onRefreshComplete();

                    listView.setAdapter(null);

                    // An empty bookmark list and an empty result of any other type show different
                    // messages.
                    if (strCurrentType.equals(TYPE_FAV)) {
                        showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
                    } else {
                        showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
                    }
                }
            }
        });
    }

	/**
	 * An adapter position is an ad row when its offset from intADStartPosition is a multiple of
	 * intADPerItem. With start 2 and intADPerItem 5, rows 2, 7, 12 and so on are ads. With start
	 * -1 and intADPerItem 5, rows 4, 9, 14 and so on are ads. Rows before the start always stay
	 * photo rows. Ads need
	 * bnHaveAD, at least one positive weight and a positive intADPerItem; the same three-part test
	 * guards getRealListSize and getPhotoRealPosition, so all three must change together.
	 */
	private boolean isADView(int position)
	{
		boolean isADView = false;
		if (bnHaveAD && (intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0) && intADPerItem > 0) {
			// Java's % keeps the sign of the left operand, and a row before the start can still
			// give 0. With start 7 and period 5, row 2 gives (2-7)%5 = 0, so the position test is
			// what keeps row 2 a photo row.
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
	 * Number of adapter rows for a photo count, not counting the load-more row; getCount and the
	 * size of visibility depend on it.
	 */
	private int getRealListSize(int intPhotoSize)
	{
		int size;
		if (bnHaveAD &&(intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0) && intADPerItem > 0) {
			if (intPhotoSize > 0) {

				int startPosition;
				// A start of -1 puts the first ad at row intADPerItem - 1, for example row 4 for
				// period 5.
				if (intADStartPosition>-1) {
					startPosition = intADStartPosition;
				}
				else
					startPosition = intADStartPosition + intADPerItem;

				// An ad slot is counted only when a photo follows it. With start 2, two photos
				// give 2 rows and no ad, while three photos give 4 rows with the ad at row 2.
				if (intPhotoSize >= (startPosition+1)) {
					// The ad count is one for the first slot plus one per further intADPerItem - 1
					// photos. With 10 photos, start 2 and intADPerItem 5: (10-2-1)/4 = 1, plus 1, gives 2
					// ads and 12 rows (ads at 2 and 7). Both operands are int, so the division
					// already truncates before Math.floor.
					size = ((int) Math.floor((intPhotoSize - startPosition - 1) / Math.max(intADPerItem - 1, 1))) + 1 + intPhotoSize;
				} else {
					size = intPhotoSize;
				}
			} else {
				size = 0;
			}
		}
		else
			size = intPhotoSize;

		return size;
	}

    /**
     * Maps an adapter row that is not an ad row to its index in photoList by subtracting the ad
     * rows above it. With start 2 and period 5, rows 0 and 1 give 0 and 1, row 3 gives 3 - 0 - 1 =
     * 2, and row 8 gives 8 - 1 - 1 = 6.
     */
    private int getPhotoRealPosition(int position)
    {
        int realpos;
        if (bnHaveAD &&(intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0) && intADPerItem > 0) {
            int startPosition;
            if (intADStartPosition>-1) {
                startPosition = intADStartPosition;
            }
            else
                startPosition = intADStartPosition + intADPerItem;

            // With a negative start the ads sit at rows period - 1, 2*period - 1 and so on, so no
            // extra one is subtracted. With period 5, row 3 gives 3 and row 5 gives 5 - 6/5 = 4.
            if (intADStartPosition < 0) {
                realpos = (int)(position - (Math.floor((position - intADStartPosition) / intADPerItem)));
            }
            else if (position < intADStartPosition) {
                realpos = position;
            }
            else {
                realpos = (int)(position - (Math.floor((position - intADStartPosition) / intADPerItem)))-1;
            }
        } else {
            realpos = position;
        }
        return realpos;
    }

	/**
	 * Turns an ad row into its zero-based ordinal among ad rows. With start 2 and period 5, rows
	 * 2, 7 and 12 give 0, 1 and 2; with start -1 and period 5, rows 4 and 9 give 0 and 1.
	 */
	private int getAdPhotoPosition(int position)
	{
		int intphotoposition;
		if (intADStartPosition < 0) {
            intphotoposition = (position - intADStartPosition) / (intADPerItem) - 1;
		}
		else {
            intphotoposition = ((position - intADStartPosition) / intADPerItem);
		}
        return intphotoposition;
	}

	/**
	 * Decides whether the ad ordinal's slot in the weight cycle is an ad photo and, if so, which
	 * one. Each cycle holds the photo share first, then the mega share, then the banner share. A
	 * photo slot returns an index into the ad photo list; any other slot returns -1, and so does a
	 * photo slot when that list is empty.
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize)
	{
        int adPhotoRealPosition;
        int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
        int remain = adphotoposition % total;

        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "adcheck remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+adphotosize);
        if (remain < intAdPhotoWeight) {
            if (adphotosize>0) {
                int ad_page = adphotoposition / total;
                // Counts only the photo slots before this one, and the modulo rotates through the
                // ad photos. With weights photo 2, banner 1, mega 0 and three ad photos, ordinals
                // 0, 1, 3 and 4 map to photos 0, 1, 2 and 0, and ordinal 2 is a banner.
                int total_withoutbanner = adphotoposition - intAdBannerWeight*ad_page - intAdMegaWeight*ad_page;
                adPhotoRealPosition = total_withoutbanner%adphotosize;

                if (_AbstractResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), "adcheck ad real photo position for "+adphotoposition+
                    " ad_page: "+ad_page+
                    "/total_withoutbanner: "+total_withoutbanner+
                    "/realposition: "+adPhotoRealPosition);
            } else {
                adPhotoRealPosition = -1;
            }
        }
        else {
            adPhotoRealPosition = -1;
        }
        return adPhotoRealPosition;
	}

	/**
	 * For a non-photo slot, chooses between mega and banner: after the photo share, the first
	 * intAdMegaWeight slots of each cycle are mega ads and the rest are banners. With photo 2,
	 * mega 1 and banner 1, ordinal 2 is a mega ad and ordinal 3 a banner.
	 */
	private boolean isBannerAD(int adphotoposition, int adphotosize)
	{
		boolean bnResult;
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;
		remain -= intAdPhotoWeight;
		if (remain < intAdMegaWeight) {
			bnResult = false;
		}
		else {
			bnResult = true;
		}

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "adcheck isBannerAD remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+adphotosize+"/ isBanner: "+bnResult);

		return bnResult;
	}

    /**
     * Routes an ad URL. Links in the app's own scheme are parsed into a section type, id and name
     * and handed to the activity when it implements _InterfaceAdToSection. Other links go to the
     * intent from rat, or to CommonWebActivity when rat returns none.
     */
    private void openAdUrl(String url)
    {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(),
                    "openAdUrl: url: "+url+
                    " //in whatscap scheme: "+
                    ((url!=null)?url.startsWith(URLScheme2TargetUtil.SCHEME):false));

		if (url!=null && url.startsWith(URLScheme2TargetUtil.SCHEME))
        {
            Map<String,String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "openAdUrl for whatscap://: "+
						((mpValue!=null) ? mpValue.get(URLScheme2TargetUtil.TYPE)+ "/" + mpValue.get(URLScheme2TargetUtil.ID):"null"));
			if (mpValue!=null && getActivity() instanceof _InterfaceAdToSection)
            {
                ((_InterfaceAdToSection)getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE),mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
            }
        }
        else {

            Intent intent = rat.getIntentOpenURL(getActivity(), url);

            if (intent != null) {
                // When no activity handles the intent, the exception is caught and the tap does
                // nothing.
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
	 * Shows a one-button dialog whose message is the not-installed text with the ==APPNAME==
	 * marker replaced by strAppName.
	 */
	private void showNotInstallAlert(String strAppName)
	{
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
	 * Adapter over the shared photoListResponse, in which each row is a photo, an ad (ad photo,
	 * banner or mega) or the final load-more row. It reads the fragment's ad fields and visibility
	 * directly, so processData must fill them before installing it.
	 */
	private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {

		/**
		 * Load-more row, inflated once per adapter and returned for every binding of the last row.
		 */
		private View lastView = null;
		/**
		 * A full page suggests more items: with 20 per page, a count of 20 keeps the load-more row
		 * and a count of 13 removes it. A page size of 0 means no more.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage>0;
		private boolean bnCalling = false;
		/**
		 * This adapter's page counter, starting at the fragment's current page when processData
		 * created the adapter.
		 */
		private int intPage = intCurrentPage;

		/**
		 * Row count from getRealListSize plus one for the load-more row; with 10 photos, start 2,
		 * period 5 and more pages, that is 13 rows.
		 */
		public int getCount() {

			int i=0;

			if (photoListResponse != null && photoListResponse.photoList != null)
			{
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				i=reallistsize;

				if (bnHaveMore)
					i+=1;
			}

			return i;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binding the last row while more pages exist is what starts the next-page request; other
		 * rows go to the ad or photo builders as isADView decides.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (position==getCount()-1 && bnHaveMore) {

                if (this.lastView == null) {
					this.lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				}

                // bnCalling stops repeated bindings of the last row from starting more requests
                // while one is pending; both callbacks clear it.
                if (bnHaveMore&&!bnCalling) {
                    this.lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
                    this.lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    bnCalling = true;

                    logFlurry(true);

                    intPage++;
                    // The fragment's page must be set before getKeyBean, which reads
                    // intCurrentPage rather than intPage.
                    intCurrentPage = intPage;
                    _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
                    PhotoKeyBean keyBean = getKeyBean(strCurrentType);

                    keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
                        @Override
                        public void recivedData(final PhotoListResponse a) {
                            _Handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (a!=null) {
                                            // The has-more flag is recomputed from this page
                                            // alone, with the same full-page test as the initial
                                            // value.
                                            bnHaveMore = a.count >= a.itemperpage && a.itemperpage>0;
                                            if (_AbstractResourceTaker.ISDEBUG)
                                                Log.d(getClass().getName(), "get more item: " +
                                                        "bnHaveMore: " + bnHaveMore);

                                            // Only a non-empty page changes the data; an empty
                                            // page just updates the flag.
                                            if (a.count>0&&a.photoList.size()>0)
                                            {
                                                photoListResponse.photoList.addAll(a.photoList);
                                                photoListResponse.page = a.page;
                                                // itemperpage becomes a running total, so page 3
                                                // with 20 per page stores 60, while count is summed
                                                // over the pages.
                                                photoListResponse.itemperpage = a.page * a.itemperpage;
                                                photoListResponse.count = photoListResponse.count + a.count;

                                                boolean[] temp = visibility;

                                                int reallistsize = getRealListSize(photoListResponse.photoList.size());
                                                visibility = new boolean[reallistsize];

                                                // The list only grows here, so every old expanded
                                                // state fits into the new, longer array.
                                                for (int i=0; i<temp.length; i++)
                                                {
                                                    visibility[i] = temp[i];
                                                }

                                                if (_AbstractResourceTaker.ISDEBUG)
                                                    Log.d(getClass().getName(), "get more item: " +
                                                            "photoListResponse.count: " + photoListResponse.count);


                                                if (_AbstractResourceTaker.ISDEBUG)
                                                    Log.d(getClass().getName(), "get more item: " +
                                                            "photoListResponse.page: " + photoListResponse.page);

                                            }

                                        }
                                        else {
                                            bnHaveMore = false;
                                        }
                                        // notifyDataSetChanged also drops the load-more row once
                                        // bnHaveMore has turned false.
                                        notifyDataSetChanged();
                                        bnCalling = false;
                                    }
                                    catch (Exception e) {
                                        // Any error while merging stops further paging, which
                                        // removes the load-more row at the next redraw.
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
                                    // A failed request stops paging for this adapter; a pull-down
                                    // reload creates a new adapter that can page again.
                                    bnHaveMore = false;
                                    notifyDataSetChanged();
                                    bnCalling = false;
                                }
                            });
                        }
                    });
                }
                return  lastView;
            }
			else {
				return (isADView(position)) ? getADLayout(convertView, parent, position) : getImagePhotoLayout(convertView, parent, position);
			}
		}

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		/**
		 * Binds a photo row: size, caption, uploader, time, tags, bookmark state, expand panel and
		 * report link, then starts the image load.
		 */
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {

			int realPosition = getPhotoRealPosition(position);

			// A recycled view is reused only when it has ivCaptureImage and lacks btnShare; banner
			// views and views with a share button are replaced by a fresh
			// listitem_footballrecaption.
			View temp = (convertView == null) ? null : (convertView.findViewById(R.id.ivCaptureImage) == null) ? null : (convertView.findViewById(R.id.btnShare) != null) ? null : convertView;
			final ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_footballrecaption, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
			} else {
				holder = (ViewHolder) temp.getTag();
			}

			final View vw = temp;
            // Recycled views may have been hidden, so the row and its share bar are made visible
            // again on every bind.
            vw.setVisibility(View.VISIBLE);

            vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

            // Index into photoList from getPhotoRealPosition, which skips the ad rows above this
            // one.
            final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);

            // The create button, when the layout has one, opens the creation screen for this photo
            // and expects a result under REQUESTCODE_CREATION.
            View btnCreate = vw.findViewById(R.id.btnCreate);
            if (btnCreate!=null)
            {
                btnCreate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, FootballRecaptionCreateActivity.class);
                        intent.putExtra("EXTRA_PHOTOBEAN", photoBean);
                        _activity.startActivityForResult(intent, Consts.REQUESTCODE_CREATION);
                    }
                });
            }

            float imageRatio = photoBean.imageRatio;
            int sw = rat.getScreenWidth();
            // The height follows the photo's width-to-height ratio at full screen width: a
            // 1080-pixel screen and ratio 1.5 give 720.
            int imageHeight = (int) (((float) sw) / imageRatio);
            ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // Recycled rows keep the previous photo's tags, so the flow layout is emptied before
            // the new tags are added.
            final FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
            for (int i=plTagList.getChildCount()-1; i>=0; i--){
                plTagList.removeViewAt(i);
            }

            tvCount.setText(""+photoBean.totalShare);
            // Uploader label in two colours; tapping it opens the uploader's profile.
            tvUser.setText(Html.fromHtml(
                    "<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font> <font color=#0492FE >" + photoBean.userDisplayName + "</font>"
            ));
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
            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "addDate: " + photoBean.addDate);

            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "dtAddDate: " + dtAddDate);

            // Without an add date the time label is cleared, so a recycled row does not keep an
            // old time.
            if (dtAddDate!=null) {
                tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
            }
            else {
                tvTime.setText("");
            }
            List<TagBean> tagList = photoBean.tagList;
            if (tagList!=null&&tagList.size()>0)
            {
                for (TagBean tag : tagList) {
                    TextView tvTag = new TextView(getActivity());
                    tvTag.setText("#"+tag.name);
                    tvTag.setTextColor(getResources().getColor(R.color.tag_text));
                    plTagList.addView(tvTag);
                }
            }

            final TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);

            btnFav.setVisibility(View.VISIBLE);

            // Bookmark state is read from the store on every bind, which lets dataSetUpdate
            // refresh the buttons with notifyDataSetChanged alone.
            List<Long> favPhotoIds = rat.getFavPhotoId("footballrecaptionfavphotos");

            if (favPhotoIds.contains(new Long(photoBean.photoid))) {
                btnFav.setSelected(true);
                btnFav.setText(R.string.bookmarked);
            } else {
                btnFav.setSelected(false);
                btnFav.setText(R.string.notbookmarked);
            }
            // Toggles the bookmark in the store and flips the button only when the store call
            // returns true, so a failed change leaves the button as it was.
            btnFav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    if (btnFav.isSelected()) {
                        FlurryAgent.logEvent("Action - Un-bookmark Image");

                        boolean bnResult = rat.delFavPhoto("footballrecaptionfavphotos", photoBean);

                        if (bnResult) {
                            btnFav.setSelected(false);
                            btnFav.setText(R.string.notbookmarked);
                        }
                    } else {
                        FlurryAgent.logEvent("Action - Bookmark Image");

                        boolean bnResult = rat.addFavPhoto("footballrecaptionfavphotos", photoBean);

                        if (bnResult) {
                            btnFav.setSelected(true);
                            btnFav.setText(R.string.bookmarked);
                        }
                    }
                }
            });

			final String imgurl = photoBean.imageHDUri;

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "imgurl: " + imgurl);

			// AQuery binds to this row and shows the row's progress bar while the image loads; the
			// memory cache is skipped and the file cache is used.
			final AQuery aqLoadImage = new AQuery(vw);
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).
					image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			// Expanded state is looked up by adapter position, so it survives view recycling; the
			// button toggles the same entry and the panel together.
			if (visibility[position])
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			else
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);

			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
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

            // Photo rows show the report link, while ad photo rows keep it invisible.
            vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);

            vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ReportActivity.class);
                    i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
                    startActivity(i);
                }
            });

			return vw;
		}

		/**
		 * Builds an ad row from its ad ordinal. A photo slot with an ad photo available uses
		 * getADPhotoLayout; other slots use the shared banner or mega view, as isBannerAD chooses.
		 */
		public View getADLayout(View convertView, ViewGroup parent, int position) {
            int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, (adPhotoList != null) ? adPhotoList.size() : 0);

            View vw;
			if (adRealPosition > -1) {
                vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			}
			else if (adRealPosition == -1){
				boolean bnIsBanner = isBannerAD(adPosition, (adPhotoList != null) ? adPhotoList.size() : 0);
                vw = bnIsBanner ? getAdBannerLayout(convertView, parent, adRealPosition) : getAdMegaLayout(convertView, parent, adRealPosition);
            }
            else {
                View temp = (convertView == null) ? null : (convertView.findViewById(R.id.ivCaptureImage) == null) ? null : convertView;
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
                }
                vw.setVisibility(View.GONE);
            }

			return vw;
		}

		/**
		 * Binds an ad photo row from adPhotoList: counts the impression, fills the texts, wires
		 * click-through, sharing, the expand panel and the social login button, and hides the
		 * bookmark, report and comment controls.
		 */
		public View getADPhotoLayout(View convertView, ViewGroup parent, final int position, final int adRealPosition) {
			// Unlike photo rows, any recycled view with ivCaptureImage is accepted here.
			View temp = (convertView == null) ? null : (convertView.findViewById(R.id.ivCaptureImage) == null) ? null : convertView;
			ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
			} else {
				holder = (ViewHolder) temp.getTag();
			}

			final View vw = temp;

			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);

			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight = (int) (((float) sw) / imageRatio);
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

            // An ad position is counted on its first bind; an entry that is present but false is
            // counted again only while bnIsSelect is true.
            if ((adviewed.get(position)!=null&&!adviewed.get(position)&&bnIsSelect) ||
                    adviewed.get(position)==null) {
                adviewed.put(position,true);
                //视图加入后计数一次。
				rat.getADUtil().addADCounter(photoBean.photoid);
            }

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);

			View btnDownload = vw.findViewById(R.id.btnDownload);
			if (btnDownload != null) {
				btnDownload.setVisibility(View.GONE);
			}

            final FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
            for (int i=plTagList.getChildCount()-1; i>=0; i--){
                plTagList.removeViewAt(i);
            }

            tvCount.setText(""+photoBean.totalShare);
            tvUser.setText(Html.fromHtml(
                    "<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font> <font color=#0492FE >" + photoBean.userDisplayName + "</font>"
            ));
            tvQuote.setText(photoBean.caption);
            java.util.Date dtAddDate = photoBean.getDtAddDate();
            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" addDate: " + photoBean.addDate);

            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" dtAddDate: " + dtAddDate);

            // When the bean gives no date, the raw addDate is parsed as a timestamp with
            // milliseconds and a zone offset. If parsing fails the value stays null and is still
            // passed to getCommentDisplayTime.
            if (dtAddDate==null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    dtAddDate = sdf.parse(photoBean.addDate);
                }
                catch (Exception ex) {
                    if (ResourceTaker.ISDEBUG)
                        Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" parse dtAddDate error", ex);
                }
            }

            String strTime = rat.getCommentDisplayTime(dtAddDate);
            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" display time: " + strTime);

            tvTime.setText(strTime);

            vw.findViewById(R.id.btnFav).setVisibility(View.GONE);

            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Taps do nothing without a target URL. Otherwise the click is logged with the
                    // photo id, counted by the ad utility and opened through openAdUrl.
                    if (photoBean.url!=null&&!photoBean.url.equals("")) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Photo Id", "" + photoBean.photoid);
                        FlurryAgent.logEvent("Visit Ad Photo Url", params);

                        rat.getADUtil().clickAdPhoto(photoBean.photoid);

						openAdUrl(photoBean.url);
					}
				}
			});

			final String imgurl = photoBean.imageHDUri;

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "imgurl: " + imgurl);

			final AQuery aqLoadImage = new AQuery(vw);
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).
					image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			View btnShare = vw.findViewById(R.id.btnShare);
			if (btnShare != null) {
				btnShare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The shared file keeps the URL's extension including the dot, for example
						// .png for a URL ending in .png, and falls back to .jpg when the URL has
						// no dot.
						String s = (imgurl.lastIndexOf('.')>-1) ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
						// The shared file is named by the ad photo id plus that extension.
						File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);

						CharSequence[] sequences = new CharSequence[]{
                                getResources().getText(R.string.share_to_whatsapp),
                                getResources().getText(R.string.share_to_line),
                                getResources().getText(R.string.share_to_facebook),
                                getResources().getText(R.string.share_to_wechat),
                                getResources().getText(R.string.share_to_instagram),
                                getResources().getText(R.string.share_to_twitter),
                                getResources().getText(R.string.share_to_qq),
								getResources().getText(R.string.share_to_message),
								getResources().getText(R.string.share_to_other)
                        };

                        // Package names handed to the share dialog builder; the last entry is a
                        // marker for no specific target package.
                        String packageNameList[] = new String[]{
                                "com.whatsapp",
                                "jp.naver.line.android",
                                "com.facebook.katana",
                                "com.tencent.mm",
                                "com.instagram.android",
                                "com.twitter.android",
                                "com.tencent.mobileqq",
								"com.android.mms",
                                "NO_TARGET_PACKAGE"
                        };

                        ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile,photoBean);

                        shareADB.setTitle(getResources().getString(R.string.share));

                        shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);

                        shareADB.create().show();
					}
				});
			}

			if (visibility[position])
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			else
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);

			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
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

            // The report link is made invisible, so it keeps its space, while the comment link is
            // removed from the layout.
            vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);

			vw.findViewById(R.id.txtComment).setVisibility(View.GONE);

            // The share bar and the social button follow per-ad flags; showSCShareBar is a Boolean
            // and counts as off when null.
            vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE:View.GONE);

            View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
            if (photoBean.showSCShareBar!=null&&photoBean.showSCShareBar) {
                btnFBLogin.setVisibility(View.VISIBLE);
            } else {
                btnFBLogin.setVisibility(View.GONE);
            }
            btnFBLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof _InterfaceSocialConnectLogin) {
                        ((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto(
                                "fb", photoBean, null);
                    }
                }
            });

            // Set explicitly because a recycled view may come from getADLayout's fallback branch,
            // which hides its view.
            vw.setVisibility(View.VISIBLE);

			return vw;
		}

		/**
		 * Returns the single shared banner view for every banner row. The first call only ensures
		 * the view exists, and later calls refresh its ad. When the activity implements
		 * _InterfaceActivityCycle and reports stopped, nothing is refreshed or built.
		 */
		public View getAdBannerLayout(View convertView, ViewGroup parent, final int adRealPosition) {

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Hidden?" + ((_self.isHidden()) ? "true" : "false"));
				Log.d(getClass().getName(), "Detached?" + ((_self.isDetached()) ? "true" : "false"));
				Log.d(getClass().getName(), "Activity exist?" + ((_self.getActivity() != null) ? "true" : "false"));
				Log.d(getClass().getName(), "Added?" + ((_self.isAdded()) ? "true" : "false"));
				Log.d(getClass().getName(), "is Removing?" + ((_self.isRemoving()) ? "true" : "false"));
			}

			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " +
                        (getActivity() instanceof _InterfaceActivityCycle)+"/ stopped: "+ ((_InterfaceActivityCycle) getActivity()).isStopped() +
                        " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);

			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;

				// Built here when onCreateView did not build it. This path also registers the
				// adapter for size changes, so a resize relayouts the list through onSizeChanged.
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                    adView.setBannerInList(true);
                    adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                            ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

					if (mpADS != null)
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                mpADS.get("ADSETTING"));
					else
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);

				}
			} else {
                if (getActivity() instanceof _InterfaceActivityCycle) {
                    if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
                        if (adBanner != null) {
                            ADView adView = (ADView) adBanner.findViewById(R.id.adView);
                            adView.refresh();
                        } else {
                            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                            ADView adView = (ADView) adBanner.findViewById(R.id.adView);
                            adView.setBannerInList(true);
                            adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
                            adView.setADTaker(rat.getADTaker());
                            ADSourceTaker adsTaker = rat.getADSourceTaker();
                            Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                            if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                                    ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

                            if (mpADS != null)
                                adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                        mpADS.get("ADSETTING"));
                            else
                                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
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
                        adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
                        adView.setADTaker(rat.getADTaker());
                        ADSourceTaker adsTaker = rat.getADSourceTaker();
                        Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                                ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

                        if (mpADS != null)
                            adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                    mpADS.get("ADSETTING"));
                        else
                            adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
                    }
                }
            }

			return adBanner;
		}

        /**
         * Mega counterpart of getAdBannerLayout, with its own shared view, the mega source taker
         * and the mega defaults.
         */
        public View getAdMegaLayout(View convertView, ViewGroup parent, final int adRealPosition) {

            if (!bnShowFirstAdMega) {
                bnShowFirstAdMega = true;

                if (adMega == null) {
                    adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
                    ADView adView = (ADView)adMega.findViewById(R.id.adView);
                    adView.setBannerInList(true);
                    adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
                    adView.setADTaker(rat.getADTaker());
                    ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                    Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                    if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                            ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

                    if (mpADS != null)
                        adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                mpADS.get("ADSETTING"));
                    else
                        adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE,
                                ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);

                }
            } else {
                if (getActivity() instanceof _InterfaceActivityCycle)
                {
                    if (!((_InterfaceActivityCycle) getActivity()).isStopped())
                    {
                        if (adMega != null) {
                            ADView adView = (ADView)adMega.findViewById(R.id.adView);
                            adView.refresh();
                        }
                        else {
                            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                            ADView adView = (ADView)adMega.findViewById(R.id.adView);
                            adView.setBannerInList(true);
                            adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
                            adView.setADTaker(rat.getADTaker());
                            ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                            Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                            if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                                    ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

                            if (mpADS != null)
                                adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                        mpADS.get("ADSETTING"));
                            else
                                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE,
                                        ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                        }
                    }
                }
                else {
                    if (adMega != null) {
                        ADView adView = (ADView)adMega.findViewById(R.id.adView);
                        adView.refresh();
                    }
                    else {
                        adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
                        ADView adView = (ADView)adMega.findViewById(R.id.adView);
                        adView.setBannerInList(true);
                        adView.setOnMegaAdSizeChangedListener(ImageAdaptor.this);
                        adView.setADTaker(rat.getADTaker());
                        ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                        Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
                        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: " +
                                ((mpADS != null) ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));

                        if (mpADS != null)
                            adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
                                    mpADS.get("ADSETTING"));
                        else
                            adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE,
                                    ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                    }
                }
            }

            return adMega;
        }

        /**
         * An ad view that changes size makes the list relayout its rows.
         */
        @Override
        public void onSizeChanged(int w, int h) {
            notifyDataSetChanged();
        }

		/**
		 * Caches the image and progress views of an inflated row in the row's tag.
		 */
		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}
	}
	
	@Override
	public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {

	}

	/**
	 * Copies text to the clipboard with the API available on the running version, then shows
	 * response in a centred long toast built from custom_toast.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyText(String targetText, String response)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setText(targetText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText(targetText,targetText);

            clipboard.setPrimaryClip(clip);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(response);

        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

	/**
	 * Shows the copy-link failure text in the same custom toast layout.
	 */
	public void copyLinkFail() {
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

	/**
	 * Flag read by getADPhotoLayout when deciding whether an ad position already seen is counted
	 * again.
	 */
	public void setIsSelect(boolean isSelect)
	{
		bnIsSelect = isSelect;
	}

    /**
     * Resets paging and data and loads the first page again. Clearing photoListResponse matters:
     * initData's callback appends to a non-null response, so without this the new first page would
     * be added after the old list.
     */
    public void pullDownToReload()
    {
        if (listView != null) listView.setAdapter(null);
        intCurrentPage=1;

        this.photoListResponse = null;

        visibility = null;

        initData();

        // Logged as a list load that is not a load-more.
        logFlurry(false);
    }

	/**
	 * Compares the bookmark snapshot from the last initData with the current store through
	 * rat.checkPhotoIdListIsSame.
	 */
	public boolean checkSameFavList()
	{
        List<Long> temp = rat.getFavPhotoId("footballrecaptionfavphotos");
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate "+strCurrentType+ " checkSameFavList: org"+ltPhotoIds);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate "+strCurrentType+ " checkSameFavList: real"+temp);
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "dataSetUpdate "+strCurrentType+ " checkSameFavList: "+result);
		return result;
	}

    /**
     * Refresh without a publish update, which reacts only to bookmark changes.
     */
    @Override
    public void dataSetUpdate() {
        dataSetUpdate(false, null, null);
    }

    /**
     * Posts the refresh to _Handler. With isUpdatePublish, the publish list reloads, and hot or
     * new lists add count to totalPublish of the photo matching photoId, so both must be non-null
     * then. Otherwise a changed bookmark store makes the bookmark list reload and other lists
     * redraw.
     */
    public void dataSetUpdate(final boolean isUpdatePublish, final Long photoId, final Integer count) {
        _Handler.post(new Runnable() {
            public void run() {

                if (_AbstractResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), "dataSetUpdate");

                if (isUpdatePublish) {
                    if (strCurrentType.equals(TYPE_PUBLISH)) {
                        pullDownToReload();
                    }
                    else if (TYPE_NEW.equals(strCurrentType) || TYPE_HOT.equals(strCurrentType)) {
                        if (photoListResponse!=null && photoListResponse.photoList!=null)
                        {
                            int i=0;
                            while (i<photoListResponse.photoList.size())
                            {
                                if (photoListResponse.photoList.get(i).photoid==photoId.longValue())
                                {
                                    photoListResponse.photoList.get(i).totalPublish = photoListResponse.photoList.get(i).totalPublish+count;

                                    if (listView != null && listView.getAdapter() != null) {
                                        // ListView.getAdapter returns a HeaderViewListAdapter
                                        // wrapper when headers or footers are present, so the
                                        // wrapped adapter is taken out before notifying.
                                        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                                            BaseAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null ? (BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : null;
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            if (_AbstractResourceTaker.ISDEBUG)
                                                Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
                                        } else {
                                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                                            if (_AbstractResourceTaker.ISDEBUG)
                                                Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
                                        }
                                        listView.invalidate();
                                    }
                                    // The loop stops at the first matching photo id.
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                } else if (!checkSameFavList()) {
					// The snapshot is refreshed first, so the next call compares against the new
					// store.
					ltPhotoIds = rat.getFavPhotoId("footballrecaptionfavphotos");
					if (strCurrentType.equals(TYPE_FAV)) {
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "dataSetUpdate for: TYPE_FAV");

						pullDownToReload();
					} else if (listView != null && listView.getAdapter() != null) {
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							BaseAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null ? (BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : null;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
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

	/**
	 * Fills and shows the error panel on _Handler. The title and description appear only when
	 * non-empty, and the retry button needs both a label and a listener.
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

	public void hideErrorMessage() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Logs a list-load event named by list type with a Y or N load-more flag; types other than the
     * five listed have no event name and log nothing.
     */
    private void logFlurry(boolean isLoadMore)
    {
        Map<String, String> params = new HashMap<String, String>();

        if (isLoadMore) {
            params.put("Is Load More", "Y");
        } else {
            params.put("Is Load More", "N");
        }

        String strEvent = null;

        if (TYPE_HOT.equals(strCurrentType)) {
            strEvent = "Load Hot Recaption Image List";
        } else if (TYPE_NEW.equals(strCurrentType)) {
            strEvent = "Load New Recaption Image List";
        } else if (TYPE_PUBLISH.equals(strCurrentType)) {
            strEvent = "Load User Recaption Image List";
        } else if (TYPE_FAV.equals(strCurrentType)) {
            strEvent = "Load Bookmarked Recaption Image List";
        } else if (TYPE_CREATION.equals(strCurrentType)) {
            strEvent = "Load Created Recaption Image List";
        }

        if (strEvent != null) {

            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "Flurry log: " + strEvent + "/" + params);

            FlurryAgent.logEvent(strEvent, params);
        }
    }

	@Override
	public void scrollToTop() {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "scrollToTop");
		_Handler.post(new Runnable() {
			public void run() {
				listView.setSelection(0);
			}
		});

	}

}
