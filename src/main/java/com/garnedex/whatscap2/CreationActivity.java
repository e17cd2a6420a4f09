/*
 * Lets the user lay top and bottom caption text over a photo, drag and style each caption, and
 * then publish, save or share the composed picture. The photo comes from a serialized PhotoBean
 * (loaded by URL) or from a content or file URI (decoded from disk with its EXIF rotation). A
 * one-shot layout listener in initData sizes the image and the caption area and then applies
 * default colour and size. Each output action renders the caption area with loadBitmapFromView and
 * writes a JPEG with saveBitmapToFile before handing it on. The Facebook path runs
 * publishSCADPhoto, the session callbacks, onSessionStateChange and requestNewPermissions to open
 * a session, obtain publish permissions and link the account through socialConnect before
 * showFacebookDialog; the requesting/requested flags and the active Session are shared across
 * those callbacks.
 */
package com.garnedex.whatscap2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garnedex.whatscap2.Widget.FacebookShareDialog;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureKeyBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.ImageUtils;
import com.garnedex.whatscap2.util.ShareUtil;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Caption editor screen; implements _InterfaceSocialConnectLogin so the Facebook login, permission
 * and account-linking steps can be driven from here.
 */
@SuppressLint("NewApi")
public class CreationActivity extends _AbstractMenuActivity implements
		_InterfaceSocialConnectLogin {

	/**
	 * One AQuery instance is reused for the background image and both feature overlay images.
	 */
	AQuery aqLoadImage;
	/**
	 * Absolute layout that holds both caption views. It is rendered into the output bitmap and
	 * resized to match the background image once that is known.
	 */
	View alDrawing;
	/**
	 * Container for the background image; feature overlay images are added to it at runtime.
	 */
	RelativeLayout rlBackground;

	View llTopControl;
	View btnTopWhite, btnTopBlack, btnTopRed;
	View btnTopSmall, btnTopMiddle, btnTopLarge;
	/**
	 * Text typed here is copied into tvTopText on every change; the caption view, not the
	 * EditText, is what gets rendered and uploaded.
	 */
	EditText etTop;
	MagicTextView tvTopText;

	View llBottomControl;
	View btnBottomWhite, btnBottomBlack, btnBottomRed;
	View btnBottomSmall, btnBottomMiddle, btnBottomLarge;
	EditText etBottom;
	MagicTextView tvBottomText;

	Typeface font;

	View btnPublish, btnShare, btnFav, btnFacebook, btnInstagram;

	View flDrawing;
	ImageView ivBackground;

	/**
	 * Each of these four remembers which selection marker is showing, so the next choice can hide
	 * it. Each is null until the first setTextColor or setTextSize call for that caption.
	 */
	View tvCurrentTopColorSelect;
	View tvCurrentTopSizeSelect;
	View tvCurrentBottomColorSelect;
	View tvCurrentBottomSizeSelect;

	View tvTopWhiteSelect, tvTopBlackSelect, tvTopRedSelect;
	View tvTopSmallSelect, tvTopMiddleSelect, tvTopLargeSelect;

	View tvBottomWhiteSelect, tvBottomBlackSelect, tvBottomRedSelect;
	View tvBottomSmallSelect, tvBottomMiddleSelect, tvBottomLargeSelect;

	/**
	 * Captions as of the last successful publish. Publish is disabled while both current captions
	 * equal these; both stay null until a publish succeeds, so equals is false and Publish stays
	 * enabled before that.
	 */
	String strLastTopCaption;
	String strLastBottomCaption;

	/**
	 * Minute-resolution timestamp (two-digit year through minute) used for the extra-feature share
	 * key; pinning the zone keeps the value independent of the device's time zone.
	 */
	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
	{
		// Instance initializer, so the zone is set when the activity object is built, before any
		// method can format with it.
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	}

	/**
	 * Gallery folder for non-temporary saves, set in initData.
	 */
	File appDir;

	LayoutInflater inflater;

	/**
	 * Offset between the finger and the caption's layout origin, captured on ACTION_DOWN so the
	 * caption does not jump to the finger on the first move.
	 */
	int _xTopDelta;
	int _yTopDelta;
	/**
	 * Set while the last move left the top caption mostly outside the drawing area; on ACTION_UP
	 * it makes the caption snap back.
	 */
	boolean reSetTop;
	int _xBottomDelta;
	int _yBottomDelta;
	boolean reSetBottom;

	public static final String EXTRA_URI = "EXTRA_URI";

	public static final String EXTRA_DATA_EXTRAFEATURE = "EXTRA_DATA_EXTRAFEATURE";

	/**
	 * Counts successful publishes in this session; finish() passes it back to the caller.
	 */
	int intPublishCounter = 0;

	PhotoBean mPhotoBean;
	/**
	 * True when no PhotoBean was passed, meaning the image came from a URI; decides which action
	 * buttons are shown.
	 */
	private boolean bnFromSelfie = false;

	/**
	 * Optional feature settings; when present they supply the title, info link, overlay images and
	 * share wording.
	 */
	ExtraFeatureSelfieBean featureBean;

	Uri photoUri;

	private ActionBar actionBar;

	/**
	 * Holds MediaStore.ACTION_IMAGE_CAPTURE when the activity was started as a camera capture
	 * target; the share button then returns the picture to the caller.
	 */
	String activityAction = null;
	/**
	 * Output URI supplied by the capturing caller; null when the caller gave none, in which case
	 * the bitmap is returned inline.
	 */
	Uri fileUriToSave = null;

	/**
	 * Set once a publish-permission request is started from onSessionStateChange, so repeated
	 * state changes do not fire it again.
	 */
	boolean requestingFBPermission = false;
	/**
	 * Set by NewPermissionsCallBack once all publish permissions are confirmed; with the flag
	 * above it keeps the request to a single attempt. logout clears all three flags.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;

	SocialUtil socialUtil;
	/**
	 * Default session callback that carries no photo or callback; used when restoring a saved
	 * session in onCreate.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	boolean isFeatureSelfie = false;
	/**
	 * Watermark stays on unless the feature bean supplies at least one overlay image URL.
	 */
	boolean bnAddWaterMark = true;

	/**
	 * Stores the Facebook session in the bundle so onCreate can restore it after the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// The two Facebook request codes mark the result as coming from Facebook; the flag is set
		// before super so the parent's handling can see it.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE
				|| requestCode == SocialUtil.REAUTH_ACTIVITY_CODE) {
			bnFromFacebook = true;
		} else {
			bnFromFacebook = false;
		}
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding to the active session lets the SDK finish a login or permission round trip
		// and fire the matching StatusCallback.
		if (Session.getActiveSession() != null) {

			Session.getActiveSession().onActivityResult(_self, requestCode,
					resultCode, data);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();

		// Replays the current session state with no photo or callback. onSessionStateChange then
		// only requests publish permissions if they are still missing and have not been requested.
		if (session != null && (session.isOpened() || session.isClosed())) {
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "onResume call onSessionStateChange");
			}
			onSessionStateChange(session, session.getState(), null, null, null);
		}

	}

	/**
	 * Order matters: the session and extras are read first, then buildLayout finds the views and
	 * wires listeners, and initData relies on those views and on the inflater and AQuery set just
	 * before.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		socialUtil = SocialUtil.getInstance(_self, rat);

		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session session = Session.getActiveSession();
		// Reuse an existing active session, else restore one from the saved bundle, else create a
		// new one, and register it as active.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(_self, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(_self);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {

			}
		}

		if (session != null && rat.ISDEBUG) {
			Log.d(getClass().getName(), "fb token: "
					+ (TextUtils.isEmpty(session.getAccessToken()) ? "none" : "present"));
		}

		// The caption font must exist before buildLayout applies it to both caption views.
		font = Typeface.createFromAsset(getAssets(), "bold_dark.ttc");

		mPhotoBean = (PhotoBean) getIntent().getSerializableExtra(
				"EXTRA_PHOTOBEAN");
		featureBean = (ExtraFeatureSelfieBean) getIntent().getSerializableExtra(EXTRA_DATA_EXTRAFEATURE);

		bnFromSelfie = (mPhotoBean == null);

		if (null != featureBean) {

			isFeatureSelfie = true;

			// Either overlay URL is enough to turn the watermark off; initData then adds the
			// overlays instead.
			if (!TextUtils.isEmpty(featureBean.rightImageUrl)
					|| !TextUtils.isEmpty(featureBean.leftImageUrl)) {
				bnAddWaterMark = false;
			}
		}

		if (!isFeatureSelfie) {
			FlurryAgent.logEvent("Create Recaption");
		} else {
			FlurryAgent.logEvent("Creation Selfie");
		}

		// EXTRA_URI carries the photo as a string URI; an empty or missing value leaves photoUri
		// null.
		if (getIntent().getExtras() != null) {
			String uri = getIntent().getExtras().getString(EXTRA_URI);
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(), "get ImageUri: " + uri);
			}
			if (!TextUtils.isEmpty(uri)) {
				photoUri = uri != null ? Uri.parse(uri) : null;
			}
		}

		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
			activityAction = getIntent().getAction();

			// getExtras() may be null for a capture intent; any exception here just leaves
			// fileUriToSave null and the inline-data result is used.
			try {
				fileUriToSave = (Uri) getIntent().getExtras().getParcelable(
						MediaStore.EXTRA_OUTPUT);
			} catch (Exception e) {

			}
		}

		// With neither a PhotoBean nor a URI there is nothing to edit; the error dialog finishes
		// the activity when cancelled, while setup below still runs.
		if (mPhotoBean == null && photoUri == null) {
			showError(null, getString(R.string.error_getphotoidfail),
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		}

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		aqLoadImage = new AQuery(_self);
		buildLayout();
		initData();
	}

	/**
	 * The info menu is inflated only when the feature bean has a terms URL, which is also what the
	 * action_info handler needs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (null != featureBean && !TextUtils.isEmpty(featureBean.tcUrl)) {
			getMenuInflater().inflate(R.menu.creation, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bnReturn = true;

		// The home arrow closes the screen; finish() also sets the result for the caller.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_info) {
			if (null != featureBean
					&& !TextUtils.isEmpty(featureBean.tcUrl)) {
				Intent c = new Intent(_self, CommonWebActivity.class);
				c.putExtra("EXTRA_URL", featureBean.tcUrl);
				startActivity(c);
			}
		} else {
			bnReturn = super.onOptionsItemSelected(item);
		}

		return bnReturn;
	}

	/**
	 * Builds the action bar with a centred custom title, finds every view, and attaches all
	 * listeners; the actions shown depend on bnFromSelfie.
	 */
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_creation);

		if (actionBar == null) {

		}

		actionBar = getSupportActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP);

		View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		TextView txtTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);

		txtTitle.setText(getResources().getString(R.string.strCreation));
		// A feature bean's name replaces the default title.
		if (null != featureBean) {
			txtTitle.setText(featureBean.name);
		}

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(vwCustom, params);
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.transparent_icon);


		// Both control rows reuse the same child ids, so each button is looked up inside its own
		// row (llTopControl here, llBottomControl below).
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
		rlBackground = (RelativeLayout) findViewById(R.id.rlBackground);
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
		tvBottomWhiteSelect = llBottomControl
				.findViewById(R.id.tvWhiteColorSelect);
		tvBottomBlackSelect = llBottomControl
				.findViewById(R.id.tvBlackColorSelect);
		tvBottomRedSelect = llBottomControl.findViewById(R.id.tvRedColorSelect);

		tvBottomSmallSelect = llBottomControl
				.findViewById(R.id.tvSmallSizeSelect);
		tvBottomMiddleSelect = llBottomControl
				.findViewById(R.id.tvMiddleSizeSelect);
		tvBottomLargeSelect = llBottomControl
				.findViewById(R.id.tvLargeSizeSelect);

		etBottom = (EditText) findViewById(R.id.etBottomCaption);

		btnPublish = findViewById(R.id.btnPublish);
		btnShare = findViewById(R.id.btnShare);
		btnFav = findViewById(R.id.btnFav);
		btnFacebook = findViewById(R.id.btnFacebook);
		btnInstagram = findViewById(R.id.btnInstagram);

		flDrawing = findViewById(R.id.flDrawing);

		etTop.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			// Before the first character is typed the caption view is empty, so it is placed at a
			// fifth of the area width along the top edge. Example: width 1000 gives x = 200, y =
			// 0.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				if (tvTopText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth();
					AbsoluteLayout.LayoutParams layoutParamsTop = (AbsoluteLayout.LayoutParams) tvTopText
							.getLayoutParams();
					layoutParamsTop.x = parentWidth / 5;
					layoutParamsTop.y = 0;
					tvTopText.setLayoutParams(layoutParamsTop);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirrors the text into the caption view, then enables Publish unless both
				// captions are identical to the last published pair.
				tvTopText.setText(etTop.getText().toString());
				if (tvBottomText.getText().toString().equals(strLastBottomCaption) && tvTopText.getText().toString().equals(strLastTopCaption)) {
					btnPublish.setEnabled(false);
					btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
				} else {
					btnPublish.setEnabled(true);
					btnPublish.setBackgroundResource(R.drawable.ractangle_blue);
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
				// The empty bottom caption starts a fifth of the width in and three quarters down.
				// Example: 1000 by 801 gives x = 200 and y = (801 / 4) * 3 = 200 * 3 = 600 with
				// integer division.
				if (tvBottomText.getText().length() == 0) {
					int parentWidth = alDrawing.getMeasuredWidth();
					int parentHeight = alDrawing.getMeasuredHeight();
					AbsoluteLayout.LayoutParams layoutParamsBottom = (AbsoluteLayout.LayoutParams) tvBottomText
							.getLayoutParams();
					layoutParamsBottom.x = parentWidth / 5;
					layoutParamsBottom.y = (parentHeight / 4) * 3;
					tvBottomText.setLayoutParams(layoutParamsBottom);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvBottomText.setText(etBottom.getText().toString());
				if (tvBottomText.getText().toString().equals(strLastBottomCaption) && tvTopText.getText().toString().equals(strLastTopCaption)) {
					btnPublish.setEnabled(false);
					btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
				} else {
					btnPublish.setEnabled(true);
					btnPublish.setBackgroundResource(R.drawable.ractangle_blue);
				}
			}
		});

		// One listener serves all six colour buttons; setTextColor works out which caption and
		// colour from the clicked view's identity.
		View.OnClickListener onClickColor = new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				setTextColor(v);
			}
		};

		btnTopWhite.setOnClickListener(onClickColor);
		btnTopBlack.setOnClickListener(onClickColor);
		btnTopRed.setOnClickListener(onClickColor);

		btnBottomWhite.setOnClickListener(onClickColor);
		btnBottomBlack.setOnClickListener(onClickColor);
		btnBottomRed.setOnClickListener(onClickColor);


		View.OnClickListener onClickSize = new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				setTextSize(v);
			}
		};

		btnTopSmall.setOnClickListener(onClickSize);
		btnTopMiddle.setOnClickListener(onClickSize);
		btnTopLarge.setOnClickListener(onClickSize);

		btnBottomSmall.setOnClickListener(onClickSize);
		btnBottomMiddle.setOnClickListener(onClickSize);
		btnBottomLarge.setOnClickListener(onClickSize);

		// Dragging for both captions. Positions come from raw screen coordinates minus the offset
		// stored on ACTION_DOWN, so they stay consistent even as the view itself moves.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// Example: finger at raw x 300 over a caption at x 100 stores a delta of 200;
					// moving the finger to 350 later sets x to 150.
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
					// Only when the last move was flagged out of bounds: the top caption snaps to
					// horizontally centred at the top, the bottom one to centred at the bottom.
					// Example: area 1000 wide, caption 400 wide gives x = 300.
					case MotionEvent.ACTION_UP:
						if (v == tvTopText && reSetTop || v == tvBottomText
								&& reSetBottom) {

							int viewWidth = v.getWidth();
							int viewHeight = v.getHeight();
							int parentWidth = alDrawing.getWidth();
							int parentHeight = alDrawing.getHeight();

							int fx = 0;
							int fy = 0;

							if (v == tvTopText) {

								fx = (parentWidth - viewWidth) / 2;
								fy = 0;
								reSetTop = false;
							} else {
								fx = (parentWidth - viewWidth) / 2;
								fy = parentHeight - viewHeight;

								reSetBottom = false;
							}

							if (rat.ISDEBUG) {
								Log.d(getClass().getName(),
										"Reset Location to : " + fx);
							}

							AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v
									.getLayoutParams();
							layoutParams.x = fx;
							layoutParams.y = fy;
							v.setLayoutParams(layoutParams);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) v
								.getLayoutParams();

						int fy = 0;
						int fx = 0;

						if (v == tvTopText) {
							fy = Y - _yTopDelta;
							fx = X - _xTopDelta;
						} else {
							fy = Y - _yBottomDelta;
							fx = X - _xBottomDelta;
						}

						int viewWidth = v.getWidth();
						int viewHeight = v.getHeight();
						int parentWidth = alDrawing.getWidth();
						int parentHeight = alDrawing.getHeight();

						// The caption is flagged when less than a third of its height or width
						// would remain inside the area. Example: height 90 in a 600 area flags y =
						// 571 (571 + 30 > 600) but not y = 570.
						int acceptPaddingHeight = viewHeight / 3;
						int acceptPaddingWidth = viewWidth / 3;

						if (fy + acceptPaddingHeight > parentHeight
								|| fy + viewHeight < acceptPaddingHeight
								|| fx + acceptPaddingWidth > parentWidth
								|| fx + viewWidth < acceptPaddingWidth) {

							// The new position is still applied below so the caption follows the
							// finger; the flag only decides whether ACTION_UP snaps it back.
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

						if (rat.ISDEBUG) {
							Log.d(getClass().getName(), "final position: " + fx + "/" + fy);
						}

						layoutParams.x = fx;
						layoutParams.y = fy;
						v.setLayoutParams(layoutParams);
						break;
					default:
						break;
				}
				// Returning true consumes the gesture, which keeps MOVE and UP events coming to
				// this view.
				alDrawing.invalidate();
				return true;
			}

		};

		tvTopText.setOnTouchListener(onTouchListener);
		tvBottomText.setOnTouchListener(onTouchListener);

		btnPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing needs a logged-in user; otherwise the login screen is offered,
				// started for Consts.REQUESTCODE_LOGIN.
				if (!rat.isUserLogined()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_self);
					builder.setMessage(R.string.login_first);
					builder.setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									Intent intent = new Intent(
											_self,
											LoginActivity.class);
									startActivityForResult(intent,
											Consts.REQUESTCODE_LOGIN);
								}
							});
					builder.setNegativeButton(R.string.btnCancel, null);
					builder.create().show();
				} else {
					AlertDialog.Builder ab = new AlertDialog.Builder(_self);
					ab.setMessage(getResources().getString(
							R.string.message_confirm_publish));
					ab.setPositiveButton(R.string.btnPublish,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog, int which) {
									// The render and upload run in a Runnable posted to _Handler
									// rather than inside the dialog click callback.
									_Handler.post(new Runnable() {

										@Override
										public void run() {
											dialog.dismiss();
											// Two renders: the plain one goes to a temp file that
											// is uploaded, and the one with the watermark (when
											// bnAddWaterMark) is saved to the gallery and kept
											// only if the publish succeeds.
											Bitmap bitmap = loadBitmapFromView(alDrawing);
											Bitmap bitmapWatermark = loadBitmapFromView(alDrawing, bnAddWaterMark);

											final File saveFile = saveBitmapToFile(bitmapWatermark);
											File shareFile = saveBitmapToFile(bitmap, true);
											if (saveFile != null) {
												try {

													showLoading(null,
															getString(R.string.loading_msg_upload), null);
													// Uploads against the PhotoBean's photo id with both
													// caption strings and the temp file; this path
													// requires mPhotoBean, which is why Publish is
													// hidden when bnFromSelfie.
													rat.getRTPlug()
															.submitRecaptionPhoto(
																	mPhotoBean.photoid,
																	false,
																	tvTopText.getText()
																			.toString(),
																	tvBottomText
																			.getText()
																			.toString(),
																	shareFile,
																	new BasicCallBack<BasicResponse>() {

																		@Override
																		public void recivedData(
																				BasicResponse a) {
																			if (a != null
																					&& "OK".equals(a
																					.getReturnStatus())) {
																				// On "OK": the gallery copy is announced to the
																				// media scanner, temp files are cleared, and the
																				// counter returned by finish() is incremented.
																				callSystemToScanPhoto(saveFile);
																				ImageUtils.clearFileInTemp(_self);
																				intPublishCounter++;

																				showError(
																						null,
																						a.getMessage(),
																						new OnCancelListener() {

																							@Override
																							public void onCancel(
																									DialogInterface dialog) {
																								// Recording the captions when the success dialog
																								// closes disables Publish until either caption
																								// changes, so the same pair is not republished.
																								strLastTopCaption = tvTopText.getText().toString();
																								strLastBottomCaption = tvBottomText.getText().toString();
																								btnPublish.setEnabled(false);
																								btnPublish.setBackgroundResource(R.drawable.ractangle_grey);
																								FlurryAgent.logEvent("Action - Publish Recaption");
																								dialog.dismiss();
																							}
																						});
																			} else if (a != null) {

																				showError(
																						null,
																						a.getReason(),
																						new OnCancelListener() {

																							@Override
																							public void onCancel(
																									DialogInterface dialog) {
																								dialog.dismiss();
																							}
																						});
																				saveFile.delete();
																			} else {
																				showError(
																						null,
																						getResources()
																								.getString(
																										R.string.error_publishphotofail),
																						new OnCancelListener() {

																							@Override
																							public void onCancel(
																									DialogInterface dialog) {
																								dialog.dismiss();
																							}
																						});
																				saveFile.delete();
																			}
																			// The loading dialog is dismissed after any of the
																			// three branches above has shown its message.
																			dismissLoading();
																		}

																		@Override
																		public void onFail(
																				Exception ex) {
																			dismissLoading();
																			if (rat.ISDEBUG) {
																				Log.d(getClass()
																								.getName(),
																						"upload fail",
																						ex);
																			}
																			String strMessage = getResources()
																					.getString(
																							R.string.upload_fail);

																			// Known network exceptions are mapped to specific
																			// messages; anything else keeps the generic
																			// upload_fail text.
																			if (ex instanceof SocketTimeoutException) {
																				strMessage = getResources()
																						.getString(
																								R.string.error_network_timeout);
																			} else if (ex instanceof UnknownHostException) {
																				strMessage = getResources()
																						.getString(
																								R.string.error_no_network);
																			} else if (ex instanceof SocketException) {
																				strMessage = getResources()
																						.getString(
																								R.string.error_network_timeout);
																			} else if (ex instanceof HttpHostConnectException) {
																				strMessage = getResources()
																						.getString(
																								R.string.error_server_maintain);
																			}

																			showError(
																					null,
																					strMessage,
																					new OnCancelListener() {

																						@Override
																						public void onCancel(
																								DialogInterface dialog) {
																							dialog.dismiss();
																						}
																					});
																			saveFile.delete();
																		}
																	});
												} catch (ExcryptException e) {
													dismissLoading();
													if (rat.ISDEBUG) {
														Log.d(getClass()
																.getName(),
																"upload fail:",
																e);
													}
													showError(
															null,
															getString(R.string.error_publishphotofail),
															new OnCancelListener() {

																@Override
																public void onCancel(
																		DialogInterface dialog) {
																	dialog.dismiss();
																}
															});
													saveFile.delete();
													e.printStackTrace();
												}
											} else {
												showError(
														null,
														getString(R.string.error_publishphotofail),
														new OnCancelListener() {

															@Override
															public void onCancel(
																	DialogInterface dialog) {
																dialog.dismiss();
															}
														});
											}
										}
									});
								}
							});
					ab.setNegativeButton(R.string.btnCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					ab.show();
				}
			}
		});

		// As a camera capture target, Share returns the composed picture to the caller instead of
		// opening the share chooser.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(activityAction)) {
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bitmap bitmap = loadBitmapFromView(alDrawing, bnAddWaterMark);
					// Writes a quality-70 JPEG into the caller's URI; write errors are ignored and
					// RESULT_OK is still returned.
					if (fileUriToSave != null) {
						try {
							OutputStream outstream = getContentResolver()
									.openOutputStream(fileUriToSave);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
									outstream);
							outstream.close();
						} catch (Exception e) {
						}

						setResult(RESULT_OK);
						finish();
					} else {
						// Without an output URI the bitmap itself goes back in the "data" extra of
						// an "inline-data" intent.
						setResult(
								RESULT_OK,
								new Intent("inline-data").putExtra("data",
										bitmap));
						finish();
					}

				}
			});
		} else {
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bitmap bitmap = loadBitmapFromView(alDrawing, bnAddWaterMark);

					// Normal share saves the composed picture to the gallery first; a failed save
					// stops here with an error.
					final File tempFile = saveBitmapToFile(bitmap);
					if (tempFile == null) {
						showError(null, getString(R.string.error_publishphotofail),
								new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								});
						return;
					}

					callSystemToScanPhoto(tempFile);

					BasicCallBack<Boolean> copyUrlCallback = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean a) {
							BasicCallBack<ShareResponse> callback = new BasicCallBack<ShareResponse>() {

								@Override
								public void recivedData(final ShareResponse a) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											// The URL is copied only when the status is "OK" and
											// the URL is non-empty; every other outcome shows the
											// copy-failure toast.
											if (a.getReturnStatus().equals("OK")
													&& a.url != null
													&& !a.url.equals("")) {
												copyText(a.url, getResources().getString(R.string.share_copyurl_success));
											} else {
												copyLinkFail();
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
											copyLinkFail();
										}
									});
								}
							}

							;

						}

						@Override
						public void onFail(Exception ex) {
						}
					};

					BasicCallBack<Boolean> copyUrlForFacebookCallback = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean a) {
							BasicCallBack<ShareResponse> callback = new BasicCallBack<ShareResponse>() {

								@Override
								public void recivedData(final ShareResponse a) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (a.getReturnStatus().equals("OK")
													&& a.url != null
													&& !a.url.equals("")) {
												copyText(
														a.url,
														getResources()
																.getString(
																		R.string.share_copyurlforfacebook_success));
											} else {
												copyLinkFail();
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
											copyLinkFail();
										}
									});
								}
							}

							;

						}

						@Override
						public void onFail(Exception ex) {
						}
					};

					// Called when the share dialog uses the feature share. It reports the feature
					// id, a timestamp, the encrypted connection id and the chosen app name; the
					// response and any exception are ignored.
					ShareAlertDialogBuilder.ExtraFeatureShareListener extraListener = new ShareAlertDialogBuilder.ExtraFeatureShareListener() {
						@Override
						public void shareExtraFeatureShare(String rtAppName) {
							if (featureBean != null) {
								// The same minute timestamp both selects the encrypter and goes
								// into the key bean, so both carry one value.
								String tm = tmSDF.format(new Date());
								Encrypter encrypter = socialUtil
										.getEncrypter(tm);
								String ci = socialUtil.getConnectionId();
								try {
									// An empty connection id is sent as null rather than
									// encrypted.
									if (!TextUtils.isEmpty(ci)) {
										ci = encrypter.encrypt(ci);
									} else {
										ci = null;
									}
									ExtraFeatureKeyBean keyBean = new ExtraFeatureKeyBean(
											featureBean.id, tm, ci,
											rtAppName);
									rat.getExtraFeatureShareTaker().getData(
											keyBean, new BasicCallBack<ShareResponse>() {
												@Override
												public void recivedData(ShareResponse a) {
												}

												@Override
												public void onFail(Exception ex) {
												}
											});
								} catch (Exception e) {

								}

							}
						}
					};


					// Android package names of the candidate target apps, ending with a
					// NO_TARGET_PACKAGE entry, passed unchanged to ShareAlertDialogBuilder.
					String[] packageNameList = {"com.whatsapp", "jp.naver.line.android",
							"com.facebook.katana", "com.facebook.orca",
							"com.tencent.mm", "com.instagram.android",
							"com.twitter.android", "com.tencent.mobileqq",
							"com.android.mms", "NO_TARGET_PACKAGE"};


					// The dialog gets the saved gallery file, the feature bean and the
					// extra-feature listener above.
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(
							_self, rat, rat.getRTPlug(), packageNameList, tempFile,
							null, featureBean, extraListener, true);
					shareADB.setTitle(getResources().getString(
							R.string.share));
					shareADB.setNegativeButton(getResources().getText(
							R.string.btnCancel), null);
					shareADB.create().show();
				}
			});
		}

		// Favourite saves the composed picture (with watermark when enabled) to the gallery and
		// reports success or failure.
		btnFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bitmap = loadBitmapFromView(alDrawing, bnAddWaterMark);

				final File saveFile = saveBitmapToFile(bitmap);
				if (saveFile != null) {
					callSystemToScanPhoto(saveFile);
					showError(null, getString(R.string.message_savephotosuccess),
							new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									FlurryAgent.logEvent("Action - Save Recaption");
									dialog.dismiss();
								}
							});
				} else {
					showError(null, getString(R.string.error_publishphotofail),
							new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
				}

			}
		});

		// Starts the Facebook flow with no photo and a callback that opens the Facebook share
		// dialog once account linking returns "OK".
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				publishSCADPhoto("fb", null, new BasicCallBack<LinkageStatusResponse>() {

					@Override
					public void recivedData(LinkageStatusResponse a) {

						if (null != a && "OK".equals(a.getReturnStatus())) {

							showFacebookDialog();
						}
					}

					@Override
					public void onFail(Exception ex) {
					}
				});
			}
		});

		// The composed picture is made square before saving, then shared through ShareUtil with
		// the feature's default wording when a feature bean exists.
		btnInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final File tempFile = saveBitmapToFile(ImageUtils.createSquareBitmapFromSource(loadBitmapFromView(alDrawing, bnAddWaterMark)));
				if (tempFile == null) {
					showError(null, getString(R.string.error_publishphotofail),
							new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
				} else {
					callSystemToScanPhoto(tempFile);

					ShareUtil shareUtil = new ShareUtil(_self);
					Map<String, String> param = new HashMap<String, String>();
					param.put("To", shareUtil.getFlurryName("com.instagram.android"));
					FlurryAgent.logEvent("Action - Share Selfie", param);
					shareUtil.shareImage("com.instagram.android", tempFile,
							featureBean != null ? featureBean.defaultShareFBWording : null);

				}
			}
		});

		// URI-based images get the Facebook and Instagram actions; PhotoBean images get Publish
		// and Favourite.
		if (bnFromSelfie) {
			btnPublish.setVisibility(View.GONE);
			btnFav.setVisibility(View.GONE);
			btnFacebook.setVisibility(View.VISIBLE);
			btnInstagram.setVisibility(View.VISIBLE);
		} else {
			btnPublish.setVisibility(View.VISIBLE);
			btnFav.setVisibility(View.VISIBLE);
			btnFacebook.setVisibility(View.GONE);
			btnInstagram.setVisibility(View.GONE);
		}


	}

	/**
	 * Sets up the save folder and the file-name format, then defers all sizing to a layout
	 * listener, because the frame's width and height are only known after layout.
	 */
	@Override
	protected void initData() {

		Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		appDir = ImageUtils.getGalleryFolder();
		// Second-resolution names: two saves of the same kind in one second get the same name, and
		// FileOutputStream replaces the earlier file.
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		flDrawing.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int intFrameH, intFrameW;
						intFrameH = flDrawing.getHeight();
						intFrameW = flDrawing.getWidth();

						ViewGroup.LayoutParams lp;


						// Fits the image inside the frame keeping imageRatio (width / height).
						// Example: frame 1080 by 1500 with ratio 0.75 gives height 1440, which
						// fits, so 1080 by 1440; ratio 0.6 gives height 1800 > 1500, so 900 by
						// 1500.
						if (mPhotoBean != null) {
							float imageRatio = mPhotoBean.imageRatio;


							rat.getScreenWidth();

							int imageHeight = (int) (intFrameW / imageRatio);
							int imageWidth = (int) (intFrameH * imageRatio);

							int intFinalImageH = 0;
							int intFinalImageW = 0;

							if (imageHeight > intFrameH) {
								intFinalImageH = intFrameH;
								intFinalImageW = imageWidth;
							} else {
								intFinalImageH = imageHeight;
								intFinalImageW = intFrameW;
							}

							lp = ivBackground.getLayoutParams();
							lp.height = intFinalImageH;
							lp.width = intFinalImageW;

							ivBackground.setLayoutParams(lp);

							String imgurl = mPhotoBean.imageHDUri;

							if (rat.ISDEBUG) {
								Log.d(getClass().getName(), "imgurl: " + imgurl);
							}

							// Loads the HD image with memory cache off and file cache on;
							// Float.MAX_VALUE is the AQuery ratio value for keeping the image's
							// aspect ratio.
							aqLoadImage
									.id(ivBackground)
									.progress(R.id.progress)
									.image(imgurl,
											false,
											true,
											0,
											0,
											new BitmapAjaxCallback() {

												@Override
												protected void callback(
														String url,
														ImageView iv,
														Bitmap bm,
														AjaxStatus status) {
													// After the image arrives, the caption area takes
													// the image view's size, so captions and the
													// rendered output cover exactly the picture.
													super.callback(url, iv,
															bm, status);
													ViewGroup.LayoutParams alLp = alDrawing
															.getLayoutParams();
													ViewGroup.LayoutParams lp = ivBackground
															.getLayoutParams();
													alLp.height = lp.height;
													alLp.width = lp.width;
													alDrawing
															.setLayoutParams(alLp);

												}

											}.ratio(Float.MAX_VALUE));
						} else {
							if (photoUri != null) {
								// Resolves the URI to a file path; a null path (unsupported scheme
								// or no row) leaves the background empty.
								String strFilePath = getRealPathFromURI(photoUri);

								if (rat.ISDEBUG) {
									Log.d(getClass().getName(), "strFilePath: " + strFilePath);
								}

								if (strFilePath != null) {

									File flSourceImage = new File(strFilePath);

									int rotate = 0;
									try {
										ExifInterface exif;

										exif = new ExifInterface(
												flSourceImage
														.getAbsolutePath());

										int orientation = exif
												.getAttributeInt(
														ExifInterface.TAG_ORIENTATION,
														ExifInterface.ORIENTATION_NORMAL);

										// EXIF orientation is turned into clockwise degrees for
										// getResizedBitmap; a missing tag or read failure leaves
										// 0.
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
											default:
												break;
										}

									} catch (Exception e) {
									}

									Bitmap b = ImageUtils.getResizedBitmap(
											flSourceImage, rotate);

									// Ratio comes from the decoded, rotated bitmap, so a portrait
									// photo stored sideways is fitted as portrait.
									float imageRatio = b.getWidth() * 1.0f
											/ (b.getHeight() * 1.0f);

									rat.getScreenWidth();

									int imageHeight = (int) (intFrameW / imageRatio);
									int imageWidth = (int) (intFrameH * imageRatio);

									// These width-fit values are what the debug log prints; the
									// branch below then picks the final size the same way as the
									// PhotoBean path.
									int intFinalImageH = imageHeight;
									int intFinalImageW = intFrameW;

									if (rat.ISDEBUG) {
										Log.d(getClass().getName(),
												"intFinalImageH: " + intFinalImageH
														+ " /intFinalImageW: "
														+ intFinalImageW);
									}

									if (imageHeight > intFrameH) {
										intFinalImageH = intFrameH;
										intFinalImageW = imageWidth;
									} else {
										intFinalImageH = imageHeight;
										intFinalImageW = intFrameW;
									}

									lp = ivBackground
											.getLayoutParams();
									lp.height = intFinalImageH;
									lp.width = intFinalImageW;

									ivBackground.setLayoutParams(lp);
									// A local AQuery is used for this bitmap, separate from the
									// field.
									AQuery aqLoadImage = new AQuery(_self);

									aqLoadImage.id(ivBackground)
											.progress(R.id.progress)
											.image(b);
									// The bitmap is already decoded, so the caption area is
									// resized straight away rather than in a load callback.
									ViewGroup.LayoutParams alLp = alDrawing
											.getLayoutParams();
									alLp.height = lp.height;
									alLp.width = lp.width;
									alDrawing.setLayoutParams(alLp);
								}
							}
						}

						// Overlays are added only when the watermark is off. Each is as wide as
						// frame width times its ratio. Example: 1080 x 0.3 gives 324 px.
						if (null != featureBean && !bnAddWaterMark) {
							String image1Url = featureBean.leftImageUrl;
							float image1Ratio = featureBean.leftImageRatio;
							if (!TextUtils.isEmpty(image1Url) && image1Ratio > 0) {
								ImageView img1 = new ImageView(_self);
								int targetW = (int)(intFrameW * image1Ratio);
								RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(targetW, RelativeLayout.LayoutParams.WRAP_CONTENT);
								rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
								rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
								img1.setLayoutParams(rlp1);
								rlBackground.addView(img1);

								if (rat.ISDEBUG) {
									Log.d(getClass()
											.getName(),
											"loading rlBackground.addView(img1) targetW: "
													+ targetW
									);
								}

								// Overlay load with memory cache on, file cache off, target width
								// targetW, and aspect ratio preserved.
								aqLoadImage.id(img1).image(image1Url, true,
										false, targetW, 0, null, 0, Float.MAX_VALUE);
							}

							String image2Url = featureBean.rightImageUrl;
							float image2Ratio = featureBean.rightImageRatio;
							if (!TextUtils.isEmpty(image2Url) && image2Ratio > 0) {
								ImageView img2 = new ImageView(_self);
								int targetW = (int)(intFrameW * image2Ratio);
								RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(targetW, RelativeLayout.LayoutParams.WRAP_CONTENT);
								rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
								rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								img2.setLayoutParams(rlp1);
								rlBackground.addView(img2);

								if (rat.ISDEBUG) {
									Log.d(getClass()
											.getName(),
											"loading rlBackground.addView(img1) targetW: "
													+ targetW
									);
								}

								aqLoadImage.id(img2).image(image2Url, true,
										false, targetW, 0, null, 0, Float.MAX_VALUE);
							}
						}

						// Defaults (white, middle size) are applied after sizing and also show the
						// matching selection markers.
						setTextColor(btnTopWhite);
						setTextColor(btnBottomWhite);

						setTextSize(btnTopMiddle);
						setTextSize(btnBottomMiddle);

						// Removing the listener makes this body run once; before Jelly Bean only
						// the older method name exists.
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
	}

	@Override
	protected void checkCompleted() {

	}

	/**
	 * When a photo was edited or anything was published, the caller receives the photo id and the
	 * publish count.
	 */
	@Override
	public void finish() {

		if (intPublishCounter > 0 || mPhotoBean!= null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_PHOTOID", mPhotoBean.photoid);
			intent.putExtra("EXTRA_PUBLISH_COUNT", intPublishCounter);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	/**
	 * Switches one caption's colour and selection marker by comparing the view's identity with the
	 * six buttons. Each colour gets a width-4 outline in a contrasting colour: black outline for
	 * white and red, white for black. Other views are ignored.
	 */
	private void setTextColor(View v) {
		if (v == btnTopWhite) {
			if (tvCurrentTopColorSelect != null) {
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentTopColorSelect = tvTopWhiteSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);

			tvTopText.setTextColor(Color.WHITE);
			tvTopText.setStroke(4, Color.BLACK);
		} else if (v == btnTopBlack) {
			if (tvCurrentTopColorSelect != null) {
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentTopColorSelect = tvTopBlackSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);

			tvTopText.setTextColor(Color.BLACK);
			tvTopText.setStroke(4, Color.WHITE);
		} else if (v == btnTopRed) {
			if (tvCurrentTopColorSelect != null) {
				tvCurrentTopColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentTopColorSelect = tvTopRedSelect;
			tvCurrentTopColorSelect.setVisibility(View.VISIBLE);

			tvTopText.setTextColor(Color.RED);
			tvTopText.setStroke(4, Color.BLACK);
		} else if (v == btnBottomWhite) {
			if (tvCurrentBottomColorSelect != null) {
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomColorSelect = tvBottomWhiteSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);

			tvBottomText.setTextColor(Color.WHITE);
			tvBottomText.setStroke(4, Color.BLACK);
		} else if (v == btnBottomBlack) {
			if (tvCurrentBottomColorSelect != null) {
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomColorSelect = tvBottomBlackSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);

			tvBottomText.setTextColor(Color.BLACK);
			tvBottomText.setStroke(4, Color.WHITE);
		} else if (v == btnBottomRed) {
			if (tvCurrentBottomColorSelect != null) {
				tvCurrentBottomColorSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomColorSelect = tvBottomRedSelect;
			tvCurrentBottomColorSelect.setVisibility(View.VISIBLE);

			tvBottomText.setTextColor(Color.RED);
			tvBottomText.setStroke(4, Color.BLACK);
		}
	}

	/**
	 * Sets one caption's font size from pixel dimensions in px units, so the dimension is not
	 * scaled a second time. The drawing area is asked to lay out again because the caption's size
	 * changes.
	 */
	private void setTextSize(View v) {
		int size;
		if (v == btnTopSmall) {
			if (tvCurrentTopSizeSelect != null) {
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			}

			tvCurrentTopSizeSelect = tvTopSmallSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_small);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvTopText.requestLayout();
			tvTopText.invalidate();

		} else if (v == btnTopMiddle) {
			if (tvCurrentTopSizeSelect != null) {
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentTopSizeSelect = tvTopMiddleSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_mid);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnTopLarge) {
			if (tvCurrentTopSizeSelect != null) {
				tvCurrentTopSizeSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentTopSizeSelect = tvTopLargeSelect;
			tvCurrentTopSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_large);
			tvTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvTopText.requestLayout();
			tvTopText.invalidate();
		} else if (v == btnBottomSmall) {
			if (tvCurrentBottomSizeSelect != null) {
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomSizeSelect = tvBottomSmallSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_small);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomMiddle) {
			if (tvCurrentBottomSizeSelect != null) {
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomSizeSelect = tvBottomMiddleSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_mid);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		} else if (v == btnBottomLarge) {
			if (tvCurrentBottomSizeSelect != null) {
				tvCurrentBottomSizeSelect.setVisibility(View.INVISIBLE);
			}
			tvCurrentBottomSizeSelect = tvBottomLargeSelect;
			tvCurrentBottomSizeSelect.setVisibility(View.VISIBLE);

			size = this.getResources().getDimensionPixelSize(
					R.dimen.fontsize_large);
			tvBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			tvBottomText.requestLayout();
			tvBottomText.invalidate();
		}

		alDrawing.requestLayout();
	}
	SimpleDateFormat sdf;

	/**
	 * Non-temp files go to the gallery folder as the timestamp plus ".jpg"; temp files go to the
	 * app's temp folder with a "temp_" prefix. The prefix keeps the two files of one publish from
	 * sharing a name even within the same second. sdf must be set by initData first.
	 */
	private File createSaveFile(boolean isTemp) {
		String fileName;
		File file;
		if (!isTemp) {
			Calendar calendar = Calendar.getInstance();
			fileName = sdf.format(calendar.getTime()) + ".jpg";
			file = new File(appDir, fileName);
		} else {
			Calendar calendar = Calendar.getInstance();
			fileName = "temp_" + sdf.format(calendar.getTime()) + ".jpg";
			File tempFolder = ImageUtils.getTempFolder(_self);
			file = new File(tempFolder, fileName);
		}

		return file;
	}

	private File createSaveFile() {
		return createSaveFile(false);
	}

	/**
	 * The watermark, when requested, is resized to the view's width before ImageUtils composes it
	 * with the view render.
	 */
	private Bitmap loadBitmapFromView(View v, boolean hasWatermark) {
		Bitmap waterMark = null;
		if (hasWatermark) {
			waterMark = ImageUtils.resizedWatermark(_self, v.getWidth(), R.drawable.watermark);
		}
		Bitmap b = ImageUtils.createBitmapFromView(v, waterMark);

		return b;
	}

	private Bitmap loadBitmapFromView(View v) {
		return loadBitmapFromView(v, false);
	}

	/**
	 * Writes a quality-100 JPEG. On any exception, including a null bitmap, the partial file is
	 * deleted and null is returned, which every caller checks.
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
			if (imageFile != null) {
				imageFile.delete();
			}
			imageFile = null;
		}

		return imageFile;
	}

	private File saveBitmapToFile(Bitmap bitmap) {
		return saveBitmapToFile(bitmap, false);
	}

	/**
	 * Asks the media scanner to index the file so it appears in the gallery.
	 */
	private void callSystemToScanPhoto(File file) {
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		sendBroadcast(intent);
	}

	/**
	 * The ==APPNAME== placeholder in the string resource is replaced with the app name.
	 */
	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String strmsg = getResources().getString(
				R.string.shareappnotinstalled);
		strmsg = strmsg.replace("==APPNAME==", strAppName);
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

	/**
	 * Copies text with the old text clipboard before Honeycomb and a plain-text ClipData
	 * afterwards (label and text are the same), then shows the response in a custom centred toast.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyText(String targetText, String response) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText(targetText,targetText);
			clipboard.setPrimaryClip(clip);
		}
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

	/**
	 * "content" URIs are queried for the MediaStore DATA column and the first row's value is
	 * returned; "file" URIs return their path; any other scheme, or no usable row, gives null.
	 * loadInBackground runs the query on the calling thread.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String s = null;

		String strScheme = contentUri.getScheme();
		if ("content".equals(strScheme)) {

			String[] proj = {MediaStore.Images.Media.DATA};

			if (contentUri != null) {
				if (rat.ISDEBUG) {
					Log.d(getClass().getName(), "contentUri: " + contentUri.toString());
				}


				CursorLoader cursorLoader = new CursorLoader(this,
						contentUri, proj, null, null, null);
				Cursor cursor = cursorLoader.loadInBackground();

				if (cursor != null) {

					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);

					if (column_index >= 0 && cursor.moveToFirst())
						s = cursor.getString(column_index);
				}
			}
		} else if ("file".equals(strScheme)) {
			s = contentUri.getPath();
		}
		return s;
	}



	/**
	 * Shows loading, reads the Facebook profile, then logs into the app's social account with that
	 * profile and the session's access token. Results are posted to _Handler, loading is
	 * dismissed, and only then is bc called; only the "fb" type does anything after showing
	 * loading.
	 */
	@Override
	public void socialConnect(final String type,
			final BasicCallBack<LinkageStatusResponse> bc) {
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB get user info form facebook");
		}
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);
		bnFromFacebook = false;
		if ("fb".equals(type)) {
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>() {

				@Override
				public void recivedData(MyInfoBean a) {
					if (a != null) {

						if (rat.ISDEBUG) {
							Log.d(getClass().getName(),
									"FB login to whatscap social connect");
						}

						// Profile fields plus rat's user country go to socialUtil.login; the email
						// slot after strEMail is passed as null.
						socialUtil.login(type, a.strId, Session
										.getActiveSession().getAccessToken(),
								a.strName, a.strEMail, null, a.strImageURL,
								a.strGender, rat.getUserCountry(),
								new BasicCallBack<LinkageStatusResponse>() {

									@Override
									public void recivedData(
											final LinkageStatusResponse a) {
										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												bc.recivedData(a);
											}
										});

									}

									@Override
									public void onFail(final Exception ex) {

										_Handler.post(new Runnable() {
											@Override
											public void run() {
												dismissLoading();
												// On failure the caller's onFail runs first, then an
												// error dialog with a message mapped from the
												// exception type.
												bc.onFail(ex);

												String strMessage = getResources()
														.getString(
																R.string.error_unknown);

												if (ex instanceof SocketTimeoutException) {
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												} else if (ex instanceof UnknownHostException) {
													strMessage = getResources()
															.getString(
																	R.string.error_no_network);
												} else if (ex instanceof SocketException) {
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												} else if (ex instanceof HttpHostConnectException) {
													strMessage = getResources()
															.getString(
																	R.string.error_server_maintain);
												}
												showError(
														"",
														strMessage,
														new OnCancelListener() {

															@Override
															public void onCancel(
																	DialogInterface arg0) {

															}
														});
											}
										});

									}
								});
					} else {
						// A null profile is treated as a failure with a generic exception, without
						// an error dialog.
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								bc.onFail(new Exception("no fb my info"));
							}
						});
					}
				}

				@Override
				public void onFail(final Exception ex) {
					if (rat.ISDEBUG) {
						Log.d(getClass().getName(),
								"fail to get fb my info", ex);
					}

					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);

							String strMessage = getResources().getString(
									R.string.error_unknown);
							if (ex instanceof SocketTimeoutException) {
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							} else if (ex instanceof UnknownHostException) {
								strMessage = getResources().getString(
										R.string.error_no_network);
							} else if (ex instanceof SocketException) {
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							} else if (ex instanceof HttpHostConnectException) {
								strMessage = getResources().getString(
										R.string.error_server_maintain);
							}
							showError("", strMessage,
									new OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface arg0) {

										}
									});
						}
					});
				}
			});
		}
	}

	/**
	 * Facebook entry point, acting only for "fb". With no open session it opens one (after a
	 * confirm dialog when a photo is given), with the photo and callback carried by
	 * SessionStatusCallback. With an open session holding publish permissions it goes on to
	 * linking or the share dialog; otherwise it requests publish permissions.
	 */
	@Override
	public void publishSCADPhoto(final String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {

		if ("fb".equals(type)) {
			if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()) {
				if (photoBean != null) {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							_self);
					ab.setMessage(getResources().getString(
							R.string.fb_login_msg));
					ab.setPositiveButton(getResources().getString(
							R.string.fb_login_join), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							Session session = Session.getActiveSession();
							SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
							// A null session, or one already opened or closed, cannot be opened in
							// place, so a new active session is opened; a freshly created session
							// is opened for read with the read permissions.
							if (session == null || session.isOpened()
									|| session.isClosed()) {
								if (rat.ISDEBUG) {
									Log.d(getClass().getName(),
											"FB openActiveSession with callback");
								}
								Session.openActiveSession(_self, true, statusCallback);
							} else {
								if (rat.ISDEBUG) {
									Log.d(getClass().getName(),
											"FB openForRead");
								}
								Session.OpenRequest request = new Session.OpenRequest(
										_self)
										.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
										.setDefaultAudience(
												SessionDefaultAudience.EVERYONE);
								request.setCallback(statusCallback);
								session.openForRead(request);
							}
							dialog.dismiss();
						}
					});
					ab.setNegativeButton(getResources().getString(
							R.string.fb_login_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					ab.show();
				} else {
					Session session = Session.getActiveSession();
					SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
					if (session == null || session.isOpened()
							|| session.isClosed()) {
						if (rat.ISDEBUG) {
							Log.d(getClass().getName(),
									"FB openActiveSession with callback");
						}
						Session.openActiveSession(_self, true, statusCallback);
					} else {
						if (rat.ISDEBUG) {
							Log.d(getClass().getName(),
									"FB openForRead");
						}
						Session.OpenRequest request = new Session.OpenRequest(
								_self).setPermissions(
								ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
								.setDefaultAudience(
										SessionDefaultAudience.EVERYONE);
						request.setCallback(statusCallback);
						session.openForRead(request);
					}

				}
			} else {
				if (canPublish()) {
					// If the social account is already linked the share dialog path runs;
					// otherwise linking runs first.
					if (socialUtil.isLogin()) {
						publishToSCADPhoto(photoBean);
					} else {
						// With no caller callback, a default one continues to publishToSCADPhoto
						// on "OK" and logs out on anything else.
						if (bc == null) {
							socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
								@Override
								public void recivedData(LinkageStatusResponse a) {
									if ("OK".equals(a.getReturnStatus())) {
										publishToSCADPhoto(photoBean);
									} else {
										logout();
									}
								}

								@Override
								public void onFail(Exception ex) {
									logout();
								}
							});
						} else {
							socialConnect(type, bc);
						}
					}
				} else {
					requestNewPermissions(photoBean, bc);
				}
			}
		}
	}

	/**
	 * Uses rat's SocialUtil rather than the field. A non-empty connection id shows the share
	 * dialog; otherwise it links the account and calls itself again on "OK", or logs out on
	 * failure.
	 */
	private void publishToSCADPhoto(final AdPhotoBean adPhoto) {
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB strConnectionId: "
					+ strConnectionId);
		}
		if (!TextUtils.isEmpty(strConnectionId)) {
			showFacebookDialog();
		} else {
			socialConnect("fb", new BasicCallBack<LinkageStatusResponse>() {

				@Override
				public void recivedData(LinkageStatusResponse a) {
					if ("OK".equals(a.getReturnStatus())) {
						publishToSCADPhoto(adPhoto);
					} else {
						logout();
					}
				}

				@Override
				public void onFail(Exception ex) {
					logout();
				}
			});
		}
	}

	/**
	 * Only the session's open state matters here; state and exception are just logged. An open
	 * session with publish permissions continues publishSCADPhoto when there is a photo or
	 * callback to continue with; otherwise publish permissions are requested at most once.
	 */
	@Override
	public void onSessionStateChange(Session session, SessionState state,
									 Exception exception, final AdPhotoBean adPhoto, final BasicCallBack<LinkageStatusResponse> bc) {

		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
		}
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
		}
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
		}
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : "
					+ (adPhoto == null ? "null" : "not null")
			);
		}
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(), "FB onSessionStateChange bc : "
					+ (bc == null ? "null" : "not null")
			);
		}

		if (session != null && session.isOpened()) {
			if (canPublish()) {
				if (adPhoto != null || bc != null) {
					publishSCADPhoto("fb", adPhoto, bc);
				}
			} else {
				if (!requestingFBPermission && !requestedFBPermission) {
					requestingFBPermission = true;
					if (rat.ISDEBUG) {
						Log.d(getClass()
								.getName(), "FB onSessionStateChange --> requestingFBPermission");
					}
					requestNewPermissions(adPhoto, bc);
				}
			}
		}
	}

	/**
	 * Requests publish permissions only on an open session. The REAUTH request code makes
	 * onActivityResult set bnFromFacebook, and NewPermissionsCallBack handles the result. An
	 * UnsupportedOperationException from the SDK is caught and only logged.
	 */
	@Override
	public void requestNewPermissions(final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
		Session session = Session.getActiveSession();
		if (rat.ISDEBUG) {
			Log.d(getClass().getName(),
					"FB requestNewPermissions: photoBean is "
							+ (photoBean == null ? "null" : "not null")
							+ " going to call? "
							+ (session != null && session.isOpened() && !session
							.isClosed()));
		}
		if (session != null && session.isOpened() && !session.isClosed()) {
			try {
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						_self,
						ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
						.setDefaultAudience(
								SessionDefaultAudience.EVERYONE)
						.setCallback(newPermissionCallBack)
						.setRequestCode(
								SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch (UnsupportedOperationException e) {
				if (rat.ISDEBUG) {
					Log.d(getClass()
							.getName(),
							"FB requestNewPermissions fail: "
									+ e.toString(),
							e);
				}
			}
		}
	}

	/**
	 * False when there is no open session; otherwise every required publish permission must be
	 * granted.
	 */
	@Override
	public boolean canPublish() {
		boolean checkPermissionGrant = false;

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			checkPermissionGrant = checkPermissionGrant(permissions);
		}
		return checkPermissionGrant;
	}

	/**
	 * True only if every entry of the required publish list appears in permissions; an empty
	 * required list gives true.
	 */
	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		boolean allowPermission = true;

		if (rat.ISDEBUG) {
			Log.d(getClass()
					.getName(), "FB PermissionGrant: " + permissions);
		}
		for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
			if (!permissions.contains(p)) {
				allowPermission = false;
				break;
			}
		}

		return allowPermission;
	}

	/**
	 * Closes the session and clears its token, drops the active session, resets the permission
	 * flags so a later attempt can ask again, and logs out of the social account.
	 */
	@Override
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		socialUtil.logout();
	}

	/**
	 * Session callback that forwards each state change to onSessionStateChange with the photo and
	 * callback it was created with; both are null for the default instance.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;

		private SessionStatusCallback() {
			super();
		}

		private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (rat.ISDEBUG) {
				Log.d(getClass().getName(),
						"SessionStatusCallback call onSessionStateChange");
			}
			onSessionStateChange(session, state, exception, photoBean, bc);

		}
	}

	/**
	 * Handles the result of a publish-permission request at most once per instance. It links the
	 * account only when there was no error, the session is open, all publish permissions are
	 * granted and none were confirmed before.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback {

		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;

		private boolean called = false;

		private NewPermissionsCallBack() {
			super();
		}

		private NewPermissionsCallBack(AdPhotoBean photoBean) {
			this(photoBean, null);
		}

		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The SDK can call the callback several times; the called flag makes later calls
			// return at once.
			if (called) {
				return;
			} else {
				called = true;
			}
			if (session != null) {
				List<String> permissions = session.getPermissions();
				boolean allowPermission = checkPermissionGrant(permissions);
				if (rat.ISDEBUG) {
					Log.d(getClass()
							.getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
				}

				if (exception == null && session != null && session.isOpened() && allowPermission && !requestedFBPermission) {
					// Marks permissions as confirmed so onSessionStateChange and later callbacks
					// do not request them again.
					requestedFBPermission = allowPermission;
					if (bc == null) {
						// Without a caller callback, a default one shows the share dialog through
						// publishToSCADPhoto on "OK" and logs out otherwise.
						bc = new BasicCallBack<LinkageStatusResponse>() {
							@Override
							public void recivedData(LinkageStatusResponse a) {
								if ("OK".equals(a.getReturnStatus())) {
									publishToSCADPhoto(photoBean);
								} else {
									logout();
								}
							}

							@Override
							public void onFail(Exception ex) {
								logout();
							}
						};
					}
					socialConnect("fb", bc);
				}
			}
		}
	}

	/**
	 * Posted to _Handler. It renders the picture (with watermark when enabled) to a temp file,
	 * indexes it, and opens FacebookShareDialog with the file and the feature bean; if the save
	 * fails no dialog is shown.
	 */
	public void showFacebookDialog() {
		_Handler.post(new Runnable() {

			@Override
			public void run() {

				if (FacebookDialog.canPresentShareDialog(_self, FacebookDialog.ShareDialogFeature.PHOTOS)) {
				}

				FacebookShareDialog dialog = new FacebookShareDialog();
				Bundle args = new Bundle();
				args.putSerializable(EXTRA_DATA_EXTRAFEATURE, featureBean);

				Bitmap bitmap = loadBitmapFromView(alDrawing, bnAddWaterMark);
				File saveFile = saveBitmapToFile(bitmap, true);
				if (saveFile != null) {
					callSystemToScanPhoto(saveFile);
					args.putSerializable("EXTRA_DATA_FILE", saveFile);
					dialog.setArguments(args);
					dialog.show(fragmentManager,
							"FacebookShareDialog");
				}
			}
		});
	}
}
