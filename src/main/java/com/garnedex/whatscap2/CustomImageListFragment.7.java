package com.garnedex.whatscap2;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.util.CommonUtil;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {
	LayoutInflater inflater;
	PhotoListResponse photoListResponse;
	String strCurrentCatId;
	String strCurrentTagId;
	String strCurrentTagNatureId;
	boolean[] visibility;
	List<AdPhotoBean> adPhotoList = new ArrayList<>();
	
	/**
	 * The adapter serves photo rows and ad rows from one list, so each view builder must check
	 * what kind of layout convertView holds.
	 */
	private class SecondCreationImageAdaptor extends BaseAdapter
											implements AdapterView.OnItemClickListener, 
													   _InterfaceImageListAdaptor,
													   ADView.OnMegaAdSizeChangedListener {
		
		/**
		 * The holder is stored in the row's tag so recycled rows skip the image and progress
		 * lookups.
		 */
		class ViewHolder{
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}
		
		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			// Rows are read from photoList at the index mapped from the list position, not at
			// position itself.
			final int realPosition = getPhotoRealPosition(position);
			View v = convertView;
			ViewHolder holder;
			// convertView may come from another row type such as an ad or a hidden placeholder, so
			// it is reused only if it carries the secondCreation marker; otherwise a fresh
			// listitem_secondcreation row is inflated.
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
			// Height keeps the photo's aspect at full screen width: 1080 px wide with ratio 1.5
			// gives 720 px. A ratio of 0 gives Infinity, which the int cast turns into
			// Integer.MAX_VALUE.
			int imageHeight = (int)(sw/imageRatio);

			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			
			FlowLayout plTagList = (FlowLayout)vw.findViewById(R.id.predicate_layout);
			// A recycled row still holds the previous photo's tag views, so they are removed, from
			// the end, before the new tags are added.
			for(int i = plTagList.getChildCount() - 1; i >= 0; i--){
				plTagList.removeViewAt(i);
			}
			
			String s = "<font color=#000000>"+getResources().getString(R.string.upload_by)+"</font>" + " <font color=#0492FE >"+photoBean.userDisplayName+"</font>";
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
			
			String strCreateBy;
			String strCreationName = photoBean.creationName;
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
			
			List<Long> scLikePhotoIds = rat.getFavPhotoId("secondcreationlikephotos");
			// Photos already in the local "secondcreationlikephotos" list show as liked and cannot
			// be tapped again.
			if(scLikePhotoIds.contains(new Long(photoBean.photoid))){
				btnLike.setSelected(true);
				btnLike.setClickable(false);
			}else{
				btnLike.setSelected(false);
				btnLike.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						
						// The button is marked liked before the request returns. Every failure
						// path puts it back to unselected and clickable and shows a toast. It
						// stays liked only when the checksum is "OK" and the photo is also stored
						// in the local list.
						btnLike.setSelected(true);
						btnLike.setClickable(false);
						
						rat.getRTPlug().likePhoto(photoBean.photoid, new BasicCallBack<ShareResponse>() {
							
							@Override
							public void recivedData(ShareResponse data) {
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
							
							@Override
							public void onFail(Exception e) {
								btnLike.setSelected(false);
								btnLike.setClickable(true);
								Toast.makeText(_activity, R.string.error_like_fail, Toast.LENGTH_SHORT).show();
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
					// The share file extension is the text from the last '.' in the URL, dot
					// included. For ".../a.png" it is ".png"; a URL with no dot falls back to
					// ".jpg".
					int lastIdx = imgurl.lastIndexOf('.');
					String shareImageFileExt = "";
					if ( lastIdx > -1 ) 
						shareImageFileExt = imgurl.substring(lastIdx);
					else
						shareImageFileExt = ".jpg";
					
					File shareImgFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid+shareImageFileExt);
					File tempDir = AQUtility.getTempDir();
					// The watermarked copy goes to the AQuery temp dir and is named after the
					// photo id, so each photo reuses one file name.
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
					
					// The last three entries are markers rather than package names; they are
					// passed to ShareAlertDialogBuilder unchanged.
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
		
					
						// Category and tag ids are held as strings and parsed here, with -1 passed
						// as the fallback value.
						ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(),rat,rat.getRTPlug(),packageNameList,shareImgFile,waterMarkFile,Long.valueOf(photoBean.photoid),CommonUtil.parseInt(strCurrentCatId, -1),CommonUtil.parseInt(strCurrentTagId, -1),CommonUtil.parseInt(strCurrentTagNatureId, -1));
						shareADB.setTitle(getResources().getString(R.string.share));
						shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
						shareADB.create().show();
				}				
			});
			// The expanded state is indexed by list position, not by the photo index. It is
			// reapplied on every bind because the recycled view may still show another row's
			// state.
			if(visibility[position])
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			else
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			
			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					View view = vw.findViewById(R.id.llMore);
					// Both the array and the view are updated, so the row keeps its state when it
					// is rebound after scrolling.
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
						
			// The comment button is shown only when the host activity can open the comment dialog.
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
			final int adPhotoPosition = getAdPhotoPosition(position);

			final int adPhotoRealPosition = getAdPhotoRealPosition(adPhotoPosition,
									adPhotoList!=null?adPhotoList.size():0);

			// A mapped index of 0 or more is an ad photo, -1 is a banner or mega ad, and anything
			// below -1 becomes a hidden placeholder row.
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
				// The ivCaptureImage marker decides whether convertView can be reused as a
				// listitem_image row.
				if(v == null || v.findViewById(R.id.ivCaptureImage) == null){
					holder = new ViewHolder();
					v = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) v.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar)v.findViewById(R.id.progress);
					v.setTag(holder);
				}else{
					holder = (ViewHolder) v.getTag();
				}
				// The placeholder row is still returned so the adapter always has a view for the
				// position, but it is GONE and takes no space.
				v.setVisibility(View.GONE);
				vw = v;
			}
			return vw;
		}
	}

}
