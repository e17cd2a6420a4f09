/*
 * Shows a paged list or grid of photos fetched from a server, lets the user confirm one, returns
 * it as the starting activity's result and finishes that activity. The fragment's arguments or
 * saved state choose a feed type, filters and layout. initData picks a data taker and key bean for
 * that type, and processData builds a view over the shared photoListResponse: an ImageAdaptor list
 * with ad rows placed by server settings, or a GridImageAdapter of photos only. Each adapter
 * requests the next page when its footer row is bound and appends the result into the same
 * response and the visibility array. Pull-to-refresh, retry and reloadFromActivity reset paging
 * and call initData again, and FlurryAgent events record which list was loaded.
 */
package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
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
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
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

import org.apache.http.conn.HttpHostConnectException;

/**
 * Retained fragment that owns the fetched photo list, paging counters, ad layout settings and
 * per-row expand flags. Its two inner adapters read and change these fields directly, so a change
 * to what a field means affects both of them. The _InterfaceImageListFragment callbacks
 * dataSetUpdate, reloadFromActivity and scrollToTop are overridden further down.
 */
public class PickImageListFragment extends _AbstractFragment
        implements _InterfaceImageListFragment {

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are only forwarded to the base class and logged. No request code is handled
        // here, because a pick finishes the activity straight from its confirmation dialog.
        super.onActivityResult(requestCode, resultCode, data);
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "onActivityResult: " + requestCode + " / " + resultCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads in its saved-state branch. The layout type
        // is saved too, so a list/grid toggle made at runtime is written out with the rest.
        outState.putString("EXTRA_TYPE", strCurrentType);
        outState.putString("EXTRA_CAT", strCurrentCatId);
        outState.putString("EXTRA_TAG", strCurrentTagId);
        outState.putString("EXTRA_SEARCH", strQuery);
        outState.putString("EXTRA_TAGNATUREID", strCurrentTagNatureId);
        outState.putString("EXTRA_LAYOUTTYPE", strCurrentLayoutType);
        outState.putString("EXTRA_TITLENAME", strName);
        outState.putString("EXTRA_PARENTTITLENAME", strParentName);
        outState.putBoolean("EXTRA_ISFROMPHOTOCOMMENT", isFromPhotoComment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "onCreate");
        }

        // Keeps this object, and with it photoListResponse, the paging counters and the visibility
        // flags, across activity recreation. onStart relies on this to redisplay held data without
        // fetching again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        // Arguments take priority. When arguments exist the saved state is not read at all, so
        // values stored by onSaveInstanceState are used only when the fragment has no arguments.
        if (this.getArguments() != null) {
            Bundle arg = this.getArguments();
            // A null type falls back to TYPE_HOT, null filters become empty strings and a null
            // layout becomes LAYOUTTYPE_LIST. Tag nature id, title and parent title stay null when
            // absent.
            strCurrentType = CommonUtil.checkStringNull(arg.getString("EXTRA_TYPE"),
                    "TYPE_HOT");
            strCurrentCatId = CommonUtil.checkStringNull(arg.getString("EXTRA_CAT"), "");
            strCurrentTagId = CommonUtil.checkStringNull(arg.getString("EXTRA_TAG"), "");
            strQuery = CommonUtil.checkStringNull(arg.getString("EXTRA_SEARCH"), "");
            strCurrentTagNatureId = arg.getString("EXTRA_TAGNATUREID");
            strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString(
                    "EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
            strName = arg.getString("EXTRA_TITLENAME");
            strParentName = arg.getString("EXTRA_PARENTTITLENAME");
            isFromPhotoComment = arg.getBoolean("EXTRA_ISFROMPHOTOCOMMENT", false);
        } else if (savedInstanceState != null) {
            strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(
                    "EXTRA_TYPE"), "TYPE_HOT");
            strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString(
                    "EXTRA_CAT"), "");
            strCurrentTagId = CommonUtil.checkStringNull(savedInstanceState.getString(
                    "EXTRA_TAG"), "");
            strQuery = CommonUtil.checkStringNull(savedInstanceState.getString("EXTRA_SEARCH"),
                    "");
            strCurrentTagNatureId = savedInstanceState.getString("EXTRA_TAGNATUREID");
            strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString(
                    "EXTRA_LAYOUTTYPE"), "LAYOUTTYPE_LIST");
            strName = savedInstanceState.getString("EXTRA_TITLENAME");
            strParentName = savedInstanceState.getString("EXTRA_PARENTTITLENAME");
            isFromPhotoComment = savedInstanceState.getBoolean("EXTRA_ISFROMPHOTOCOMMENT",
                    false);
        }

        // Favourite lists never get ad rows. With bnHaveAD false, isADView, getRealListSize and
        // getPhotoRealPosition all fall through to plain photo positions.
        if (strCurrentType.equals("TYPE_FAV")) {
            bnHaveAD = false;
        }

        // strCurrentType is dereferenced here, so one of the two bundles must supply it. Only
        // search and top-50 lists log their event at creation; other types log when pulled to
        // refresh, retried or when the list adapter loads another page.
        if (strCurrentType.equals("TYPE_SEARCH")) {
            logFlurry(false);
        } else if (strCurrentType.equals("TYPE_TOP50")) {
            logFlurry(false);
        }

        // Paging restarts at 1 on each creation. getKeyBean reads intCurrentPage for the page to
        // request, and both adapters copy it as their starting page.
        intCurrentPage = 1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // menuActivityListener stays null when the activity does not implement MenuListener.
        // getFlurryParameter and logFlurry call it without a null check for every type except
        // search and top 50.
        if (activity instanceof MenuFragment.MenuListener) {
            menuActivityListener = (MenuFragment.MenuListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(),"onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "onCreateView");
        }

        // The inflater is kept because both adapters and getAdBannerLayout inflate rows with it
        // long after this method returns.
        this.inflater = inflater;
        View vw = this.inflater.inflate(R.layout.fragment_imagelist, container, false);

        pullToRefreshView = (PullToRefreshListView)vw.findViewById(R.id.pull_to_refresh_listview);
        // The pull-to-refresh wrapper owns the actual ListView. Adapters are set on listView, and
        // the wrapper is only shown, hidden and told when a refresh is complete.
        listView = pullToRefreshView.getRefreshableView();

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reload is posted to the handler and reuses the current filters, so a pull
                // refresh keeps the same category, tag and names and only restarts paging from
                // page 1.
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pullDownToReload(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId,
                                strName, strParentName);
                    }
                });
            }

        });

        gvImagesList = (GridView)vw.findViewById(R.id.gvImagesList);
        ivViewType = (ImageView)vw.findViewById(R.id.ivViewType);
        txtGridRemind = vw.findViewById(R.id.txtGridRemind);

        //Init error view
        llErrorView = vw.findViewById(R.id.llErrorView);
        txtErrorTitle = (TextView)vw.findViewById(R.id.txtErrorTitle);
        txtErrorDesc = (TextView)vw.findViewById(R.id.txtErrorDesc);
        btnErrorRetry = (Button)vw.findViewById(R.id.btnErrorRetry);

        // One banner view is built here and kept in adBanner. getAdBannerLayout returns this same
        // view for every banner slot, so it already exists before any list row is bound.
        adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
        ADView adView = (ADView)adBanner.findViewById(R.id.adView);
        adView.setBannerInList(true);
        adView.setADTaker(rat.getADTaker());
        // The ad source comes from the source taker's current map, read under the keys ADSOURCE,
        // ADPARAM and ADSETTING. When that map is null the banner falls back to rat's default
        // source and parameter, with no setting.
        ADSourceTaker adsTaker = (ADSourceTaker)rat.getADSourceTaker();
        Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();
        if (_AbstractResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "initalAD: "
                + ((mpADS != null) ?
                        mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null") );
        }
        if (mpADS != null) {
            adView.switchADSource(getActivity(),
                    mpADS.get("ADSOURCE"),
                    mpADS.get("ADPARAM"),
                    mpADS.get("ADSETTING"));
        } else {
            adView.switchADSource(getActivity(),
                rat.MTEL_DEFAULT_ADSOURCE,
                rat.MTEL_DEFAULT_ADPARAM);
        }
        return vw;
    }

    /**
     * Fills the error overlay on the handler. Title and description are each hidden when null or
     * empty. The retry button shows only when both its text and a listener are given, so passing
     * null and null shows a bare message, as processData does for empty lists.
     */
    public void showErrorMessage(final String strTitle, final String strDesc,
            final String strButtonText, final View.OnClickListener clickListener) {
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

                if (!TextUtils.isEmpty(strButtonText) && (clickListener != null)) {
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
     * Hiding is posted as well. Handler posts run in order, so a showErrorMessage posted after
     * this call still leaves the overlay visible.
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
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "onStart");
        }
        // With a retained instance, returning to the fragment does not fetch again while data is
        // held or the first page is still loading.
        if (photoListResponse == null && !bnInitLoading) {
            // Fetches only when nothing is held and no first-page request is running.
            // bnInitLoading is set in initData and cleared in both of its callbacks.
            initData();
        } else if (photoListResponse != null && listView.getAdapter() == null
                && gvImagesList.getAdapter() == null) {
            // Data is held but neither view has an adapter, as when onCreateView built fresh views
            // for a retained instance. The held list is drawn again without a network call.
            checkCompleted();
        }
    }

    @Override
    public void onStop() {
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "onStop");
        }
        super.onStop();
    }

    /**
     * Maps the type to its data taker. Any type not listed, TYPE_SEARCH included, falls through to
     * the search taker.
     */
    private _AbstractHTTPKeyTaker getTaker(String strType){
        return (  strType.equals("TYPE_HOT")) ?
                 rat.getPhotoHotListTaker():( strType.equals("TYPE_NEW"))?
                 rat.getPhotoNewListTaker():( strType.equals("TYPE_FAV"))?
                 rat.getPhotoFavListTaker() :( strType.equals("TYPE_TOP50"))?
                 rat.getTop50PhotoTaker():( strType.equals("TYPE_RECOMMEND"))?
                 rat.getPhotoRecommendTaker(): rat.getPhotoSearchTaker();
    }

    /**
     * Builds the request key from the current filters and intCurrentPage. Hot and new send
     * category, tag, tag nature and page. Favourites also send the current favourite ids. Top 50
     * always asks for page 1 with blank filters. Recommend sends blank filters with the current
     * page. Any other type is treated as a search with category, tag and strQuery.
     */
    private PhotoKeyBean getKeyBean(String strType){
        return ( strType.equals("TYPE_HOT")) ?
         new PhotoKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId,
                 intCurrentPage):
         (strType.equals("TYPE_NEW"))?
         new PhotoKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId,
                 intCurrentPage):
         (strType.equals("TYPE_FAV"))?
         new PhotoFavKeyBean(strCurrentCatId, strCurrentTagId, strCurrentTagNatureId,
                 rat.getFavPhotoId(), intCurrentPage):
         ( strType.equals("TYPE_TOP50"))?
         new PhotoSearchKeyBean("", "", "", 1):
         ( strType.equals("TYPE_RECOMMEND"))?
         new PhotoSearchKeyBean("", "", "", intCurrentPage):
         new PhotoSearchKeyBean(strCurrentCatId, strCurrentTagId, strQuery, intCurrentPage);
   }

    /**
     * Builds FlurryAgent parameters. Search sends only the keywords, and top 50 gets an empty map.
     * Every other type adds "Is Load More", plus category or tag names when the menu says this is
     * not the home page. Branch order matters: with tag id 12, an empty category and strName
     * "Funny", the second test fails and the tag branch sends Tag Name "Funny". The same tag with
     * an empty strName takes the category branch instead.
     */
    private Map<String, String> getFlurryParameter(final boolean isLoadMore) {
        Map<String, String> parameter = new HashMap<String, String>();
        if (strCurrentType.equals("TYPE_SEARCH")) {
            parameter.put("Search keywords", strQuery);
        } else if (!strCurrentType.equals("TYPE_TOP50")) {
            if (!menuActivityListener.isHomePageForFlurry()) {
                if (TextUtils.isEmpty(strCurrentCatId)
                        && TextUtils.isEmpty(strCurrentTagId)
                        && TextUtils.isEmpty(strCurrentTagNatureId)) {
                    parameter.put("Category Name", "All");
                } else if (!TextUtils.isEmpty(strCurrentCatId) || TextUtils.isEmpty(strName)) {
                    // The category id "all" is reported as "All" instead of the screen title.
                    if ("all".equals(strCurrentCatId)) {
                        parameter.put("Category Name", "All");
                    } else {
                        parameter.put("Category Name", strName);
                    }
                } else if (!TextUtils.isEmpty(strCurrentTagId)) {
                    parameter.put("Tag Name", strName);
                    // A tag without a parent name is reported under the nature name "General".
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
            parameter.put("Is Load More", isLoadMore ? "Y" : "N");
        }
        return parameter;
    }

    /**
     * Chooses the event name from the type and from which name getFlurryParameter added. Home page
     * events are checked first, then category, then tag, and the category names are reused when
     * neither name is present. A type with no matching branch leaves the event name empty.
     */
    private void logFlurry(final boolean isLoadMore) {
        Map<String, String > parameter = getFlurryParameter(isLoadMore);
        String strTargetEvent = "";
        if (strCurrentType.equals("TYPE_SEARCH")) {
            strTargetEvent = "Search Image";
        } else if (strCurrentType.equals("TYPE_TOP50")) {
            strTargetEvent = "Pick Top 50 Image List";
        } else {
            if (menuActivityListener.isHomePageForFlurry()) {
                if (strCurrentType.equals("TYPE_HOT")) {
                    strTargetEvent = "Load Hot Image List on Homepage";
                } else if (strCurrentType.equals("TYPE_NEW")) {
                    strTargetEvent = "Load Latest Image List on Homepage";
                } else if (strCurrentType.equals("TYPE_FAV")) {
                    strTargetEvent = "Load Bookmarked Image List on Homepage";
                } else if (strCurrentType.equals("TYPE_RECOMMEND")) {
                    strTargetEvent = "Load Recommend Photo List on Homepage";
                }
            } else if (parameter.get("Category Name") != null) {
                if (strCurrentType.equals("TYPE_HOT")) {
                    strTargetEvent = "Load Hot Image List By Category";
                } else if (strCurrentType.equals("TYPE_NEW")) {
                    strTargetEvent = "Load Latest Image List By Category";
                } else if (strCurrentType.equals("TYPE_FAV")) {
                    strTargetEvent = "Load Bookmarked Image List By Category";
                } else if (strCurrentType.equals("TYPE_RECOMMEND")) {
                    strTargetEvent = "Load Recommend Photo List";
                }
            } else if (parameter.get("Tag Name") != null) {
                 if (strCurrentType.equals("TYPE_HOT")) {
                    strTargetEvent = "Load Hot Image List By Tag";
                } else if (strCurrentType.equals("TYPE_NEW")) {
                    strTargetEvent = "Load Latest Image List By Tag";
                } else if (strCurrentType.equals("TYPE_FAV")) {
                    strTargetEvent = "Load Bookmarked Image List By Tag";
                } else if (strCurrentType.equals("TYPE_RECOMMEND")) {
                    strTargetEvent = "Load Recommend Photo List";
                }
            } else {
                if (strCurrentType.equals("TYPE_HOT")) {
                    strTargetEvent = "Load Hot Image List By Category";
                } else if (strCurrentType.equals("TYPE_NEW")) {
                    strTargetEvent = "Load Latest Image List By Category";
                } else if (strCurrentType.equals("TYPE_FAV")) {
                    strTargetEvent = "Load Bookmarked Image List By Category";
                } else if (strCurrentType.equals("TYPE_RECOMMEND")) {
                    strTargetEvent = "Load Recommend Photo List";
                }
            }
        }

        if (ResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "Flurry log: " + strTargetEvent + "/" + parameter);
        }
        // Top 50 logs its event without parameters. Every other type sends the map built above.
        if (strCurrentType.equals("TYPE_TOP50")) {
            FlurryAgent.logEvent(strTargetEvent);
        } else {
            FlurryAgent.logEvent(strTargetEvent, parameter);
        }
    }

    /**
     * Starts the first-page fetch. It snapshots the favourite ids for checkSameFavList, resets the
     * ad impression map so each ad position counts again, hides any error, shows the loading
     * dialog and sets bnInitLoading so onStart does not start a second request. The first response
     * is stored whole; if a response is already held, its photos are appended instead.
     */
    public void initData(){
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), strCurrentType + "-initData");
        }

        ltPhotoIds = rat.getFavPhotoId();

        adviewed = new HashMap<Integer, Boolean>();

        final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
        final PhotoKeyBean keyBean = getKeyBean(strCurrentType);

        hideErrorMessage();

        getFlurryParameter(false);

        showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
        bnInitLoading = true;
        // isCalling keeps what getData returns. isCalled, set on success, is the flag
        // checkCompleted tests before it calls processData.
        isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
            @Override
            public void recivedData(PhotoListResponse response) {
                // A null response is handled as a failure with a null exception, which shows the
                // generic unknown-error text with a retry button.
                if (response == null) {
                    onFail(null);
                    return;
                }
                if (photoListResponse == null) {
                    photoListResponse = response;
                    // intPageSize is taken only from the first response of a fetch. Appended pages
                    // do not change it.
                    intPageSize = photoListResponse.itemperpage;
                } else {
                    photoListResponse.photoList.addAll(response.photoList);
                }

                isCalled[0] = true;
                bnInitLoading = false;
                checkCompleted();
            }

            @Override
            public void onFail(Exception ex) {
                if (rat.ISDEBUG) Log.d(getClass().getName(),
                        keyTaker.getClass().getName() + " get imagelist fail", ex);
                // bnInitLoading is cleared before the activity check, so a later onStart can fetch
                // again even when the fragment lost its activity during the call.
                bnInitLoading = false;
                if (_self.getActivity() == null) {
                    return;
                }

                // The message is chosen by exception class. A null exception, or any class not
                // tested below, keeps the unknown-error text.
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
                // The retry button goes through pullDownToReload, which logs a FlurryAgent event
                // with the current filters and then resets paging through reloadFromActivity.
                showErrorMessage("", strMessage,
                        getResources().getString(R.string.btnRetry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pullDownToReload(strCurrentTagId, strCurrentCatId,
                                        strCurrentTagNatureId, strName, strParentName);
                            }
                        });
            }
        });
    }

    private void checkCompleted() {
        // Called from the fetch callback and from onStart. Before the first successful response it
        // does nothing.
        if (isCalled[0]) { //1个task call返回就处理
            processData();
        }
    }

    /**
     * Rebuilds the visible view from photoListResponse on the handler, and is skipped when the
     * fragment is detached or has no activity. It re-reads the ad settings, resizes the visibility
     * flags, adds the favourites layout toggle, clears both adapters, and then either shows an
     * empty-list message or attaches a new adapter for the current layout. A response must already
     * be stored when it runs.
     */
    private void processData() {
        if (rat.ISDEBUG) Log.d(getClass().getName(), strCurrentType + "-processData");

        if (!_self.isDetached() && _self.getActivity() != null) {

            _Handler.post(new Runnable() {
                @Override
                public void run() {

                    // Settings and ad photos are read from the ad util on every rebuild, so a
                    // layout toggle or a reload picks up their current values.
                    settingResponse = rat.getADUtil().getSetting();

                    adPhotoList = rat.getADUtil().getAdPhotoBeanList();
                    // With bnListDebug on, the ad photo list is cut to its first entry, which
                    // needs at least one ad photo to be present.
                    if (bnListDebug) {
                        List<AdPhotoBean> tempADList = new ArrayList<>();
                        tempADList.add(adPhotoList.get(0));
                        adPhotoList = tempADList;

                    }
                    // When no settings exist, the ad fields keep their earlier values. With the
                    // field defaults intADPerItem is 0, so no ad rows appear.
                    if (settingResponse != null) {
                        intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
                        intADStartPosition = settingResponse.startadposition;
                        // adperitems counts the photos between ads, so the period adds one for the
                        // ad row itself: adperitems 4 gives intADPerItem 5, one ad in every five
                        // rows.
                        intADPerItem = settingResponse.adperitems + 1;
                        intTimeToRotate = settingResponse.timestorotate;
                        // The photo-ad weight is forced to 0 when there are no ad photos, so
                        // getAdPhotoRealPosition turns every ad slot into a banner.
                        intAdPhotoWeight = (intADPhotoSize > 0) ? settingResponse.selfadphotocount : 0;
                        intAdBannerWeight = settingResponse.adbannercount;

                        if (_AbstractResourceTaker.ISDEBUG) {
                            Log.d(getClass().getName(), "AD setting: intADPhotoSize: " + intADPhotoSize
                                + " /intADStartPosition: " + intADStartPosition
                                + " /intADPerItem: " + intADPerItem
                                + " /intTimeToRotate: " + intTimeToRotate
                                + " /intAdPhotoWeight: " + intAdPhotoWeight
                                + " /intAdBannerWeight: " + intAdBannerWeight);
                        }
                    }

                    // Row count including ad slots for the list. The grid shows no ads, so it uses
                    // the plain photo count.
                    int reallistsize = getRealListSize(photoListResponse.photoList.size());

                    if (strCurrentLayoutType.equals("LAYOUTTYPE_GRID")) {
                        reallistsize = photoListResponse.photoList.size();
                    }

                    // The flags are indexed by row position. Existing flags are copied into the
                    // resized array so expanded rows stay expanded, and flags beyond the new size
                    // are dropped.
                    if (visibility == null) {
                        visibility = new boolean[reallistsize];
                    } else {
                        boolean[] temp = visibility;

                        visibility = new boolean[reallistsize];

                        for (int i = 0; i < temp.length; i++) {
                            if (i < reallistsize) {
                                visibility[i] = temp[i];
                            }
                        }
                    }

                    // Only favourites get the list/grid toggle. A tap flips strCurrentLayoutType
                    // and the icon, then rebuilds through processData with the data already held,
                    // without fetching.
                    if (strCurrentType.equals("TYPE_FAV")) {

                        ivViewType.setVisibility(View.VISIBLE);
                        ivViewType.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                showLoading(R.string.inapp_loading,
                                        R.string.inapp_loading_msg_downloadserver, null);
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
                    // Both views lose their adapters first, so only the view matching the chosen
                    // layout gets a new adapter below.
                    listView.setAdapter(null);
                    gvImagesList.setAdapter(null);

                    // An empty result shows a favourites or a search message, depending on the
                    // type, with no retry button.
                    if (photoListResponse == null || photoListResponse.photoList.size() <= 0) {
                        dismissLoading();
                        listView.setAdapter(null);
                        if (strCurrentType.equals("TYPE_FAV")){
                            showErrorMessage("", getResources().getString(R.string.noitem_fav),
                                    null, null);
                        } else{
                            showErrorMessage("", getResources().getString(R.string.noitem_search),
                                    null, null);
                        }

                    } else {
                        if (strCurrentLayoutType.equals("LAYOUTTYPE_LIST")) {
                            pullToRefreshView.setVisibility(View.VISIBLE);
                            gvImagesList.setVisibility(View.GONE);
                            txtGridRemind.setVisibility(View.GONE);
                            // Ends the pull animation, which a pull-to-refresh reload leaves
                            // running until the new data is drawn.
                            pullToRefreshView.onRefreshComplete();
                            ImageAdaptor adapter = new ImageAdaptor();
                            listView.setAdapter(adapter);
                        } else {
                            gvImagesList.setVisibility(View.VISIBLE);
                            txtGridRemind.setVisibility(View.VISIBLE);
                            pullToRefreshView.setVisibility(View.GONE);
                            GridImageAdapter adapter = new GridImageAdapter();
                            gvImagesList.setAdapter(adapter);
                            // The grid adapter also handles taps. List rows handle picks through
                            // their own buttons instead.
                            gvImagesList.setOnItemClickListener(adapter);
                        }
                        dismissLoading();

                    }
                }
            });
        }
    }

    /**
     * Compares the snapshot taken in initData with the current favourite ids using rat's
     * comparison. True means the favourites have not changed since the list was loaded.
     */
    public boolean checkSameFavList() {
        List<Long> temp = rat.getFavPhotoId();
        if (rat.ISDEBUG) Log.d(getClass().getName(),
                "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);

        if (rat.ISDEBUG) Log.d(getClass().getName(),
                "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);

        boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);

        if (rat.ISDEBUG) Log.d(getClass().getName(),
                "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);

        return result;

    }

    /**
     * Called when favourites may have changed, and runs on the handler. When the ids differ, the
     * snapshot is replaced first. A favourites list is then fully reloaded, because its content
     * depends on those ids; other lists only redraw their existing rows.
     */
    @Override
    public void dataSetUpdate() {

        _Handler.post(new Runnable() {
            @Override
            public void run() {
                if (rat.ISDEBUG) {
                    Log.d(getClass().getName(), "dataSetUpdate");
                }
                if (!checkSameFavList()) {
                    ltPhotoIds = rat.getFavPhotoId();
                    if (strCurrentType.equals("TYPE_FAV")) {
                        reloadFromActivity(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId,
                                strName, strParentName);
                    } else {
                        //only edit the item view
                        if (!(listView == null || listView.getAdapter() == null)) {
                            // ListView wraps its adapter in a HeaderViewListAdapter when header or
                            // footer views are attached, so the inner BaseAdapter is unwrapped
                            // before it is notified.
                            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                                BaseAdapter adapter =
                                        (BaseAdapter)((HeaderViewListAdapter)listView.getAdapter())
                                                .getWrappedAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (rat.ISDEBUG) {
                                    Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
                                }
                            } else {
                                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                                if (rat.ISDEBUG) {
                                    Log.d(getClass().getName(),
                                            "dataSetUpdate notifyDataSetChanged");
                                }
                            }
                            listView.invalidate();
                        }
                    }
                }
            }
        });
    }

    /**
     * bnIsSelect is read by getADPhotoLayout when it decides whether a stored ad impression may be
     * counted again.
     */
    public void setIsSelect(boolean isSelect) {
        bnIsSelect = isSelect;
    }

    /**
     * The filters are stored before logFlurry runs, so the event describes the list about to be
     * loaded. reloadFromActivity then stores the same values again and fetches.
     */
    private void pullDownToReload(String strTagId, String strCatId, String strtagNatureId,
            String strName, String strParentName) {
        strCurrentTagNatureId = strtagNatureId;
        strCurrentCatId = strCatId;
        strCurrentTagId = strTagId;
        this.strName = strName;
        this.strParentName = strParentName;
  
        logFlurry(false);

        reloadFromActivity(strTagId, strCatId, strtagNatureId, strName, strParentName);
    }

    /**
     * Restarts the list on page one with new filters. Both adapters are cleared, and the response
     * and visibility flags are discarded before initData fetches. Dropping photoListResponse
     * matters because initData's callback appends to a response that is still held.
     */
    @Override
    public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId,
            String strName, String strParentName) {
        strCurrentTagNatureId = strtagNatureId;
        strCurrentCatId = strCatId;
        strCurrentTagId = strTagId;
        this.strName = strName;
        this.strParentName = strParentName;

        if (_AbstractResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(),
                "reload strCurrentTagNatureId: " + strCurrentTagNatureId +
                " strCurrentCat: " + strCurrentCatId +
                " strTagId: " + strTagId + "/strParentName: " + strParentName +
                "/ strName: " + strName);
        }

        if (listView != null) listView.setAdapter(null);
        if (gvImagesList != null) gvImagesList.setAdapter(null);
        intCurrentPage = 1;
        photoListResponse = null;
        visibility = null;
        initData();
    }

    /**
     * A row is an ad slot when its distance from intADStartPosition is a multiple of intADPerItem.
     * With start 3 and period 5 these are rows 3, 8 and 13. A row before the start is never an ad.
     * With start -1 the first ad is row 4. intADPerItem stays 0, and the list without ads, until
     * processData reads a setting response.
     */
    private boolean isADView(int position) {
        boolean isADView = false;
        // These three guards are the same ones getRealListSize and getPhotoRealPosition use. If
        // they differ, row counts and photo indices stop matching the ad slots.
        if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0) && intADPerItem > 0) {
            int mod = (position - intADStartPosition) % intADPerItem;
            if (mod == 0 && position >= intADStartPosition) {
                isADView = true;
            } else {
                isADView = false;
            }
        }
        return isADView;
    }

    // list size including the ad slots inserted every intADPerItem rows
    private int getRealListSize(int intPhotoSize) {
        // Leaves the count unchanged when ads are off for this list, the weights allow no ads, or
        // no settings have arrived yet.
        if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0) && intADPerItem > 0) {
            int size;
            if (intPhotoSize > 0) {
                int startPosition;
                if (intADStartPosition > -1) {
                    startPosition = intADStartPosition;
                } else {
                    // A negative start puts the first ad one period later: start -1 with period 5
                    // gives row 4.
                    startPosition = intADStartPosition + intADPerItem;
                }
                if (intPhotoSize >= startPosition + 1) {
                    // Photos between ads number intADPerItem - 1. With start 3, period 5 and 20
                    // photos: (20 - 3 - 1) / 4 = 4, plus the first ad gives 5 ads and 25 rows,
                    // with ads at rows 3, 8, 13, 18 and 23. Integer division already floors this.
                    int count = (int)Math.floor((intPhotoSize - startPosition - 1)
                            / Math.max(intADPerItem - 1, 1)) + 1 + intPhotoSize;
                    size = count;
                } else {
                    // Too few photos to reach the first ad slot means no ads: with start 3 and 3
                    // photos the list stays at 3 rows.
                    size = intPhotoSize;
                }
            } else {
                // Zero photos gives zero rows, so an empty list shows no ad rows on its own.
                size = 0;
            }
            intPhotoSize = size;
        }
        return intPhotoSize;
    }

    // maps a list position to the index in photoList, skipping the ad slots
    private int getPhotoRealPosition(int position) {
        if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0) && intADPerItem > 0) {
            int startPosition;
            if (intADStartPosition > -1) {
                startPosition = intADStartPosition;
            } else {
                startPosition = intADStartPosition + intADPerItem;
            }
            int realpos;
            // Subtracts the ads at or before this row. With start -1 and period 5, row 5 gives 5 -
            // 6/5 = 4, since only the ad at row 4 comes before it.
            if (intADStartPosition < 0) {
                realpos = (int)(position - Math.floor((position - intADStartPosition) / intADPerItem));
            } else if (position < intADStartPosition) {
                // Rows before the first ad are photos at the same index.
                realpos = position;
            } else {
                // With start 3 and period 5, row 9 gives 9 - 6/5 - 1 = 7, skipping the ads at rows
                // 3 and 8; the extra -1 counts the ad at the start row.
                realpos = (int)(position - Math.floor((position - intADStartPosition) / intADPerItem)) - 1;
            }
            position = realpos;
        }
        return position;
    }

    /**
     * Numbers an ad slot from 0 by its row. With start 3 and period 5, row 13 gives 10/5 = 2, the
     * third ad. A negative start subtracts one because its first ad lies a whole period past the
     * start: row 4 gives 5/5 - 1 = 0. Only rows accepted by isADView divide exactly.
     */
    private int getAdPhotoPosition(int position) {
        int intphotoposition;
        if (intADStartPosition < 0) {
            intphotoposition = (position - intADStartPosition) / intADPerItem - 1;
        } else {
            intphotoposition = (position - intADStartPosition) / intADPerItem;
        }
        return intphotoposition;
    }

    // returns the index in adPhotoList for an ad slot, or -1 when the slot shows a banner
    private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
        // Ad slots repeat in groups of total = banner weight + photo weight, and the first
        // intAdPhotoWeight slots in each group are photos. With photo weight 2 and banner weight
        // 1, slots 0 and 1 are photos, slot 2 is a banner and slot 3 starts the next group. It is
        // reached only for rows isADView accepts, where a weight is positive.
        int total = intAdBannerWeight + intAdPhotoWeight;
        int remain = adphotoposition % total;
        int realposition;
        if (remain < intAdPhotoWeight) {
            if (adphotosize > 0) {
                // Earlier photo slots are counted by removing the banners of completed groups,
                // then the count wraps over the available ad photos. Slot 3 gives 3 - 1 = 2, which
                // with 2 ad photos shows photo 0 again.
                int ad_page = adphotoposition / total;
                int total_withoutbanner = adphotoposition - intAdBannerWeight * ad_page;
                realposition = total_withoutbanner % adphotosize;
                if (_AbstractResourceTaker.ISDEBUG) {
                    Log.d(getClass().getName(), "adcheck ad real photo position for "
                            + adphotoposition + " ad_page: " + ad_page
                            + "/total_withoutbanner: " + total_withoutbanner
                            + "/realposition: " + realposition);
                }
            } else {
                // With no ad photos at all, a photo slot falls back to a banner.
                realposition = -1;
            }
        } else {
            realposition = -1;
        }
        return realposition;
    }

    /**
     * Opens an ad link. A link in the app's own scheme is parsed into a section type, id and name
     * and passed to the activity if it implements _InterfaceAdToSection; otherwise that link does
     * nothing. Any other link opens through the intent rat builds, or in CommonWebActivity when
     * rat returns no intent.
     */
    private void openAdUrl(String url) {
        if (rat.ISDEBUG) {
            Log.d(getClass().getName(), "openAdUrl: url: " + url + " //in whatscap scheme: "
                    + (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));
        }
        if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {
            Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
            if (rat.ISDEBUG) {
                Log.d(getClass().getName(), "openAdUrl for whatscap://: "
                        + ((mpValue != null) ? mpValue.get(URLScheme2TargetUtil.TYPE) + "/"
                                + mpValue.get(URLScheme2TargetUtil.ID) : "null"));
            }
            if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {
                ((_InterfaceAdToSection)getActivity()).goToTargetSection(
                        mpValue.get(URLScheme2TargetUtil.TYPE),
                        mpValue.get(URLScheme2TargetUtil.ID),
                        mpValue.get(URLScheme2TargetUtil.NAME));
            }
        } else {
            Intent intent = rat.getIntentOpenURL(getActivity(), url);
            if (intent != null) {
                try {
                    // When no installed activity can handle the intent, the exception is swallowed
                    // and nothing opens.
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else {
                Intent webIntent = new Intent(getActivity(), CommonWebActivity.class);
                webIntent.putExtra("EXTRA_URL", url);
                getActivity().startActivity(webIntent);
            }
        }
    }

    /**
     * Grid of photos with no ad rows, plus one footer cell while more pages may exist. It is used
     * when strCurrentLayoutType is LAYOUTTYPE_GRID. Positions index photoList directly, and the
     * adapter handles cell taps to pick a photo.
     */
    public class GridImageAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

        private View lastView = null;
        /**
         * Evaluated once, when the adapter is created, from the response as it is then. After
         * appended pages, itemperpage holds page times page size and count a running total: two
         * full pages of 20 give 40 and 40, so a rebuilt adapter still shows the footer.
         */
        private boolean bnHaveMore =
                ((photoListResponse.count >= photoListResponse.itemperpage) &&
                (photoListResponse.itemperpage > 0));
        /**
         * Blocks a second request while the footer is bound again during a fetch. Both callbacks
         * clear it.
         */
        private boolean bnCalling = false;
        /**
         * Page counter copied from intCurrentPage when the adapter is created. Each fetch
         * increases both, so getKeyBean asks for the next page.
         */
        private int intPage = intCurrentPage;
        private View adLayout = null;

        @Override
        public int getCount() {
            // Photos plus one footer cell while bnHaveMore is true, and zero before any response
            // exists.
            return (photoListResponse==null || photoListResponse.photoList==null)?
                0:(photoListResponse.photoList.size() + ( bnHaveMore ? 1 : 0));
        }

        @Override public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            //the last position loads the next page
            if ( position == (getCount() - 1) && bnHaveMore ) {

                // The footer view is created once per adapter and reused on later bindings.
                if (lastView == null) {
                    lastView = inflater.inflate(R.layout.listitem_loadmore, null);
                }

                // Binding the footer is what starts the next-page request. The text is hidden and
                // the spinner shown until the callback refreshes the grid.
                if (bnHaveMore && !bnCalling) {
                    ((TextView)lastView.findViewById(R.id.txtMore)).setVisibility(View.GONE);
                    lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    bnCalling = true;
                    intPage++;
                    intCurrentPage = intPage;

                    _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
                    PhotoKeyBean keyBean = getKeyBean(strCurrentType);
                    // Unlike the list adapter, the grid logs no FlurryAgent event for further
                    // pages.
                    keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
                        @Override
                        public void recivedData(final PhotoListResponse response) {
                            // Merging runs on the handler. A response whose count is below its
                            // itemperpage, or whose itemperpage is 0, ends paging. A page with no
                            // photos is not merged, but the grid is still refreshed.
                            _Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (response != null) {
                                            bnHaveMore = ((response.count >= response.itemperpage) &&
                                                    response.itemperpage > 0);
                                            if (_AbstractResourceTaker.ISDEBUG) {
                                                Log.d(getClass().getName(), "get more item: "
                                                    + "bnHaveMore: " + bnHaveMore);
                                            }
                                            if (response.count > 0 && response.photoList.size() > 0) {
                                                photoListResponse.photoList.addAll(response.photoList);
                                                photoListResponse.page = response.page;
                                                // itemperpage is stored as page times page size, so
                                                // it stays comparable with the running count: page 3
                                                // at 20 per page gives 60.
                                                photoListResponse.itemperpage =
                                                    response.page * response.itemperpage;
                                                photoListResponse.count += response.count;
                                                photoListResponse.dtLastItemDate =
                                                    response.dtLastItemDate;

                                                // The visibility array grows to the new row count
                                                // and keeps the old flags at their positions.
                                                boolean[] temp = visibility;

                                                int reallistsize = getRealListSize(
                                                        photoListResponse.photoList.size() );
                                                visibility = new boolean[reallistsize];

                                                for (int i = 0; i < temp.length; i++) {
                                                    visibility[i] = temp[i];
                                                }

                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                    Log.d(getClass().getName(), "get more item: "
                                                            + "photoListResponse.count: "
                                                            + photoListResponse.count);
                                                }

                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                    Log.d(getClass().getName(), "get more item: " +
                                                            "photoListResponse.page: " +
                                                            photoListResponse.page);
                                                }

                                            }
                                        } else {
                                            // A null page response ends paging, so the footer
                                            // disappears once the grid is refreshed.
                                            bnHaveMore = false;
                                        }
                                        notifyDataSetChanged();
                                        bnCalling = false;
                                    }catch(Exception e){
                                        // Any exception while merging also ends paging for this
                                        // adapter instead of retrying.
                                        bnCalling = false;
                                        bnHaveMore = false;
                                    }

                                }
                            });
                        }
                        @Override
                        public void onFail(Exception ex){
                            _Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed request ends paging. The refresh then removes the
                                    // footer cell.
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

                ViewHolder holder;
                View vw;
                View temp = null;

                // A recycled view is reused only when it holds the photo image view; otherwise a
                // new cell is inflated and its holder is stored as the tag.
                if (convertView != null) {
                    if (convertView.findViewById(R.id.ivCaptureImage) != null) {
                        temp = convertView;
                    }
                }

                if (temp == null) {
                    holder = new ViewHolder();
                    vw = inflater.inflate(R.layout.griditem_image, parent, false);
                    holder.ivCaptureImage = (ImageView)vw.findViewById(R.id.ivCaptureImage);
                    holder.ivProgressBar = (ProgressBar)vw.findViewById(R.id.progress);
                    vw.setTag(holder);
                } else {
                    vw = temp;
                    holder = (ViewHolder)vw.getTag();
                }

                // The footer is always the last position, so every other position is a valid photo
                // index.
                final PhotoBean photoBean = photoListResponse.photoList.get(position);

                String imgurl = photoBean.imageHDUri;
                if (_AbstractResourceTaker.ISDEBUG) {
                    Log.d(getClass().getName(), "imgurl: "+imgurl);
                }

                // AQuery loads the HD image into the cell with its progress bar. It skips the
                // memory cache, uses the file cache and keeps the aspect ratio, since
                // Float.MAX_VALUE is AQuery's preserve-ratio value.
                AQuery aqLoadImage = new AQuery(vw);
                aqLoadImage.id(holder.ivCaptureImage)
                        .progress(holder.ivProgressBar)
                        .image(imgurl, false, true, 0,
                                0, null, 0, Float.MAX_VALUE);
                return vw;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Grid positions map directly to photoList. The footer cell has no photo.
            if (position >= photoListResponse.photoList.size()) {
                return;
            }
            // Asks for confirmation, then returns this photo to the activity's caller. What is
            // returned depends on the action the activity was started with.
            final PhotoBean photoBean = photoListResponse.photoList.get(position);
            final AQuery aqLoadImage = new AQuery(view);
            final String imgurl = photoBean.imageHDUri;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.btnPick));
            builder.setMessage(R.string.pick_image_message);
            builder.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("Action - Pick Image");

                    // For MediaStore.ACTION_IMAGE_CAPTURE, the caller either supplies
                    // EXTRA_OUTPUT, which gets a JPEG at quality 70 written into it, or reads a
                    // bitmap from the result's "data" extra. Any other action gets the shared
                    // file's Uri as the result data.
                    String Action = getActivity().getIntent().getAction();
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {

                        Uri saveUri = getActivity().getIntent().getParcelableExtra
                                (MediaStore.EXTRA_OUTPUT);

                        if (saveUri != null) {
                            // The extension is taken from the last dot in the URL, so ".../12.png"
                            // gives ".png", and ".jpg" is used when there is no dot.
                            // makeSharedFile names the copy with the photo id plus this extension.
                            String strExtension = ".jpg";
                            if (imgurl.lastIndexOf('.') > -1) {
                                strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                            }
                            File tempFile = aqLoadImage.makeSharedFile(imgurl,
                                    photoBean.photoid + strExtension);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // The shared file is decoded through CommonUtil with the screen width
                            // as the width argument before it is compressed.
                            Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile,
                                    rat.getScreenWidth(), 9999);
                            try {
                                OutputStream outstream = getActivity().getContentResolver()
                                        .openOutputStream(saveUri);
                                // A failed open or write is swallowed, and RESULT_OK is still set
                                // before the activity finishes.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
                                outstream.close();
                            } catch (Exception e) {
                            }
                            _activity.setResult(Activity.RESULT_OK);
                            _activity.finish();
                        } else {
                            String strExtension = ".jpg";
                            if (imgurl.lastIndexOf('.') > -1) {
                                strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                            }
                            File tempFile = aqLoadImage.makeSharedFile(imgurl,
                                    photoBean.photoid + strExtension);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile,
                                    rat.getScreenWidth(), 9999);
                            // The bitmap travels in the result's "data" extra, the form that
                            // ACTION_IMAGE_CAPTURE callers read when they give no EXTRA_OUTPUT.
                            _activity.setResult(Activity.RESULT_OK,
                                    new Intent("inline-data").putExtra("data", bitmap));
                            _activity.finish();
                        }
                    } else {
                        String strExtension = ".jpg";
                        if (imgurl.lastIndexOf('.') > -1) {
                            strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                        }
                        File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid +
                            strExtension);
                        Intent intent = new Intent();
                        // For other actions only the file Uri is returned; the bitmap is not
                        // decoded at all.
                        Uri uri = Uri.fromFile(tempFile);
                        intent.setData(uri);

                        _activity.setResult(Activity.RESULT_OK, intent);
                        dialog.dismiss();
                        _activity.finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getText(R.string.btnCancel), null);
            builder.show();
        }


        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }
    }

    /**
     * Main list adapter. It places ad rows among the photos using the ad fields set by
     * processData, and adds a footer that loads further pages. Positions are list rows;
     * getPhotoRealPosition and getAdPhotoPosition turn them into indices in photoList and in the
     * ad slot sequence.
     */
    private class ImageAdaptor extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        private View lastView = null;
        /**
         * Same paging test as the grid, except that top-50 lists never page, because their key
         * always asks for page 1.
         */
        private boolean bnHaveMore =
                ((photoListResponse.count >= photoListResponse.itemperpage) &&
                (photoListResponse.itemperpage > 0) && (!strCurrentType.equals("TYPE_TOP50")));
        private boolean bnCalling = false;
        private int intPage = intCurrentPage;

        @Override
        public int getCount() {

            int totalcount = 0;
            if (photoListResponse != null && photoListResponse.photoList != null) {

                // Row count including ad slots, plus one footer row while more pages may exist.
                int reallistsize = getRealListSize(photoListResponse.photoList.size() );

                totalcount = reallistsize + (bnHaveMore ? 1 : 0);
            }
            return totalcount;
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
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            boolean isLastItem = (position == (getCount() - 1));
            View vw = null;
            // The last row becomes the load-more footer only while bnHaveMore holds; otherwise the
            // last row is an ordinary photo or ad.
            if ( isLastItem && bnHaveMore ) {

                if (lastView == null) {
                    lastView = inflater.inflate(R.layout.listitem_loadmore, null);
                }

                if (bnHaveMore && !bnCalling) {
                    ((TextView)lastView.findViewById(R.id.txtMore)).setVisibility(View.GONE);
                    lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    bnCalling = true;
                    // Unlike the grid, a further page here logs a FlurryAgent event with Is Load
                    // More set to Y before the request.
                    logFlurry(true);
                    intPage++;
                    intCurrentPage = intPage;

                    _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
                    PhotoKeyBean keyBean = getKeyBean(strCurrentType);
                    keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
                        @Override
                        public void recivedData(final PhotoListResponse response) {
                            _Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (response != null) {
                                            // A short page, or an itemperpage of 0, ends paging.
                                            // Empty pages are not merged but still refresh the
                                            // list.
                                            bnHaveMore = ((response.count >= response.itemperpage) &&
                                                    response.itemperpage > 0);
                                            if (_AbstractResourceTaker.ISDEBUG) {
                                                Log.d(getClass().getName(), "get more item: "
                                                        + "bnHaveMore: " + bnHaveMore);
                                            }
                                            if (response.count > 0 && response.photoList.size() > 0) {
                                                photoListResponse.photoList.addAll(response.photoList);
                                                photoListResponse.page = response.page;
                                                // itemperpage becomes page times page size to match
                                                // the running count kept in the next line.
                                                photoListResponse.itemperpage =
                                                    response.page * response.itemperpage;
                                                photoListResponse.count += response.count;

                                                // Ad slots sit at fixed row positions, so appended
                                                // photos only add rows at the end, and the copied
                                                // flags still point at the same rows.
                                                boolean[] temp = visibility;

                                                int reallistsize = getRealListSize(
                                                        photoListResponse.photoList.size() );
                                                visibility = new boolean[reallistsize];

                                                for (int i = 0; i < temp.length; i++) {
                                                    visibility[i] = temp[i];
                                                }

                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                    Log.d(getClass().getName(), "get more item: " +
                                                            "photoListResponse.count: "
                                                            + photoListResponse.count);
                                                }

                                                if (_AbstractResourceTaker.ISDEBUG) {
                                                    Log.d(getClass().getName(), "get more item: " +
                                                            "photoListResponse.page: " +
                                                            photoListResponse.page);
                                                }

                                            }
                                        } else {
                                            bnHaveMore = false;
                                        }
                                        notifyDataSetChanged();
                                        bnCalling = false;
                                    }catch(Exception e){
                                        // An exception while merging ends paging for this adapter.
                                        bnCalling = false;
                                        bnHaveMore = false;
                                    }
                                }
                            });
                        }
                        @Override
                        public void onFail(Exception ex){
                            _Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed page request ends paging, and the refresh removes
                                    // the footer row.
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
                // Non-footer rows are either photos or ad slots, decided by isADView from the row
                // position alone.
                if (!isADView(position)) {
                    vw = getImagePhotoLayout(convertView, parent, position);
                } else {
                    vw = getADLayout(convertView, parent, position);
                }

            }

            return vw;
        }

        /**
         * Binds one photo row: sizes the image to the screen width, fills share count, user,
         * caption, time and tags, hides the favourite, login and report controls, and turns the
         * share button into a pick button. Position is the list row; realPosition is the photo
         * index.
         */
        private View getImagePhotoLayout(final View convertView, final ViewGroup parent,
                final int position) {
            int realPosition = getPhotoRealPosition(position);

            ViewHolder holder;
            View vw;
            View temp = null;

            if (convertView != null) {
                if (convertView.findViewById(R.id.ivCaptureImage) != null) {
                    temp = convertView;
                }
            }

            if (temp == null) {
                holder = new ViewHolder();
                vw = inflater.inflate(R.layout.listitem_image, parent, false);
                holder.ivCaptureImage = (ImageView)vw.findViewById(R.id.ivCaptureImage);
                holder.ivProgressBar = (ProgressBar)vw.findViewById(R.id.progress);
                vw.setTag(holder);
            } else {
                vw = temp;
                holder = (ViewHolder)vw.getTag();
            }
            // A recycled view may have been hidden by getADLayout's fallback branch, or may have
            // had its share bar hidden by an ad row, so both are shown again.
            vw.setVisibility(View.VISIBLE);
            vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

            final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);
            TextView tvCount = (TextView)vw.findViewById(R.id.txtShareCount);
            TextView tvQuote = (TextView)vw.findViewById(R.id.txtQuote);
            TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
            TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
            vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
            //image size
            float imageRatio = photoBean.imageRatio;
            int sw = rat.getScreenWidth();
            // The height keeps the photo's ratio at full screen width: width 1080 and ratio 1.5
            // give 720.
            int imageHeight = (int)(sw / imageRatio);
            ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
            // Tags left from a previous binding are removed first; otherwise recycled rows would
            // collect tags from several photos.
            for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
                plTagList.removeViewAt(i);
            }
            tvCount.setText("" + photoBean.totalShare);
            tvUser.setText("by " + photoBean.userDisplayName);
            tvQuote.setText(photoBean.caption);
            Date dtAddDate = photoBean.getDtAddDate();

            if (ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "addDate: " + photoBean.addDate);
            }
            if (ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "dtAddDate: " + dtAddDate);
            }

            // A missing date shows an empty time instead of the previous row's text.
            if (dtAddDate != null) {
                tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
            } else {
                tvTime.setText("");
            }

            List<TagBean> tagList = photoBean.tagList;
            TextView tvTag;
            if (tagList != null && tagList.size() > 0) {
                for (TagBean tag : tagList) {
                    tvTag = new TextView(getActivity());
                    tvTag.setText("#" + tag.name);
                    tvTag.setTextColor(getResources().getColor(R.color.tag_text));
                    plTagList.addView(tvTag);
                }
            }

            final TextView txtFav = (TextView)vw.findViewById(R.id.btnFav);
            // Favourites cannot be toggled from the picker, so the button is hidden on every photo
            // row.
            txtFav.setVisibility(View.GONE);

            String imgurl = photoBean.imageHDUri;
            if (_AbstractResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "imgurl: "+imgurl);
            }


            AQuery aqLoadImage = new AQuery(vw);
            aqLoadImage.id(holder.ivCaptureImage)
                    .progress(holder.ivProgressBar)
                    .image(imgurl, false, true, 0,
                            0, null, 0, Float.MAX_VALUE);

            ((TextView)vw.findViewById(R.id.txtShare)).setText(R.string.btnPick);

            vw.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            // The share button acts as the pick button here. Confirming first saves a watermarked
            // copy, then sets the result.
            vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view1) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(getResources().getString(R.string.btnPick));
                    adb.setMessage(R.string.pick_image_message);
                    adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {

                            FlurryAgent.logEvent("Action - Pick Image");

                            // The action is read once here so the later callback can use it.
                            final String Action = getActivity().getIntent().getAction();
                            String strExtension = ".jpg";
                            if (imgurl.lastIndexOf('.') > -1) {
                                strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                            }
                            final File tempFile = aqLoadImage.makeSharedFile(imgurl,
                                    photoBean.photoid + strExtension);
                            // The watermarked copy is written to AQuery's temp directory as tm_wk_
                            // plus photo id and extension, and saveImageToGallery reports through
                            // the callback below.
                            File tempFolder = AQUtility.getTempDir();
                            final File tempDesFileWaterMark =
                                    new File(tempFolder, "tm_wk_" +
                                            photoBean.photoid + strExtension);
                            FragmentActivity activity = getActivity();
                            if ("HK".equals(rat.getUserCountry())) {
                            }

                            ImageUtils.saveImageToGallery(activity, tempFile ,
                                tempDesFileWaterMark, R.drawable.watermark,
                                rat.getScreenWidth(), 99999, new BasicCallBack<Boolean>() {
                                @Override
                                public void recivedData(Boolean result) {

                                    // On success, capture callers receive the watermarked file.
                                    // The comment-pick and default paths return the unwatermarked
                                    // shared file.
                                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {

                                        Uri saveUri = getActivity().getIntent()
                                                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);

                                        if (saveUri != null) {
                                            BitmapFactory.Options options =
                                                    new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            Bitmap bitmap = CommonUtil
                                                    .decodeSampledBitmapFromResource(
                                                    tempDesFileWaterMark,
                                                    rat.getScreenWidth(), 9999);
                                            try {
                                                OutputStream outstream =
                                                        getActivity().getContentResolver()
                                                                .openOutputStream(saveUri);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                                                        outstream);
                                                outstream.close();
                                            } catch (Exception e) {
                                            }
                                            _activity.setResult(Activity.RESULT_OK);
                                            _activity.finish();
                                        } else {
                                            BitmapFactory.Options options =
                                                    new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            Bitmap bitmap = CommonUtil
                                                .decodeSampledBitmapFromResource(
                                                    tempDesFileWaterMark,
                                                    rat.getScreenWidth(), 9999);
                                            _activity.setResult(Activity.RESULT_OK,
                                                    new Intent("inline-data").putExtra(
                                                            "data", bitmap));
                                            _activity.finish();
                                        }
                                    } else if ("com.garnedex.whatscap2.action.commentpickimage".equals(Action)) {
                                        Intent intent = new Intent();
                                        Uri uri = Uri.fromFile(tempFile);
                                        intent.setData(uri);

                                        Bundle extras = new Bundle();
                                        extras.putLong(Consts.EXTRA_PHOTOID, photoBean.photoid);
                                        extras.putSerializable(Consts.EXTRA_PHOTOBEAN, photoBean);
                                        intent.putExtras(extras);
                                        _activity.setResult(Activity.RESULT_OK, intent);
                                        dialog.dismiss();
                                        _activity.finish();

                                    } else {
                                        Intent intent = new Intent();
                                        Uri uri = Uri.fromFile(tempFile);
                                        intent.setData(uri);
                                        _activity.setResult(Activity.RESULT_OK, intent);
                                        dialog.dismiss();
                                        _activity.finish();
                                    }
                                }

                                // If saving the watermarked copy fails, the same three outcomes
                                // are produced from the unwatermarked shared file.
                                @Override
                                public void onFail(Exception ex) {

                                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {
                                        Uri saveUri = getActivity().getIntent()
                                                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                                        if (saveUri != null) {
                                            BitmapFactory.Options options =
                                                    new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            Bitmap bitmap = CommonUtil
                                                    .decodeSampledBitmapFromResource(tempFile,
                                                            rat.getScreenWidth(), 9999);
                                            try {
                                                OutputStream outstream =
                                                        getActivity().getContentResolver()
                                                                .openOutputStream(saveUri);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                                                        outstream);
                                                outstream.close();
                                            } catch (Exception e) {
                                            }
                                            _activity.setResult(Activity.RESULT_OK);
                                            _activity.finish();
                                        } else {
                                            BitmapFactory.Options options =
                                                    new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            Bitmap bitmap = CommonUtil.
                                                    decodeSampledBitmapFromResource(tempFile,
                                                            rat.getScreenWidth(), 9999);
                                            _activity.setResult(Activity.RESULT_OK,
                                                    new Intent("inline-data").putExtra(
                                                            "data", bitmap));
                                            _activity.finish();
                                        }
                                    } else if ("com.garnedex.whatscap2.action.commentpickimage".equals(Action)) {
                                        Intent intent = new Intent();
                                        Uri uri = Uri.fromFile(tempFile);
                                        intent.setData(uri);

                                        Bundle extras = new Bundle();
                                        extras.putLong(Consts.EXTRA_PHOTOID, photoBean.photoid);
                                        extras.putSerializable(Consts.EXTRA_PHOTOBEAN, photoBean);
                                        intent.putExtras(extras);
                                        _activity.setResult(Activity.RESULT_OK, intent);
                                        dialog.dismiss();
                                        _activity.finish();

                                    } else {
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

            if (visibility[position]) { //initially closed
                vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
            } else {
                vw.findViewById(R.id.llMore).setVisibility(View.GONE);
            }

            // The toggle writes back into visibility, so a recycled row shows the same expanded
            // state when this position is bound again. The flag is keyed by row position, not by
            // photo.
            vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = vw.findViewById(R.id.llMore);
                    if (visibility[position]) { //initially closed
                        visibility[position] = false;
                        view.setVisibility(View.GONE);
                    } else {
                        visibility[position] = true;
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Reporting is hidden on every photo row of the picker.
            vw.findViewById(R.id.txtReport).setVisibility(View.GONE);
            return vw;
        }

        /**
         * Chooses how an ad slot looks. A non-negative index draws that ad photo, -1 draws the
         * shared banner, and any other value returns a hidden photo row, recycled or new.
         */
        private View getADLayout(final View convertView, final ViewGroup parent,
                final int position) {
            int adPosition = getAdPhotoPosition(position);
            int adRealPosition = getAdPhotoRealPosition(adPosition,
                    (adPhotoList != null) ? adPhotoList.size() : 0);
            View vw;

            if (adRealPosition > -1) {
                vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
            } else if (adRealPosition == -1){
                vw = getAdBannerLayout(convertView, parent, adRealPosition);
            } else {
                //not support display this
                ViewHolder holder;
                View temp = null;

                if (convertView != null) {
                    if (convertView.findViewById(R.id.ivCaptureImage) != null) {
                        temp = convertView;
                    }
                }

                if (temp == null) {
                    holder = new ViewHolder();
                    vw = inflater.inflate(R.layout.listitem_image, parent, false);
                    holder.ivCaptureImage = (ImageView)vw.findViewById(R.id.ivCaptureImage);
                    holder.ivProgressBar = (ProgressBar)vw.findViewById(R.id.progress);
                    vw.setTag(holder);
                } else {
                    vw = temp;
                    holder = (ViewHolder)vw.getTag();
                }
                vw.setVisibility(View.GONE);
            }
            return vw;
        }

        /**
         * Binds one ad photo row much like a photo row. It also counts impressions and clicks
         * through the ad util, opens the ad's link from the image, and shows the share bar and
         * social button only when the ad bean asks for them.
         */
        private View getADPhotoLayout(final View convertView, final ViewGroup parent,
                final int position, final int adRealPosition) {

            View vw;
            ViewHolder holder;
            View temp = null;

            if (convertView != null) {
                if (convertView.findViewById(R.id.ivCaptureImage) != null) {
                    temp = convertView;
                }
            }

            if (temp == null) {
                holder = new ViewHolder();
                vw = inflater.inflate(R.layout.listitem_image, parent, false);
                holder.ivCaptureImage = (ImageView)vw.findViewById(R.id.ivCaptureImage);
                holder.ivProgressBar = (ProgressBar)vw.findViewById(R.id.progress);
                vw.setTag(holder);
            } else {
                vw = temp;
                holder = (ViewHolder)vw.getTag();
            }

            final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
            float imageRatio = photoBean.imageRatio;
            int sw = rat.getScreenWidth();
            int imageHeight = (int)(sw / imageRatio);
            ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            // An impression is counted the first time a position is bound after initData clears
            // adviewed. A stored false would be counted again only while bnIsSelect is true, but
            // this code stores only true, so later bindings of the same row are not counted.
            if (adviewed.get(position) != null &&
                    !adviewed.get(position) &&
                    bnIsSelect ||
                    adviewed.get(position) == null) {
                adviewed.put(position, true);
                rat.getADUtil().addADCounter(photoBean.photoid);
            }

            TextView tvCount = (TextView)vw.findViewById(R.id.txtShareCount);
            TextView tvQuote = (TextView)vw.findViewById(R.id.txtQuote);
            TextView tvUser = (TextView)vw.findViewById(R.id.txtUser);
            TextView tvTime = (TextView)vw.findViewById(R.id.txtTime);
            // The social button is hidden here first and shown again further down only when the ad
            // asks for it.
            vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);

            FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
            for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
                plTagList.removeViewAt(i);
            }

            tvCount.setText("" + photoBean.totalShare);
            tvUser.setText("by " + photoBean.userDisplayName);
            tvQuote.setText(photoBean.caption);
            Date dtAddDate = photoBean.getDtAddDate();
            if (ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "ad photo " + photoBean.photoid +" addDate: "
                        + photoBean.addDate);
            }
            if (ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "ad photo " + photoBean.photoid +" dtAddDate: "
                        + dtAddDate);
            }
            // When the bean gives no date, addDate is parsed with an ISO-8601 style pattern with
            // milliseconds and a numeric zone. A parse failure leaves dtAddDate null, and it is
            // passed on to getCommentDisplayTime as it is.
            if (dtAddDate == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    dtAddDate = sdf.parse(photoBean.addDate);
                } catch (Exception ex) {
                    if (ResourceTaker.ISDEBUG) {
                        Log.d(getClass().getName(),
                                "ad photo " + photoBean.photoid +" parse dtAddDate error", ex);
                    }
                }
            }

            String strTime = rat.getCommentDisplayTime(dtAddDate);
            if (ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(),
                        "ad photo " + photoBean.photoid +" display time: " + strTime);
            }
            tvTime.setText(strTime);
            vw.findViewById(R.id.btnFav).setVisibility(View.GONE);
            // A tap on the ad image logs the visit and counts a click through the ad util, then
            // opens the link. A null or empty URL does nothing.
            vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                        if (photoBean.url != null && !photoBean.url.equals("")) {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Photo Id", "" + photoBean.photoid);

                            FlurryAgent.logEvent("Visit Ad Photo Url", params);
                            rat.getADUtil().clickAdPhoto(photoBean.photoid);

                            openAdUrl(photoBean.url);
                        }
                }
            });

            String imgurl = photoBean.imageHDUri;
            if (_AbstractResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "imgurl: "+imgurl);
            }

            AQuery aqLoadImage = new AQuery(vw);
            aqLoadImage.id(holder.ivCaptureImage)
                    .progress(holder.ivProgressBar)
                    .image(imgurl, false, true, 0,
                            0, null, 0, Float.MAX_VALUE);
            ((TextView)vw.findViewById(R.id.txtShare)).setText(R.string.btnPick);
            // Ad rows shown while picking for a photo comment hide the pick button, but the
            // listener below is still attached.
            if (isFromPhotoComment) {
                vw.findViewById(R.id.btnShare).setVisibility(View.GONE);
            }
            vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view1) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(getResources().getString(R.string.btnPick));
                    adb.setMessage(R.string.pick_image_message);
                    adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            FlurryAgent.logEvent("Action - Pick Image");

                            String Action = getActivity().getIntent().getAction();
                            // Same capture, inline-bitmap and file-Uri outcomes as the grid pick,
                            // with no watermark step.
                            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {

                                Uri saveUri = getActivity().getIntent().getParcelableExtra
                                        (MediaStore.EXTRA_OUTPUT);

                                if (saveUri != null) {
                                    String strExtension = ".jpg";
                                    if (imgurl.lastIndexOf('.') > -1) {
                                        strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                                    }
                                    File tempFile = aqLoadImage.makeSharedFile(imgurl,
                                            photoBean.photoid + strExtension);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(
                                            tempFile, rat.getScreenWidth(), 9999);
                                    try {
                                        OutputStream outstream = getActivity().getContentResolver()
                                                .openOutputStream(saveUri);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
                                        outstream.close();
                                    } catch (Exception e) {
                                    }
                                    _activity.setResult(Activity.RESULT_OK);
                                    _activity.finish();
                                } else {
                                    String strExtension = ".jpg";
                                    if (imgurl.lastIndexOf('.') > -1) {
                                        strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                                    }
                                    File tempFile = aqLoadImage.makeSharedFile(imgurl,
                                            photoBean.photoid + strExtension);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource
                                            (tempFile, rat.getScreenWidth(), 9999);
                                    _activity.setResult(Activity.RESULT_OK,
                                            new Intent("inline-data").putExtra("data", bitmap));
                                    _activity.finish();
                                }
                            } else {
                                String strExtension = ".jpg";
                                if (imgurl.lastIndexOf('.') > -1) {
                                    strExtension = imgurl.substring(imgurl.lastIndexOf('.'));
                                }
                                File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean
                                        .photoid + strExtension);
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
            // Ad rows share the visibility array with photo rows, indexed by the same list
            // position.
            if (visibility[position]) { //initially closed
                vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
            } else {
                vw.findViewById(R.id.llMore).setVisibility(View.GONE);
            }

            vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = vw.findViewById(R.id.llMore);
                    if (visibility[position]) { //initially closed
                        visibility[position] = false;
                        view.setVisibility(View.GONE);
                    } else {
                        visibility[position] = true;
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

            vw.findViewById(R.id.txtReport).setVisibility(View.GONE);

            // Share bar visibility comes from the ad bean. showSCShareBar is a Boolean, and null
            // counts as false.
            vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar
                    ? View.VISIBLE : View.GONE);

            View btnFBLogin =  vw.findViewById(R.id.btnFBLogin);


            if (photoBean.showSCShareBar != null && photoBean.showSCShareBar ) {
                btnFBLogin.setVisibility(View.VISIBLE);
            } else {
                btnFBLogin.setVisibility(View.GONE);
            }

            btnFBLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Publishing happens only when the activity implements
                    // _InterfaceSocialConnectLogin; otherwise the tap does nothing.
                    if (getActivity() instanceof _InterfaceSocialConnectLogin) {
                        ((_InterfaceSocialConnectLogin)getActivity())
                                .publishSCADPhoto("fb", photoBean, null);
                    }
                }
            });



            vw.setVisibility(View.VISIBLE);
            return vw;
        }

        /**
         * Every banner slot returns the single adBanner view. The first call returns it as it is,
         * building it if it does not exist yet. Later calls refresh the ad, but when the activity
         * implements _InterfaceActivityCycle they do so only while it is not stopped.
         */
        private View getAdBannerLayout(final View convertView, final ViewGroup parent,
                final int adRealPosition) {

            if (rat.ISDEBUG) {
                Log.d(getClass().getName(), "Hidden?" +  ((_self.isHidden()) ? "true" : "false") );
                Log.d(getClass().getName(),
                        "Detached?" +  ((_self.isDetached()) ? "true" : "false") );
                Log.d(getClass().getName(),
                        "Activity exist?" +  ((_self.getActivity() != null) ? "true" : "false") );
                Log.d(getClass().getName(),
                        "Added?" +  ((_self.isAdded()) ? "true" : "false") );
                Log.d(getClass().getName(),
                        "is Removing?" +  ((_self.isRemoving()) ? "true" : "false") );
            }

            // The first binding skips the refresh, because the banner loaded its source when it
            // was built.
            if (!bnShowFirstAdBanner) {
                bnShowFirstAdBanner = true;
                if (adBanner == null) {
                    adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                    ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                    adView.setBannerInList(true);
                    adView.setADTaker(rat.getADTaker());
                    ADSourceTaker adsTaker = (ADSourceTaker)rat.getADSourceTaker();
                    Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();

                    if (_AbstractResourceTaker.ISDEBUG) {
                        Log.d(getClass().getName(), "initalAD: "
                            + ((mpADS != null) ? mpADS.get("ADSOURCE") + ": "
                                    + mpADS.get("ADPARAM") : "null") );
                    }
                    if (mpADS != null) {
                        adView.switchADSource(getActivity(),
                                mpADS.get("ADSOURCE"),
                                mpADS.get("ADPARAM"),
                                mpADS.get("ADSETTING"));
                    } else {
                        adView.switchADSource(getActivity(),
                                rat.MTEL_DEFAULT_ADSOURCE,
                                rat.MTEL_DEFAULT_ADPARAM);
                    }
                }
                return adBanner;
            } else {

                // A stopped activity gets the existing banner back without a refresh; the null
                // check for building it also sits inside this test.
                if (getActivity() instanceof _InterfaceActivityCycle) {
                    if (!((_InterfaceActivityCycle)getActivity()).isStopped()){
                        if (adBanner == null) {
                            adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                            adView.setBannerInList(true);
                            adView.setADTaker(rat.getADTaker());
                            ADSourceTaker adsTaker = (ADSourceTaker)rat.getADSourceTaker();
                            Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();
                            if (_AbstractResourceTaker.ISDEBUG) {
                                Log.d(getClass().getName(), "initalAD: "
                                    + ((mpADS != null) ? mpADS.get("ADSOURCE") + ": "
                                        + mpADS.get("ADPARAM") : "null") );
                            }
                            if (mpADS != null) {
                                adView.switchADSource(getActivity(),
                                        mpADS.get("ADSOURCE"),
                                        mpADS.get("ADPARAM"),
                                        mpADS.get("ADSETTING"));
                            } else {
                                adView.switchADSource(getActivity(),
                                        rat.MTEL_DEFAULT_ADSOURCE,
                                        rat.MTEL_DEFAULT_ADPARAM);
                            }
                        } else {
                            ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                            adView.refresh();
                        }
                    }
                } else {
                    // An activity without the lifecycle interface always gets a refresh, or a
                    // newly built banner when none exists.
                    if (adBanner == null) {
                        adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
                        ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                        adView.setBannerInList(true);
                        adView.setADTaker(rat.getADTaker());
                        ADSourceTaker adsTaker = (ADSourceTaker)rat.getADSourceTaker();
                        Map<String, String> mpADS = (Map<String, String>)adsTaker.getCurrentData();
                        if (_AbstractResourceTaker.ISDEBUG) {
                            Log.d(getClass().getName(), "initalAD: "
                                + ((mpADS != null) ? mpADS.get("ADSOURCE") + ": "
                                        + mpADS.get("ADPARAM") : "null") );
                        }
                        if (mpADS != null) {
                            adView.switchADSource(getActivity(),
                                    mpADS.get("ADSOURCE"),
                                    mpADS.get("ADPARAM"),
                                    mpADS.get("ADSETTING"));
                        } else {
                            adView.switchADSource(getActivity(),
                                    rat.MTEL_DEFAULT_ADSOURCE,
                                    rat.MTEL_DEFAULT_ADPARAM);
                        }
                    } else {
                        ADView adView = (ADView)adBanner.findViewById(R.id.adView);
                        adView.refresh();
                    }
                }
                return adBanner;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }
    }


    /**
     * Copies text to the clipboard with the API available on the running version. From Honeycomb
     * on, the text is both the clip label and its content. It then shows the response text in a
     * long custom toast centred vertically.
     */
    @TargetApi(11)
    private void copyText(String targetText, String response) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    getActivity().getSystemService("clipboard");
            clipboard.setText(targetText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity()
                    .getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText(targetText, targetText);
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
     * Shows the copy-failure text in the same custom toast layout, centred vertically.
     */
    public void copyLinkFail() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(
                getResources().getString(R.string.share_copyurl_fail) );
        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(1600);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Scrolls only the list view, not the grid. It is posted, so it runs after runnables already
     * queued on the handler, such as a pending processData.
     */
    @Override
    public void scrollToTop() {
        if (rat.ISDEBUG) {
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
     * Expanded flags for each row's llMore section, indexed by list position including ad rows. It
     * is null until processData sizes it, and again after a reload.
     */
    boolean[] visibility;
    /**
     * Set in onAttach only when the activity implements MenuListener. The analytics helpers use it
     * for home-page checks.
     */
    MenuFragment.MenuListener menuActivityListener;
    LayoutInflater inflater;

    GridView gvImagesList;
    ListView listView;
    /**
     * Either LAYOUTTYPE_LIST or LAYOUTTYPE_GRID. The favourites toggle flips it at runtime, and
     * processData picks the adapter from it.
     */
    String strCurrentLayoutType = "LAYOUTTYPE_LIST";
    ImageView ivViewType;
    View txtGridRemind;

    //error page objects
    View llErrorView;
    TextView txtErrorTitle;
    TextView txtErrorDesc;
    Button btnErrorRetry;
    PullToRefreshListView pullToRefreshView;

    /**
     * Current filters sent by getKeyBean and reported by getFlurryParameter. reloadFromActivity
     * and pullDownToReload replace them.
     */
    String strCurrentCatId;
    String strCurrentType;
    String strCurrentTagId;
    String strCurrentTagNatureId;
    String strQuery;
    /**
     * False for favourites. When false, no ad rows are inserted and positions map one to one to
     * photos.
     */
    boolean bnHaveAD = true;
    boolean bnIsSelect = false;
    /**
     * When true, processData keeps only the first ad photo.
     */
    boolean bnListDebug = false;
    private boolean isFromPhotoComment = false;
    private String strName = "";
    private String strParentName = "";
    /**
     * Shared by both adapters. It is null until the first page arrives and again after
     * reloadFromActivity, and later pages are appended into it.
     */
    PhotoListResponse photoListResponse;
    /**
     * True while the first-page request is running. onStart checks it so it does not start a
     * second request.
     */
    private boolean bnInitLoading = false;
    /**
     * Page last requested. getKeyBean reads it, and the adapters advance it as they load pages.
     */
    int intCurrentPage;
    int intPageSize;

    String[] url123 = { "http://files.example/image/temp/1.jpg",
            "http://files.example/image/temp/2.jpg",
            "http://files.example/image/temp/3.png",
            "http://files.example/image/temp/4.jpg",
            "http://files.example/image/temp/5.bmp"};

    /**
     * One-element arrays used as flags that can be changed from the callbacks. isCalled becomes
     * true after the first successful response.
     */
    boolean[] isCalling = new boolean[] {
            false
    };

    boolean[] isCalled = new boolean[] {
            false
    };


    SettingResponse settingResponse;

    int intADPhotoSize = 0;
    /**
     * Ad layout defaults until processData reads settings. With intADPerItem 0, isADView and the
     * size helpers insert no ad rows.
     */
    int intADStartPosition = -1;
    int intADPerItem = 0;
    int intTimeToRotate = 0;
    /**
     * Relative counts of ad photos and banners in each group of ad slots: 2 and 1 give photo,
     * photo, banner, and then repeat.
     */
    int intAdPhotoWeight = 2;
    int intAdBannerWeight = 1;

    /**
     * Ad row positions already counted as impressions. initData replaces it, so a reload counts
     * them again.
     */
    Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
    /**
     * Ad photos from the ad util. getAdPhotoRealPosition wraps ad slot numbers over its size.
     */
    List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

    /**
     * Favourite ids as they were at the last initData or change. checkSameFavList compares against
     * it.
     */
    List<Long> ltPhotoIds = new ArrayList<Long>();

    /**
     * Lets the first banner binding return the view without a refresh.
     */
    private boolean bnShowFirstAdBanner = false;
    private View adBanner = null;
}
