package com.garnedex.whatscap2;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

    String strQuery;
    String strCurrentLayoutType = "LAYOUTTYPE_LIST";
    PullToRefreshListView pullToRefreshView;
    ListView listView;
    GridView gvImagesList;
    PhotoListResponse photoListResponse;
    boolean bnHaveAD = true;
    boolean bnIsSelect = false;
    boolean[] visibility;

    boolean bnListDebug = false;
    String strCurrentType;
    String strCurrentCatId;
    String strCurrentTagNatureId;
    String strCurrentTagId;
    private String strName = "";
    private String strParentName = "";
    SettingResponse settingResponse;
    /**
     * One-element arrays so the anonymous callbacks can write these flags.
     */
    boolean[] isCalling = new boolean[]{false};
    boolean[] isCalled = new boolean[]{false};
    int intADPhotoSize = 0, intADStartPosition = -1, intADPerItem = 0;
    int intTimeToRotate = 0;
    int intAdPhotoWeight = 2, intAdBannerWeight = 1, intAdMegaWeight = 0;
    Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
    int intCurrentPage, intPageSize;
    List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
    ImageView ivViewType;
    View txtGridRemind;
    List<Long> ltPhotoIds = new ArrayList<Long>();

    public void initData() {
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), strCurrentType + "-initData");
        // Snapshot of favourite ids, later compared in checkSameFavList to detect changes.
        ltPhotoIds = rat.getFavPhotoId();
        // Ad view tracking restarts with each load.
        adviewed = new HashMap<Integer, Boolean>();
        final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
        PhotoKeyBean keyBean = getKeyBean(strCurrentType);
        hideErrorMessage();
        getFlurryParameter(false);
        showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
        // The callback runs later, so isCalling holds only what getData returned at the call.
        isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {


            @Override
            public void recivedData(PhotoListResponse response) {
                if (_AbstractResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), strCurrentType
                            + " got photolist: "
                            + (response == null ? "null" : response.photoList.size()));
                // A null photoListResponse marks a fresh load: the first page sets the page size,
                // and later pages are appended. reloadFromActivity clears it so a reload replaces
                // the list.
                if (photoListResponse == null) {
                    photoListResponse = response;
                    intPageSize = photoListResponse.itemperpage;
                } else {
                    photoListResponse.photoList.addAll(response.photoList);
                }
                isCalled[0] = true;

                checkCompleted();

            }

            @Override
            public void onFail(Exception ex) {
                if (_AbstractResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), keyTaker.getClass().getName()
                            + " get imagelist fail", ex);
                String strMessage = getResources().getString(R.string.error_unknown);
                // Maps network failures to a message. Anything unmatched keeps the generic
                // unknown-error text.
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
                                // Retry reloads with the ids and names of the current list.
                                pullDownToReload(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
                            }
                        });
            }
        });
    }

    private void checkCompleted() {
        if (isCalled[0]) {

            processData();
        }
    }

    private void processData() {
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), strCurrentType + "-processData");
        // The callback may arrive after the fragment has left its activity. Resources and views
        // are not usable then.
        if (_self.isDetached() || _self.getActivity() == null) {
            return;
        }
        // View work runs as a posted Runnable on _Handler, not inside the data callback.
        _Handler.post(new Runnable() {

            @Override
            public void run() {
                // Call completed, init view here.
                settingResponse = rat.getADUtil().getSetting();
                adPhotoList = rat.getADUtil().getAdPhotoBeanList();
                if (bnListDebug) {
                    List<AdPhotoBean> tempADList = new ArrayList<AdPhotoBean>();
                    // Needs at least one ad photo, or get(0) throws.
                    tempADList.add(adPhotoList.get(0));
                    adPhotoList = tempADList;
                }
                if (settingResponse != null) {
                    intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
                    intADStartPosition = settingResponse.startadposition;
                    // The cycle includes the ad row itself, so adperitems 4 means one ad in every
                    // 5 rows.
                    intADPerItem = settingResponse.adperitems + 1;
                    intTimeToRotate = settingResponse.timestorotate;
                    // Photo ads leave the rotation when there are no ad photos, so those slots go
                    // to banner or mega ads.
                    intAdPhotoWeight = intADPhotoSize > 0 ? settingResponse.selfadphotocount : 0;
                    intAdBannerWeight = settingResponse.adbannercount;
                    intAdMegaWeight = settingResponse.admegacount != null ? settingResponse.admegacount:0;
                    if (_AbstractResourceTaker.ISDEBUG)
                        Log.d(getClass().getName(), "AD setting: intADPhotoSize: " + intADPhotoSize + " /intADStartPosition: " + intADStartPosition
                                + " /intADPerItem: " + intADPerItem + " /intTimeToRotate: " + intTimeToRotate + " /intAdPhotoWeight: " + intAdPhotoWeight + " /intAdBannerWeight: " + intAdBannerWeight+ "/intAdMegaWeight: " + intAdMegaWeight);
                }
                int reallistsize = getRealListSize(photoListResponse.photoList.size());
                // The grid shows no ad rows, so its size is just the photo count.
                if (strCurrentLayoutType.equals("LAYOUTTYPE_GRID")) {
                    reallistsize = photoListResponse.photoList.size();
                }
                // Resize the per-row flags to the new row count, keeping the flags of rows that
                // still exist.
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
                            // Switching layout rebuilds from the data already loaded, without
                            // fetching again.
                            processData();

                        }
                    });
                }


                pullToRefreshView.onRefreshComplete();
                // Detach both adapters first, so the layout not in use keeps no stale rows.
                listView.setAdapter(null);
                gvImagesList.setAdapter(null);
                if (photoListResponse != null && photoListResponse.photoList.size() > 0) {

                    // A query is saved only when it is non-empty and returned results. The
                    // authority and mode 3 must match those set up in the suggestion provider.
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

                        // Category "33" uses its own row adapter.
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
                    dismissLoading();
                    listView.setAdapter(null);
                    // An empty result shows a different message for favourites than for search.
                    if (strCurrentType.equals("TYPE_FAV")) {
                        showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
                    } else {
                        showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
                    }
                }
            }
        });
    }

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
        _Handler.post(new Runnable() {

            @Override
            public void run() {
                if (_AbstractResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), "dataSetUpdate");
                // Only acts when the favourite ids changed since the last snapshot, and the
                // snapshot is refreshed first. The favourites list reloads fully; other lists only
                // redraw their rows.
                if (!checkSameFavList()) {
                    ltPhotoIds = rat.getFavPhotoId();
                    if (strCurrentType.equals("TYPE_FAV")) {
                        reloadFromActivity(strCurrentTagId, strCurrentCatId, strCurrentTagNatureId, strName, strParentName);
                    } else {
                        if (listView == null ||
                                listView.getAdapter() == null)
                            return;
                        // With header or footer views, ListView wraps the adapter in
                        // HeaderViewListAdapter, so the change is signalled on the wrapped
                        // adapter.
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
        _Handler.post(new Runnable() {

            @Override
            public void run() {
                listView.setSelection(0);
            }
        });
    }


    public void setIsSelect(boolean isSelect) {
        this.bnIsSelect = isSelect;
    }

    private void pullDownToReload(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "pullDownToReload");

        strCurrentTagNatureId = strtagNatureId;
        strCurrentCatId = strCatId;
        strCurrentTagId = strTagId;

        this.strName = strName;
        this.strParentName = strParentName;
        // Unlike reloadFromActivity, a pull-down also logs before reloading.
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

        // Resets paging, so the next response replaces the list instead of adding to it.
        intCurrentPage = 1;
        photoListResponse = null;
        visibility = null;
        initData();

    }

    private void showNotInstallAlert(final String strAppName) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // The message text holds a ==APPNAME== placeholder for the app name.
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
     * A row is an ad when (position - start) is a multiple of intADPerItem. With start 3 and
     * adperitems 4 (intADPerItem 5), rows 3, 8 and 13 are ads.
     */
    private boolean isADView(int position) {
        boolean isADView = false;
        if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
            int mod = (position - intADStartPosition) % intADPerItem;
            if (mod == 0)
                isADView = true;
            else
                isADView = false;
        }
        return isADView;
    }

    /**
     * Photo count plus inserted ad rows, counting the first ad plus one more per full cycle.
     * Example: 10 photos, start 3, intADPerItem 5 gives 10 + (7 / 5) + 1 = 12. A negative start is
     * moved one cycle forward, so -1 becomes 4. Too few photos to reach the first ad slot means no
     * ads.
     */
    private int getRealListSize(int intPhotoSize) {

        if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0 || intAdMegaWeight > 0) && intADPerItem > 0) {
            if (intPhotoSize > 0) {
                int startPosition = intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem;
                if (intPhotoSize >= startPosition + 1) {
                    intPhotoSize = intPhotoSize + (int) Math.floor((intPhotoSize - startPosition) / intADPerItem) + 1;
                }
            } else {
                intPhotoSize = 0;
            }
        }
        return intPhotoSize;
    }

    /**
     * Maps a list row back to an index in photoList by subtracting the ad rows before it. Start 3,
     * intADPerItem 5: row 4 gives photo 3 and row 9 gives photo 7. Start -1: row 5 gives photo 4.
     */
    private int getPhotoRealPosition(int position) {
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

    /**
     * Zero-based count of the ad slot at this row. Start 3, intADPerItem 5: row 8 gives 1. Start
     * -1: row 4 gives 0, hence the extra -1.
     */
    private int getAdPhotoPosition(int position) {
        int intphotoposition = intADStartPosition < 0 ? (position - intADStartPosition) / intADPerItem - 1 : (position - intADStartPosition) / intADPerItem ;
        return intphotoposition;
    }

    /**
     * Picks which ad fills the n-th ad slot by cycling weights: with photo 2, banner 1, mega 0 the
     * total is 3, and remain 0 or 1 means a photo ad. Returns -1 for banner or mega slots, or when
     * there are no ad photos. Needs a positive total, which isADView guarantees before any slot
     * counts as an ad.
     */
    private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
        int total = (intAdBannerWeight + intAdPhotoWeight+intAdMegaWeight);
        int remain = adphotoposition % total;
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "adcheck remain: " + remain + "/ intAdPhotoWeight: " + intAdPhotoWeight+ "/ intAdMegaWeight: " + intAdMegaWeight + "/ adphotosize: " + adphotosize);
        int realposition = -1;
        if (remain < intAdPhotoWeight) {
            if (adphotosize > 0) {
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

}
