/*
 * Shows a pull-to-refresh list of instant-reward photos of the hot or new kind, with ad rows mixed
 * in and, for the new kind, a winner row on top. initData starts the photo-page request and, for
 * the new kind, the winner request; each callback sets its isCalled flag, and checkCompleted runs
 * processData only once both flags are set. processData reads the ad settings, resizes the shared
 * visibility array and installs a fresh ImageAdapter. The adapter's getView sorts each row into
 * the winner row, the load-more row, a photo or an ad, using isADView, getRealListSize,
 * getPhotoRealPosition and the ad-weight helpers. Binding the load-more row fetches the next page
 * into photoListResponse, while pullDownToReload clears that state and starts again from page 1.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.garnedex.whatscap2.bean.InstantRewardsResponse;
import com.garnedex.whatscap2.bean.PageKeyBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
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
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Implements _InterfaceImageListFragment so the hosting activity can ask for a data refresh, a
 * scroll to the top or a reload. reloadFromActivity has an empty body here, so tag or category
 * reloads requested by the activity leave this list unchanged.
 */
public class InstantRewardImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

    private final String TAG = getClass().getName();

    /**
     * Bundle keys used both in the fragment arguments and in the saved state. onCreate reads the
     * type from the arguments when they exist and falls back to the saved bundle only when there
     * are no arguments.
     */
    private static final String EXTRA_TYPE ="EXTRA_TYPE";
    private static final String EXTRA_PHOTOID ="EXTRA_PHOTOID";

    LayoutInflater inflater;

    /**
     * Chooses the data source and behaviour. TYPE_INSTANTREWARD_HOT and TYPE_INSTANTREWARD_NEW
     * pick their own takers, only NEW requests the winner row, and TYPE_FAV or TYPE_PUBLISH switch
     * ads off.
     */
    String strCurrentType;
    Long longCurrentPhotoId;
    /**
     * Holds every page loaded so far, merged into one list. A null value means nothing is loaded;
     * onStart uses that to decide whether to fetch, and pullDownToReload sets it back to null
     * before fetching again.
     */
    PhotoListResponse photoListResponse;
    /**
     * True from the start of the first-page request until its success or failure callback runs.
     * While it is true, onStart does not start a second request for the same data.
     */
    private boolean bnInitLoading = false;
    /**
     * Expanded state of each row's llMore section, indexed by row position after ads are inserted
     * and without the winner row. Its length therefore equals getRealListSize of the photo count,
     * and it is regrown, keeping the old flags, whenever photos are added.
     */
    boolean[] visibility;

    Button btnErrorRetry;
    GridView gvImagesList;
    ListView listView;
    PullToRefreshListView pullToRefreshView;
    View llErrorView;
    TextView txtErrorTitle;
    TextView txtErrorDesc;
    ImageView ivViewType;
    View txtGridRemind;

    /**
     * Page number sent to the server through getKeyBean. onCreate and pullDownToReload set it to
     * 1, and the load-more row raises it before each next-page request.
     */
    int intCurrentPage = 0;
    int intPageSize;

    // [0]: photo list, [1]: instant reward winner
    boolean[] isCalling = new boolean[] {false, false};
    /**
     * Completion flags using the same indices as isCalling. A failed winner call also counts as
     * completed, so only the photo-list call can hold back processData, which runs after both
     * flags are true.
     */
    boolean[] isCalled = new boolean[] {false, false};
    /**
     * Records the ad rows whose view has already been counted, keyed by row position, so that
     * rebinding the same row while scrolling does not add to the ad counter again.
     */
    Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
    /**
     * When false, isADView, getRealListSize and getPhotoRealPosition all take their no-ad path,
     * and every row maps one to one onto a photo.
     */
    boolean bnHaveAD = true;
    boolean bnIsSelect = false;

    SettingResponse settingResponse;
    /**
     * Number of self ad photos available. When it is 0, processData also sets the photo-ad weight
     * to 0, so those ad slots go to banner or mega ads instead.
     */
    int intADPhotoSize = 0;
    /**
     * Row index of the first ad. The default is -1; a negative start is handled by placing the
     * first ad at start plus intADPerItem.
     */
    int intADStartPosition = -1;
    /**
     * Distance in rows from one ad to the next, set to adperitems + 1 from the settings. The
     * default of 0 switches every ad check off, because isADView and the size helpers require it
     * to be positive, so no ads appear before the settings load.
     */
    int intADPerItem = 0; //display 1 ad by items in setting photo
    int intTimeToRotate = 0;
    /**
     * Relative shares of self photo ads, banner ads and mega ads within one cycle of ad slots.
     * Example: weights 2, 1 and 0 make a cycle of three slots, two photo ads followed by one
     * banner.
     */
    int intAdPhotoWeight = 2;
    int intAdBannerWeight = 1;
    int intAdMegaWeight = 0;

    List<Long> ltPhotoIds = new ArrayList<Long>();
    List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

    List<Long> userTempLikedId = new ArrayList<Long>();

    /**
     * The banner and mega ad rows are each one shared view that is handed out for every banner or
     * mega slot. These flags record whether that view has been bound once; later binds refresh its
     * ad instead of only returning it.
     */
    private boolean bnShowFirstAdBanner = false;
    private View adBanner = null;
    private boolean bnShowFirstAdMega = false;
    private View adMega = null;

    /**
     * A public no-argument constructor lets the platform recreate the fragment. Configuration
     * arrives through the arguments bundle instead of constructor parameters.
     */
    public InstantRewardImageListFragment(){
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores only the type from this bundle, and only when the fragment has no
        // arguments.
        outState.putString(EXTRA_TYPE, strCurrentType);
        outState.putLong(EXTRA_PHOTOID, longCurrentPhotoId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreate");

        // Keeps this instance, with its loaded pages and ad state, when the activity is recreated.
        // onStart can then rebind the existing data instead of fetching it again.
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);

        if( getArguments()!=null ){
            Bundle arg = getArguments();
            // A missing type falls back to TYPE_INSTANTREWARD_NEW, and a missing photo id becomes
            // -1.
            strCurrentType = CommonUtil.checkStringNull(arg.getString(EXTRA_TYPE), "TYPE_INSTANTREWARD_NEW");
            longCurrentPhotoId = arg.getLong(EXTRA_PHOTOID,-1L);
        }
        else if(savedInstanceState != null){
            strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_TYPE), "TYPE_INSTANTREWARD_NEW");
        }

        // Favourite and published lists show no ads. With bnHaveAD false, every row counts as a
        // photo row.
        if(strCurrentType.equals("TYPE_FAV")||strCurrentType.equals("TYPE_PUBLISH")){
            bnHaveAD = false;
        }
        intCurrentPage = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreateView");
        this.inflater = inflater;

        View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);
        pullToRefreshView = (PullToRefreshListView)vw.findViewById(R.id.pull_to_refresh_listview);
        listView = pullToRefreshView.getRefreshableView();

        // The refresh callback does not reload directly; it posts pullDownToReload to _Handler.
        // That method drops all loaded pages and starts again from page 1.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                _Handler.post(new Runnable(){
                    @Override
                    public void run() {
                        pullDownToReload();
                    }
                });
            }
        });

        gvImagesList = (GridView)vw.findViewById(R.id.gvImagesList);

        ivViewType  = (ImageView)vw.findViewById(R.id.ivViewType);
        txtGridRemind = vw.findViewById(R.id.txtGridRemind);

        llErrorView = vw.findViewById(R.id.llErrorView);
        txtErrorTitle = (TextView)vw.findViewById(R.id.txtErrorTitle);
        txtErrorDesc = (TextView)vw.findViewById(R.id.txtErrorDesc);
        btnErrorRetry = (Button)vw.findViewById(R.id.btnErrorRetry);

        // Builds the shared banner row ahead of time only when the current ad source is one of the
        // three listed. For any other source, getAdBannerLayout inflates it on the first banner
        // slot instead.
        ADSourceTaker adsTaker = rat.getADSourceTaker();
        Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

        if(mpADS!=null
                &&("DOUBLECLICK".equals(mpADS.get("ADSOURCE"))||"ADMOB".equals(mpADS.get("ADSOURCE"))||"ADMOBMED".equals(mpADS.get("ADSOURCE")))
                ){
            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
            adView.setBannerInList(true);
            adView.setADTaker(rat.getADTaker());

            if(mpADS!=null){
                adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
            }
            else{
                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
            }
        }

        return vw;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStart");
        // Loads only when no data is held and the first page is not still loading, so returning
        // to a retained fragment keeps its list and scroll content.
        if(photoListResponse==null&&!bnInitLoading){
            initData();
        }
        else if(listView.getAdapter()==null){
            checkCompleted();
        }
    }

    @Override
    public void onStop() {
        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStop");
        super.onStop();
    }

    /**
     * HOT and NEW each select their own taker; any other type uses the HOT taker.
     */
    private _AbstractHTTPKeyTaker getTaker(String strType){
        return (strType.equals("TYPE_INSTANTREWARD_HOT")?rat.getInstantRewardHotTaker():(strType.equals("TYPE_INSTANTREWARD_NEW")?rat.getInstantRewardNewTaker():rat.getInstantRewardHotTaker()));
    }

    /**
     * The key is built from intCurrentPage, so callers must set the page number before calling
     * this.
     */
    private PageKeyBean getKeyBean(){
        PageKeyBean keyBean = new PageKeyBean(intCurrentPage);
        return keyBean;
    }

    /**
     * Data for the winner row. The winner callback sets it; a failure or a non-OK status sets it
     * to null. The adapter reads it once, when it is built, to decide bnHaveTop.
     */
    InstantRewardsResponse instantRewardsResponse = null;
    private void initData(){
        if(ResourceTaker.ISDEBUG) Log.d(TAG, strCurrentType+"-initData");
        final _AbstractHTTPKeyTaker keyTaker =  getTaker(strCurrentType);
        PageKeyBean key =  getKeyBean();
        // Both flags are cleared before the requests start. Without this, checkCompleted could run
        // processData with results from the previous round.
        isCalled[0] = false;
        isCalled[1] = false;
        hideErrorMessage();
        showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
        bnInitLoading = true;
        // isCalling[0] takes the value returned by getData. The success callback below sets
        // isCalled[0] but does not change isCalling[0].
        isCalling[0] = keyTaker.getData(key, new BasicCallBack<PhotoListResponse>(){
            @Override
            public void recivedData(PhotoListResponse response) {
                // A null response goes through the failure path with a null exception, which shows
                // the generic error message.
                if(response==null){
                    onFail(null);
                    return;
                }
                // When no list is held yet, this page becomes the list and sets intPageSize;
                // otherwise its photos are appended to the existing list.
                if(photoListResponse==null){
                    photoListResponse = response;
                    intPageSize = photoListResponse.itemperpage;
                }
                else{
                    photoListResponse.photoList.addAll(response.photoList);
                }
                isCalled[0] = true;
                bnInitLoading = false;
                checkCompleted();
            }
            @Override
            public void onFail(final Exception ex) {
                if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), keyTaker.getClass().getName()+" get imagelist fail", ex);
                bnInitLoading = false;
                // Once the fragment has lost its activity, resources cannot be read, so the
                // failure is dropped without showing anything.
                if(_self.getActivity()==null) return;
                // Starts with the generic message and narrows it by exception type. Timeouts,
                // refused connections and other socket errors share the timeout text, an unknown
                // host gets the no-network text, and IllegalStateException gets the maintenance
                // text. A null exception keeps the generic message.
                String strMessage = getResources().getString(R.string.error_unknown);
                if (ex instanceof SocketTimeoutException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                }else if (ex instanceof ConnectException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                } else if (ex instanceof UnknownHostException) {
                    strMessage = getResources().getString(R.string.error_no_network);
                } else if (ex instanceof SocketException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                }else if (ex instanceof ConnectTimeoutException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                }else if (ex instanceof HttpHostConnectException) {
                    strMessage = getResources().getString(R.string.error_server_maintain);
                } else if(ex instanceof IllegalStateException){
                    strMessage = getResources().getString(R.string.error_server_maintain);
                }

                dismissLoading();
                // The retry button runs the same full reload as pull-to-refresh, starting again at
                // page 1 with all loaded state discarded.
                showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        pullDownToReload();
                    }
                });
            }
        });

        // Only the NEW list has a winner row, so only it requests winner data. Both outcomes mark
        // call [1] as done, so a winner failure does not stop the photo list from showing.
        if("TYPE_INSTANTREWARD_NEW".equals(strCurrentType)){
            isCalling[1] = rat.getInstantRewardTaker().getData(new BasicCallBack<InstantRewardsResponse>(){
                @Override
                public void recivedData(InstantRewardsResponse response){
                    instantRewardsResponse = response;
                    isCalling[1] = false;
                    isCalled[1] = true;
                    checkCompleted();
                }
                @Override
                public void onFail(final Exception ex) {
                    // After a failed winner call, instantRewardsResponse stays null, and the
                    // adapter then builds the list without the top row.
                    instantRewardsResponse = null;
                    isCalling[1] = false;
                    isCalled[1] = true;
                    checkCompleted();
                }
            });
        }
        else{
            // Other types skip the winner request and mark it done at once, so checkCompleted
            // waits only for the photo list.
            isCalling[1] = false;
            isCalled[1] = true;
        }
    }

    public void pullDownToReload() {
        // The adapter is detached before photoListResponse and visibility are cleared, so the list
        // does not bind rows against cleared data. The reload then starts again from page 1 and
        // logs a full-reload event.
        listView.setAdapter(null);
        intCurrentPage = 1;
        photoListResponse = null;
        visibility = null;
        initData();

        logFlurry(false);
    }

    private void checkCompleted(){
        // Runs processData only when both the photo call and the winner call have finished.
        // Whichever callback arrives second triggers it.
        if(isCalled[0]&&isCalled[1]){
            processData();
        }
    }

    private void processData() {
        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), strCurrentType+"-processData");
        // Returns early when the fragment is detached or has no activity. Otherwise all the work
        // is posted to _Handler, because it touches views and is reached from request callbacks.
        if( _self.isDetached() || _self.getActivity()==null ) return;
        _Handler.post(new Runnable(){
            @Override
            public void run() {

                // Ad settings and ad photos are read from the shared ad utility on every
                // completion, so a reload picks up changed settings. When there are no settings,
                // the previous or default values stay.
                settingResponse = rat.getADUtil().getSetting();
                adPhotoList = rat.getADUtil().getAdPhotoBeanList();

                if(settingResponse!=null){
                    intADPhotoSize = adPhotoList!=null?adPhotoList.size():0;
                    intADStartPosition = settingResponse.startadposition;
                    // Example: adperitems 4 gives intADPerItem 5, so four photo rows sit between
                    // two consecutive ads.
                    intADPerItem = settingResponse.adperitems+1;
                    intTimeToRotate = settingResponse.timestorotate;

                    // With no self ad photos, their weight becomes 0, and each ad slot is split
                    // between banner and mega by their weights. A null mega count is treated as 0.
                    intAdPhotoWeight = intADPhotoSize>0?settingResponse.selfadphotocount:0;
                    intAdBannerWeight = settingResponse.adbannercount;
                    intAdMegaWeight = settingResponse.admegacount!=null?settingResponse.admegacount:0;

                    if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "AD setting: intADPhotoSize: "+intADPhotoSize+" /intADStartPosition: "+intADStartPosition+" /intADPerItem: "+intADPerItem+" /intTimeToRotate: "+intTimeToRotate+" /intAdPhotoWeight: "+intAdPhotoWeight+" /intAdBannerWeight: "+intAdBannerWeight);
                }

                // A winner response whose status is not OK is dropped. The new adapter then has no
                // top row.
                if(instantRewardsResponse!=null&&!"OK".equals(instantRewardsResponse.getReturnStatus())){
                    //fail
                    instantRewardsResponse = null;
                }

                // Sizes visibility to the row count after ads are inserted. An existing array is
                // copied up to the new length, so expanded rows stay expanded when the list grows
                // and extra flags are cut off when it shrinks.
                int reallistsize = getRealListSize(photoListResponse.photoList.size());
                if(visibility == null){
                    visibility = new boolean[reallistsize];
                }
                else{
                    boolean[] temp = visibility;
                    visibility = new boolean[reallistsize];
                    for(int i=0;i<temp.length;i++)if(i<reallistsize)visibility[i]=temp[i];
                }

                // Both adapters are cleared first. The grid and its hint stay hidden, and results
                // are shown only in the pull-to-refresh list.
                listView.setAdapter(null);
                gvImagesList.setAdapter(null);
                if(photoListResponse!=null&&photoListResponse.photoList.size()>0){
                    pullToRefreshView.setVisibility(View.VISIBLE);
                    gvImagesList.setVisibility(View.GONE);
                    txtGridRemind.setVisibility(View.GONE);
                    pullToRefreshView.onRefreshComplete();

                    // A new adapter is built on every completion, because it takes bnHaveMore,
                    // bnHaveTop and the page number from the current state when it is created.
                    ImageAdapter adapter = new ImageAdapter();
                    listView.setAdapter(adapter);

                    dismissLoading();

                    // Tells the hosting activity, if it implements OnLoadingInterface, which type
                    // has finished loading with results.
                    if(getActivity()!=null&&getActivity() instanceof OnLoadingInterface){
                        ((OnLoadingInterface)getActivity()).onComplete(strCurrentType);
                    }
                }
                else{
                    // With no photos, the refresh indicator stops and an empty-state message is
                    // shown without a retry button. The text is worded for favourites when the
                    // type is TYPE_FAV and for a search otherwise.
                    dismissLoading();
                    pullToRefreshView.onRefreshComplete();

                    listView.setAdapter(null);

                    if(strCurrentType.equals("TYPE_FAV")){
                        showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
                    }
                    else{
                        showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
                    }
                }
            }
        });
    }

    /**
     * calculate AD weight
     * @param position
     * @return is AD view or not
     */
    private boolean isADView(int position) {
        // Ads are possible only when bnHaveAD is true, at least one weight is positive and
        // intADPerItem is positive. getRealListSize and getPhotoRealPosition use the same guard,
        // so all three must change together.
        boolean isADView = false;

        if(bnHaveAD&&(intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0)&&intADPerItem>0){
            // Positions before intADStartPosition are never ads. Example: start 2, per-item 5
            // gives ads at 2, 7, 12. Start -1, per-item 5 gives ads at 4, 9, 14.
            int mod = (position - intADStartPosition)%intADPerItem;
            // Java's % keeps the sign of the left operand, so a row before the start can still
            // give 0. Example: position 2 with start 7 and per-item 5 gives (2-7)%5 = 0; the
            // position check stops that row from becoming an ad.
            if(mod == 0 && position >= intADStartPosition){
                isADView = true;
            }
            else{
                isADView = false;
            }
        }

        return isADView;
    }

    /**
     * Converts a photo count into a row count including ad rows. The top winner row and the
     * load-more row are not counted. Example: 10 photos, start 2, per-item 5 gives floor(7/4)+1 =
     * 2 ads, so 12 rows (ads at 2 and 7).
     */
    private int getRealListSize(int intPhotoSize){
        // An ad is counted only when at least one photo row falls at or after it. Example: start 2
        // and per-item 5 give 4 rows for three photos (one ad at row 2) and 2 rows for two photos
        // (no ad).
        int size = 0;
        if(bnHaveAD&&(intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0)&&intADPerItem>0){
            if(intPhotoSize>0){
                int startPosition = 0;
                if(intADStartPosition>-1){
                    startPosition = intADStartPosition;
                }
                else{
                    // A negative start means the first ad falls at start + per-item. Example:
                    // start -1, per-item 5 puts the first ad at row 4. With 10 photos that is
                    // floor(5/4)+1 = 2 ads, again 12 rows.
                    startPosition = intADStartPosition + intADPerItem;
                }

                if(intPhotoSize>=startPosition+1){
                    // Both operands are int, so the division truncates before Math.floor runs.
                    // Math.max(1, ...) avoids a division by zero when intADPerItem is 1.
                    size = (int)Math.floor((intPhotoSize-startPosition-1)/Math.max(1, intADPerItem-1));
                    size += 1;
                    size += intPhotoSize;
                }
                else{
                    size = intPhotoSize;
                }
            }
            else{
                size = 0;
            }
        }
        else{
            size = intPhotoSize;
        }
        return size;
    }

    /**
     * Turns an ad-adjusted row, with the winner row already removed, into an index in
     * photoListResponse.photoList by subtracting the ads at or before that row. Example: with
     * start 2 and per-item 5, row 3 gives 3 - 0 - 1 = 2 and row 8 gives 8 - 1 - 1 = 6, because ads
     * sit at rows 2 and 7.
     */
    private int getPhotoRealPosition(int position){
        if(bnHaveAD&&(intAdPhotoWeight>0||intAdBannerWeight>0||intAdMegaWeight>0)&&intADPerItem>0){
            int startPosition = 0;
            if(intADStartPosition>-1){
                startPosition = intADStartPosition;
            }
            else{
                startPosition = intADStartPosition+intADPerItem;
            }

            int realpos = position;
            // For a negative start no ad comes before the first photos, and the ads passed so far
            // number (position - start) / per-item. Example: start -1 and per-item 5 leave row 3
            // as 3, and turn row 5 into 5 - 1 = 4, skipping the ad at row 4.
            if(intADStartPosition<0){
                realpos = (int)(position-Math.floor((position-intADStartPosition)/intADPerItem));
            }
            else{
                if(position<intADStartPosition){
                    realpos = position;
                }
                else{
                    realpos = (int)(position-Math.floor((position-intADStartPosition)/intADPerItem)) - 1;
                }
            }

            position = realpos;
        }
        return position;
    }

    /**
     * get ad photo position from list position
     * @param position
     * @return
     */
    private int getAdPhotoPosition(int position) {
        int intphotoposition = 0;

        // Returns the ad slot's number, counting from 0; it later picks the ad kind and which ad
        // photo shows. Example: start -1 and per-item 5 give (4+1)/5 - 1 = 0 at row 4 and 1 at row
        // 9; start 2 and per-item 5 give 0 at row 2 and 1 at row 7.
        if(intADStartPosition<0){
            intphotoposition = (position - intADStartPosition)/intADPerItem - 1;
        }
        else{
            intphotoposition = (position - intADStartPosition)/intADPerItem;
        }

        return intphotoposition;
    }

    /**
     * Slots repeat in cycles of total = photo + banner + mega weights. The first intAdPhotoWeight
     * slots of each cycle are photo ads; the rest return -1. The photo index skips the banner and
     * mega slots of earlier cycles and wraps around the ad photo list. Example: weights 2, 1, 0
     * with three ad photos give 0, 1, -1 for slots 0 to 2; slot 3 gives (3-1)%3 = 2 and slot 4
     * gives 0.
     */
    private int getAdPhotoRealPosition(int adphotoposition, int adphotosize){
        int realposition = -1;
        int total = intAdBannerWeight+intAdPhotoWeight+intAdMegaWeight;
        int remain = adphotoposition%total;

        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "adcheck remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+ adphotosize);

        if(remain<intAdPhotoWeight){
            // With an empty ad photo list the result stays -1, so the slot falls through to a
            // banner or mega ad even when the photo-slot test passed.
            if(adphotosize>0){
                int ad_page = adphotoposition / total;
                int total_withoutbanner = adphotoposition-intAdBannerWeight*ad_page-intAdMegaWeight*ad_page;

                realposition = total_withoutbanner % adphotosize;
                if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "adcheck ad real photo position for "+adphotoposition+" ad_page: "+ad_page+"/total_withoutbanner: "+total_withoutbanner+"/realposition: "+realposition);
            }
        }

        return realposition;
    }

    /**
     * getADLayout calls this only after no ad photo was chosen. Once the photo share of the cycle
     * is removed, the next intAdMegaWeight slots are mega ads and the rest are banners. Example:
     * photo 2, mega 1, banner 1 make a cycle of four: slot 2 is mega, slot 3 is a banner, and slot
     * 6 is mega again.
     */
    private boolean isBannerAD(int adphotoposition, int adphotosize){
        boolean bnResult = false;
        int total = intAdBannerWeight+intAdPhotoWeight+intAdMegaWeight;
        int remain = adphotoposition%total;

        remain -= intAdPhotoWeight;
        if(remain<intAdMegaWeight){
            bnResult = false;
        }
        else{
            bnResult = true;
        }

        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "adcheck isBannerAD remain: "+remain+"/ intAdPhotoWeight: "+intAdPhotoWeight+"/ intAdMegaWeight: "+intAdMegaWeight+"/ adphotosize: "+ adphotosize+"/ isBanner: "+bnResult);

        return bnResult;
    }

    private void openAdUrl(String url){
        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "openAdUrl: url: "+url+" //in whatscap scheme: "+(url!=null&&url.startsWith(URLScheme2TargetUtil.SCHEME)));
        // Links that start with the app's own scheme are split into a section, id and name and
        // handed to the activity, if it implements _InterfaceAdToSection; if the split yields
        // nothing, the tap does nothing.
        if(url!=null&&url.startsWith(URLScheme2TargetUtil.SCHEME)){
            Map<String,String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);

            if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "openAdUrl for whatscap://: "+(mpValue!=null?mpValue.get(URLScheme2TargetUtil.TYPE)+"/"+mpValue.get(URLScheme2TargetUtil.ID):"null"));

            if(mpValue!=null)
                if(getActivity() instanceof _InterfaceAdToSection){
                    ((_InterfaceAdToSection)getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
                }
        }
        else{
            // Other links use the intent from rat.getIntentOpenURL. When that intent is null, the
            // link opens in CommonWebActivity through EXTRA_URL. If no activity can handle the
            // intent, the exception is caught and the tap has no effect.
            Intent intent = rat.getIntentOpenURL(getActivity(),url);
            if(intent!=null){
                try{
                    getActivity().startActivity(intent);
                }catch(ActivityNotFoundException e){
                }
            }
            else{
                intent = new Intent(getActivity(), CommonWebActivity.class);
                intent.putExtra("EXTRA_URL", url);
                getActivity().startActivity(intent);
            }
        }
    }

    private void showNotInstallAlert(String strAppName){
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // Replaces the ==APPNAME== placeholder in the localized message with the target's label.
        // The only button just closes the dialog.
        String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
        adb.setMessage(strmsg);
        adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.create().show();
    }

    @Override
    public void reloadFromActivity(String strTagId,String strCatId,String strtagNatureId,String strName,String strParentName) {
    }

    /**
     * processData builds this adapter over the shared photoListResponse. Row 0 is the winner row
     * when bnHaveTop is set, and the last row is the load-more row when bnHaveMore is set. Every
     * other row is a photo or an ad, chosen by isADView after the winner-row offset is removed.
     */
    public class ImageAdapter extends BaseAdapter
    implements AdapterView.OnItemClickListener, ADView.OnMegaAdSizeChangedListener
    {
        private View lastView = null;
        private View firstView = null;
        /**
         * A full page suggests more may follow. Count 20 with itemperpage 20 turns on the
         * load-more row, count 12 does not, and itemperpage 0 never does.
         */
        private boolean bnHaveMore = photoListResponse.count>=photoListResponse.itemperpage&&photoListResponse.itemperpage>0;
        /**
         * Fixed when the adapter is built. A winner response that arrives later appears only after
         * processData builds a new adapter.
         */
        private boolean bnHaveTop = "TYPE_INSTANTREWARD_NEW".equals(strCurrentType)&&instantRewardsResponse!=null?true:false;
        /**
         * True while a next-page request is running, so binding the load-more row again does not
         * start a second request.
         */
        private boolean bnCalling = false;
        /**
         * Starts from the fragment's current page and advances by one for each next-page request
         * this adapter makes.
         */
        private int intPage = intCurrentPage;

        @Override
        public int getCount() {
            // Example: 10 photos with start 2 and per-item 5 make 12 rows; adding the load-more
            // row and the winner row gives 14.
            int size = 0;

            if(photoListResponse != null && photoListResponse.photoList != null){
                int reallistsize = getRealListSize(photoListResponse.photoList.size());
                size = reallistsize + (bnHaveMore?1:0) + (bnHaveTop?1:0);
            }
            else{
                size = 0;
            }
            return size;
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
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "bnHaveTop: "+bnHaveTop);

            // This local variable shadows the cached winner-row field: this.firstView is the
            // cached winner row, and the local holds whichever view getView returns.
            View firstView;
            if (position == 0 && bnHaveTop) {
                {
                    // The winner row is built once per adapter and reused. Its background image
                    // and text are set only when it is created.
                    if(this.firstView == null){
                        this.firstView = inflater.inflate(R.layout.listitem_instantrewardwinner, null);

                        ImageView imgBackground = (ImageView)this.firstView.findViewById(R.id.imgBackground);
                        TextView txtWinner = (TextView)this.firstView.findViewById(R.id.txtWinner);

                        AQuery aqLoadImage = new AQuery(this.firstView);
                        ((AQuery)aqLoadImage.id(imgBackground)).image(instantRewardsResponse.rewardBackground, false, true, 0, 0, null, 0, Float.MAX_VALUE);

                        try{
                            // The reward date is read as yyyy-MM-dd in GMT+8 and written out with
                            // the localized pattern in the same zone, so the calendar day does not
                            // shift with the device's zone. The reward message follows after a
                            // space.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                            Date dtDate = sdf.parse(instantRewardsResponse.rewardDate);

                            SimpleDateFormat sdfReward = new SimpleDateFormat(getResources().getString(R.string.instantrewards_dateformat));
                            sdfReward.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                            String winner = sdfReward.format(dtDate) + " " + instantRewardsResponse.rewardMessage;
                            txtWinner.setText(winner);
                        }
                        catch(Exception ex){
                        }

                    }
                }
                    convertView = firstView = this.firstView;
                } else if (position == getCount() - 1 && bnHaveMore) {
                    if(lastView == null){
                        lastView = inflater.inflate(R.layout.listitem_loadmore, null);
                    }
                    convertView = firstView = lastView;

                    if(bnHaveMore&&!bnCalling){
                        lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
                        lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        bnCalling = true;
                        // The page number goes up before the request, so getKeyBean builds the key
                        // for the next page. intCurrentPage is updated too, to keep the fragment's
                        // page in step with this adapter.
                        intPage = intPage + 1;
                        intCurrentPage = intPage;

                        final _AbstractHTTPKeyTaker keyTaker =  getTaker(strCurrentType);
                        PageKeyBean keyBean =  getKeyBean();

                        if(keyBean == null){
                            bnHaveMore = false;
                            notifyDataSetChanged();
                            bnCalling = false;

                            showErrorMessage("", getResources().getString(R.string.login_first), null, null);
                            return convertView;
                        }

                        logFlurry(true);
                        keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>(){
                            @Override
                            public void recivedData(final PhotoListResponse response) {
                                // The result is applied on _Handler, where it changes the shared
                                // list and notifies the adapter.
                                _Handler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        try{
                                            if(response!=null){
                                                // Whether another page follows is judged from this
                                                // page alone, by the same full-page test used when
                                                // the adapter was built.
                                                bnHaveMore = response.count>=response.itemperpage&&response.itemperpage>0;
                                                if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get more item: bnHaveMore: "+bnHaveMore);
                                                if(response.count>0&&response.photoList.size()>0){
                                                    photoListResponse.photoList.addAll(response.photoList);
                                                    // After a merge, photoListResponse.itemperpage holds
                                                    // page × per-page, the number of photos expected so
                                                    // far, and count holds the sum of all page counts.
                                                    // Example: page 2 with 20 per page sets itemperpage
                                                    // to 40.
                                                    photoListResponse.page = response.page;
                                                    photoListResponse.itemperpage = response.page*response.itemperpage;
                                                    photoListResponse.count = photoListResponse.count+response.count;

                                                    // visibility grows to the new row count, keeping the
                                                    // flags of rows already shown.
                                                    boolean[] temp = visibility;
                                                    int reallistsize = getRealListSize(photoListResponse.photoList.size());
                                                    visibility = new boolean[reallistsize];
                                                    for(int i=0;i<temp.length;i++)visibility[i]=temp[i];
                                                    if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get more item: photoListResponse.count: "+photoListResponse.count);
                                                    if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get more item: photoListResponse.page: "+photoListResponse.page);
                                                }
                                            }
                                            else{
                                                bnHaveMore = false;
                                            }

                                            // The adapter is notified in every case, so the
                                            // load-more row goes away once bnHaveMore turns false.
                                            // bnCalling is cleared only after the notification.
                                            notifyDataSetChanged();
                                            bnCalling = false;
                                        }
                                        catch(Exception ex){
                                            // Any error while merging stops further paging for
                                            // this adapter. Only a full reload brings the
                                            // load-more row back.
                                            bnCalling = false;
                                            bnHaveMore = false;
                                        }

                                    }
                                });
                            }
                            @Override
                            public void onFail(final Exception ex)
                            {
                                _Handler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        // A failed page request hides the load-more row for this
                                        // adapter. Pull-to-refresh is then the way to load again.
                                        bnHaveMore = false;
                                        notifyDataSetChanged();
                                        bnCalling = false;
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // The winner row is taken off before the ad arithmetic, so ad and photo
                    // positions are the same whether or not the top row is shown.
                    int fixPositionForFirstTop = position - (bnHaveTop ? 1 : 0);
                    convertView = firstView = !isADView(fixPositionForFirstTop)?getImagePhotoLayout(convertView, parent, fixPositionForFirstTop):getADLayout(convertView, parent, fixPositionForFirstTop);
                }

            return firstView;
        }
        /**
         * Binds one photo row. position is the ad-adjusted row: it is turned into a photo index to
         * read the data and used as it is to index visibility.
         */
        private View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
            int realPosition = getPhotoRealPosition(position);

            // A recycled view is reused only if it contains ivCaptureImage. For any other row, a
            // new listitem_image row is inflated.
            View temp = convertView==null?null:(convertView.findViewById(R.id.ivCaptureImage)==null?null:convertView);
            ViewHolder holder;
            if(temp == null) {
                // inflate the layout
                holder = new ViewHolder();

                temp = inflater.inflate(R.layout.listitem_image, parent, false);
                holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
                holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
                temp.setTag(holder);
            } else {
                holder = (ViewHolder) temp.getTag();
                // A matching recycled view without a holder tag is not reused; a new row is
                // inflated in its place.
                if(holder == null){
                    holder = new ViewHolder();
                    temp = inflater.inflate(R.layout.listitem_image, parent, false);
                    holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
                    holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
                    temp.setTag(holder);
                }
            }
            final View vw = temp;

            vw.setVisibility(View.VISIBLE);
            vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

            final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
            final TextView tvCount = (TextView)vw.findViewById(R.id.txtShareCount);
            final TextView tvQuote = (TextView)vw.findViewById(R.id.txtQuote);
            final TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
            final TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
            vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
            final View btnDownload = vw.findViewById(R.id.btnDownload);
            final String imgurl = photoBean.imageHDUri;
            final AQuery aqLoadImage = new AQuery(vw);

            float imageRatio = photoBean.imageRatio;
            int sw = rat.getScreenWidth();
            // The image is sized to the screen width, with height equal to width divided by the
            // image ratio, so the row has its final height before the image loads. Example: width
            // 1080 and ratio 0.75 give height 1440.
            int imageHeight = (int)(sw / imageRatio);

            android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            btnDownload.setOnClickListener(new View.OnClickListener(){
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    // The extension is the text from the last dot of the image URL, or .jpg when
                    // there is none. The cached image file is copied into the gallery folder under
                    // a yyyyMMddHHmmss name with the watermark drawable added.
                    String s = imgurl.lastIndexOf('.')>-1?imgurl.substring(imgurl.lastIndexOf('.')):".jpg";
                    File sourceFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);

                    //temp save
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    File appDir = ImageUtils.getGalleryFolder();
                    String fileName = sdf.format(calendar.getTime()) + s;
                    File desFile = new File(appDir, fileName);

                    FlurryAgent.logEvent("Action - Download Image");
                    ImageUtils.saveImage(getActivity(), sourceFile, desFile, R.drawable.watermark, null, rat.getScreenWidth(), 99999, new BasicCallBack<Boolean>(){
                        @Override
                        public void recivedData(Boolean success) {
                            // Only a true result shows the success toast; a false result shows
                            // nothing. A failure callback shows the failure toast.
                            if(success){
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
                            if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to save", ex);
                            _Handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.error_savephotofail),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    });
                }
            });
            btnDownload.setVisibility(View.VISIBLE);
            FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
            // Recycled rows still hold tag views from their previous photo, so every child is
            // removed before this photo's tags are added.
            for(int i=plTagList.getChildCount()-1;i>=0;i--)plTagList.removeViewAt(i);
            {
                if(tvCount!=null) tvCount.setText(""+photoBean.totalShare);
                // An empty creationName gives the uploaded-by label; otherwise the created-by
                // label is used. The label is followed by the user name in a second colour, and a
                // tap opens UserProfileActivity for the photo's user.
                tvUser.setText(Html.fromHtml("<font color=#000000>"+(TextUtils.isEmpty(photoBean.creationName)? getResources().getString(R.string.upload_by): getResources().getString(R.string.create_by))+"</font> <font color=#0492FE >"+photoBean.userDisplayName+"</font>"));
                tvUser.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                        intent.putExtra("EXTRA_USERID", photoBean.userId);
                        startActivity(intent);
                    }
                });
                tvQuote.setText(photoBean.caption);
                Date dtAddDate = photoBean.getDtAddDate();
                if(dtAddDate!=null)
                    tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
                else
                    tvTime.setText("");

                List<TagBean> tagList = photoBean.tagList;
                if(tagList!=null&&tagList.size()>0){
                    for(TagBean tag:tagList){
                        TextView tvTag = new TextView(getActivity());
                        tvTag.setText("#"+tag.name);
                        tvTag.setTextColor(getResources().getColor(R.color.tag_text));
                        plTagList.addView(tvTag);
                    }
                }
                {
                    final TextView btnFav = (TextView)vw.findViewById(R.id.btnFav);
                    btnFav.setVisibility(View.VISIBLE);
                    // The bookmark state is read from rat.getFavPhotoId on every bind. A tap
                    // changes the button only when addFavPhoto or delFavPhoto reports success, so
                    // a failed save leaves the button as it was.
                    List<Long> favPhotoIds =  rat.getFavPhotoId();
                    if(favPhotoIds.contains(new Long(photoBean.photoid))){
                        btnFav.setSelected(true);
                        btnFav.setText(R.string.bookmarked);
                    }
                    else{
                        btnFav.setSelected(false);
                        btnFav.setText(R.string.notbookmarked);
                    }

                    btnFav.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            if(btnFav.isSelected()){
                                FlurryAgent.logEvent("Action - Un-bookmark Image");
                                //delete fav
                                if(rat.delFavPhoto(photoBean)){
                                    btnFav.setSelected(false);
                                    btnFav.setText(R.string.notbookmarked);
                                }
                            }
                            else{
                                FlurryAgent.logEvent("Action - Bookmark Image");
                                //save fav
                                if(rat.addFavPhoto(photoBean)){
                                    btnFav.setSelected(true);
                                    btnFav.setText(R.string.bookmarked);
                                }
                            }
                        }
                    });
                }

                if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "imgurl: "+imgurl);
                // AQuery loads the HD image into the sized view and shows the row's progress bar
                // until the image arrives.
                aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
                {
                    View btnShare = vw.findViewById(R.id.btnShare);

                    btnShare.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // Shares the cached image file through ShareAlertDialogBuilder. The
                            // target list names app packages plus pseudo-targets for copying URLs
                            // and for a generic share, and a temp path is passed for the
                            // watermarked copy.
                            String s = imgurl.lastIndexOf('.')>-1?imgurl.substring(imgurl.lastIndexOf('.')):".jpg";
                            File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);

                            File tempFolder = AQUtility.getTempDir();
                            File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);

                            String[] packageNameList = new String[]{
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

                            ShareAlertDialogBuilder shareADB =
                                    new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark, Long.valueOf(photoBean.photoid), -1,-1,-1);
                            shareADB.setTitle(getResources().getString(R.string.share));
                            shareADB.setNegativeButton(getResources().getText(R.string.btnCancel),null);
                            shareADB.create().show();
                        }
                    });
                }
                // The expanded state of llMore is restored from visibility on every bind and
                // flipped by btnMore. It therefore survives view recycling and appended pages.
                if(visibility[position]){
                    vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
                }else{
                    vw.findViewById(R.id.llMore).setVisibility(View.GONE);
                }
                vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        View view = vw.findViewById(R.id.llMore);
                        if(visibility[position]){
                            visibility[position] = false;
                            view.setVisibility(View.GONE);
                        }else{
                            visibility[position] = true;
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
                vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
                vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ReportActivity.class);
                        i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
                        startActivity(i);
                    }
                });

                // The comment link appears only when the activity implements
                // _InterfacePhotoCommentDialog. It shows the comment count in parentheses when the
                // count is above zero, and a tap opens the activity's comment dialog for this
                // photo.
                if(getActivity() instanceof _InterfacePhotoCommentDialog){
                    TextView txtComment = (TextView)vw.findViewById(R.id.txtComment);
                    if(photoBean.comments>0l)
                        txtComment.setText(getResources().getString(R.string.more_comment)+"("+photoBean.comments+")");
                    else
                        txtComment.setText(getResources().getString(R.string.more_comment));
                    txtComment.setVisibility(View.VISIBLE); txtComment.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            _InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog)getActivity();
                            listener.showCommentDialog(photoBean.photoid);
                        }
                    });
                }
                else{
                    vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
                }
            }

            return vw;
        }
        public View getADLayout(View convertView, ViewGroup parent, int position){
            // Picks the ad kind for this slot. A non-negative index from getAdPhotoRealPosition
            // gives a self photo ad, and -1 gives a banner or a mega ad depending on isBannerAD.
            int adPosition = getAdPhotoPosition(position);
            int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList!=null?adPhotoList.size():0);

            View vw = null;
            if(adRealPosition>-1){
                vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
            }
            else if(adRealPosition == -1){
                if(isBannerAD(adPosition, adPhotoList!=null?adPhotoList.size():0)){
                    vw = getAdBannerLayout(convertView, parent, adRealPosition);
                }
                else{
                    vw = getAdMegaLayout(convertView, parent, adRealPosition);
                }
            }
            else{
                vw = convertView==null?null:(convertView.findViewById(R.id.ivCaptureImage)==null?null:convertView);

                // inflate the layout
                ViewHolder holder;
                if(vw == null) {
                    holder = new ViewHolder();

                    vw = inflater.inflate(R.layout.listitem_image, parent, false);
                    holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
                    holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
                    vw.setTag(holder);
                } else {
                    holder = (ViewHolder) vw.getTag();
                }

                vw.setVisibility(View.GONE);
            }

            return vw;
        }
        private View getADPhotoLayout(View convertView, ViewGroup parent, final int position, int adRealPosition){
            // A recycled view is reused only if it has both ivCaptureImage and btnFBLogin.
            // Otherwise listitem_recaption is inflated, and its share-bar and more stubs are made
            // visible.
            View temp = convertView==null?null:(convertView.findViewById(R.id.ivCaptureImage)==null||convertView.findViewById(R.id.btnFBLogin)==null?null:convertView);
            ViewHolder holder;
            if(temp == null) {
                // inflate the layout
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

            final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);

            float imageRatio = photoBean.imageRatio;
            int sw = rat.getScreenWidth();
            int imageHeight = (int)(sw / imageRatio);

            android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            final String imgurl = photoBean.imageHDUri;
            if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "imgurl: "+imgurl);
            final AQuery aqLoadImage = new AQuery(vw);

            aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);
            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an ad photo with a non-empty url logs the event with the photo id,
                    // reports the click to the ad utility, then opens the link through openAdUrl.
                    // An empty url does nothing.
                    if(photoBean.url!=null&&!photoBean.url.equals("")){

                        Map<String, String> params = new HashMap<String,String>();
                        params.put("Photo Id", ""+photoBean.photoid);
                        FlurryAgent.logEvent("Visit Ad Photo Url", params);

                        //click
                        rat.getADUtil().clickAdPhoto(photoBean.photoid);
                        openAdUrl(photoBean.url);
                    }
                }
            });

            // count the ad view once per position, or again when selected
            if(adviewed.get(position)!=null&&!adviewed.get(position)&&bnIsSelect||adviewed.get(position)==null){
                //add count
                adviewed.put(position, true);
                // The first bind of a row records true and counts one view; later binds of the
                // same row while scrolling skip the counter unless the entry is false and
                // bnIsSelect is set.
                rat.getADUtil().addADCounter(photoBean.photoid);
            }

            View btnViewCreation = vw.findViewById(R.id.btnViewCreation);
            if(btnViewCreation!=null) btnViewCreation.setVisibility(View.GONE);

            View btnCreation = vw.findViewById(R.id.btnCreation);
            // The creation button on an ad photo is relabelled as share, with the white icon, and
            // opens the share dialog built from the ad bean.
            if(btnCreation!=null){
                TextView tvCreation = (TextView)btnCreation.findViewById(R.id.txtCreation);
                tvCreation.setText(R.string.share);
                tvCreation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whatscap_icon_white, 0, 0, 0);
                btnCreation.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        String s = imgurl.lastIndexOf('.')>-1?imgurl.substring(imgurl.lastIndexOf('.')):".jpg";
                        File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+s);

                        String[] packageNameList = new String[]{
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

                        ShareAlertDialogBuilder shareADB =
                                new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, photoBean);
                        shareADB.setTitle(getResources().getString(R.string.share));
                        shareADB.setNegativeButton(getResources().getText(R.string.btnCancel),null);
                        shareADB.create().show();
                    }
                });
            }

            TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
            tvUser.setText(Html.fromHtml("<font color=#000000>"+getResources().getString(R.string.upload_by)+"</font> <font color=#0492FE >"+photoBean.userDisplayName+"</font>"));

            TextView tvLikeCount = (TextView)vw.findViewById(R.id.txtLikeCount);
            if(tvLikeCount!=null) tvLikeCount.setVisibility(View.GONE);

            TextView tvCount = (TextView)vw.findViewById(R.id.txtShareCount);
            if(tvCount!=null) tvCount.setText(""+photoBean.totalShare);

            View btnFav = vw.findViewById(R.id.btnFav);
            if(btnFav!=null) btnFav.setVisibility(View.GONE);

            View btnShare = vw.findViewById(R.id.btnShare);
            if(btnShare!=null){
                btnShare.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        CharSequence[] items = new CharSequence[]{
                                getResources().getText(R.string.share_to_whatsapp),
                                getResources().getText(R.string.share_to_line),
                                getResources().getText(R.string.share_to_facebook),
                                getResources().getText(R.string.share_to_instagram),
                                getResources().getText(R.string.share_to_twitter),
                                getResources().getText(R.string.share_to_message),
                                getResources().getText(R.string.share_to_other)
                        };

                        adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strExtension = imgurl.lastIndexOf('.')>-1?imgurl.substring(imgurl.lastIndexOf('.')):".jpg";
                                File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+strExtension);
                                ShareUtil shareUtil = new ShareUtil(getActivity());
                                Map<String, String> param = new HashMap<String,String>();
                                // The order of the items fixes what which means. Items 0 to 4 name
                                // specific apps and show a not-installed alert when the app is
                                // missing. Item 5 is messaging and falls back to a generic share
                                // labelled unknow. Item 6 always uses the generic share. Each
                                // share first reports to the server and logs an event.
                                if(which == 0){
                                    if(ShareUtil.isPackageExist(getActivity(), "com.whatsapp")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "whatsapp");
                                        param.put("To", getString(R.string.flurry_share_whatsapp));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("com.whatsapp", tempFile, photoBean.url);
                                    }
                                    else{
                                        showNotInstallAlert(getResources().getString(R.string.share_to_whatsapp));
                                    }
                                }
                                else if(which == 1){
                                    if(ShareUtil.isPackageExist(getActivity(), "jp.naver.line.android")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "line");
                                        param.put("To", getString(R.string.flurry_share_line));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("jp.naver.line.android", tempFile, photoBean.url);
                                    }
                                    else{
                                        showNotInstallAlert(getResources().getString(R.string.share_to_line));
                                    }
                                }
                                else if(which == 2){
                                    if(ShareUtil.isPackageExist(getActivity(), "com.facebook.katana")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "facebook");
                                        param.put("To", getString(R.string.flurry_share_facebook));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("com.facebook.katana", tempFile, photoBean.url);
                                    }
                                    else{
                                        showNotInstallAlert(getResources().getString(R.string.share_to_facebook));
                                    }
                                }
                                else if(which == 3){
                                    if(ShareUtil.isPackageExist(getActivity(), "com.instagram.android")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "instagram");
                                        param.put("To", getString(R.string.flurry_share_instagram));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("com.instagram.android", tempFile, photoBean.url);
                                    }
                                    else{
                                        showNotInstallAlert(getResources().getString(R.string.share_to_instagram));
                                    }
                                }
                                else if(which == 4){
                                    if(ShareUtil.isPackageExist(getActivity(), "com.twitter.android")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "twitter");
                                        param.put("To", getString(R.string.flurry_share_twitter));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("com.twitter.android", tempFile, photoBean.url);
                                    }
                                    else{
                                        showNotInstallAlert(getResources().getString(R.string.share_to_twitter));
                                    }
                                }
                                else if(which == 5){
                                    if(ShareUtil.isPackageExist(getActivity(), "com.android.mms")){
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "MMS");
                                        param.put("To", getString(R.string.flurry_share_message));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("com.android.mms", tempFile, photoBean.url);
                                    }
                                    else{
                                        rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
                                        param.put("To", getString(R.string.flurry_share_message));
                                        FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                        shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
                                    }
                                }
                                else if(which == 6){
                                    rat.getRTPlug().shareAdPhoto(photoBean.photoid, "unknow");
                                    param.put("To", getString(R.string.flurry_share_other));
                                    FlurryAgent.logEvent("Action - Share Ad Photo", param);
                                    shareUtil.shareImage("NO_TARGET_PACKAGE", tempFile, photoBean.url);
                                }
                                dialog.dismiss();
                            }
                        });
                        adb.setTitle(getResources().getString(R.string.share));
                        adb.setNegativeButton(getResources().getText(R.string.btnCancel),null);
                        adb.create().show();
                    }
                });
            }

            // Only layouts with an llMore section get the expand toggle, the caption, the time and
            // the tag clearing. The report link is made invisible for ads.
            if(vw.findViewById(R.id.llMore)!=null){
                vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        View view = vw.findViewById(R.id.llMore);
                        if(visibility[position]){
                            visibility[position] = false;
                            view.setVisibility(View.GONE);
                        }else{
                            visibility[position] = true;
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if(visibility[position]){
                    vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
                }else{
                    vw.findViewById(R.id.llMore).setVisibility(View.GONE);
                }

                TextView tvQuote = (TextView)vw.findViewById(R.id.txtQuote);
                if(tvQuote!=null) tvQuote.setText(photoBean.caption);

                TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
                Date dtAddDate = photoBean.getDtAddDate();
                if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" addDate: "+photoBean.addDate);
                if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" dtAddDate: "+dtAddDate);
                // When the bean gives no date, addDate is parsed as a timestamp with milliseconds
                // and a numeric zone offset. A parse failure is only logged.
                if(dtAddDate==null){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    try{
                        dtAddDate = sdf.parse(photoBean.addDate);
                    }
                    catch(Exception ex){
                        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" parse dtAddDate error", ex);
                    }
                }
                String strTime = rat.getCommentDisplayTime(dtAddDate);
                if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ad photo "+photoBean.photoid+" display time: "+strTime);
                tvTime.setText(strTime);

                FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
                for(int i=plTagList.getChildCount()-1;i>=0;i--)plTagList.removeViewAt(i);

                vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
            }

            // The share bar follows the bean's showShareBar flag. The social-connect button
            // appears only when showSCShareBar is true, and a tap passes the ad photo to the
            // activity if it implements _InterfaceSocialConnectLogin.
            vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar.booleanValue()?View.VISIBLE:View.GONE);

            View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
            if(photoBean.showSCShareBar!=null&&photoBean.showSCShareBar){
                if(btnFBLogin!=null){
                    btnFBLogin.setVisibility(View.VISIBLE);
                    btnFBLogin.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            if(getActivity() instanceof _InterfaceSocialConnectLogin){
                                ((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", photoBean, null);
                            }
                        }
                    });
                }
            }
            else if(btnFBLogin!=null){
                btnFBLogin.setVisibility(View.GONE);
            }

            vw.setVisibility(View.VISIBLE);
            return vw;
        }

        /**
         * Ignores convertView and returns the shared adBanner field, creating it from the current
         * ad source, or the default source when there is no source data. The first bind only
         * creates the banner if needed. Later binds refresh its ad, unless the activity implements
         * _InterfaceActivityCycle and reports being stopped.
         */
        private View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition){
            convertView = null;

            if(!bnShowFirstAdBanner){
                bnShowFirstAdBanner = true;
                if(adBanner==null){
                    adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                    ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                    adView.setBannerInList(true);
                    adView.setADTaker(rat.getADTaker());

                    ADSourceTaker adsTaker = rat.getADSourceTaker();
                    Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                    if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                    if(mpADS!=null){
                        adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                    }
                    else{
                        adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
                    }
                }
                convertView = adBanner;
            }
            else{
                if(getActivity() instanceof _InterfaceActivityCycle){
                    if(!((_InterfaceActivityCycle)getActivity()).isStopped()){
                        if(adBanner==null){
                            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                            adView.setBannerInList(true);
                            adView.setADTaker(rat.getADTaker());

                            ADSourceTaker adsTaker = rat.getADSourceTaker();
                            Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                            if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                            if(mpADS!=null){
                                adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                            }
                            else{
                                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
                            }
                        }
                        else{
                            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                            adView.refresh();
                        }
                    }
                }
                else{
                    if(adBanner==null){
                        adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                        ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                        adView.setBannerInList(true);
                        adView.setADTaker(rat.getADTaker());

                        ADSourceTaker adsTaker = rat.getADSourceTaker();
                        Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                        if(mpADS!=null){
                            adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                        }
                        else{
                            adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
                        }
                    }
                    else{
                        ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                        adView.refresh();
                    }
                }
                convertView = adBanner;
            }

            return convertView;
        }
        /**
         * Follows the banner scheme with the shared adMega view, the mega ad source and the mega
         * defaults. This adapter is registered as the ad's size listener, so the row is laid out
         * again when the ad changes size.
         */
        public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition){
            convertView = null;

            if(!bnShowFirstAdMega){
                bnShowFirstAdMega = true;
                if(adMega==null){
                    adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
                    ADView adView = (ADView)adMega.findViewById(R.id.adView);
                    adView.setBannerInList(true);
                    adView.setOnMegaAdSizeChangedListener(this);
                    adView.setADTaker(rat.getADTaker());

                    ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                    Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                    if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalMegaAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                    if(mpADS!=null){
                        adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                    }
                    else{
                        adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                    }
                }
                convertView = adMega;
            }
            else{
                if(getActivity() instanceof _InterfaceActivityCycle){
                    if(!((_InterfaceActivityCycle)getActivity()).isStopped()){
                        if(adMega!=null){
                            ADView adView = (ADView)adMega.findViewById(R.id.adView);
                            adView.refresh();
                        }else{

                            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                            ADView adView = (ADView)adMega.findViewById(R.id.adView);
                            adView.setBannerInList(true);
                            adView.setOnMegaAdSizeChangedListener(this);
                            adView.setADTaker(rat.getADTaker());

                            ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                            Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                            if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalMegaAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                            if(mpADS!=null){
                                adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                            }
                            else{
                                adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                            }
                        }
                    }
                }
                else{
                    if(adMega!=null){
                        ADView adView = (ADView)adMega.findViewById(R.id.adView);
                        adView.refresh();
                    }else{
                        adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
                        ADView adView = (ADView)adMega.findViewById(R.id.adView);
                        adView.setBannerInList(true);
                        adView.setOnMegaAdSizeChangedListener(this);
                        adView.setADTaker(rat.getADTaker());

                        ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
                        Map<String,String> mpADS = (Map<String,String>)adsTaker.getCurrentData();
                        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "initalMegaAD: "+(mpADS!=null?mpADS.get("ADSOURCE")+": "+mpADS.get("ADPARAM"):"null") );

                        if(mpADS!=null){
                            adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM") ,mpADS.get("ADSETTING"));
                        }
                        else{
                            adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
                        }
                    }
                }
                convertView = adMega;
            }

            return convertView;
        }
        /**
         * Keeps the image and progress views of a photo row in the view's tag, so a recycled row
         * can be bound again without looking them up.
         */
        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
        /**
         * A mega ad calls this when its size changes. Notifying the adapter makes the list measure
         * that row again.
         */
        @Override
        public void onSizeChanged(int w, int h) {
            notifyDataSetChanged();
        }
    }

    /**
     * Posted to _Handler so request callbacks can call it. The title and description are hidden
     * when empty, and the button shows only when both its text and its listener are given.
     */
    public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener){
        _Handler.post(new Runnable(){
            @Override
            public void run() {
                if(!TextUtils.isEmpty(strTitle)){
                    txtErrorTitle.setVisibility(View.VISIBLE);
                    txtErrorTitle.setText(strTitle);
                }
                else{
                    txtErrorTitle.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(strDesc)){
                    txtErrorDesc.setVisibility(View.VISIBLE);
                    txtErrorDesc.setText(strDesc);
                }
                else{
                    txtErrorDesc.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(strButtonText)&&clickListener!=null){
                    btnErrorRetry.setVisibility(View.VISIBLE);
                    btnErrorRetry.setText(strButtonText);
                    btnErrorRetry.setOnClickListener(clickListener);
                }
                else{
                    btnErrorRetry.setVisibility(View.GONE);
                }

                llErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideErrorMessage(){
        // Also posted, so it keeps its order relative to showErrorMessage calls queued earlier.
        _Handler.post(new Runnable(){
            @Override
            public void run() {
                llErrorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Logs a load event only for the HOT and NEW types, with Is Load More set to Y for next-page
     * loads and N for full reloads. Other types log nothing.
     */
    private void logFlurry(boolean isLoadMore){
        Map<String, String> params = new HashMap<String,String>();
        if(isLoadMore){
            params.put("Is Load More", "Y");
        }
        else{
            params.put("Is Load More", "N");
        }

        String strEvent = null;
        {
            if("TYPE_INSTANTREWARD_HOT".equals(strCurrentType)){
                strEvent = "Load Instant Rewards Hot";
            }else if("TYPE_INSTANTREWARD_NEW".equals(strCurrentType)){
                strEvent = "Load Instant Rewards New";
            }
        }

        if(strEvent!=null){
            if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Flurry log: "+strEvent+"/"+params);
            FlurryAgent.logEvent(strEvent, params);
        }
    }

    /**
     * refresh the list with the current data
     */
    @Override
    public void dataSetUpdate() {
        _Handler.post(new Runnable(){
            @Override
            public void run() {
                // ListView wraps the adapter in HeaderViewListAdapter when header or footer views
                // exist, so the inner ImageAdapter is unwrapped before it is notified. Nothing
                // happens while no adapter is set.
                if(listView!=null&&listView.getAdapter()!=null){
                    if(listView.getAdapter() instanceof HeaderViewListAdapter){
                        BaseAdapter adapter = (BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                        if(adapter!=null)adapter.notifyDataSetChanged();
                        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
                    }
                    else{
                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
                    }
                    listView.invalidate();
                }
            }
        });
    }

    /**
     * scroll to list top
     */
    @Override
    public void scrollToTop() {
        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "scrollToTop");
        _Handler.post(new Runnable(){
            @Override
            public void run() {
                // Posted to _Handler, so the jump to row 0 happens after any adapter change queued
                // before it.
                listView.setSelection(0);
            }
        });
    }

}
