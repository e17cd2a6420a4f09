/*
 * Lets the user lay two draggable captions over a photo, style each one's color and size, and then
 * publish the result to a server, save it to the gallery, or return it to the app that started
 * this screen. The photo's id, aspect ratio and image address arrive as a serialized PhotoBean
 * extra. onCreate must call buildLayout before initData, because initData's layout listener uses
 * the views that buildLayout finds. Each output renders the drawing layer alDrawing to a bitmap
 * through ImageUtils, writes a JPEG and asks the media scanner to index it. Shared state ties the
 * pieces together: the captions of the last successful publish decide whether publishing is
 * enabled, and the publish count is reported by finish().
 */
package com.garnedex.whatscap2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.encrypt.ExcryptException;
import com.qwerjk.better_text.MagicTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Relies on inherited helpers (showError, showLoading, dismissLoading, _self, _Handler, rat) and
 * overrides buildLayout, initData and checkCompleted, which the base type declares.
 */
@SuppressLint("NewApi")
public class PickImageCreationActivity extends _AbstractMenuActivity {

	/**
	 * Key under which the starting intent must carry the PhotoBean; it is private, so whoever
	 * starts this screen has to use the same string.
	 */
	private static final String EXTRA_PHOTOBEAN = "EXTRA_PHOTOBEAN";
	/**
	 * Keys of the result extras that finish() adds once at least one publish has succeeded.
	 */
	private static final String EXTRA_PHOTOID = "EXTRA_PHOTOID";
	private static final String EXTRA_PUBLISH_COUNT = "EXTRA_PUBLISH_COUNT";
	
	/**
	 * Assigned in onCreate before buildLayout runs, because buildLayout inflates the action bar
	 * title with it.
	 */
	LayoutInflater inflater;
	public ActionBar actionBar;
	TextView txtbtnShare;
	
	/**
	 * Source photo; photoid goes to the server and the result, imageRatio sizes the background,
	 * and imageHDUri is loaded into it.
	 */
	PhotoBean mPhotoBean;
	/**
	 * Both control strips use the same child ids, so every button and indicator is looked up
	 * inside its own strip rather than the whole window.
	 */
	View llTopControl, llBottomControl;
	/**
	 * Absolute layout holding the background and both captions; it is the view rendered into every
	 * saved or uploaded bitmap.
	 */
	View alDrawing;
	/**
	 * Outer frame whose measured size bounds the background image in initData.
	 */
	View flDrawing;
	ImageView ivBackground;
	MagicTextView tvTopText, tvBottomText;
	EditText etTop, etBottom;
	
	View btnBottomWhite, btnBottomBlack, btnBottomRed, btnBottomSmall, btnBottomMiddle, btnBottomLarge;
	View btnTopWhite, btnTopBlack, btnTopRed, btnTopSmall, btnTopMiddle, btnTopLarge;
	View btnShare, btnFav, btnPublish;
	
	Typeface font;
	
	SimpleDateFormat sdf;
	
	/**
	 * Selection markers; within each color group and each size group of a caption, setTextColor
	 * and setTextSize keep only the chosen one visible.
	 */
	View tvTopWhiteSelect, tvTopBlackSelect, tvTopRedSelect, tvTopSmallSelect, tvTopMiddleSelect, tvTopLargeSelect, 
	tvBottomWhiteSelect, tvBottomBlackSelect, tvBottomRedSelect, tvBottomSmallSelect, tvBottomMiddleSelect, tvBottomLargeSelect;
	/**
	 * Offset between the raw touch point and the caption's layout position, taken on ACTION_DOWN,
	 * so dragging keeps the grabbed point under the finger.
	 */
	int _xTopDelta, _yTopDelta, _xBottomDelta, _yBottomDelta;
	/**
	 * Currently visible marker of each group; null until the first style call, which is why the
	 * style methods check for null before hiding it.
	 */
	View tvCurrentTopColorSelect, tvCurrentBottomColorSelect, tvCurrentBottomSizeSelect, tvCurrentTopSizeSelect;
	
	/**
	 * Set while the last drag left a caption mostly outside the drawing area; ACTION_UP then snaps
	 * that caption back and clears the flag.
	 */
	boolean reSetTop, reSetBottom;
	
	/**
	 * Gallery folder for files that are kept; temporary upload copies go to a separate temp
	 * folder.
	 */
	File appDir;
	/**
	 * Captions at the last successful publish. They start null, and String.equals(null) is false,
	 * so publishing stays enabled until the first success.
	 */
	String strLastTopCaption, strLastBottomCaption;

	/**
	 * Successful publishes in this session; finish() returns it to the caller when it is above
	 * zero.
	 */
	int intPublishCounter = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		font = Typeface.createFromAsset(getAssets(),
				"bold_dark.ttc");
		// A missing extra shows an error whose dismissal finishes the screen, but setup still
		// continues; the layout listener in initData returns early in that case.
		mPhotoBean = (PhotoBean) getIntent().getSerializableExtra(EXTRA_PHOTOBEAN);
		
		if(mPhotoBean == null) {
			this.showError(null, getString(R.string.error_getphotoidfail), new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		
		// Must precede buildLayout, which inflates the custom title with this inflater.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home goes through the overridden finish(), so the publish count is still returned.
        boolean isBack = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            isBack = true;
            break;
        }
        if (isBack) { return true; } else { return super.onOptionsItemSelected(item); }
	}
	
	@Override
	protected void buildLayout() {
		// The content view has to be set before any of the findViewById calls below.
		setContentView(R.layout.activity_creation);
		if (actionBar == null) {
		}
		
		// Change ActionBar
		actionBar = getSupportActionBar();
		// Shows a custom centered title with an up arrow in place of the default title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP);
		View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		((TextView) vwCustom.findViewById(R.id.txtTitle)).setText(getResources()
				.getString(R.string.strCreation));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(vwCustom, params);
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		

		actionBar.setIcon(R.drawable.transparent_icon);
		
		etTop = (EditText)findViewById(R.id.etTopCaption);
		llTopControl = findViewById(R.id.llTopControl);
		// Same ids as the bottom strip; scoping the lookup to llTopControl is what tells the two
		// sets of buttons apart.
		btnTopWhite = llTopControl.findViewById(R.id.btnWhiteColor);
		btnTopBlack = llTopControl.findViewById(R.id.btnBlackColor);
		btnTopRed = llTopControl.findViewById(R.id.btnRedColor);
		
		btnTopSmall = llTopControl.findViewById(R.id.btnSmallSize);
		btnTopMiddle = llTopControl.findViewById(R.id.btnMiddleSize);
		btnTopLarge = llTopControl.findViewById(R.id.btnLargeSize);
		
		tvTopWhiteSelect = llTopControl.findViewById(R.id.tvWhiteColorSelect);
		tvTopBlackSelect = llTopControl.findViewById(R.id.tvBlackColorSelect);
		tvTopRedSelect = llTopControl.findViewById(R.id.tvRedColorSelect);
		
		tvTopSmallSelect = llTopControl.findViewById(R.id.tvSmallSizeSelect);
		tvTopMiddleSelect = llTopControl.findViewById(R.id.tvMiddleSizeSelect);
		tvTopLargeSelect = llTopControl.findViewById(R.id.tvLargeSizeSelect);
		
		alDrawing = findViewById(R.id.alDrawing);
		ivBackground = (ImageView)findViewById(R.id.ivBackground);
		
		tvTopText = (MagicTextView)findViewById(R.id.tvTopCaption);
		tvBottomText = (MagicTextView)findViewById(R.id.tvBottomCaption);
		
		tvTopText.setTypeface(font);
		tvBottomText.setTypeface(font);
		llBottomControl = findViewById(R.id.llBottomControl);
		btnBottomWhite = llBottomControl.findViewById(R.id.btnWhiteColor);
		btnBottomBlack = llBottomControl.findViewById(R.id.btnBlackColor);
		btnBottomRed = llBottomControl.findViewById(R.id.btnRedColor);
		
		btnBottomSmall = llBottomControl.findViewById(R.id.btnSmallSize);
		btnBottomMiddle = llBottomControl.findViewById(R.id.btnMiddleSize);
		btnBottomLarge = llBottomControl.findViewById(R.id.btnLargeSize);
		
		tvBottomWhiteSelect = llBottomControl.findViewById(R.id.tvWhiteColorSelect);
		tvBottomBlackSelect = llBottomControl.findViewById(R.id.tvBlackColorSelect);
		tvBottomRedSelect = llBottomControl.findViewById(R.id.tvRedColorSelect);
		
		tvBottomSmallSelect = llBottomControl.findViewById(R.id.tvSmallSizeSelect);
		tvBottomMiddleSelect = llBottomControl.findViewById(R.id.tvMiddleSizeSelect);
		tvBottomLargeSelect = llBottomControl.findViewById(R.id.tvLargeSizeSelect);
		etBottom = (EditText)findViewById(R.id.etBottomCaption);
		btnPublish = findViewById(R.id.btnPublish);
		btnShare = findViewById(R.id.btnShare);
		btnFav = findViewById(R.id.btnFav);
		
		flDrawing = findViewById(R.id.flDrawing);
		
		// Mirrors the top input into the top caption and re-evaluates whether publishing is
		// allowed.
		etTop.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
		        // When the caption is still empty, the first edit places it at one fifth of the
		        // layer width and the top edge; for a width of 1000 that is x = 200, y = 0.
		        if (tvTopText.getText().length() == 0) { // first input, move caption to its default position
			        int parentWidth=alDrawing.getMeasuredWidth();

			        AbsoluteLayout.LayoutParams layoutParamsTop = (AbsoluteLayout.LayoutParams) tvTopText.getLayoutParams();
			        layoutParamsTop.x = (parentWidth/5);
			        layoutParamsTop.y = 0;
			        tvTopText.setLayoutParams(layoutParamsTop);
		        }

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Publishing is disabled only when both captions equal the last published pair;
				// changing either one enables it again.
				tvTopText.setText(etTop.getText().toString());
                // Disable publishing while captions are unchanged since the last publish
                if (tvBottomText.getText().toString().equals(strLastBottomCaption) && 
                		tvTopText.getText().toString().equals(strLastTopCaption)) {
                		btnPublish.setEnabled(false); // disable btnPublish
                		btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
                } else {
						btnPublish.setEnabled(true); // enable btnPublish
                		btnPublish.setBackgroundResource(R.drawable.ractangle_blue);
                }
			}
		});
		
		etBottom.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 // Same first-input placement for the bottom caption, at three quarters of the
				 // height. Integer division runs first, so a height of 1001 gives 250 * 3 = 750.
				 if (tvBottomText.getText().length() == 0) {
				        int parentWidth=alDrawing.getMeasuredWidth();
						int parentHeight=alDrawing.getMeasuredHeight();

				        AbsoluteLayout.LayoutParams layoutParamsBottom = (AbsoluteLayout.LayoutParams) tvBottomText.getLayoutParams();
				        layoutParamsBottom.x = (parentWidth/5);
				        layoutParamsBottom.y = ((parentHeight/4)*3);
				        tvBottomText.setLayoutParams(layoutParamsBottom);
			        }
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The publish gate compares both captions, so typing here can enable or disable
				// the button just as the top input does.
				tvBottomText.setText(etBottom.getText().toString());
                // Disable publishing while captions are unchanged since the last publish
                if (tvBottomText.getText().toString().equals(strLastBottomCaption) && 
                		tvTopText.getText().toString().equals(strLastTopCaption)) {
                	btnPublish.setEnabled(false); // disable btnPublish
                    btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
                } else {
					btnPublish.setEnabled(true); // enable btnPublish
                    btnPublish.setBackgroundResource(R.drawable.ractangle_blue);
                }
			}
		});
		
		// One listener serves all six color buttons; setTextColor tells them apart by view
		// identity.
		OnClickListener onClickColor = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextColor(v);
			}
		};
		
		btnTopWhite.setOnClickListener(onClickColor);
		btnTopBlack.setOnClickListener(onClickColor);
		btnTopRed.setOnClickListener(onClickColor);
		
		btnBottomWhite.setOnClickListener(onClickColor);
		btnBottomBlack.setOnClickListener(onClickColor);
		btnBottomRed.setOnClickListener(onClickColor);
		
		// One listener serves all six size buttons; setTextSize tells them apart by view identity.
		OnClickListener onClickSize = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextSize(v);
			}
		};
		btnTopSmall.setOnClickListener(onClickSize);
		btnTopMiddle.setOnClickListener(onClickSize);
		btnTopLarge.setOnClickListener(onClickSize);
		btnBottomSmall.setOnClickListener(onClickSize);
		btnBottomMiddle.setOnClickListener(onClickSize);
		btnBottomLarge.setOnClickListener(onClickSize);
		
		
		// Drag handler shared by both captions. Any view other than the top caption is treated as
		// the bottom one, and each keeps its own offset and reset flag.
		OnTouchListener onTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates; subtracting the offset stored on ACTION_DOWN turns them
				// back into positions within the layout.
				final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                // Masking strips the pointer index, so secondary-finger events fall into the two
                // empty cases instead of being taken for a plain move.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    AbsoluteLayout.LayoutParams lParams = (AbsoluteLayout.LayoutParams) v
                            .getLayoutParams();
                    if (v == tvTopText) {
                    	_xTopDelta = X - lParams.x;
	                    _yTopDelta = Y - lParams.y;                      	
                    } else {
                    	_xBottomDelta = X - lParams.x;
	                    _yBottomDelta = Y - lParams.y;                  	
                    }
                    
                    break;
                case MotionEvent.ACTION_UP:
            		// Snaps back only the caption that was flagged as out of bounds. It is
            		// centered horizontally, the top caption against the top edge and the bottom
            		// one against the bottom edge; a 400-wide caption in a 1000-wide layer gets x
            		// = 300.
            		if ((reSetTop && v == tvTopText) || (reSetBottom && v == tvBottomText)) {
            			
            	        int viewWidth=v.getWidth(); 
                        int viewHeight=v.getHeight();
            	        int parentWidth=alDrawing.getWidth();
            			int parentHeight=alDrawing.getHeight();
            	        int fx = 0, fy = 0;
            			if (v == tvTopText) {
            				fx= (parentWidth-viewWidth)/2;
            				fy = 0;
            				reSetTop = false;
            			} else {
            				fx= (parentWidth-viewWidth)/2;
            				fy = parentHeight-viewHeight;
            				reSetBottom = false;
            			}
                        if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Reset Location to : " + fx); 
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
                        layoutParams.x = fx;
                        layoutParams.y = fy;
                        v.setLayoutParams(layoutParams);                    		
            		}
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves the caption freely, even partly off the layer, and only records
                    // whether it has gone too far.
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
                    int fx, fy;
					if (v == tvTopText) {
	                    fy = Y - _yTopDelta;
	                    fx = X - _xTopDelta;
					} else {
	                    fy = Y - _yBottomDelta;
	                    fx = X - _xBottomDelta;
					}
                    // Get Parent Size
                    int viewWidth=v.getWidth(); 
                    int viewHeight=v.getHeight();
                    int parentWidth=alDrawing.getWidth();
        			int parentHeight=alDrawing.getHeight();
        			
        			// A caption counts as out of bounds once less than a third of its height or
        			// width stays inside. With a layer height of 800 and a caption height of 90
        			// the tolerance is 30, so fy = 771 gives 801 > 800 and sets the flag.
        			int acceptPaddingHeight=viewHeight/3;
        			int acceptPaddingWidth=viewWidth/3;
        			
        			if (fy+acceptPaddingHeight > parentHeight 
        					|| fy+viewHeight < acceptPaddingHeight 
        					|| fx+acceptPaddingWidth > parentWidth 
        					|| fx+viewWidth < acceptPaddingWidth) {
						if (v == tvTopText) {
		        			reSetTop = true;
						} else {
		        			reSetBottom = true;
						}
        			} else {
						if (v == tvTopText) {
		        			reSetTop = false;
						} else {
		        			reSetBottom = false;
						}
        			}
        			
        			if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "final position: " + fx + "/" + fy);
                    layoutParams.x = fx;
                    layoutParams.y = fy;
                    v.setLayoutParams(layoutParams); 
                    break;
                }
                // Returning true consumes every event, so this view keeps receiving the MOVE and
                // UP events of the gesture.
                alDrawing.invalidate();
                return true;
			}
			
		};
		tvTopText.setOnTouchListener(onTouchListener);
		tvBottomText.setOnTouchListener(onTouchListener);
		
		btnPublish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Without a login, offers the login screen and returns; nothing is rendered or
				// uploaded on this tap.
				if (!rat.isUserLogined()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				  	builder.setMessage(R.string.login_first);
				  	builder.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() { // Confirm Button
				     	@Override
				     	public void onClick(DialogInterface dialog, int which) { 
				     		Intent intent = new Intent(_self,LoginActivity.class);
				     		startActivityForResult(intent, Consts.REQUESTCODE_LOGIN);
					    }
					});

				  	builder.setNegativeButton(R.string.btnCancel, null);
				  	builder.create().show();
					return;
				}
				
				// A confirmation dialog comes first; its positive button posts the rendering and
				// upload as a Runnable on _Handler.
				AlertDialog.Builder ab = new AlertDialog.Builder(_self);
				ab.setMessage(getResources().getString(R.string.message_confirm_publish));
				ab.setPositiveButton(R.string.btnPublish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// Two renders: a plain one that is uploaded from the temp folder
								// and a watermarked one kept in the gallery. Both files must be
								// written before the upload starts.
								Bitmap bitmap = loadBitmapFromView(alDrawing);
								Bitmap bitmapWatermark = loadBitmapFromView(alDrawing, true);
								final File saveFile = saveBitmapToFile(bitmapWatermark);
								File shareFile = saveBitmapToFile(bitmap, true);
								if (saveFile != null && shareFile != null) {
									try {
										showLoading(null, getString(R.string.loading_msg_upload), null);
										// The call may throw ExcryptException at once; otherwise
										// the outcome arrives later in recivedData or onFail.
										rat.getRTPlug().submitRecaptionPhoto(mPhotoBean.photoid, false, tvTopText.getText().toString(), 
												tvBottomText.getText().toString(), shareFile, new BasicCallBack<BasicResponse>() {
	
										@Override
										public void recivedData(BasicResponse a) {
											// Success needs a response whose status is exactly
											// "OK". The gallery copy is indexed, temp files are
											// cleared and the counter rises; the last-published
											// captions are recorded only when the message dialog
											// is cancelled.
											if (a != null && "OK".equals(a.getReturnStatus()) ) {
				                				callSystemToScanPhoto(saveFile);
				                				
				                				ImageUtils.clearFileInTemp(_self);	
				                				intPublishCounter++;
												showError(null, a.getMessage(), new OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
								                		strLastTopCaption = tvTopText.getText().toString();
								                		strLastBottomCaption = tvBottomText.getText().toString();
								                		btnPublish.setEnabled(false); // disable btnPublish
								                		btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
														FlurryAgent.logEvent("Action - Publish Recaption");
				                						dialog.dismiss();
													}
												});
				                				
											} else if ( a != null){
												showError(null, a.getReason(), new OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
													}
												});
												saveFile.delete();
				                			} else {
				                				showError(null, getResources().getString(R.string.error_publishphotofail), new OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
														dialog.dismiss();
													}
												});
				                				saveFile.delete();
				                			}
											dismissLoading();
										};
										
										@Override
										public void onFail(Exception ex) {
											dismissLoading();
											if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "upload fail", ex);
				                			String strMessage = getResources().getString(R.string.upload_fail);
				                			if (ex instanceof SocketTimeoutException) {
				                				strMessage = getResources().getString(R.string.error_network_timeout);
				                			} else if (ex instanceof UnknownHostException) {
				                				strMessage = getResources().getString(R.string.error_no_network);
				                			} else if (ex instanceof SocketException) {
				                				strMessage = getResources().getString(R.string.error_network_timeout);
				                			} else if (ex instanceof HttpHostConnectException) {
				                				strMessage = getResources().getString(R.string.error_server_maintain);
				                			}
				                			showError(null, strMessage, new OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
												}
											});
				                			saveFile.delete();
										};
										});
									} catch (ExcryptException e) {
										dismissLoading();
										if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "upload fail:", e);
										showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												dialog.dismiss();
											}
										});
        		            			saveFile.delete();
										e.printStackTrace();
									}
									
								} else {
									showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
										}
									});
								}
							}
						});
					}
				});
				
				ab.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ab.show();
			}
		});
		
		// The share button is relabeled as the pick action; its handler returns the finished image
		// to the caller.
		txtbtnShare = (TextView)findViewById(R.id.txtbtnShare);
		txtbtnShare.setText(R.string.btnPick);
		txtbtnShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whatscap_icon_white, 0, 0, 0);
		
		// Result shape depends on how this screen was started: an image-capture request with an
		// output URI, an image-capture request without one, or any other action.
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(_self);
				adb.setTitle(getResources().getString(R.string.btnPick));
				adb.setMessage(R.string.pick_image_message);
				adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FlurryAgent.logEvent("Action - Pick Image"); //記錄
						String Action = getIntent().getAction();
						if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {
							// With an output URI, the watermarked image is saved to the gallery,
							// decoded back at screen-width sampling and written into the caller's
							// URI as a quality-70 JPEG; the result carries no data.
							Uri saveUri= (Uri) PickImageCreationActivity.this.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
							if (saveUri != null) {
								Bitmap bitmapWatermark =  loadBitmapFromView(alDrawing,true);
								File file = saveBitmapToFile(bitmapWatermark);
								// A failed save or write shows an error and keeps the screen open.
								if (file == null) {
									showSaveFailed();
									return;
								}
								callSystemToScanPhoto(file);
								BitmapFactory.Options options = new BitmapFactory.Options();			
								options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(file, rat.getScreenWidth(), 9999);
								try {
									OutputStream outstream = getContentResolver().openOutputStream(saveUri);
									bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
									outstream.close();
								} catch (Exception e) {
									showSaveFailed();
									return;
								}
								setResult(RESULT_OK);
								PickImageCreationActivity.this.finish();
							} else {
								// Without an output URI, the decoded bitmap is returned directly
								// in a "data" extra.
								Bitmap bitmapWatermark =  loadBitmapFromView(alDrawing,true);
								File file = saveBitmapToFile(bitmapWatermark);
								if (file == null) {
									showSaveFailed();
									return;
								}
								callSystemToScanPhoto(file);
								BitmapFactory.Options options = new BitmapFactory.Options();			
								options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(file, rat.getScreenWidth(), 9999);
								setResult(RESULT_OK,(new Intent("inline-data").putExtra("data", bitmap)));
								PickImageCreationActivity.this.finish();
							}
						} else {
							// Any other action returns a file URI of the watermarked gallery copy
							// as the result data.
							Bitmap bitmapWatermark =  loadBitmapFromView(alDrawing,true);
							File file = saveBitmapToFile(bitmapWatermark);
							if (file == null) {
								showSaveFailed();
								return;
							}
							callSystemToScanPhoto(file);
							Intent intent = new Intent();
					        Uri uri = Uri.fromFile(file);
					        intent.setData(uri);
							setResult(RESULT_OK,intent);
							dialog.dismiss();
							PickImageCreationActivity.this.finish();
						}
					}
				});
				adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
				adb.create().show();
			}
		});

		// Saves the watermarked image to the gallery only; nothing is uploaded and the publish
		// state is unchanged.
		btnFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Bitmap bitmap = loadBitmapFromView(alDrawing, true);
				File file = saveBitmapToFile(bitmap);
				if (file != null) {
					callSystemToScanPhoto(file);
					showError(null, getString(R.string.message_savephotosuccess), new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The analytics event is logged only when the success dialog is
							// cancelled.
							FlurryAgent.logEvent("Action - Save Recaption"); //記錄
							dialog.dismiss();
						}
					});
				} else {
					showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
				}
					
			}
		});
	}

	 @Override
	protected void initData() {
		 Environment.getExternalStoragePublicDirectory(
				    Environment.DIRECTORY_PICTURES);
		// Saved files land in this folder, and names come from sdf.
		appDir =  ImageUtils.getGalleryFolder();	
		
		// File names use a second-resolution timestamp, so two saves of the same kind within one
		// second get the same name.
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				
				
		// Waits for the first layout, when the frame has a real size, then removes itself so the
		// sizing and default styling run only once.
		flDrawing.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				if (mPhotoBean == null) return;
				int intFrameH = flDrawing.getHeight();
				int intFrameW = flDrawing.getWidth();
				
				// imageRatio is width divided by height; the image is fitted into the frame while
				// keeping it.
				float imageRatio = mPhotoBean.imageRatio;
				rat.getScreenWidth();
				
				int intFinalImageH = intFrameH;
				int intFinalImageW = intFrameW;
				
				// If fitting to the full width would overflow the height, the height limits
				// instead. Frame 1080x1200 with ratio 0.75: 1080 / 0.75 = 1440 > 1200, so the
				// width becomes 900. Frame 1080x1600 with ratio 1.5: 720 fits, so the height
				// becomes 720.
				if ((int)(intFinalImageW / imageRatio) > intFrameH) {
					// Height as base height
					intFinalImageW = (int)(intFrameH * imageRatio);
				} else {
					// Width as base width
					intFinalImageH = (int)(intFinalImageW / imageRatio);
				}
				
				LayoutParams lp = ivBackground.getLayoutParams();
				lp.height = intFinalImageH;
				lp.width = intFinalImageW;
				ivBackground.setLayoutParams(lp);
				
				String imgurl = mPhotoBean.imageHDUri;
				if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "imgurl: " + imgurl);
				AQuery aqLoadImage = new AQuery(_self);
				// After the image arrives, the drawing layer takes the image view's size, so
				// captions and rendered bitmaps cover exactly the photo.
				aqLoadImage.id(ivBackground).progress(R.id.progress).image(imgurl, false, true, 0, 0, new BitmapAjaxCallback() {
					protected void callback(String url, ImageView iv, Bitmap bm,AjaxStatus status) {
						super.callback(url, iv, bm, status);
						LayoutParams alLp = alDrawing.getLayoutParams();
						LayoutParams lp = ivBackground.getLayoutParams();
						alLp.height = lp.height;
						alLp.width = lp.width;
						alDrawing.setLayoutParams(alLp);
						}
					}.ratio(Float.MAX_VALUE));
				
				// Setting the default setting
				setTextColor(btnTopWhite);
				setTextColor(btnBottomWhite);
				setTextSize(btnTopMiddle);
				setTextSize(btnBottomMiddle);
				// The listener-removal method name differs below Jelly Bean, hence the version
				// check.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					flDrawing.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					flDrawing.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		
	}
	 
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("Create Recaption");
	 
	}

	@Override
	protected void checkCompleted() {
		
	}

	@Override
	public void finish() {
		// The caller gets the photo id and publish count only when at least one publish succeeded;
		// otherwise the result is left as it was.
		if (intPublishCounter > 0) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_PHOTOID, mPhotoBean.photoid);
			intent.putExtra(EXTRA_PUBLISH_COUNT, intPublishCounter);
			setResult(RESULT_OK,intent);
		}
		super.finish();
	}

	/**
	 * Matches the tapped button by identity, moves the visible marker to the chosen color and sets
	 * the fill with a contrasting 4-unit stroke (black text gets white, white and red get black).
	 * Views it does not match change nothing.
	 */
	private void setTextColor(View v) {
		if (v == btnTopWhite) {
			if (tvCurrentTopColorSelect != null) tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopColorSelect = tvTopWhiteSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.WHITE);
			tvTopText.setStroke(4, Color.BLACK);
		} else if (v == btnTopBlack) {
			if (tvCurrentTopColorSelect != null) tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopColorSelect = tvTopBlackSelect;			
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.BLACK);
			tvTopText.setStroke(4, Color.WHITE);
		} else if (v == btnTopRed) {
			if (tvCurrentTopColorSelect != null) tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopColorSelect = tvTopRedSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.RED);
			tvTopText.setStroke(4, Color.BLACK);
		} else if (v == btnBottomWhite) {
			if (tvCurrentBottomColorSelect != null) tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomColorSelect = tvBottomWhiteSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.WHITE);
			tvBottomText.setStroke(4, Color.BLACK);
		} else if (v == btnBottomBlack) {
			if (tvCurrentBottomColorSelect != null) tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomColorSelect = tvBottomBlackSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.BLACK);
			tvBottomText.setStroke(4, Color.WHITE);
		} else if (v == btnBottomRed) {
			if (tvCurrentBottomColorSelect != null) tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomColorSelect = tvBottomRedSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.RED);
			tvBottomText.setStroke(4, Color.BLACK);
		}
	}
	
	/**
	 * Sizes come from dimension resources already converted to pixels, so they are applied in the
	 * pixel unit to avoid scaling them twice.
	 */
	private void setTextSize(View v) {
		if (v == btnTopSmall) {
			if (tvCurrentTopSizeSelect != null) tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopSizeSelect = tvTopSmallSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvTopText.requestLayout();
	    	tvTopText.invalidate();
		} else if (v == btnTopMiddle) {
			if (tvCurrentTopSizeSelect != null) tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopSizeSelect = tvTopMiddleSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvTopText.requestLayout();
	    	tvTopText.invalidate();
		} else if (v == btnTopLarge) {
			if (tvCurrentTopSizeSelect != null) tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentTopSizeSelect = tvTopLargeSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvTopText.requestLayout();
	    	tvTopText.invalidate();
		} else if (v == btnBottomSmall) {
			if (tvCurrentBottomSizeSelect != null) tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomSizeSelect = tvBottomSmallSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvBottomText.requestLayout();
	    	tvBottomText.invalidate();
		} else if (v == btnBottomMiddle) {
			if (tvCurrentBottomSizeSelect != null) tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomSizeSelect = tvBottomMiddleSelect;
 			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
 			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvBottomText.requestLayout();
	    	tvBottomText.invalidate();
		} else if (v == btnBottomLarge) {
			if (tvCurrentBottomSizeSelect != null) tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			tvCurrentBottomSizeSelect = tvBottomLargeSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        tvBottomText.requestLayout();
	    	tvBottomText.invalidate();
		}
		// Relayout of the parent lets the absolute layout re-measure the caption at its new size.
		alDrawing.requestLayout();
	}
	
    /**
     * Kept files go to the gallery folder as a 14-digit timestamp plus ".jpg"; temporary files go
     * to the temp folder with a "temp_" prefix.
     */
    private File createSaveFile(boolean isTemp) {
		File file = null;
		if (!isTemp) {
			Calendar calendar = Calendar.getInstance();
			String fileName = sdf.format(calendar.getTime())+".jpg";
			file = new File(appDir, fileName);
		} else {
			Calendar calendar = Calendar.getInstance();
			String fileName = "temp_" + sdf.format(calendar.getTime())+".jpg";
			File tempFolder = ImageUtils.getTempFolder(_self);
			file = new File(tempFolder,fileName);
		}
		return file;
	}
	 
	private File createSaveFile() {
		return createSaveFile(false);
	}

	/**
	 * The watermark is resized to the view's width; without one, null is passed and the view is
	 * rendered as it is.
	 */
	private Bitmap loadBitmapFromView(View v, boolean hasWatermark) {
		Bitmap b = null;
		Bitmap waterMark = null;
		if (hasWatermark) {
			waterMark = ImageUtils.resizedWatermark(_self, v.getWidth(), R.drawable.watermark);
		}
		b = ImageUtils.createBitmapFromView(v, waterMark);
		return b;
	}
	
	private Bitmap loadBitmapFromView(View v) {
		return loadBitmapFromView(v, false);
	}
	
    /**
     * Writes a JPEG at quality 100. An exception while writing is logged and null is returned.
     */
    private File saveBitmapToFile(Bitmap bitmap, boolean bnTemp) {
        File imageFile = null;
        try {
        	// The flag decides between the temp folder and the gallery folder; a null return is
        	// what makes callers show the save-failed message.
        	imageFile = createSaveFile(bnTemp);
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            imageFile = null;
        }
        return imageFile;
    }
    
    private File saveBitmapToFile(Bitmap bitmap) {
    	return saveBitmapToFile(bitmap, false);
    }

    private void showSaveFailed() {
    	showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			dialog.dismiss();
    		}
    	});
    }
	
    /**
     * Writes into the given file, overwriting it; the result is null if writing fails.
     */
    private File saveBitmapToFile(Bitmap bitmap, File saveFile) {
        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            saveFile = null;
        }
        return saveFile;
    }
	
    
	/**
	 * Resizes and rotates the image and writes it back over the same file; null when resizing or
	 * writing fails.
	 */
	private File getResizedImageFile(File pathOfInputImage, int rotate) {
    	Bitmap bitmap = ImageUtils.getResizedBitmap(pathOfInputImage, rotate);
    	return (bitmap == null)?null:saveBitmapToFile(bitmap, pathOfInputImage);
    }
    
    /**
     * Broadcasts a media-scan request so the new file shows up in gallery apps.
     */
    private void callSystemToScanPhoto(File file) {
    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	Uri uri = Uri.fromFile(file);
    		intent.setData(uri);
    	sendBroadcast(intent);	
	 }
    
    /**
     * Fills the app name into the "==APPNAME==" placeholder of the message.
     */
    private void showNotInstallAlert(String strAppName) {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
    	adb.setMessage(strmsg);
    	adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            }
        });
    	adb.create().show();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyText(String targetText, String response) {
    	// Uses the old text clipboard below Honeycomb and ClipData above; the clip's label is the
    	// copied text itself.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			clipboard.setText(targetText);
    	} else {
    		android.content.ClipboardManager clipboard = 
    				(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    		ClipData clip = ClipData.newPlainText(targetText, targetText);
    		clipboard.setPrimaryClip(clip);
    	}
    	
    	// Shows the response text in a custom centered toast built from the custom_toast layout.
    	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.custom_toast,
    	                               (ViewGroup) findViewById(R.id.toast_layout_root));

    	TextView text = (TextView) layout.findViewById(R.id.text);
    	text.setText(response);

    	Toast toast = new Toast(this);
    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	toast.setDuration(Toast.LENGTH_LONG);
    	toast.setView(layout);
		toast.show();
    }
    
    /**
     * Shows the copy-failure text in the same custom centered toast layout.
     */
    public void copyLinkFail() {
    	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.custom_toast,
    	                               (ViewGroup) findViewById(R.id.toast_layout_root));

    	TextView text = (TextView) layout.findViewById(R.id.text);
    	text.setText(getResources().getString(R.string.share_copyurl_fail));

    	Toast toast = new Toast(this);
    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	toast.setDuration(1600);
    	toast.setView(layout);
		toast.show();
    }

}
