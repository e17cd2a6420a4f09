/*
 * Lets the user lay a top and a bottom caption over a photo passed in through the intent, restyle
 * and drag them, and share a flattened JPEG of the result. onCreate reads the PhotoBean;
 * buildLayout binds the views and listeners; initData waits for the first layout pass to size the
 * background to the photo's aspect ratio, load the HD image and apply the default styles. Both
 * captions sit in the AbsoluteLayout alDrawing and are moved by rewriting the x/y of their layout
 * params, with per-caption delta and reset fields shared by one touch listener. share renders
 * alDrawing with a watermark to a gallery file, has the media scanner index it, reports the share
 * to the server and analytics, then hands the file to ShareUtil.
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
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.ImageUtils;
import com.garnedex.whatscap2.util.ShareUtil;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.qwerjk.better_text.MagicTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class FootballRecaptionCreateActivity extends _AbstractMenuActivity {

	public ActionBar actionBar;
	View llTopControl;
	LayoutInflater inflater;
	View alDrawing;
	ImageView ivBackground;
	EditText etTop;
	View btnTopWhite;
	View btnTopBlack;
	View btnTopRed;

	View btnTopSmall;
	View btnTopMiddle;
	View btnTopLarge;

	View tvTopWhiteSelect;
	View tvTopBlackSelect;
	View tvTopRedSelect;
	View tvTopSmallSelect;
	View tvTopMiddleSelect;
	View tvTopLargeSelect;

	/**
	 * On-image rendering of the top caption, mirrored from etTop on every edit; MagicTextView is
	 * used for its outline stroke.
	 */
	MagicTextView tvTopText;

	View llBottomControl;
	View btnBottomWhite;
	View btnBottomBlack;
	View btnBottomRed;

	View btnBottomSmall;
	View btnBottomMiddle;
	View btnBottomLarge;

	View tvBottomWhiteSelect;
	View tvBottomBlackSelect;
	View tvBottomRedSelect;
	View tvBottomSmallSelect;
	View tvBottomMiddleSelect;
	View tvBottomLargeSelect;

	MagicTextView tvBottomText;
	EditText etBottom;

	View flDrawing;

	Typeface font;

	/**
	 * Offsets between the raw touch point and the caption's layout origin, captured on ACTION_DOWN
	 * so ACTION_MOVE keeps the grabbed spot under the finger.
	 */
	int _xTopDelta;
	int _yTopDelta;
	int _xBottomDelta;
	int _yBottomDelta;

	PhotoBean mPhotoBean;

	/**
	 * Set while a drag leaves a caption mostly outside the canvas; ACTION_UP reads it to snap the
	 * caption back and clears it.
	 */
	boolean reSetTop;
	boolean reSetBottom;
	/**
	 * When both current captions equal these snapshots, the text watchers clear bnAllowShare.
	 */
	String strLastTopCaption;
	String strLastBottomCaption;
	/**
	 * When above zero, finish returns it with the photo id as the activity result.
	 */
	int intPublishCounter = 0;
	/**
	 * Recomputed after every caption edit: false only when both captions match the last snapshots.
	 */
	boolean bnAllowShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded before buildLayout, which applies it to both captions.
		font = Typeface.createFromAsset(getAssets(), "bold_dark.ttc");

		mPhotoBean = (PhotoBean) getIntent().getSerializableExtra("EXTRA_PHOTOBEAN");

		// Without a photo the layout is never built; cancelling the error dialog closes the
		// activity.
		if (mPhotoBean == null) {
			// Show Error
			showError(null, getString(R.string.error_getphotoidfail), new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}

		// Must be set before buildLayout, which uses it to inflate the custom action bar view.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();

		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnvalue = true;
		// Each share item maps to a target package; "NO_TARGET_PACKAGE" is a marker that share()
		// treats as always available and passes to ShareUtil. Unknown items go to the superclass.
		if (item.getItemId() == android.R.id.home)
			this.finish();
		else if (item.getItemId() == R.id.action_share_whatscap)
			share("com.whatsapp");
		else if (item.getItemId() == R.id.action_share_wechat)
			share("com.tencent.mm");
		else if (item.getItemId() == R.id.action_share_line)
			share("jp.naver.line.android");
		else if (item.getItemId() == R.id.action_share_other)
			share("NO_TARGET_PACKAGE");
		else
			returnvalue = super.onOptionsItemSelected(item);

		return returnvalue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.footballrecaptioncreate, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Flattens the canvas to a file and shares it to the given package, or shows an error or a
	 * not-installed alert. The server callback ignores both outcomes.
	 */
	private void share(String strPackageName) {
		BasicCallBack<ShareResponse> cb = new BasicCallBack<ShareResponse>() {
			@Override
			public void recivedData(ShareResponse response) {

			}

			@Override
			public void onFail(Exception ex) {
			}
		};

		// Renders alDrawing with the watermark and writes it as a timestamped JPEG in the gallery
		// folder; null means the write threw.
		File tempFile = saveBitmapToFile(loadBitmapFromView(alDrawing, true));
		if (tempFile == null) {
			// Show Error
			showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		} else {
			// Asks the media scanner to index the new file so it shows in the gallery even if the
			// share is not completed.
			callSystemToScanPhoto(tempFile);

			ShareUtil shareUtil = new ShareUtil(_self);

			Map<String, String> param = new HashMap<String, String>();
			
			// strTo is the target tag sent to the server, strFlurryAppName the analytics label,
			// and strAppName only feeds the not-installed alert; for the marker or any other
			// package strAppName stays empty.
			String strTo = "";
			String strFlurryAppName = "";
			String strAppName = "";
			if ("com.whatsapp".equals(strPackageName)) {
				strTo = "whatsapp";
				strFlurryAppName = getString(R.string.flurry_share_whatsapp);
				strAppName = getString(R.string.share_to_whatsapp);
			} else if ("jp.naver.line.android".equals(strPackageName)) {
				strTo = "line";
				strFlurryAppName = getString(R.string.flurry_share_line);
				strAppName = getString(R.string.share_to_line);
			} else if ("com.tencent.mm".equals(strPackageName)) {
				strTo = "wechat";
				strFlurryAppName = getString(R.string.flurry_share_wechat);
				strAppName = getString(R.string.share_to_wechat);
			} else {
				strTo = "unknow";
				strFlurryAppName = getString(R.string.flurry_share_other);
			}

			// The marker skips the install check, so a generic share is never blocked; the server
			// report and analytics event fire before the share intent is started.
			if (ShareUtil.isPackageExist(_self, strPackageName) || strPackageName.equals("NO_TARGET_PACKAGE")) {
				rat.getRTPlug().sharePhoto(Long.valueOf(mPhotoBean.photoid), strTo, cb);
				param.put("To", strFlurryAppName);
				FlurryAgent.logEvent("Action - Share Recaption", param);
				shareUtil.shareImage(strPackageName, tempFile);
			} else {
				showNotInstallAlert(strAppName);
			}
		}
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_footballrecaptioncreate);

		if (actionBar == null)
			;
		{
			actionBar = getSupportActionBar();
			// Home-as-up plus a custom centred view replaces the default title.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);
			// 绑定自定义ActionBar布局，设置相关参数
			View vwCustom = inflater.inflate(R.layout.actionbar_football_recaption_create, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}

		// The top and bottom control panels reuse the same child ids, so each lookup is scoped to
		// its own panel container to get distinct views.
		etTop = (EditText) findViewById(R.id.etTopCaption);
		llTopControl = findViewById(R.id.llTopControl);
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
		ivBackground = (ImageView) findViewById(R.id.ivBackground);
		tvTopText = (MagicTextView) findViewById(R.id.tvTopCaption);
		tvBottomText = (MagicTextView) findViewById(R.id.tvBottomCaption);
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
		etBottom = (EditText) findViewById(R.id.etBottomCaption);
		flDrawing = findViewById(R.id.flDrawing);

		// The top watcher copies edits into tvTopText and recomputes bnAllowShare.
		etTop.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Only when the caption is still empty, i.e. on the first character, is it placed
				// at a default spot: for a 1000 px wide canvas, x = 200 and y = 0. Measured size
				// is zero before layout, which would put it at the origin.
				if (tvTopText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth();

					AbsoluteLayout.LayoutParams layoutParamsTop = (AbsoluteLayout.LayoutParams) tvTopText.getLayoutParams();
					layoutParamsTop.x = parentWidth / 5;
					layoutParamsTop.y = 0;
					tvTopText.setLayoutParams(layoutParamsTop);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvTopText.setText(etTop.getText().toString());
				if (tvBottomText.getText().toString().equals(strLastBottomCaption)
						&& tvTopText.getText().toString().equals(strLastTopCaption))
					bnAllowShare = false;
				else
					bnAllowShare = true;
			}
		});
		// Same as the top watcher, but the default spot is near the bottom of the canvas.
		etBottom.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (tvBottomText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth();
					int parentHeight = alDrawing.getMeasuredHeight();

					AbsoluteLayout.LayoutParams layoutParamsBottom = (AbsoluteLayout.LayoutParams) tvBottomText.getLayoutParams();
					layoutParamsBottom.x = parentWidth / 5;
					// Integer division runs before the multiply: a height of 1000 gives 250 * 3 =
					// 750, and 1001 also gives 750.
					layoutParamsBottom.y = parentHeight / 4 * 3;
					tvBottomText.setLayoutParams(layoutParamsBottom);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvBottomText.setText(etBottom.getText().toString());
				if (tvBottomText.getText().toString().equals(strLastBottomCaption)
						&& tvTopText.getText().toString().equals(strLastTopCaption))
					bnAllowShare = false;
				else
					bnAllowShare = true;
			}
		});

		// One listener serves all six colour buttons; setTextColor tells them apart by view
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

		// Same pattern for the six size buttons via setTextSize.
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

		// Drags either caption; the caption is chosen by identity with tvTopText, so any other
		// view is handled as the bottom caption.
		OnTouchListener onTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates are used, so the deltas absorb the parent's screen offset
				// and x/y stay in parent coordinates.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					AbsoluteLayout.LayoutParams lParams = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
					if (v == tvTopText) {
						_xTopDelta = X - lParams.x;
						_yTopDelta = Y - lParams.y;
					} else {
						_xBottomDelta = X - lParams.x;
						_yBottomDelta = Y - lParams.y;
					}
					break;
				case MotionEvent.ACTION_UP:
					// A caption flagged during the drag snaps to a horizontally centred default:
					// the top one to the top edge, the bottom one flush with the bottom edge. For
					// a 1000 px canvas and a 400 px caption, fx = 300.
					if ((reSetTop && v == tvTopText) || (reSetBottom && v == tvBottomText)) {
						int fx;
						int fy;

						int viewWidth = v.getWidth();
						int viewHeight = v.getHeight();

						int parentWidth = alDrawing.getWidth();
						int parentHeight = alDrawing.getHeight();

						if (v == tvTopText) {
							fx = (parentWidth - viewWidth) / 2;
							fy = 0;
							reSetTop = false;
						} else {
							fx = (parentWidth - viewWidth) / 2;
							fy = parentHeight - viewHeight;
							reSetBottom = false;
						}
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "Reset Location to : " + fx);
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
				// Moves the caption to the finger minus the grab offset and flags whether it has
				// strayed too far.
				case MotionEvent.ACTION_MOVE:
					AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
					int fx;
					int fy;
					if (v == tvTopText) {
						fx = X - _xTopDelta;
						fy = Y - _yTopDelta;
					} else {
						fx = X - _xBottomDelta;
						fy = Y - _yBottomDelta;
					}
					int viewWidth = v.getWidth();
					int viewHeight = v.getHeight();
					int parentWidth = alDrawing.getWidth();
					int parentHeight = alDrawing.getHeight();
					// At least a third of the caption must overlap the canvas on each axis. With a
					// 300 px caption in a 900 px canvas, fy between -200 and 800 is accepted, and
					// 801 flags a reset.
					int acceptPaddingHeight = viewHeight / 3;
					int acceptPaddingWidth = viewWidth / 3;

					if (fy + acceptPaddingHeight <= parentHeight && fy + viewHeight >= acceptPaddingHeight
							&& fx + acceptPaddingWidth <= parentWidth && fx + viewWidth >= acceptPaddingWidth) {
						if (v == tvTopText)
							reSetTop = false;
						else
							reSetBottom = false;
					} else {
						if (v == tvTopText)
							reSetTop = true;
						else
							reSetBottom = true;
					}

					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "final position: " + fx + "/" + fy);
					// The new position is applied even when flagged; the snap back only happens on
					// ACTION_UP.
					layoutParams.x = fx;
					layoutParams.y = fy;
					v.setLayoutParams(layoutParams);
					break;
				}
				// Returning true consumes the event, which keeps MOVE and UP events coming to this
				// view.
				alDrawing.invalidate();
				return true;
			}
		};

		tvTopText.setOnTouchListener(onTouchListener);
		tvBottomText.setOnTouchListener(onTouchListener);
	}

	File appDir;
	SimpleDateFormat sdf;

	@Override
	protected void initData() {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Destination for non-temporary saves made by createSaveFile(false).
		appDir = ImageUtils.getGalleryFolder();
		// Second resolution: two saves within the same second get the same name and the later one
		// overwrites the earlier.
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Frame sizes are zero until the first layout, so sizing waits for a global layout pass
		// and then unregisters.
		flDrawing.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				int intFrameH = flDrawing.getHeight();
				int intFrameW = flDrawing.getWidth();
				float imageRatio = mPhotoBean.imageRatio;
				rat.getScreenWidth();
				int intFinalImageH = 0;
				int intFinalImageW = 0;

				// imageRatio is width over height. For a 1080x1200 frame and a ratio of 1.5, useH
				// = 720 and useW = 1800; 720 fits, so the image is 1080x720. With a ratio of 0.5,
				// useH = 2160 > 1200, so it becomes 600x1200.
				int intUseImageH = (int) (intFrameW / imageRatio);
				int intUseImageW = (int) (intFrameH * imageRatio);

				if (intUseImageH > intFrameH) {
					// Fit to frame height
					intFinalImageH = intFrameH;
					intFinalImageW = intUseImageW;
				} else {
					// Fit to frame width
					intFinalImageH = intUseImageH;
					intFinalImageW = intFrameW;
				}

				ViewGroup.LayoutParams lp = ivBackground.getLayoutParams();
				lp.height = intFinalImageH;
				lp.width = intFinalImageW;
				ivBackground.setLayoutParams(lp);

				String imgurl = mPhotoBean.imageHDUri;
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "imgurl: " + imgurl);
				// Loads the HD image into ivBackground and shows the progress view while it loads.
				AQuery aqLoadImage = new AQuery(_self);
				((AQuery) aqLoadImage.id(ivBackground).progress(R.id.progress)).image(imgurl, false, true, 0, 0,
						new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
								// After the bitmap is set, the canvas takes the background's
								// computed size, so drags, snaps and the rendered bitmap cover
								// only the photo area.
								super.callback(url, iv, bm, status);

								ViewGroup.LayoutParams alLp = alDrawing.getLayoutParams();
								ViewGroup.LayoutParams lp = ivBackground.getLayoutParams();
								alLp.height = lp.height;
								alLp.width = lp.width;
								alDrawing.setLayoutParams(alLp);
							}
						}.ratio(Float.MAX_VALUE));
				
				// Defaults are applied here, after layout, so the selection markers and caption
				// styles start in a known state.
				setTextColor(btnTopWhite);
				setTextColor(btnBottomWhite);
				setTextSize(btnTopMiddle);
				setTextSize(btnBottomMiddle);

				// Removes this listener so the sizing and image load run once; the older method
				// name is needed before API 16.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
		// Logged on every start, including returns from a share.
		FlurryAgent.logEvent("Create Recaption");
	}

	@Override
	protected void checkCompleted() {
	}

	@Override
	public void finish() {
		// A result is set only after at least one publish; otherwise the caller gets the default
		// result.
		if (intPublishCounter > 0) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_PHOTOID", mPhotoBean.photoid);
			intent.putExtra("EXTRA_PUBLISH_COUNT", intPublishCounter);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	/**
	 * Marker currently shown for each group; null until the first selection, hence the null checks
	 * before hiding.
	 */
	View tvCurrentTopColorSelect;
	View tvCurrentTopSizeSelect;
	View tvCurrentBottomColorSelect;
	View tvCurrentBottomSizeSelect;

	/**
	 * Hides the group's previous marker, shows the new one, and sets the fill and a 4 px
	 * contrasting stroke (a black outline for white and red, a white outline for black). Views
	 * that match no button change nothing.
	 */
	private void setTextColor(View v) {
		if (v == btnTopWhite) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopWhiteSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.WHITE);
			tvTopText.setStroke(4.0f, Color.BLACK);
		} else if (v == btnTopBlack) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopBlackSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.BLACK);
			tvTopText.setStroke(4.0f, Color.WHITE);
		} else if (v == btnTopRed) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopRedSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.RED);
			tvTopText.setStroke(4.0f, Color.BLACK);
		} else if (v == btnBottomWhite) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomWhiteSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.WHITE);
			tvBottomText.setStroke(4.0f, Color.BLACK);
		} else if (v == btnBottomBlack) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomBlackSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.BLACK);
			tvBottomText.setStroke(4.0f, Color.WHITE);
		} else if (v == btnBottomRed) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomRedSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.RED);
			tvBottomText.setStroke(4.0f, Color.BLACK);
		}
	}

	/**
	 * Swaps the size marker like setTextColor, then applies the dimension in pixels.
	 * COMPLEX_UNIT_PX keeps the already converted pixel value from being scaled again as sp.
	 */
	private void setTextSize(View v) {
		if (v == btnTopSmall) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopSmallSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);

			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			// The wrap-content caption changes size, so it needs a new layout as well as a redraw.
			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnTopMiddle) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopMiddleSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnTopLarge) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopLargeSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnBottomSmall) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomSmallSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomMiddle) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomMiddleSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomLarge) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomLargeSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		}
		// Lays the canvas out again for any call, so a resized caption is measured and placed
		// again.
		alDrawing.requestLayout();
	}

	/**
	 * Gallery files are named by timestamp; temp files get a "temp_" prefix and go to the app temp
	 * folder.
	 */
	private File createSaveFile(boolean isTemp) {
		File file = null;
		if (!isTemp) {
			Calendar calendar = Calendar.getInstance();

			String fileName = sdf.format(calendar.getTime()) + ".jpg";
			file = new File(appDir, fileName);
		} else {
			Calendar calendar = Calendar.getInstance();

			String fileName = "temp_" + sdf.format(calendar.getTime()) + ".jpg";
			File tempFolder = ImageUtils.getTempFolder(_self);
			file = new File(tempFolder, fileName);
		}
		return file;
	}

	private File createSaveFile() {
		return createSaveFile(false);
	}

	/**
	 * The watermark is scaled to the view's width before ImageUtils composes it onto the view
	 * snapshot.
	 */
	private Bitmap loadBitmapFromView(View v, boolean hasWatermark) {
		Bitmap waterMark = null;
		if (hasWatermark)
			waterMark = ImageUtils.resizedWatermark(_self, v.getWidth(), R.drawable.watermark);

		return ImageUtils.createBitmapFromView(v, waterMark);
	}

	private Bitmap loadBitmapFromView(View v) {
		return loadBitmapFromView(v, false);
	}

	/**
	 * Returns null on any exception, which share() turns into the publish error dialog.
	 */
	private File saveBitmapToFile(Bitmap bitmap, boolean bnTemp) {
		File imageFile = null;
		try {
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

	/**
	 * Overwrites saveFile with the bitmap as a quality 100 JPEG; returns null if writing fails.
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
	 * Missing files count as not too large. The limit is 1 MB of 1024 * 1024 bytes, so 1,048,577
	 * bytes is too large.
	 */
	private boolean isFileSizeTooLarge(File file) {
		boolean returnValue = false;
		if (file.exists()) {
			double bytes = file.length();
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "Image File size: " + bytes + " bytes");
			double kilobytes = (bytes / 1024);
			double megabytes = (kilobytes / 1024);
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "Image File size: " + megabytes + " MB");

			if (megabytes > 1)
				returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Two passes: the first decodes only the bounds, the second decodes with a coarse sample size,
	 * then a matrix fits the result into a 700 px square and rotates it. Any IOException,
	 * including a missing file, yields null.
	 */
	private Bitmap getResizedBitmap(File pathOfInputImage, int rotate) {
		try {
			int inWidth = 0;
			int inHeight = 0;

			InputStream in = new FileInputStream(pathOfInputImage);

			// decode image size (decode metadata only, not the whole image)
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			// save width and height
			inWidth = options.outWidth;
			inHeight = options.outHeight;
			final int MAX_IMAGE_SIZE = 700;

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "getBitmap: inWidth: " + inWidth);

			InputStream inSample = new FileInputStream(pathOfInputImage);
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// Integer division: 3000x2000 gives max(4, 2) = 4, about 750x500 decoded; images under
			// 700 px give 0, which BitmapFactory treats as 1.
			int intSimpleSize = Math.max(inWidth / MAX_IMAGE_SIZE, inHeight / MAX_IMAGE_SIZE);
			sampleOptions.inSampleSize = intSimpleSize;
			Bitmap roughBitmap = BitmapFactory.decodeStream(inSample, null, sampleOptions);
			inSample.close();
			if (roughBitmap == null)
				return null;

			// calc exact destination size
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			// CENTER keeps the aspect ratio: 750x500 scales by 700/750 to about 700x467 before
			// rotation.
			RectF outRect = new RectF(0, 0, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			m.postRotate(rotate);

			float[] values = new float[9];
			m.getValues(values);

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "getBitmap: values[0] : " + values[0]);

			// resize bitmap: the whole sampled bitmap, which m fits into the box
			return Bitmap.createBitmap(roughBitmap, 0, 0, roughBitmap.getWidth(),
					roughBitmap.getHeight(), m, true);
		} catch (IOException e) {
			if (_AbstractResourceTaker.ISDEBUG)
				Log.e("Image", e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Replaces the input file in place with the resized, rotated version, or returns null with the
	 * file untouched if decoding failed.
	 */
	private File getResizedImageFile(File pathOfInputImage, int rotate) {
		Bitmap resizedImage = getResizedBitmap(pathOfInputImage, rotate);
		if (resizedImage == null)
			return null;
		else
			return saveBitmapToFile(resizedImage, pathOfInputImage);
	}

	/**
	 * Broadcasts the file's URI so the media scanner adds it to the gallery.
	 */
	private void callSystemToScanPhoto(File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		sendBroadcast(intent);
	}

	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// The string resource carries a ==APPNAME== placeholder that is replaced with the target
		// app's display name.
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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyText(String targetText, String response) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(clip);
		}

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows the copy-link failure message in the same custom toast layout.
	 */
	public void copyLinkFail() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.share_copyurl_fail));

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1600);
		toast.setView(layout);
		toast.show();
	}
}
