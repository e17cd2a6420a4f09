package com.garnedex.whatscap2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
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
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment that lists photos in a layout whose share and bookmark button images come from the URLs
 * in customLayout rather than from bundled drawables.
 */
public class CustomImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment
{
    CategoryCustomLayoutBean customLayout;
	String strCurrentCatId;
	String strCurrentTagId;
	String strCurrentTagNatureId;
	PhotoListResponse photoListResponse;
	/**
	 * One "more" panel flag per adapter position (not per photo index). It must be at least as
	 * long as the number of positions the adapter binds.
	 */
	boolean[] visibility;
	LayoutInflater inflater;
	/**
	 * Scaled button images are cached here on first download and reused by every row. Later
	 * downloads are ignored once a cache entry is set, even if the source image differs.
	 */
	Bitmap bookmarkResizedBitmap,bookmarkedResizedBitmap,shareResizedBitmap;
    /**
     * -1 means not measured yet. The first button callback fills both from the green_button
     * drawable, and all later callbacks share the values.
     */
    int resShareButton_w=-1,resShareButton_h=-1;

    /**
     * Adapter that binds photo rows and also acts as the item click, image-list and ad-size
     * listener.
     */
    private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener,_InterfaceImageListAdaptor,ADView.OnMegaAdSizeChangedListener
    {
        class ViewHolder {
            ImageView ivCaptureImage;
            ProgressBar ivProgressBar;
        }

        /**
         * Binds one photo row at adapter position. Every listener and visibility is set again on
         * each call, because a recycled row still carries the previous photo's state.
         */
        @Override
        public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position)
        {
        	// The photo list is indexed by the mapped position, while the visibility array below
        	// uses the raw position.
        	int realPosition=getPhotoRealPosition(position);
        	 // A recycled view is reused only if it has this layout's ivCaptureImage. Any other
        	 // view is discarded and a new row is inflated.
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

        	 // Reset because a recycled row may have been hidden or had its share bar hidden.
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
        	  final AQuery aqLoadImage=new AQuery(vw);
        	 
              ((AQuery)aqLoadImage.id(btnShare)).image(customLayout.customShareButtonImage, false, true, 0, 0,new BitmapAjaxCallback(){
    			 @Override
    			public void callback(String url, ImageView iv, Bitmap bm,
    					AjaxStatus status) {	
    					 // Height-fit scaling: the icon is scaled to green_button's height and
    					 // keeps its own aspect ratio. For example, a 200x100 icon with a
    					 // green_button height of 50 gives ratio 0.5 and a 100x50 result. Because
    					 // the output rect has the same aspect, ScaleToFit.CENTER fills it
    					 // exactly.
    					 if(shareResizedBitmap!=null){
    						 iv.setImageBitmap(shareResizedBitmap);
    					 }else{
    						 iv.getLayoutParams();
    						 // scale the button image to the height of the green_button drawable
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
        			    		if(ResourceTaker.ISDEBUG){ 
        			    			Log.d(getClass().getName(), "btnShare download: "+bm.getWidth()+"x"+bm.getHeight()+"/orginal: "+resShareButton_w+"x"+resShareButton_h+"/ratio: "+ratio+"/ final: "+finalw+"x"+resShareButton_h);
        			    		}
        			    		// The filter flag is true, so downscaled icons are smoothed rather
        			    		// than nearest-pixel.
        			    		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, m, true); // we create our bitmap
        			    		shareResizedBitmap=resizedBitmap;
        			    		iv.setImageBitmap(resizedBitmap);
    					 }
    			}
             });
            // imageRatio is width over height. With a 1080 px screen and ratio 1.5 the row image
            // is 1080x720. A ratio of 0 gives an infinite float, which the int cast turns into
            // Integer.MAX_VALUE.
            float imageRatio=photoBean.imageRatio;
           int sw = rat.getScreenWidth();
           int imageHeight = (int) (sw/ imageRatio);       
            ViewGroup.LayoutParams lp=holder.ivCaptureImage.getLayoutParams();
            lp.height=imageHeight;
            lp.width=sw;
            holder.ivCaptureImage.setLayoutParams(lp);
            
             // Registering a listener makes the image clickable, so taps on it are consumed here
             // and go no further.
             vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
					}
         		 
              });
             
              
              btnDownload.setOnClickListener(new View.OnClickListener()
              {
				@Override
				public void onClick(View v) {
					String s;
					// The suffix is everything from the last dot onward, dot included. For
					// example, ".../123.png" gives ".png". With no dot at all, ".jpg" is used.
					if( imgurl.lastIndexOf('.')>-1){
						s=imgurl.substring( imgurl.lastIndexOf('.'));
					}else{
						s=".jpg";
					}
					// Reads the copy AQuery kept in its file cache for this URL. This depends on
					// the main image below being loaded with file caching on.
					File sourceFile = aqLoadImage.makeSharedFile(imgurl,photoBean.photoid+s);
					 Calendar calendar = Calendar.getInstance();
					 SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
					 File appDir=ImageUtils.getGalleryFolder();
					 // The gallery name is the local time to the second plus the URL suffix.
					 String fileName= sdf.format(calendar.getTime())+s;
					 File desFile = new File(appDir, fileName);
					 FlurryAgent.logEvent("Action - Download Image");
					 // Toasts are posted through _Handler, so they run on the handler's thread
					 // rather than on whatever thread delivers this callback.
					 ImageUtils.saveImage(getActivity(),sourceFile,desFile,R.drawable.watermark,null ,rat.getScreenWidth(),99999,new BasicCallBack<Boolean>(){

						@Override
						public void recivedData(Boolean a) {
							// A false result shows no message at all; only success and exceptions
							// are reported.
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
        	  // Clears tags left from a previous binding. Removing from the end avoids shifting
        	  // the indices still to be removed.
        	  for(int i= plTagList.getChildCount()-1;i>=0;i--){
        		  plTagList.removeViewAt(i);
        	  }
             if(tvCount!=null){
            	 tvCount.setText(""+photoBean.totalShare);
             }
             // The label depends only on creationName: empty or null gives upload_by, anything
             // else gives create_by.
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
             // A missing date blanks the field so a recycled row does not show the old photo's
             // time.
             if(dtAddDate!=null){
            	 tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
             }else{
            	 tvTime.setText("");
             }
             // A null or empty tag list adds nothing, which leaves the layout empty after the
             // clearing above.
             if(photoBean.tagList!=null&&photoBean.tagList.size()>0){
                   	for(TagBean tag:photoBean.tagList){
                   		TextView tagTextView=new TextView(getActivity());
                     	 tagTextView .setText("#"+tag.name);
                     	 tagTextView.setTextColor(getResources().getColor(R.color.tag_text));
                     	 plTagList.addView( tagTextView);
                   	  }
                     }

                 btnFav.setVisibility(View.VISIBLE);
                 List<Long> favPhotoIds=rat.getFavPhotoId();
            	 	// The bookmark state comes from rat's stored id list. contains() compares
            	 	// boxed Long values, so the id must match as a long.
            	 	if(favPhotoIds.contains(new Long(photoBean.photoid))){
            		 btnFav.setSelected(true);
            		 ((AQuery)aqLoadImage.id(btnFav)).image(customLayout.customBookmarkButtonImage2, false, true, 0, 0,new BitmapAjaxCallback(){
            			 @Override
            			public void callback(String url, ImageView iv, Bitmap bm,
            					AjaxStatus status) {
            				 if(bookmarkedResizedBitmap!=null){
            					 iv.setImageBitmap(bookmarkedResizedBitmap);
            				 }else{
            					 // In this branch the view is also resized to the scaled icon
            					 // size. The click-path callbacks below only swap the bitmap and
            					 // keep whatever size the view already has.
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
            				 }else{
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
                   	btnFav.setOnClickListener(new View.OnClickListener(){

   					@Override
   					public void onClick(View v) {
   						// The selected state of the view is the toggle's source of truth. It flips
   						// only when rat reports that the add or delete succeeded, so a failed call
   						// leaves the button as it was.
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
   	                	            				 }else{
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
   	                	            				 }else{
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
            
            // Memory cache is off and file cache is on; the file copy is what download and share
            // read. Float.MAX_VALUE is AQuery's ratio value for keeping the image's own aspect.
            // The progress bar is bound to this load.
            aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0,
            		null,0,Float.MAX_VALUE);
           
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
							// The watermarked copy goes to AQuery's temp folder, keyed by photo
							// id, so repeat shares of one photo reuse the same file name.
							File tempDesFileWaterMark = new File(tempFolder, "tm_wk_"+photoBean.photoid+s);	
		    				// The array order is the order handed to the share dialog. The last
		    				// three entries are not Android package names.
		    				String[] packageNameList={"com.whatsapp","jp.naver.line.android","com.facebook.katana","com.facebook.orca","com.tencent.mm",
		    						"com.instagram.android","com.twitter.android","com.tencent.mobileqq","com.android.mms","SHARETO_FB_COPYURL","SHARETO_COPYURL","NO_TARGET_PACKAGE"};
						    ShareAlertDialogBuilder shareADB=new ShareAlertDialogBuilder(getActivity(), rat,rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark,
	                   				 Long.valueOf(photoBean.photoid),CommonUtil.parseInt(strCurrentCatId, -1),CommonUtil.parseInt(strCurrentTagId, -1),CommonUtil.parseInt(strCurrentTagNatureId, -1));
							shareADB.setTitle(getResources().getString(R.string.share));
							shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
						    	shareADB.create().show();
	    					   
	    				}
	    	             
	              });
             
             // Restores this position's expanded state on a recycled row. The click handler below
             // flips the same entry, so the state survives scrolling.
             if(visibility[position]){
            	 vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
             }else{
            	 vw.findViewById(R.id.llMore).setVisibility(View.GONE);
             }
             vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener(){

 					@Override
 					public void onClick(View v) {
 						View view=vw.findViewById(R.id.llMore);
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
         	
	            // The comment link appears only when the host activity implements
	            // _InterfacePhotoCommentDialog; otherwise it is hidden. A positive count is
	            // appended, for example "(3)".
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
        
        
    }
}
