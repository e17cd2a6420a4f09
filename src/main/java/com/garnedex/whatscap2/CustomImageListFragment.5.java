package com.garnedex.whatscap2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

    boolean bnIsSelect = false;

    LayoutInflater inflater;
    /**
     * Maps a list position to whether its ad view has already been counted.
     */
    Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();
    CategoryCustomLayoutBean customLayout;
    List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();
    /**
     * One resized share-button bitmap is shared by every ad row. The first downloaded button image
     * fixes it, and later rows reuse it even if their own download differs.
     */
    Bitmap shareResizedBitmap;
    /**
     * Indexed by list position. It must be at least as long as the item count, or binding and the
     * More toggle throw out of bounds.
     */
    boolean[] visibility;
    /**
     * -1 means not measured yet. The first resize fills both values from the default green_button
     * drawable, and every later resize uses that height.
     */
    int resShareButton_w = -1;
    int resShareButton_h = -1;

    /**
     * Adapter for the image list that also lays out ad photos, banners and mega ads in their
     * slots.
     */
    private class ImageAdaptor extends BaseAdapter implements
            AdapterView.OnItemClickListener, _InterfaceImageListAdaptor,
            ADView.OnMegaAdSizeChangedListener {

        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }

        @Override
        public View getADLayout(View convertView, ViewGroup parent, int position) {
            int adPosition = getAdPhotoPosition(position);
            int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList == null ? 0 : adPhotoList.size());
            View vw;
            // A non-negative value indexes adPhotoList. -1 means a banner or mega ad slot.
            // Anything below -1 gets a hidden placeholder row.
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
                    // Only views that carry ivCaptureImage are reused. Banner and mega ad views
                    // from other layouts are inflated afresh instead of being cast to a
                    // ViewHolder.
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
                // The placeholder stays in the list but takes no space.
                vw.setVisibility(View.GONE);
            }
            return vw;
        }

        @Override
        public View getADPhotoLayout(View convertView, ViewGroup parent, int position, int adRealPosition) {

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
            // imageRatio is width over height, so the row keeps the ad's aspect at full screen
            // width. For example, a width of 1080 and a ratio of 1.5 give 720.
            int imageHeight = (int) (sw / imageRatio);

            // Adjust thumbnail size
            ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
            lp.height = imageHeight;
            lp.width = sw;
            holder.ivCaptureImage.setLayoutParams(lp);

            // Counts an ad view when this position has never been seen, or when it was marked
            // false and bnIsSelect is set. Once a position is stored as true, later rebinds of it
            // never count again.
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

            if (btnDownload != null) {
                btnDownload.setVisibility(View.GONE);
            }

            final AQuery aqLoadImage = new AQuery(vw);

            ((AQuery) aqLoadImage.id(btnShare)).image(customLayout.customShareButtonImage, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // When a cached bitmap exists, the newly downloaded bm is ignored.
                    if (shareResizedBitmap != null && !shareResizedBitmap.isRecycled()) {
                        iv.setImageBitmap(shareResizedBitmap);
                    } else {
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

                        // Scales the downloaded button to the default button's height, keeping its
                        // aspect. For example, h 60 and a target of 90 give a ratio of 1.5, so w
                        // 120 becomes a finalw of 180.
                        float ratio = (float) resShareButton_h / (float) h;

                        int finalw = (int) ((float) w * ratio);

                        Matrix m = new Matrix();
                        RectF inRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
                        RectF outRect = new RectF(0, 0, finalw, resShareButton_h);
                        // The output rect already has the source aspect, so CENTER fills it
                        // exactly without letterboxing.
                        m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
                        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);

                        shareResizedBitmap = resizedBitmap;

                        iv.setImageBitmap(resizedBitmap);
                    }
                }
            });

            FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
            // Clears tags from a recycled row. Removing from the end keeps the remaining indices
            // valid.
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
            // Fallback when the bean has no parsed date. If parsing fails, dtAddDate stays null
            // and is still passed to getCommentDisplayTime.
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

                    // An empty or null URL makes the image click do nothing, with no event or
                    // click count logged.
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

                    // The suffix includes the dot. A URL with no dot at all falls back to ".jpg".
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

                                    // Server callbacks may arrive off the main thread, so UI work
                                    // is posted to the handler.
                                    _Handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();

                                            // A copy succeeds only with an OK status and a
                                            // non-empty URL; anything else reports failure.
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

            // Restores this position's expanded state, because the recycled view may still show
            // another row's state.
            if (visibility[position]) {
                vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
            } else {
                vw.findViewById(R.id.llMore).setVisibility(View.GONE);
            }


            vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    View view = vw.findViewById(R.id.llMore);

                    // Flips the stored state, so the choice survives scrolling and rebinding.
                    if (visibility[position]) {
                        visibility[position] = false;

                        view.setVisibility(View.GONE);
                    } else {

                        visibility[position] = true;

                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

            // INVISIBLE keeps the report label's space so the row layout does not shift; the
            // comment link is fully removed.
            vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);
            vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
            vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
            View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
            // showSCShareBar is a Boolean that may be null, and null is treated as hidden.
            if (photoBean.showSCShareBar != null && photoBean.showSCShareBar == true) {
                btnFBLogin.setVisibility(View.VISIBLE);
            } else {
                btnFBLogin.setVisibility(View.GONE);
            }

            btnFBLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Publishing only happens when the hosting activity supports social login;
                    // otherwise the click does nothing.
                    if (getActivity() instanceof _InterfaceSocialConnectLogin) {
                        ((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
                    }
                }
            });

            // Re-shows the row, because a recycled view may have been set GONE as a placeholder.
            vw.setVisibility(View.VISIBLE);

            return vw;
        }
    }

}
