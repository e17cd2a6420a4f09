package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CustomImageListFragment extends _AbstractFragment implements
    _InterfaceImageListFragment {


  LayoutInflater inflater;

  String strCurrentType;
  String strCurrentCatId;
  String strCurrentTagId;
  String strCurrentTagNatureId;
  int intCurrentPage;

  PhotoListResponse photoListResponse;
  /**
   * One flag per real list row, photos plus ad rows. It is regrown on each loaded page, keeping
   * old flags at the front and leaving new ones false.
   */
  boolean[] visibility;

  /**
   * Ad slot weights read by isBannerAD; their sum is the length of one ad cycle.
   */
  int intAdPhotoWeight = 2;
  int intAdBannerWeight = 1;
  int intAdMegaWeight = 0;


  /**
   * True when position falls on the banner slot of each weight cycle. With weights 2/1/0 the cycle
   * is 3 and remain = position % 3 - 2, so positions 2, 5, 8 give remain 0 (banner) while 3 gives
   * -2 and 4 gives -1. The weights must not sum to zero or the modulo throws ArithmeticException;
   * adphotosize is only logged.
   */
  private boolean isBannerAD(int adphotoposition, int adphotosize) {
    int intSubWeightSum = (intAdPhotoWeight + intAdBannerWeight + intAdMegaWeight);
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
    // Trimmed before the scheme test so leading spaces cannot hide an in-app link.
    if (null != url) url = url.trim();
    if (rat.ISDEBUG)
      Log.d(this.getClass().getName(), "openAdUrl: url: " + url +
          " //in whatscap scheme: " + (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));

    if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {// url in whatscap scheme
      Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
      if (rat.ISDEBUG)
        Log.d(this.getClass().getName(), "openAdUrl for whatscap://: " + ((mpValue != null) ? (mpValue.get(URLScheme2TargetUtil.TYPE) + "/" + mpValue.get(URLScheme2TargetUtil.ID)) : "null"));
      // When the link cannot be parsed or the activity cannot route sections, the tap does
      // nothing.
      if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {//是否在whatcap 任务范围内的url
        ((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE), mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
      }
    } else {//not in whatscap (fb, youtube, instagram...)
      Intent intent = rat.getIntentOpenURL(getActivity(), url);
      if (intent != null)
        getActivity().startActivity(intent);
      else {
        // No app intent for the link, so it falls back to the in-app web view.
        intent = new Intent(getActivity(), CommonWebActivity.class);
        intent.putExtra("EXTRA_URL", url);
        getActivity().startActivity(intent);
      }
    }
  }


  // copy 文字
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void copyText(String targetText, String response) {

    // Below API 11 only the older text clipboard exists; @TargetApi covers the ClipData branch.
    if (Build.VERSION.SDK_INT < 11) {
      android.text.ClipboardManager clipboard =
          (ClipboardManager) getActivity()
              .getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(targetText);
    } else {
      android.content.ClipboardManager clipboard =
          (android.content.ClipboardManager) getActivity().getSystemService(
              Context.CLIPBOARD_SERVICE);
      // The copied text also serves as the clip label.
      ClipData clip = ClipData.newPlainText(targetText, targetText);
      clipboard.setPrimaryClip(clip);
    }
    // The response argument is the toast message, not the copied text.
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

  public class GridImageAdapter extends BaseAdapter implements
      AdapterView.OnItemClickListener {

    private View lastView = null;
    /**
     * Read when the adapter is built, so photoListResponse must already be set. A full first page
     * means more may follow: count 20 with itemperpage 20 gives true, while count 15 gives false.
     * itemperpage 0 never pages.
     */
    private boolean bnHaveMore =
        photoListResponse.count >= photoListResponse.itemperpage &&
            photoListResponse.itemperpage > 0;
    private boolean bnCalling = false;
    private int intPage = intCurrentPage;
    private View adLayout = null;

    @Override
    public int getCount() {
      // One extra row for the load-more footer while more pages may exist.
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
      // Showing the footer is what triggers the next page request.
      if (position==getCount()-1 && bnHaveMore) {
        if (lastView == null) lastView =
            inflater.inflate(R.layout.listitem_loadmore, null);
        // getView runs repeatedly for the same row; bnCalling keeps one request in flight at a
        // time.
        if (bnHaveMore && !bnCalling) {
          lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
          lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
          bnCalling = true;
          // The adapter's page and the fragment's page advance together, before the key bean for
          // the request is built.
          intCurrentPage = ++intPage;
          _AbstractHTTPKeyTaker taker = getTaker(strCurrentType);
          PhotoKeyBean keyBean = getKeyBean(strCurrentType);
          taker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

            @Override
            public void recivedData(final PhotoListResponse response) {
              // The result is applied through _Handler, so list changes and notifyDataSetChanged
              // run on that handler's thread.
              _Handler.post(new Runnable() {

                @Override
                public void run() {
                  try {
                    if (response != null) {
                      // Same full-page rule as the initial value. An empty or short page ends
                      // paging.
                      bnHaveMore = (response.count >= response.itemperpage &&
                          response.itemperpage > 0);
                      if (_AbstractResourceTaker.ISDEBUG)
                        Log.d(this.getClass().getName(), "get more item: " +
                            "bnHaveMore: " + bnHaveMore);
                      if (response.count > 0 && response.photoList.size() > 0) {
                        photoListResponse.photoList.addAll(response.photoList);
                        photoListResponse.page = response.page;
                        photoListResponse.itemperpage = response.page * response.itemperpage;
                        photoListResponse.count += response.count;

                        photoListResponse.dtLastItemDate =
                            response.dtLastItemDate;

                        // The new array must be at least as long as the old one, or the copy loop
                        // runs past its end.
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
              // A failed request ends paging for this adapter.
              bnHaveMore = false;
              notifyDataSetChanged();
              bnCalling = false;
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
        if (convertView == null) {
          holder = new ViewHolder();
          convertView =
              inflater.inflate(R.layout.griditem_image, parent, false);

          // The holder is kept as the view's tag so recycled image rows skip findViewById.
          holder.ivCaptureImage =
              (ImageView) convertView.findViewById(R.id.ivCaptureImage);
          holder.ivProgressBar =
              (ProgressBar) convertView.findViewById(R.id.progress);

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        final PhotoBean photoBean =
            photoListResponse.photoList.get(position);

        String imgurl;

        imgurl = photoBean.imageHDUri;

        if (_AbstractResourceTaker.ISDEBUG)
          Log.d(this.getClass().getName(), "imgurl: " + imgurl);

        AQuery aqLoadImage = new AQuery(convertView);
        // Memory cache off and file cache on; width 0 requests no downsampling.
        aqLoadImage.id(holder.ivCaptureImage)
            .progress(holder.ivProgressBar).image(imgurl,
            false, true, 0, -1);
      }

      return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

      PhotoBean photoBean = photoListResponse.photoList.get(position);
      final PhotoBean fphoto = photoBean;
      final AQuery aqLoadImage = new AQuery(view);
      final String imgurl = photoBean.imageHDUri;

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // Item order matters: index 0 is share and any other index is unbookmark.
      String[] items = {
          getResources().getString(R.string.share),
          getResources().getString(R.string.unbookmark)};
      builder.setItems(items, new AlertDialog.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == 0) {
            String s;
           // The extension includes the dot, so "a/b.png" gives ".png". With no dot anywhere,
           // ".jpg" is used.
           if (imgurl.lastIndexOf('.')>-1) {
             s=imgurl.substring(imgurl.lastIndexOf('.'));
           }else{
             s=".jpg";
           }
            File tempFile = aqLoadImage.makeSharedFile(imgurl, fphoto.photoid + s);
            File tempFolder = AQUtility.getTempDir();
            // Watermarked copy goes to the AQuery temp dir as "tm_wk_" + photoid + extension.
            File tempDesFileWaterMark = new File(tempFolder, "tm_wk_" + fphoto.photoid + s);
            // The last three entries are not package names. They are marker strings for the share
            // dialog.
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
            // -1 is passed as the fallback for each category, tag and tag-nature id.
            ShareAlertDialogBuilder shareADB= new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark, Long.valueOf(fphoto.photoid), CommonUtil.parseInt(strCurrentCatId,-1),
            CommonUtil.parseInt( strCurrentTagId,-1), CommonUtil.parseInt(strCurrentTagNatureId,-1));
            shareADB.setTitle(getResources().getString(R.string.share));
            shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
            AlertDialog shareAD=shareADB.create();
            shareAD.show();
          } else {
            List<Long> favPhotoIds = rat.getFavPhotoId();
            // Unbookmarking only acts on photos present in the favourite ids.
            if (favPhotoIds.contains(new Long(fphoto.photoid))) {
              FlurryAgent.logEvent("Action - Un-bookmark Image");
              // The row is removed only after the favourite is deleted, and only the first row
              // with that photoid is removed.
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

  private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {

    private View lastView = null;
    /**
     * TYPE_TOP50 starts with no footer. Since paging starts only from the footer, that type never
     * loads more pages.
     */
    private boolean bnHaveMore =
        photoListResponse.count >= photoListResponse.itemperpage &&
            photoListResponse.itemperpage > 0 &&
            !strCurrentType.equals("TYPE_TOP50");
    private boolean bnCalling = false;
    private int intPage = intCurrentPage;
    private SparseArray<View> adBannerList = new SparseArray<View>();

    @Override
    public int getCount() {
      if (photoListResponse != null && photoListResponse.photoList != null) {
        // Row count includes ad rows interleaved with photos, so positions do not map directly
        // onto photoList.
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
      if (position == getCount() - 1 && bnHaveMore) {
          if (lastView == null)
            lastView =
              inflater.inflate(R.layout.listitem_loadmore, null);
        if (bnHaveMore && !bnCalling) {
          lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
          lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
          bnCalling = true;
          // Logged when the next-page load begins.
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
                    // Debug pass listing each photo's index and id; it changes no state.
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
              bnHaveMore = false;
              notifyDataSetChanged();
              bnCalling = false;
            }
          });
        }
          convertView = lastView;
      } else {
        // Each non-footer position is either an ad row or a photo row.
        convertView = !isADView(position) ? getImagePhotoLayout(convertView, parent, position) : getADLayout(convertView, parent, position);
      }
      return convertView;
    }

    /**
     * Taps are ignored by this adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
  }
}
