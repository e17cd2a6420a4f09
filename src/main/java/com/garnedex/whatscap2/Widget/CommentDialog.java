/*
 * Shows the comments for one photo in a fullscreen dialog fragment and lets a logged-in user post
 * text or a picked photo as a new comment. onCreateDialog wires the views and calls initalData,
 * which asks rat's photo comment taker for page intCurrentPage. The callback stores
 * photoCommentListResp, and checkCommpleted posts the UI update through _Handler, building a
 * CommentListAdapter when comments exist. Posts go through rat's post comment taker, either from
 * sendMessage or, after PickImageActivity returns a photo id to onActivityResult, from
 * sendPhotoMessage. A non-null post response shows a message, and cancelling that message calls
 * reloadData, which resets to page 1 and fetches again.
 */
package com.garnedex.whatscap2.Widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.garnedex.whatscap2.Consts;
import com.garnedex.whatscap2.PickImageActivity;
import com.garnedex.whatscap2.R;
import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2._AbstractDialogFragment;
import com.garnedex.whatscap2._InterfaceSocialConnectLogin;
import com.garnedex.whatscap2.bean.CommentBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoCommentKeyBean;
import com.garnedex.whatscap2.bean.PhotoCommentListResponse;
import com.garnedex.whatscap2.bean.PostPhotoCommentKeyBean;
import com.garnedex.whatscap2.bean.PostPhotoCommentResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CommentDialog extends _AbstractDialogFragment {
	/**
	 * Action put on the Intent that the pick image button sends to PickImageActivity.
	 */
	public static final String ACTION_PICKIMAGE = "com.garnedex.whatscap2.action.commentpickimage";

	/**
	 * Argument key read in onCreate for the photo whose comments are shown. A missing value yields
	 * -1, which makes initalData dismiss the dialog.
	 */
	public static final String EXTRA_PHOTOID ="EXTRA_PHOTOID";
	
	LayoutInflater layoutInflater;
	ListView lvComments; 
	EditText etComment;
	View btnPickImage;
	View btnSend;
	TextView txtErrorMessage;
	ProgressBar progressBar;
	
	FlowLayout commentImageList;
	android.widget.ImageView image;

	/**
	 * Photo whose comments are loaded and to which new comments are posted. It stays 0 when the
	 * fragment has no arguments, and 0 still passes the photoId>-1 check in initalData.
	 */
	long photoId;

	SocialUtil socialUtil;
	CommentDialogListener listener;
	
	/**
	 * Latest first-page response, or null after a failed fetch or reloadData. The adapter built
	 * from it shares its commentList, so load-more pages appended to the adapter's list also land
	 * in this response.
	 */
	PhotoCommentListResponse photoCommentListResp;
	
	
	/**
	 * [0] : true if fetching, false if done
	 */
	boolean[] isCalling = new boolean[] {false};
	/**
	 * One-element arrays let the anonymous callbacks change these flags. isCalling takes whatever
	 * the comment taker's getData returns and is cleared when the fetch ends. isCalled becomes
	 * true once a fetch has finished, whether it succeeded or failed.
	 */
	boolean[] isCalled = new boolean[] {false};

	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	
	/**
	 * Callback contract for a host that posts a comment given the photo id, the message text and
	 * the social connection id.
	 */
	public interface CommentDialogListener {
		public void postPhotoComment(long photoId, String message, long connectionId);
	}



	public void setCommentDialogListener(CommentDialogListener listener) {
		this.listener = listener;
	}
	
	@Override 
    public void onAttach(Activity act) {
        super.onAttach(act);
    }
	
	/**
	 * Returns true only when an active Facebook Session is open and its granted permissions
	 * include every publish permission listed by rat. With no session, or a closed one, it returns
	 * false without checking permissions.
	 */
	public boolean canPublish() {
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        List<String> permissions = session.getPermissions();
	        return checkPermissionGrant(permissions);	        
	    } else {
	    	return false;	        
	    }
	}
	
	/**
	 * Scans rat.FACEBOOKAPP_PUBLISH_PERMISSION_LIST and stops at the first entry missing from the
	 * granted list. An empty required list therefore yields true.
	 */
	public boolean checkPermissionGrant(List<String> permissions) {
		boolean allowPermission = true;
		if(rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB PermissionGrant: " + permissions );			
		}
		for(String p : rat.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) { 
			if(!permissions.contains(p)) {
				allowPermission = false;
				break;
			}
		}
		return allowPermission;
	}
	
	/**
	 * Writes the active Facebook Session into the saved state bundle alongside the fragment's own
	 * state.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
        
	/**
	 * Handles only a RESULT_OK answer to REQUESTCODE_PICKIMG_FORCOMMENT. The picked photo's id is
	 * read from Consts.EXTRA_PHOTOID and defaults to -1. The PhotoBean extra is read only for
	 * debug logging.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(rat.ISDEBUG) {
			Log.d(getClass().getName(), "onActivityResult: requestCode: " + requestCode + "/ resultCode: " + resultCode);
		}
		
		if(requestCode==Consts.REQUESTCODE_PICKIMG_FORCOMMENT && resultCode==Activity.RESULT_OK){
			Long lngPhotoId = -1l;
			if (data.getExtras() != null) {
				Bundle extras = data.getExtras();
				lngPhotoId = extras.getLong(Consts.EXTRA_PHOTOID,-1l);
				if(rat.ISDEBUG) {
					Log.d(getClass().getName(), "onActivityResult: Photo Id: " + lngPhotoId + " // " + extras.get(Consts.EXTRA_PHOTOBEAN));
				}
				if(extras.get(Consts.EXTRA_PHOTOBEAN) != null) {
					if(rat.ISDEBUG) {
						Log.d(getClass().getName(), "onActivityResult: bean not null");
					}
					PhotoBean bean = (PhotoBean) extras.get(Consts.EXTRA_PHOTOBEAN);
					if(rat.ISDEBUG) {
						Log.d(getClass().getName(), "onActivityResult: bean url: " + bean.imageHDUri);
					}
				}
				
			}
			// A missing extra leaves -1, and an id of 0 is rejected too, so nothing is posted in
			// either case.
			if(lngPhotoId > 0) {
				sendPhotoMessage(lngPhotoId);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Reads the photo id from the arguments, gets the shared SocialUtil for rat and applies a
	 * fullscreen no-title theme before the dialog is created. Each opening logs a Flurry event.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Comment Dialog");
		if(getArguments()!=null) {
			photoId = getArguments().getLong(EXTRA_PHOTOID,-1l);
		}
		socialUtil = SocialUtil.getInstance(getActivity(), rat);
		
		if(rat.ISDEBUG) {
			Log.d(getClass().getName(), "socialUtil test login: " + socialUtil.getUserProfilePic());					
		}
		
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(rat.ISDEBUG) {
			Log.d(getClass().getName(), "onResume");
		}
		
	}

	/**
	 * Inflates the comment layout, finds the views the rest of the class uses, attaches the click
	 * listeners and starts the first page fetch through initalData. It then wraps the layout in a
	 * title-less Dialog sized to match its parent. The view fields must be assigned before
	 * initalData runs, because initalData touches lvComments and progressBar at once.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
		
		View vwLayout = layoutInflater.inflate(R.layout.dialog_photocomment, null, false);
		vwLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		lvComments = (ListView) vwLayout.findViewById(R.id.lvComments);
		// Stacking from the bottom keeps the newest comments, which the date sort puts last, in
		// view at the bottom of the list.
		lvComments.setStackFromBottom(true);
		etComment = (EditText) vwLayout.findViewById(R.id.etComment);
		btnPickImage = vwLayout.findViewById(R.id.btnPickImage);
		btnSend = vwLayout.findViewById(R.id.btnSend);
		commentImageList = (FlowLayout) vwLayout.findViewById(R.id.predicate_layout);
		image = (android.widget.ImageView) vwLayout.findViewById(R.id.image);
		progressBar = (ProgressBar) vwLayout.findViewById(R.id.progressBar);
		txtErrorMessage = (TextView) vwLayout.findViewById(R.id.txtErrorMessage);
		
		btnPickImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Picking an image needs a social login. Without one, a host activity that
				// implements _InterfaceSocialConnectLogin is asked to connect through
				// publishSCADPhoto, and its result is ignored. With one, PickImageActivity is
				// started, and its answer arrives in onActivityResult.
				if(!socialUtil.isLogin()) {
					if(getActivity() instanceof _InterfaceSocialConnectLogin) {
						((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", null, 
								new BasicCallBack<LinkageStatusResponse> () {
									@Override
									public void recivedData(LinkageStatusResponse response) {
									}
									@Override
									public void onFail(Exception ex) {
									}
						});
					}
			    }else {
			    	
			    	Intent intent = new Intent(getActivity(), PickImageActivity.class);
			    	intent.setAction(ACTION_PICKIMAGE);
			    	Bundle extras = new Bundle();
			    	extras.putBoolean("EXTRA_ISFROMPHOTOCOMMENT", true);
			    	intent.putExtras(extras);
			    	
			    	// The request code must match REQUESTCODE_PICKIMG_FORCOMMENT, or
			    	// onActivityResult ignores the answer.
			    	startActivityForResult(intent, Consts.REQUESTCODE_PICKIMG_FORCOMMENT);
			    }
			}
		});
		
		etComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the field while logged out asks the host activity to connect. When that
				// call reports back, the login check is repeated on _Handler. The field becomes
				// editable and starts driving the send button only if the login now holds.
				if(!socialUtil.isLogin()) {
					if(getActivity() instanceof _InterfaceSocialConnectLogin) {
						((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", null, 
							new BasicCallBack<LinkageStatusResponse> () {
								@Override
								public void recivedData(LinkageStatusResponse response) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
												if(rat.ISDEBUG) {
													Log.d(getClass().getName(), "socialUtil.isLogin(): " + socialUtil.isLogin());
												}
												if(socialUtil.isLogin()) {
													etComment.setFocusable(true);
													etComment.setFocusableInTouchMode(true);
													// Removing before adding keeps a single watcher
													// attached, even if the callback arrives more than
													// once or the watcher was already added below.
													etComment.removeTextChangedListener(textWatcher);
													etComment.addTextChangedListener(textWatcher);
											    } 
										}
									});
								}
								@Override
								public void onFail(Exception ex) {
								}
							});
					}
			    } 
			}
		});
		
		// When already logged in at creation, the field is editable straight away and the watcher
		// controls btnSend.
		if(socialUtil.isLogin()) {
			etComment.setFocusable(true);
			etComment.setFocusableInTouchMode(true);
			etComment.addTextChangedListener(textWatcher);
	    }
		
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The soft keyboard is closed first. sendMessage then reads and posts the trimmed
				// field text.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
	            sendMessage();
			}
		});
		
		// Starts the page fetch before the Dialog exists. The results are applied later through
		// checkCommpleted.
		initalData();

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(vwLayout);
		
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return dialog;
	}
	
	/**
	 * Copies photoId and intCurrentPage into a request key, so the page must be set before this is
	 * called. reloadData sets the page to 1, and the load-more row increments it first.
	 */
	private PhotoCommentKeyBean getPhotoCommentKeyBean() {
		PhotoCommentKeyBean key = new PhotoCommentKeyBean();
		key.photoId = this.photoId;
		key.page = this.intCurrentPage;
		return key;
	}
	
	/**
	 * Resets paging to page 1 and forgets the previous response before fetching again. It runs
	 * when the user cancels the message shown after a post.
	 */
	private void reloadData() {
		intCurrentPage = 1;
		photoCommentListResp = null;
		initalData();
	}	
	
	/**
	 * Hides the list, drops its adapter and shows the spinner, then requests the current page.
	 * Both callbacks end in checkCommpleted, which hides the spinner again. A failure stores null,
	 * so the no-comments message appears. A photoId of -1 or lower dismisses the dialog without
	 * fetching.
	 */
	private void initalData() {
		lvComments.setVisibility(View.GONE);
		lvComments.setAdapter(null);
		progressBar.setVisibility(View.VISIBLE);

		rat.getPhotoCommentTaker();
		if(photoId>-1) {
			isCalling[0]  = rat.getPhotoCommentTaker().getData(
						getPhotoCommentKeyBean(), 
						new BasicCallBack<PhotoCommentListResponse> () {
							@Override
							public void recivedData(PhotoCommentListResponse response) {
								CommentDialog.this.photoCommentListResp = response;
								if(rat.ISDEBUG) {
									Log.d(getClass().getName(), "get PhotoCommentListResponse: " + (CommentDialog.this.photoCommentListResp!=null ? (CommentDialog.this.photoCommentListResp.commentList != null ? "list size: " + CommentDialog.this.photoCommentListResp.commentList.size() : "list null") : "response null"));								}
								CommentDialog.this.isCalling[0] = false;
								CommentDialog.this.isCalled[0] = true;
								checkCommpleted();
							}
							@Override
							public void onFail(Exception ex) {
								CommentDialog.this.photoCommentListResp = null;
								CommentDialog.this.isCalling[0] = false;
								CommentDialog.this.isCalled[0] = true;
								checkCommpleted();
							}
						}
					);
		} else {
			dismiss();
		}
	}
	
	/**
	 * Runs the UI update as a Runnable posted to _Handler. A null response and an empty or null
	 * list show the same no-comments text. Only a non-empty list gets a new CommentListAdapter and
	 * makes the list visible.
	 */
	void checkCommpleted(){
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				if (photoCommentListResp != null) {
					if (photoCommentListResp.commentList != null
							&& photoCommentListResp.commentList.size() > 0) {
						lvComments.setVisibility(View.VISIBLE);
						txtErrorMessage.setVisibility(View.GONE);
						CommentListAdapter adapter = new CommentListAdapter(
								photoCommentListResp);
						lvComments.setAdapter(adapter);
					} else {
						txtErrorMessage.setVisibility(View.VISIBLE);
						txtErrorMessage
								.setText(getResources()
										.getString(
												R.string.photocomments_nocomments));
					}
				} else {
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage
					.setText(getResources()
							.getString(
									R.string.photocomments_nocomments));
				}
			}
		});
	}

	/**
	 * User comment bean which consist of the sending user's temp bean
	 */
	private class TempUserCommentBean extends CommentBean{
		/**
		 * Locally built comment stamped with the current user's name, profile picture and the
		 * current time. Entries in tempList dated after a page's first comment are merged into the
		 * adapter's list before sorting.
		 */
		PhotoBean photoBean;
		
		TempUserCommentBean() {
			userDisplayName = rat.getSocialUtil().getUsername();
			userImageUri = rat.getSocialUtil().getUserProfilePic();
			// dtAddDate is set directly, so the comparator and the merge checks in
			// CommentListAdapter can use it without parsing addDate.
			dtAddDate = new Date();
			addDate = sdf.format(dtAddDate);
		}
	}
	
	List<TempUserCommentBean> tempList = new ArrayList<TempUserCommentBean>();
	
	/**
	 * Sending the comment to server
	 */
	private void sendMessage() {
		// post comment and reload comment page 1 after feedback return
		String message = etComment.getText().toString().trim();
		// Builds a temp comment for the trimmed text, then posts only if the user is logged in and
		// the text is non-empty; otherwise nothing happens. A loading dialog covers the request.
		// Any response clears the field and the loading dialog. A non-null response also shows the
		// server's message when the status is OK, or its reason otherwise, and cancelling that
		// message triggers reloadData. A failure only dismisses loading and keeps the typed text.
		TempUserCommentBean tempComment = new TempUserCommentBean();
		tempComment.message = message;
		if (socialUtil.isLogin()
				&& message != null 
				&& message.length() > 0 
				&& !TextUtils.isEmpty(message)) {
			Map<String, String> params = new HashMap<String, String>();
			FlurryAgent.logEvent("Action - Post Comment");
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
			// The post key carries a timestamp with two-digit year, month, day, hour and minute in
			// the GMT+8 zone, whatever the device's own zone is.
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
			
			// This constructor takes the message text. sendPhotoMessage uses an overload that
			// takes the picked photo's id instead.
			PostPhotoCommentKeyBean key = new PostPhotoCommentKeyBean(photoId, strTM, socialUtil.getConnectionId(), message);
			rat.getPostPhotoCommentTaker().getData(key, new BasicCallBack<PostPhotoCommentResponse>() {
				@Override
				public void recivedData(final PostPhotoCommentResponse response) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							etComment.setText("");
							dismissLoading();
							if(response != null) {
								if("OK".equals(response.getReturnStatus())) {
									// let user know we've posted the comment
									showError("", response.getMessage(), 
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													reloadData(); //reload comments
												}
											});
								} else {
									showError("", response.getReason(), 
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													reloadData(); //reload comments
												}
											});
								}
							}
						}
					});
				}

				@Override
				public void onFail(Exception ex) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
						}
					});
				}
			});
			
		}
	}
	
	/**
	 * Post image comment to server with the picked photo id
	 * @param lngPhotoId
	 */
	private void sendPhotoMessage(Long lngPhotoId) {
		// Same flow as sendMessage, but the comment body is the id of a photo picked in
		// PickImageActivity. The id must be above 0 and the user must be logged in. Unlike the
		// text path, a failed request also shows a short toast.
		if(socialUtil.isLogin() 
				&& lngPhotoId!=null 
				&& lngPhotoId>0) {
			FlurryAgent.logEvent("Action - Post Comment");
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
			
			// photoId is the photo being commented on; lngPhotoId is the picked photo attached as
			// the comment.
			PostPhotoCommentKeyBean key = new PostPhotoCommentKeyBean(photoId, strTM, socialUtil.getConnectionId(), lngPhotoId);
			rat.getPostPhotoCommentTaker().getData(key, new BasicCallBack<PostPhotoCommentResponse>() {
				@Override
				public void recivedData(final PostPhotoCommentResponse response) {
					
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							etComment.setText("");
							dismissLoading();
							if(response != null) {
								if("OK".equals(response.getReturnStatus())) {
									// let user know we've posted the comment
									showError("", response.getMessage(), 
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													reloadData(); //reload comments
												}
											});
								} else {
									showError("", response.getReason(), 
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													reloadData(); //reload comments
												}
											});
								}
							}
						}
					});
				}

				@Override
				public void onFail(Exception ex) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							Toast.makeText(CommentDialog.this.getActivity(), "fail to post comment", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

	/**
	 * Add the picked image to the comment image list
	 * @param imageUri
	 * @param lngPhotoId
	 */
	List<Long> ltCommentPhotoList = new ArrayList<Long>();
	/**
	 * Resolves the Uri to a file path. If one exists, it records the photo id and adds a 70 by 70
	 * thumbnail with a close button to commentImageList. A Uri with no resolvable path is ignored
	 * entirely.
	 */
	private void handleIncomingImageUri(final Uri imageUri, final Long lngPhotoId) {
		final String strFilePath = getRealPathFromURI(imageUri);
		if(strFilePath != null) {
			ltCommentPhotoList.add(lngPhotoId);
			File temp = new File(strFilePath);
			int rotate = 0;
			try {
				ExifInterface exif = new ExifInterface(temp.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the 90, 180 and 270 orientation tags are mapped. Any other tag, or an
				// unreadable EXIF block, leaves rotate at 0.
				switch (orientation) {
				    case ExifInterface.ORIENTATION_ROTATE_270:
				        rotate = 270;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				        rotate = 180;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_90:
				        rotate = 90;
				        break;
				}
			} catch (Exception ex) {
			    //failure to get exif rotation, assume no rotation
			}
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(70,70);
			final View itemView = layoutInflater.inflate(R.layout.item_postcomment_image, null);
			android.widget.ImageView imgComment = (android.widget.ImageView) itemView.findViewById(R.id.imgComment);
			View imgClose = itemView.findViewById(R.id.imgClose);
			imgClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					commentImageList.removeView(itemView);
					// Closing removes both the view and its id, so ltCommentPhotoList keeps
					// matching the thumbnails shown. Passing the Long object makes remove match by
					// value rather than treat it as an index.
					ltCommentPhotoList.remove(lngPhotoId);
				}
			});
			// Files over 1 MB are decoded downscaled and rotated by getResizedBitmap. Smaller ones
			// are shown straight from the Uri, without the EXIF rotation applied.
			if(isFileSizeTooLarge(temp)) {
				Bitmap b = getResizedBitmap(temp, rotate);
				imgComment.setImageBitmap(b);		
				commentImageList.addView(itemView);
			} else {
				imgComment.setImageURI(imageUri);
				commentImageList.addView(itemView);
			}
		}
	}
	
	/**
	 * Returns true only for an existing file larger than 1 MB (1,048,576 bytes). For example,
	 * 1,572,864 bytes is 1.5 MB and counts as too large. A missing file counts as not too large.
	 */
	private boolean isFileSizeTooLarge(File file) {
		boolean bnTooLarge = false;
		if(file.exists()) {
			double bytes = file.length();
			if (rat.ISDEBUG)
				Log.d(getClass().getName(), "Image File size: " + bytes + " bytes");
			double megabytes = (bytes/1024)/1024;
			if (rat.ISDEBUG)
				Log.d(getClass().getName(), "Image File size: " + megabytes + " MB");
			double maxSize = 1;// maximum 1MB image size to resize
			if(megabytes > maxSize) {
				bnTooLarge = true;
			}
		}
		return bnTooLarge;
	}
	
	/**
	 * Decodes the file twice: first only its bounds, then with a sample size taken from the
	 * 700-pixel target. It then fits the result into a 700 by 700 box and rotates it by the EXIF
	 * angle. For a 1400 by 1050 image the sample size is max(2, 1) = 2, giving about 700 by 525,
	 * which the box fit keeps at scale 1 before rotation. Returns null when decoding fails or an
	 * IOException occurs.
	 */
	@SuppressLint("NewApi")
	private Bitmap getResizedBitmap(File pathOfInputImage, int rotate) {
		Bitmap bitmap = null;

		try {
			// input image stream
			InputStream in = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options); in.close();
			int inWidth = options.outWidth;
			int inHeight = options.outHeight;

			if (rat.ISDEBUG)
				Log.d(getClass().getName(), "getBitmap: " + "inWidth: " + inWidth);
			
			// downSampleBitmap
			InputStream in1 = new FileInputStream(pathOfInputImage);
			final BitmapFactory.Options options1 = new BitmapFactory.Options();
			// Integer division gives a sample size of 0 or 1 for images below 1400 pixels on both
			// sides, so no subsampling happens and the matrix does all the scaling.
			options1.inSampleSize = Math.max(inWidth / 700, inHeight / 700);
			Bitmap roughBitmap = BitmapFactory.decodeStream(in1, null, options1);
			in1.close();
			if (roughBitmap == null)
				return null;

			// Calculate matrix to scale and rotate the image
	        Matrix m = new Matrix();
	        RectF inRect = new RectF( 0, 0, roughBitmap.getWidth(), roughBitmap.getHeight() );
	        RectF outRect = new RectF( 0, 0, 700, 700 );
	        // CENTER fitting keeps the aspect ratio, so the longer side becomes 700 and the
	        // shorter side is smaller. Smaller images are scaled up to that size as well.
	        m.setRectToRect( inRect, outRect, Matrix.ScaleToFit.CENTER );
	        // Rotation is applied after scaling. createBitmap with filtering then produces the
	        // scaled, rotated copy of the whole sampled bitmap.
	        m.postRotate(rotate);
	        float[] values = new float[9];
	        m.getValues(values);
	        if (rat.ISDEBUG)
				Log.d(getClass().getName(), "getBitmap: " + "values[0] : " + values[0]);

			// the whole sampled bitmap, which m fits into the box
			bitmap = Bitmap.createBitmap(roughBitmap, 
									0, 
									0, 
									roughBitmap.getWidth(), 
									roughBitmap.getHeight(), 
		    						m, true);
		} 
		catch (IOException e) {
			if (rat.ISDEBUG)
				Log.e("Image", e.getMessage(), e);
		}

		return bitmap;
	}	
	
	/**
	 * get file path from uri
	 * @param contentUri
	 * @return
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// content Uris are resolved by querying the MediaStore DATA column and reading the first
		// row, and file Uris give their path directly. Any other scheme, a null cursor, a missing
		// column or an empty result returns null. The query runs on the calling thread through
		// loadInBackground.
		String strFilePath = null;
		String strScheme = contentUri.getScheme();
		if(strScheme.equals("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			if(contentUri != null) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "contentUri: " + contentUri.toString());
				CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);        
				Cursor cursor = cursorLoader.loadInBackground();
				if(cursor!=null) {
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if(column_index >= 0 && cursor.moveToFirst())
						strFilePath = cursor.getString(column_index);
				}
			}
		} else if (strScheme.equals("file")) {
			strFilePath = contentUri.getPath(); 
		}
		return strFilePath;
	}
	
	/**
	 * Sort comment list after add temp commentbean
	 */
	private Comparator<CommentBean> comparator = new CommentComparator();
	private class CommentComparator implements Comparator<CommentBean>{

		/**
		 * Orders comments by ascending dtAddDate, with undated comments first. Two nulls compare
		 * equal, a null left side gives -1 and a null right side gives 1. Because the list stacks
		 * from the bottom, the newest comment ends up last.
		 */
		@Override
		public int compare(CommentBean lhs, CommentBean rhs) {
			Date lDate = lhs.getDtAddDate();
			Date rDate = rhs.getDtAddDate();
			if(lDate == null || rDate == null) {
				return (lDate == null) ? ((rDate == null) ? 0 : -1) : 1;
			}
			return 	lDate.compareTo(rDate);
		}
		
	}
	
	/**
	 * current photo comment page 
	 */
	int intCurrentPage = 1;

	
	/**
	 * Shows btnSend only while the field has text and the user is logged in. It reacts to every
	 * edit once attached in onCreateDialog or after a successful connect.
	 */
	private android.text.TextWatcher textWatcher = new android.text.TextWatcher() {	
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The check uses the raw text, so whitespace alone shows the button, while sendMessage
			// trims it and then posts nothing.
			if (s != null && s.length() != 0 && socialUtil.isLogin()) {
				btnSend.setVisibility(View.VISIBLE);

			} else {
				btnSend.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Adapter over the comment list of a first-page response. When more pages may exist, row 0 is
	 * a load-more view and every comment row shifts down by one. Loading more appends the next
	 * page to the same list, merges newer temp comments, sorts again and keeps the visible row in
	 * place.
	 */
	class CommentListAdapter extends BaseAdapter {
		View vwloadMore;
		boolean bnHaveMore = false;
		boolean bnCalling = false;
		PhotoCommentListResponse commentListResp;
		ArrayList<CommentBean> ltComments;
		
		private CommentListAdapter(PhotoCommentListResponse response) {
			this.commentListResp = response;
			// ltComments holds a reference to the response's own list, so later additions and
			// sorting also change commentListResp.commentList.
			ltComments = (commentListResp!=null) ? this.commentListResp.commentList : new ArrayList<CommentBean>();
			if(ltComments != null && ltComments.size() > 0) {
				// A full first page, where the count equals itemperpage, is taken to mean more may
				// exist. For example, itemperpage 20 with 20 comments enables the load-more row,
				// while 15 comments does not.
				if(commentListResp.itemperpage==ltComments.size()) {
					bnHaveMore = true;
				}
				
				// add temp comment of user
				// Insert it into position with list sorted
				CommentBean firstBean = ltComments.get(0);
				// The temp comments are compared with the first element's date before sorting. A
				// null date on that element skips the merge.
				Date firstDate = firstBean.getDtAddDate();
				if(firstDate!=null) {
					for(TempUserCommentBean tempBean : tempList) {
						if(tempBean.getDtAddDate().after(firstDate)) {
							ltComments.add(tempBean);
						}
					}				
				}
			}
			if(rat.ISDEBUG) {
				Log.d(getClass().getName(), "bnHaveMore: " + bnHaveMore);
			}
			Collections.sort(ltComments, comparator);
		}
		
		@Override
		public int getCount() {
			// An empty list gives 0 rows even when bnHaveMore is set. Otherwise the load-more row
			// adds one, so 20 comments plus load-more make 21 rows.
			int count=0;
			if(ltComments != null && ltComments.size() > 0) {
				count = ltComments.size() + (bnHaveMore ? 1 : 0);
			}			
			return count;
		}

		@Override
		public Integer getItem(int position) {
			// Returns the position itself; getView looks rows up by position rather than through
			// getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Row 0 with bnHaveMore set is the cached load-more view. Every other row maps to
		 * ltComments at the position, minus one when load-more is shown, so position 5 then
		 * displays ltComments[4].
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vwReturn;
			if(bnHaveMore && position==0) {
				if(vwloadMore == null) {
					vwloadMore = layoutInflater.inflate(R.layout.listitem_photocomments_loadmore, null);
				}
				
				final TextView txtLoadingText = (TextView) vwloadMore.findViewById(R.id.txtLoadingText);
				final View pbLoadMore = vwloadMore.findViewById(R.id.pbLoadMore);

				// The listener is set only while no request is running. The click handler checks
				// bnCalling again, so repeated taps cannot start a second page fetch.
				if(!bnCalling) {
					pbLoadMore.setVisibility(View.INVISIBLE);
					txtLoadingText.setText(R.string.photocomments_loadmore);
					
					vwloadMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!bnCalling) {
								bnCalling = true;
								pbLoadMore.setVisibility(View.VISIBLE);
								txtLoadingText.setText(R.string.photocomments_loading);
								// The page number is advanced before the key is built, so the
								// request asks for the next page. The number belongs to the
								// fragment and is reset only by reloadData.
								intCurrentPage++;
								rat.getPhotoCommentTaker().getData(
										getPhotoCommentKeyBean(),
										new BasicCallBack<PhotoCommentListResponse> () {
											@Override
											public void recivedData(final PhotoCommentListResponse response) {
												_Handler.post(new Runnable() {
													@Override
													public void run() {
														try {
														if(response !=null) {
															// The row count is taken before bnHaveMore changes,
															// so the later difference counts all rows the update
															// added or removed.
															int listViewSize = getCount();
															bnHaveMore = response.count >= response.itemperpage && response.itemperpage>0;
															// Only a non-empty page is merged. An empty page
															// just updates bnHaveMore, which can drop the
															// load-more row.
															if(response.count > 0 && response.commentList.size()>0) {
																commentListResp.commentList.addAll(response.commentList);
																commentListResp.lastItemDate = response.lastItemDate;
																ltComments = (commentListResp!=null) ? commentListResp.commentList : new ArrayList<CommentBean>();
																CommentBean firstBean = ltComments.get(0);
																Date firstDate = firstBean.getDtAddDate();
																if(firstDate!=null) {
																	for(TempUserCommentBean tempBean : tempList) {
																		if(tempBean.getDtAddDate().after(firstDate)) {
																			ltComments.add(tempBean);
																		}
																	}				
																}
																Collections.sort(ltComments, comparator);																
															}
															if(rat.ISDEBUG) {
																Log.d(getClass().getName(), "bnHaveMore after loadmore: " + bnHaveMore);
															}
															// The first visible row's pixel offset is captured
															// before notifyDataSetChanged and reused for the
															// jump below.
															int index = lvComments.getFirstVisiblePosition();
															View v = lvComments.getChildAt(0);
															int top = (v == null) ? 0 : v.getTop();
															if(rat.ISDEBUG) {
																Log.d(getClass().getName(), "index: " + index + "/ top: " + top);
															}
															notifyDataSetChanged();
															int newListViewSize = getCount();
															if(rat.ISDEBUG) {
																Log.d(getClass().getName(), "listViewSize: " + listViewSize + "/ newListViewSize: " + newListViewSize + "/ setSelectionFromTop: " + (newListViewSize-listViewSize) + ", " + top);																	
															}
															// Example: 21 rows (20 comments plus load-more)
															// becoming 41 after 20 more gives a difference of
															// 20. It is bumped to 21 because that is below the
															// last index, 40. When bnHaveMore turns off, 21
															// becoming 40 gives 19, bumped to 20.
															int selection = (newListViewSize-listViewSize);
															if(selection<newListViewSize-1) {
																selection = selection + 1; 
															}
															lvComments.setSelectionFromTop(selection, top);
															bnCalling = false;
														} 
														bnCalling = false;
														pbLoadMore.setVisibility(View.INVISIBLE);
														txtLoadingText.setText(R.string.photocomments_loadmore);
														} catch(Exception e) {
															bnCalling = false;
															bnHaveMore = false;
															pbLoadMore.setVisibility(View.INVISIBLE);
															txtLoadingText.setText(R.string.photocomments_loadmore);
															CommentListAdapter.this.notifyDataSetChanged();
														}
													}
												});
											}
				
											@Override
											public void onFail(Exception ex) {
												_Handler.post(new Runnable() {
													@Override
													public void run() {
														bnCalling = false;
														bnHaveMore = false;
														pbLoadMore.setVisibility(View.INVISIBLE);
														txtLoadingText.setText(R.string.photocomments_loadmore);
														CommentListAdapter.this.notifyDataSetChanged();
													}
												});
											}
										}
									);
								}
						}
					});
				} 
				vwReturn = vwloadMore;
			} else {
				// A recycled view lacking R.id.ivUser is not a comment row, so it is discarded and
				// a fresh comment row is inflated.
				if(convertView != null 
						&& convertView.findViewById(R.id.ivUser) == null){
					convertView = null;
				}
				
				if(convertView == null) {
					convertView = layoutInflater.inflate(R.layout.listitem_photocomments, null);
				} 

				int itemPosition = position - (bnHaveMore ? 1 : 0);
				CommentBean bean = ltComments.get(itemPosition);
				android.widget.ImageView ivUser = (android.widget.ImageView) convertView.findViewById(R.id.ivUser);
				TextView tvUser = (TextView) convertView.findViewById(R.id.tvUser);
				TextView tvComment = (TextView) convertView.findViewById(R.id.tvComment);
				android.widget.ImageView imgComment = (android.widget.ImageView) convertView.findViewById(R.id.imgComment);
				TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				
				// AQuery loads the avatar, and for photo comments the picture, into this row's
				// views.
				AQuery aqLoadImage = new AQuery(convertView);
				aqLoadImage.id(ivUser).image(bean.userImageUri, false, true, 0, 0, null, 0, Float.MAX_VALUE);
				
				tvUser.setText(bean.userDisplayName);
				String strMessage = bean.message;
				// A non-empty text message takes priority. The image is shown only when the
				// message is null or empty and a photo exists.
				if(strMessage!=null && !strMessage.equals("")) {
					imgComment.setVisibility(View.GONE);
					tvComment.setText(bean.message);
					tvComment.setVisibility(View.VISIBLE);
				} else if(bean.photo != null) {
					tvComment.setVisibility(View.GONE);
					imgComment.setImageDrawable(null);
					imgComment.setVisibility(View.VISIBLE);
					
					PhotoBean photoBean = bean.photo;
					float imageRatio = photoBean.imageRatio;	
					
					// The image is 70% of the screen width wide, and its height divides that width
					// by imageRatio. A 1080-pixel screen gives width 756, and a ratio of 1.5 gives
					// height 504.
					int sw = (int) (rat.getScreenWidth() * 0.7f);
					int imageHeight = (int) (sw / imageRatio);					
					ViewGroup.LayoutParams lp = imgComment.getLayoutParams();  							    	  
				    lp.height = imageHeight;
				    lp.width = sw;
				    imgComment.setLayoutParams(lp);
				    
				    aqLoadImage.id(imgComment).image(photoBean.imageHDUri, false, true, 0, 0, null, 0, Float.MAX_VALUE);
				}
				// set time
				Date dtAddDate = bean.getDtAddDate();
				// When no parsed date is stored, addDate is parsed with milliseconds and a numeric
				// zone. A parse failure leaves dtAddDate null, which is passed on as is. A null
				// from getCommentDisplayTime leaves tvTime unchanged.
				if(dtAddDate==null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					try {
						dtAddDate = sdf.parse(bean.addDate);
					} catch(Exception ex) {
						if(rat.ISDEBUG) {
							Log.d(getClass().getName(), "photo comment " + bean.commentId + " parse dtAddDate error", ex);
						}
					}
				}
				String strTime = rat.getCommentDisplayTime(dtAddDate);
				if(strTime!=null) {
					tvTime.setText(strTime);
				}
				vwReturn = convertView;
			}
			return vwReturn;
		}
	}
}
