/*
 * Lets the user lay a top and a bottom caption over a photo passed in as a PhotoBean, style and
 * drag them, then hand the combined image back to the caller. onCreate checks the bean and then
 * runs buildLayout, which finds the views and attaches the text, color, size and drag listeners,
 * before initData, which waits for the first layout to size and load the background and apply the
 * default white, middle-size style. Each caption edit box mirrors its text into a stroked overlay
 * inside alDrawing, and the share menu item renders that area with a watermark, saves it as a
 * JPEG, asks the media scanner to index it, and returns it by one of three routes chosen from the
 * starting intent. finish adds a photo id and publish count to the result when the count is
 * positive.
 */
package com.garnedex.whatscap2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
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
import android.view.ViewGroup.LayoutParams;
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
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.qwerjk.better_text.MagicTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lint's NewApi check is switched off for the whole class; the version-dependent calls are guarded
 * by the SDK_INT checks in onGlobalLayout and copyText.
 */
@SuppressLint("NewApi")
public class PickFootballRecaptionCreateActivity extends _AbstractMenuActivity {
	public ActionBar actionBar;
	EditText etTop, etBottom;
	View flDrawing, llTopControl, llBottomControl;
	View btnTopLarge, btnTopMiddle, btnTopSmall, btnBottomLarge,
			btnBottomMiddle, btnBottomSmall;
	View btnTopWhite, btnTopBlack, btnTopRed, btnBottomWhite,
			btnBottomBlack, btnBottomRed;
	View tvTopWhiteSelect, tvTopBlackSelect, tvTopRedSelect,
			tvTopSmallSelect, tvTopMiddleSelect, tvTopLargeSelect,
			tvBottomWhiteSelect, tvBottomBlackSelect,
			tvBottomRedSelect, tvBottomSmallSelect, tvBottomMiddleSelect,
			tvBottomLargeSelect;
	LayoutInflater inflater;
	/**
	 * Drag offsets between the finger's raw screen position and the caption's layout x/y, captured
	 * on ACTION_DOWN so ACTION_MOVE keeps the same grab point; top and bottom keep separate pairs.
	 */
	int _xTopDelta;
	int _yTopDelta, _xBottomDelta, _yBottomDelta;
	/**
	 * Set during a drag when the caption has moved too far out of the drawing area; the next
	 * ACTION_UP on that caption snaps it back to its centered edge and clears the flag.
	 */
	boolean reSetTop, reSetBottom;
	Typeface font;
	/**
	 * The selection marker currently shown in each of the four color and size groups, so choosing
	 * another option can hide the old marker first; null until the first selection.
	 */
	View tvCurrentTopColorSelect, tvCurrentBottomColorSelect,
			tvCurrentTopSizeSelect, tvCurrentBottomSizeSelect;
	View alDrawing; // drawing layout
	ImageView ivBackground;
	/**
	 * Caption overlays drawn inside alDrawing; MagicTextView is used for its setStroke outline,
	 * which the color choices set.
	 */
	MagicTextView tvTopText, tvBottomText;
	PhotoBean mPhotoBean;
	File appDir; // the folder path for save the file
	/**
	 * Format for timestamped file names; second precision, e.g. 20240101123059 becomes
	 * "20240101123059.jpg".
	 */
	SimpleDateFormat sdf;
	/**
	 * Only a value above zero makes finish attach EXTRA_PHOTOID and EXTRA_PUBLISH_COUNT to the
	 * result.
	 */
	int intPublishCounter = 0;
	/**
	 * True when either caption differs from the last snapshot strings; both text watchers
	 * recompute it after every edit.
	 */
	boolean bnAllowShare = false;
	/**
	 * Snapshot captions the current text is compared against; because String.equals returns false
	 * for a null argument, sharing counts as allowed while either one is null.
	 */
	String strLastTopCaption, strLastBottomCaption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		font = Typeface.createFromAsset(getAssets(), "bold_dark.ttc");
		// The bean carries the photo's aspect ratio, its HD image URI and its id, all read later,
		// so everything after this depends on it being present.
		mPhotoBean = (PhotoBean) getIntent().getSerializableExtra("EXTRA_PHOTOBEAN");
		// Without a bean the activity shows an error and returns before any layout is built;
		// cancelling the dialog finishes, and finish only reads the bean's photo id when the
		// counter is above zero.
		if (mPhotoBean == null) {
			// error!
			showError(null, getString(R.string.error_getphotoidfail),
					new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			return;
		}

		// Kept in a field because buildLayout inflates the custom action-bar view with it, so it
		// must be set before buildLayout runs.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildLayout();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation simply closes, so finish decides the result from the publish counter
		// alone.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_share_other) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this._self);
			adb.setTitle(getResources().getString(R.string.btnPick));
			adb.setMessage(R.string.pick_image_message);
			adb.setPositiveButton(R.string.btnConfirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							FlurryAgent.logEvent("Action - Pick Image");

							String Action = getIntent().getAction();
							// A caller that started an image-capture intent gets an image result:
							// written to its EXTRA_OUTPUT URI when it gave one, otherwise a bitmap
							// under "data"; any other action gets the saved file's URI.
							if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {
								// save uri for store to file
								Uri saveUri = (Uri) getIntent()
										.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
								if (rat.ISDEBUG) {
									Log.d(getClass().getName(),
											"set return data for: android.provider.MediaStore.ACTION_IMAGE_CAPTURE / saveuri: "
													+ (saveUri != null ? "not null"
															: "null"));
								}
								if (saveUri != null) {

									Bitmap bitmapWatermark = loadBitmapFromView(
											alDrawing, true);
									// saveBitmapToFile returns null on any write error, and each
									// branch stops at that point with the save-failed dialog and
									// leaves the activity open.
									File tempFile = saveBitmapToFile(bitmapWatermark);
									if (tempFile == null) {
										showSaveFailed();
										return;
									}
									// A scan broadcast is sent so the new gallery file becomes
									// visible to other apps before the result is returned.
									callSystemToScanPhoto(tempFile);

									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									// The full-quality file is decoded again through CommonUtil
									// with the screen width and 9999 as the requested size, and
									// that decoded copy is what goes back to the caller.
									Bitmap bitmap = CommonUtil
											.decodeSampledBitmapFromResource(
													tempFile,
													rat.getScreenWidth(), 9999);

									try {
										// save the image to the exported path
										OutputStream outstream = getContentResolver()
												.openOutputStream(saveUri);
										bitmap.compress(
												Bitmap.CompressFormat.JPEG, 70,
												outstream);
										outstream.close();
									} catch (Exception e) {
										showSaveFailed();
										return;
									}

									setResult(RESULT_OK);
									finish();
								} else {
									Bitmap bitmapWatermark = loadBitmapFromView(
											alDrawing, true);
									File tempFile = saveBitmapToFile(bitmapWatermark);
									if (tempFile == null) {
										showSaveFailed();
										return;
									}
									callSystemToScanPhoto(tempFile);

									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap bitmap = CommonUtil
											.decodeSampledBitmapFromResource(
													tempFile,
													rat.getScreenWidth(), 9999);

									// No output URI was given, so the decoded bitmap goes back
									// inside the result intent under the "data" extra.
									setResult(
											RESULT_OK,
											new Intent("inline-data").putExtra(
													"data", bitmap));
									finish();
								}
							} else {
								if (rat.ISDEBUG) {
									Log.d(getClass().getName(),
											"set return data for: non android.provider.MediaStore.ACTION_IMAGE_CAPTURE");
								}

								Bitmap bitmapWatermark = loadBitmapFromView(
										alDrawing, true);
								File tempFile = saveBitmapToFile(bitmapWatermark);
								if (tempFile == null) {
									showSaveFailed();
									return;
								}
								callSystemToScanPhoto(tempFile);

								Intent intent = new Intent();
								Uri uri = Uri.fromFile(tempFile);
								intent.setData(uri);
								setResult(RESULT_OK, intent);
								dialog.dismiss();

								finish();
							}
						}
					});
			adb.setNegativeButton(getResources().getText(R.string.btnCancel),
					null);
			adb.create().show();
		} else {
			// Items this activity does not handle fall through to the parent menu handling, and
			// only that path returns the parent's value.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pick_footballrecaptioncreate, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void buildLayout() {
		// The content view must be set before any findViewById below, and the action bar is
		// configured with a centered custom view plus home-as-up.
		setContentView(R.layout.activity_footballrecaptioncreate);

		if (actionBar == null) {
		}
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

		// custom layout for actionbar
		View vwCustom = (View) inflater.inflate(R.layout.actionbar_football_recaption_create, null);
		android.support.v7.app.ActionBar.LayoutParams params = new
				android.support.v7.app.ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(vwCustom, params);
		actionBar.show();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.transparent_icon);

		etTop = (EditText) findViewById(R.id.etTopCaption);
		llTopControl = findViewById(R.id.llTopControl);
		// Top and bottom control panels reuse the same child ids, so every lookup is scoped to its
		// own panel to keep the two sets of buttons and markers apart.
		btnTopWhite = (View) llTopControl
				.findViewById(R.id.btnWhiteColor);
		btnTopBlack = (View) llTopControl
				.findViewById(R.id.btnBlackColor);
		btnTopRed = (View) llTopControl
				.findViewById(R.id.btnRedColor);
		btnTopSmall = (View) llTopControl
				.findViewById(R.id.btnSmallSize);
		btnTopMiddle = (View) llTopControl
				.findViewById(R.id.btnMiddleSize);
		btnTopLarge = (View) llTopControl
				.findViewById(R.id.btnLargeSize);

		tvTopWhiteSelect = (View) llTopControl
				.findViewById(R.id.tvWhiteColorSelect);
		tvTopBlackSelect = (View) llTopControl
				.findViewById(R.id.tvBlackColorSelect);
		tvTopRedSelect = (View) llTopControl
				.findViewById(R.id.tvRedColorSelect);

		tvTopSmallSelect = (View) llTopControl
				.findViewById(R.id.tvSmallSizeSelect);
		tvTopMiddleSelect = (View) llTopControl
				.findViewById(R.id.tvMiddleSizeSelect);
		tvTopLargeSelect = (View) llTopControl
				.findViewById(R.id.tvLargeSizeSelect);

		// drawing viewport
		alDrawing = findViewById(R.id.alDrawing);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);
		tvTopText = (MagicTextView) findViewById(R.id.tvTopCaption);
		tvBottomText = (MagicTextView) findViewById(R.id.tvBottomCaption);
		// Both captions use the font loaded from assets in onCreate, so onCreate must load it
		// before buildLayout runs.
		tvTopText.setTypeface(font);
		tvBottomText.setTypeface(font);

		llBottomControl = findViewById(R.id.llBottomControl);
		btnBottomWhite = (View) llBottomControl
				.findViewById(R.id.btnWhiteColor);
		btnBottomBlack = (View) llBottomControl
				.findViewById(R.id.btnBlackColor);
		btnBottomRed = (View) llBottomControl
				.findViewById(R.id.btnRedColor);
		btnBottomSmall = (View) llBottomControl
				.findViewById(R.id.btnSmallSize);
		btnBottomMiddle = (View) llBottomControl
				.findViewById(R.id.btnMiddleSize);
		btnBottomLarge = (View) llBottomControl
				.findViewById(R.id.btnLargeSize);

		tvBottomWhiteSelect = (View) llBottomControl
				.findViewById(R.id.tvWhiteColorSelect);
		tvBottomBlackSelect = (View) llBottomControl
				.findViewById(R.id.tvBlackColorSelect);
		tvBottomRedSelect = (View) llBottomControl
				.findViewById(R.id.tvRedColorSelect);

		tvBottomSmallSelect = (View) llBottomControl
				.findViewById(R.id.tvSmallSizeSelect);
		tvBottomMiddleSelect = (View) llBottomControl
				.findViewById(R.id.tvMiddleSizeSelect);
		tvBottomLargeSelect = (View) llBottomControl
				.findViewById(R.id.tvLargeSizeSelect);

		etBottom = (EditText) findViewById(R.id.etBottomCaption);
		flDrawing = findViewById(R.id.flDrawing);

		etTop.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Before the first character goes into an empty caption, the caption is placed at
				// one fifth of the drawing width on the top edge; with a 1080 px wide area that
				// gives x = 216, y = 0.
				if (tvTopText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth(); // AbsoluteLayout
																	// width
					AbsoluteLayout.LayoutParams layoutParamsTop = (AbsoluteLayout.LayoutParams) tvTopText
							.getLayoutParams();
					layoutParamsTop.x = parentWidth / 5;
					layoutParamsTop.y = 0;
					tvTopText.setLayoutParams(layoutParamsTop);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The overlay always shows the whole current edit-box text, so the overlay and the
				// box cannot drift apart.
				tvTopText.setText(etTop.getText().toString());

				if (tvBottomText.getText().toString()
						.equals(strLastBottomCaption)
						&& tvTopText.getText().toString()
								.equals(strLastTopCaption)) {
					bnAllowShare = false;
				} else {
					bnAllowShare = true;
				}
			}

		});

		etBottom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// The bottom caption starts at one fifth of the width and three quarters down;
				// integer division runs first, so a 1001 px tall area gives 1001 / 4 = 250, times
				// 3 = 750.
				if (tvBottomText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth(); // AbsoluteLayout
																	// width
					int parentHeight = alDrawing.getMeasuredHeight(); // AbsoluteLayout
																		// height
					AbsoluteLayout.LayoutParams layoutParamsBottom = (AbsoluteLayout.LayoutParams) tvBottomText
							.getLayoutParams();
					layoutParamsBottom.x = parentWidth / 5;
					layoutParamsBottom.y = parentHeight / 4 * 3;
					tvBottomText.setLayoutParams(layoutParamsBottom);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvBottomText.setText(etBottom.getText().toString());

				// 關於當下這兩個訊息是否與前一次snapshot相同
				if (tvBottomText.getText().toString()
						.equals(strLastBottomCaption)
						&& tvTopText.getText().toString()
								.equals(strLastTopCaption)) {
					bnAllowShare = false;
				} else {
					bnAllowShare = true;
				}
			}

		});

		// One shared listener serves all six color buttons; setTextColor tells them apart by
		// identity, and the same pattern is used for the size buttons below.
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

		// set touch listener to top and bottom text
		OnTouchListener onTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates are used for both the grab offset and the move, so the
				// offset stays right no matter where alDrawing sits on screen.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					AbsoluteLayout.LayoutParams lParams = (AbsoluteLayout.LayoutParams) v
							.getLayoutParams();
					// Example: finger down at raw X 500 while the caption's x is 200 stores an
					// offset of 300; a later move to 560 puts the caption at x = 260.
					if (v == tvTopText) {
						_xTopDelta = X - lParams.x;
						_yTopDelta = Y - lParams.y;
					} else {
						_xBottomDelta = X - lParams.x;
						_yBottomDelta = Y - lParams.y;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Only a caption flagged during its drag is re-placed on release: centered
					// horizontally, top caption at y = 0 and bottom caption flush with the bottom
					// edge; e.g. a 300 px wide caption in a 1080 px area gets x = 390.
					if ((reSetTop && v == tvTopText)
							|| (reSetBottom && v == tvBottomText)) {
						int fx, fy, viewWidth, viewHeight; // AbsoluteLayout
															// Target position
						viewWidth = v.getWidth();
						viewHeight = v.getHeight(); // its height no matter
													// about editing height
													// while input
						int parentWidth = alDrawing.getWidth(); // AbsoluteLayout
																// width
						int parentHeight = alDrawing.getHeight(); // AbsoluteLayout
																	// height

						if (v == tvTopText) {
							fx = (parentWidth - viewWidth) / 2;
							fy = 0;
							reSetTop = false;
						} else {
							fx = (parentWidth - viewWidth) / 2;
							// A caption taller than the drawing area gives a negative y here,
							// placing it above the top edge.
							fy = parentHeight - viewHeight;
							reSetBottom = false;
						}

						if (rat.ISDEBUG) {
							Log.d(getClass().getName(), "Reset Location to : "
									+ fx);
						}
						AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v
								.getLayoutParams();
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
					int fx, fy;
					AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v
							.getLayoutParams();
					if (v == tvTopText) {
						fy = Y - _yTopDelta;
						fx = X - _xTopDelta;
					} else {
						fy = Y - _yBottomDelta;
						fx = X - _xBottomDelta;
					}

					int viewWidth, viewHeight;
					viewWidth = v.getWidth();
					viewHeight = v.getHeight(); // its height no matter about
												// editing height while input
					int parentWidth = alDrawing.getWidth(); // AbsoluteLayout
															// width
					int parentHeight = alDrawing.getHeight(); // AbsoluteLayout
																// height

					// 再給自由移動的數值上再加上一個範圍值
					// 因不能夠跑到超過 50%範圍以外,所以給 1/3
					int acceptPaddingHeight = viewHeight / 3;
					int acceptPaddingWidth = viewWidth / 3;
					if (fy + acceptPaddingHeight <= parentHeight
							&& fy + viewHeight >= acceptPaddingHeight
							&& fx + acceptPaddingWidth <= parentWidth
							&& fx + viewWidth >= acceptPaddingWidth) {
						// Moving back inside the range clears the flag, so releasing there leaves
						// the caption where the finger left it.
						if (v == tvTopText) {
							reSetTop = false;
						} else {
							reSetBottom = false;
						}
					} else {
						if (v == tvTopText) {
							reSetTop = true;
						} else {
							reSetBottom = true;
						}
					}
					if (rat.ISDEBUG) {
						Log.d(getClass().getName(), "final position: " + fx
								+ "/" + fy);
					}

					// The caption follows the finger even outside the range; the snap back is
					// deferred to ACTION_UP.
					layoutParams.x = fx;
					layoutParams.y = fy;
					v.setLayoutParams(layoutParams);
					break;
				}

				// Returning true consumes every event, so the caption keeps receiving the MOVE and
				// UP events of a drag it started.
				alDrawing.invalidate();
				return true;
			}
		};

		tvTopText.setOnTouchListener(onTouchListener);
		tvBottomText.setOnTouchListener(onTouchListener);

	}

	@Override
	protected void initData() {
		// initial shared data
		Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Saved composites go in the gallery folder that ImageUtils returns; createSaveFile joins
		// this folder with the timestamped name.
		appDir = ImageUtils.getGalleryFolder();
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		// Sizing needs flDrawing's real dimensions, which exist only after the first layout pass,
		// so the work runs in a global-layout callback that unregisters itself at the end.
		flDrawing.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						int intFrameH = flDrawing.getHeight();
						int intFrameW = flDrawing.getWidth();
						float imageRatio = mPhotoBean.imageRatio;
						rat.getScreenWidth();

						// The ratio is width over height. Example with ratio 1.5: a 1080 x 1500
						// frame gives a height of 720, which fits, so the image becomes 1080 x
						// 720; a 1080 x 600 frame gives 720 > 600, so the height is capped to 600
						// and the width becomes 600 * 1.5 = 900.
						int intTmpImageH = (int) ((float) intFrameW / imageRatio);
						int intTmpImageW = (int) ((float) intFrameH * imageRatio);

						int intFinalImageW;
						int intFinalImageH;

						if (intTmpImageH > intFrameH) {
							intFinalImageH = intFrameH;
							intFinalImageW = intTmpImageW;
						} else {
							intFinalImageH = intTmpImageH;
							intFinalImageW = intFrameW;
						}

						ViewGroup.LayoutParams lp = ivBackground
								.getLayoutParams();
						lp.height = intFinalImageH;
						lp.width = intFinalImageW;
						ivBackground.setLayoutParams(lp);

						String imgurl = mPhotoBean.imageHDUri;
						if (rat.ISDEBUG) {
							Log.d(getClass().getName(), "imgurl: " + imgurl);
						}
						AQuery aqLoadImage = new AQuery(_self);

						// The HD image loads into ivBackground with a progress view; when it
						// arrives the callback gives alDrawing the same size as the image view, so
						// the rendered share image covers just the photo and the captions.
						aqLoadImage
								.id(ivBackground)
								.progress(R.id.progress)
								.image(imgurl, false, true, 0, 0,
										new BitmapAjaxCallback() {
											@Override
											protected void callback(
													String url, ImageView iv,
													Bitmap bm, AjaxStatus status) {
												super.callback(url, iv, bm,
														status);
												ViewGroup.LayoutParams alLp = alDrawing
														.getLayoutParams();
												ViewGroup.LayoutParams lp = ivBackground
														.getLayoutParams();
												alLp.height = lp.height;
												alLp.width = lp.width;
												alDrawing.setLayoutParams(alLp);
											}
										}.ratio(Float.MAX_VALUE));

						// default color
						setTextColor(btnTopWhite);
						setTextColor(btnBottomWhite);
						// default size
						setTextSize(btnTopMiddle);
						setTextSize(btnBottomMiddle);

						// Before API 16 only the deprecated removal method exists; removing the
						// listener keeps later layouts from resizing and reloading again.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							flDrawing.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							flDrawing.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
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

		// Callers learn how many times this photo was published; setResult keeps only the last
		// value, so this replaces any result set earlier, including the one from the share dialog.
		if (intPublishCounter > 0) {
			// passthrough activityResult to upper caller
			Intent intent = new Intent();
			intent.putExtra("EXTRA_PHOTOID", mPhotoBean.photoid);
			intent.putExtra("EXTRA_PUBLISH_COUNT", intPublishCounter);
			setResult(Activity.RESULT_OK, intent);
		}

		super.finish();
	}

	/**
	 * Each branch hides the previous marker of its group, shows the new one, and sets the fill
	 * color with a 4 px outline in a contrasting color: black around white and red, white around
	 * black. A view that matches no button changes nothing.
	 */
	private void setTextColor(View v) {
		if (v == btnTopWhite) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopWhiteSelect;

			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.WHITE);
			tvTopText.setStroke(4f, Color.BLACK);
		} else if (v == btnTopBlack) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopBlackSelect;

			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.BLACK);
			tvTopText.setStroke(4f, Color.WHITE);

		} else if (v == btnTopRed) {
			if (tvCurrentTopColorSelect != null)
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopColorSelect = tvTopRedSelect;

			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);
			tvTopText.setTextColor(Color.RED);
			tvTopText.setStroke(4f, Color.BLACK);

		} else if (v == btnBottomWhite) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomWhiteSelect;

			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.WHITE);
			tvBottomText.setStroke(4f, Color.BLACK);

		} else if (v == btnBottomBlack) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomBlackSelect;

			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.BLACK);
			tvBottomText.setStroke(4f, Color.WHITE);

		} else if (v == btnBottomRed) {
			if (tvCurrentBottomColorSelect != null)
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomColorSelect = tvBottomRedSelect;

			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);
			tvBottomText.setTextColor(Color.RED);
			tvBottomText.setStroke(4f, Color.BLACK);

		}
	}

	private void setTextSize(View v) {
		if (v == btnTopSmall) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopSmallSelect;

			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			// Sizes come from dimension resources already converted to pixels, so COMPLEX_UNIT_PX
			// applies them with no further scaling.
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvTopText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			// requestLayout lets the caption's measured width and height follow the new size,
			// which the centering and bounds math in the touch listener read.
			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnTopMiddle) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopMiddleSelect;

			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvTopText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnTopLarge) {
			if (tvCurrentTopSizeSelect != null)
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentTopSizeSelect = tvTopLargeSelect;

			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvTopText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			tvTopText.requestLayout();
			tvTopText.invalidate();

		} else if (v == btnBottomSmall) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomSmallSelect;

			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
			tvBottomText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomMiddle) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomMiddleSelect;

			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_mid);
			tvBottomText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomLarge) {
			if (tvCurrentBottomSizeSelect != null)
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);

			tvCurrentBottomSizeSelect = tvBottomLargeSelect;

			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);
			int size = getResources().getDimensionPixelSize(R.dimen.fontsize_large);
			tvBottomText.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					size);
			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		}
		// Runs for every call, including views that match no branch, so the drawing area re-lays
		// out its children.
		alDrawing.requestLayout();
	}

	/**
	 * Final files go in the gallery folder and temporary ones, prefixed "temp_", in ImageUtils'
	 * temp folder; two saves within the same second get the same name, so the later write replaces
	 * the earlier file.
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
	 * The watermark is resized to the view's width before ImageUtils renders the view together
	 * with it; with the flag false, null is passed for the watermark.
	 */
	private Bitmap loadBitmapFromView(View v, boolean hasWatermark) {

		Bitmap waterMark = null;
		if (hasWatermark) {
			waterMark = ImageUtils.resizedWatermark(_self, v.getWidth(),
					R.drawable.watermark);
		}

		Bitmap b = ImageUtils.createBitmapFromView(v, waterMark);

		return b;
	}

	private Bitmap loadBitmapFromView(View v) {
		return loadBitmapFromView(v, false);
	}

	@SuppressWarnings("unused")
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
	 * Cancelling the error only dismisses it, so the user stays on the editor and can try sharing
	 * again.
	 */
	private void showSaveFailed() {
		showError(null, getString(R.string.error_publishphotofail), new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	@SuppressWarnings("unused")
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

	private boolean isFileSizeTooLarge(File file) {
		// 計算檔案的 kb數
		boolean bnRes = false;

		// A missing file counts as not too large. The limit is 1,048,576 bytes: 1,500,000 bytes is
		// about 1.43 MB and returns true.
		if (file.exists()) {
			double bytes = file.length();
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "Image File size: " + bytes
						+ " bytes");
			}
			double megabytes = (bytes / 1024) / 1024;
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "Image File size: " + megabytes
						+ " MB");
			}

			// 大於 1MB回傳 true
			if (megabytes > 1) {
				bnRes = true;
			}
		}

		return bnRes;
	}

	private Bitmap getResizedBitmap(File pathOfInputImage, int rotate) {

		Bitmap bitmap;
		try {
			InputStream in = new FileInputStream(pathOfInputImage);

			// grab width / height
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions without allocating pixels, which is why the
			// file is opened a second time for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			final int inWidth = options.outWidth;
			final int inHeight = options.outHeight;
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "getBitmap: inWidth: " + inWidth);
			}

			// decode at inSampleSize
			InputStream in1 = new FileInputStream(pathOfInputImage);

			final int outWidth = 700;
			final int outHeight = 700;
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			// The sample factor is the larger of the two integer ratios to 700, e.g. 2100 x 1400
			// gives max(3, 2) = 3; images under 700 px give 0, which the decoder handles as no
			// subsampling.
			options1.inSampleSize = Math.max(inWidth / outWidth, inHeight
					/ outHeight);

			Bitmap roughBitmap = BitmapFactory.decodeStream(in1, null, options1);
			in1.close();
			if (roughBitmap == null)
				return null;

			// scale cut
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(),
					roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, outWidth, outHeight);
			// CENTER scaling fits the sampled bitmap inside 700 x 700 keeping its aspect; a 700 x
			// 466 sample of the 2100 x 1400 example stays that size, and the rotation is applied
			// after the scale.
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

			// 要把圖還原來一下
			m.postRotate(rotate);

			float[] values = new float[9];
			m.getValues(values);
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "getBitmap: values[0] : "
						+ values[0]);
			}

			// the whole sampled bitmap, which m fits into the box
			bitmap = Bitmap
					.createBitmap(
							roughBitmap,
							0,
							0,
							roughBitmap.getWidth(),
							roughBitmap.getHeight(),
							m, true);

		} catch (IOException e) {
			bitmap = null;
			if (rat.ISDEBUG) {
				Log.e("Image", e.getMessage(), e);
			}
		}
		return bitmap;
	}

	private File getResizedImageFile(File pathOfInputImage, int rotate) {

		// The resized bitmap is written back over the input file itself, so the original file
		// content is replaced; null means decoding or writing failed.
		Bitmap resizedImage = getResizedBitmap(pathOfInputImage, rotate);
		File saveFile = resizedImage == null ? null : saveBitmapToFile(
				resizedImage, pathOfInputImage);

		return saveFile;
	}

	private void callSystemToScanPhoto(File file) {

		// Asks the media scanner to index the saved file so gallery apps list it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		sendBroadcast(intent);

	}

	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// The message resource holds the ==APPNAME== placeholder, which is replaced by the given
		// app name.
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		adb.create().show();
	}

	@TargetApi(11)
	private void copyText(String targetText,
			String response) {

		// Before API 11 only the text-only clipboard exists; from API 11 a ClipData is used, with
		// the copied text also serving as its label.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			@SuppressWarnings("deprecation")
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(clip);
		}

		LayoutInflater inflater = getLayoutInflater();
		// The toast uses a custom layout whose text view shows the given response, centered
		// vertically and shown for the long duration.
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
	 * Same custom toast as copyText, with the fixed copy-failed message and no clipboard change.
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
