/*
 * Full-screen dialog that posts an image with a user-written message to Facebook through the
 * active session. onCreate takes the image file and an optional feature bean from the arguments.
 * onCreateDialog builds the form, pre-fills the message from the bean, shows a preview and wires
 * the post button to postToFacebook. The upload runs as an async request whose callback clears the
 * loading indicator and reports the outcome. When a feature bean is present, the share is also
 * reported through rat's share taker without waiting for the upload.
 */
package com.garnedex.whatscap2.Widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garnedex.whatscap2.R;
import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2._AbstractDialogFragment;
import com.garnedex.whatscap2.bean.ExtraFeatureKeyBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShareDialog extends _AbstractDialogFragment {

	public static final String EXTRA_DATA_FILE = "EXTRA_DATA_FILE";
	public static final String EXTRA_DATA_EXTRAFEATURE = "EXTRA_DATA_EXTRAFEATURE";
	// UI
	View btnPost;
	FlowLayout commentImageList;
	EditText etComment;

	/**
	 * Ten-digit minute timestamp (year, month, day, hour, minute), fixed to GMT+8 by the
	 * constructor. It both keys the encrypter and travels in the share report.
	 */
	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
	private LayoutInflater layoutInflater;
	// Data
	File flImage;
	ExtraFeatureSelfieBean featureBean;
	SocialUtil socialUtil;

	public FacebookShareDialog() {
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			Bundle bundle = getArguments();
			flImage = (File) bundle.getSerializable(EXTRA_DATA_FILE);
			featureBean = (ExtraFeatureSelfieBean) bundle
					.getSerializable(EXTRA_DATA_EXTRAFEATURE);
		}
		// Created after the arguments are read, because postToFacebook needs its connection id.
		socialUtil = SocialUtil.getInstance(getActivity(), rat);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View vwLayout = layoutInflater.inflate(R.layout.dialog_facebookshare,
				null, false);

		vwLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		btnPost = vwLayout.findViewById(R.id.btnPost);

		commentImageList = (FlowLayout) vwLayout
				.findViewById(R.id.predicate_layout);

		etComment = (EditText) vwLayout.findViewById(R.id.etComment);
		if (featureBean != null
				&& !TextUtils.isEmpty(featureBean.defaultShareFBWording)) {
			etComment.setText(featureBean.defaultShareFBWording);
			// Places the cursor after the pre-filled wording so that typing appends to it.
			etComment.setSelection(etComment.getText().length());
		}

		etComment.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT only asks for the keyboard as a hint, so the system may still keep it
		// hidden.
		imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);

		if (flImage != null) {
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(150, 150);
			// This resolves to the package's own ImageView, which rescales the preview by matrix
			// inside the 150 by 150 slot.
			ImageView imgComment = new ImageView(getActivity());
			imgComment.setImageURI(Uri.fromFile(flImage));
			commentImageList.addView(imgComment, lp);
		}
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postToFacebook();
			}
		});

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(vwLayout);
		// Called after setContentView so that the window takes the full size instead of wrapping
		// its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	private void postToFacebook() {
		showLoading(R.string.loading_win_title,R.string.loading_msg_submit,null);
		Session session = Session.getActiveSession();
		if (session != null) {
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {

					try {
						FlurryAgent.logEvent("Action - Facebook Share Selfie with Social Connect");
						// Any exception in this block falls to the outer catch, which only
						// dismisses the loading indicator. A response without a graph object
						// skips the id check.
						JSONObject graphResponse = response.getGraphObject() != null
								? response.getGraphObject().getInnerJSONObject() : null;
						try {
							if (graphResponse != null) graphResponse.getString("id");
						} catch (JSONException e) {
							if (ResourceTaker.ISDEBUG) {
								Log.i(getClass().getName(),
										"JSON error " + e.getMessage());
							}
						}
						FacebookRequestError error = response.getError();
						dismissLoading();
						// Facebook's error text takes priority. Otherwise the dialog closes
						// directly, or, with a feature bean, it first shows the bean's success
						// message and closes both dialogs when that message is cancelled.
						if (error != null) {
							Toast.makeText(getActivity(),
									error.getErrorMessage(), Toast.LENGTH_SHORT)
									.show();
						} else if (featureBean == null) {
							dismiss();
						} else {
							showError("", featureBean.successMsgShareFB,new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									arg0.dismiss();
									dismiss();
								}
							});
						}

					} catch (Exception ex) {
						dismissLoading();
					}
				}
			};

			try {
				// The caption is written into the request's own parameter bundle and set back
				// before the task starts.
				Request request = Request.newUploadPhotoRequest(session, flImage, callback);
				Bundle params = request.getParameters();
				params.putString("message", etComment.getText().toString());
				request.setParameters(params);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
				
				// This report starts right after the upload is queued, so it runs whatever the
				// Facebook result turns out to be. Its outcome is only logged.
				if(featureBean!=null){
					String tm = tmSDF.format(new Date());
					// The same timestamp string builds the encrypter and goes into the report body
					// along with the encrypted connection id.
					Encrypter encrypter = SocialUtil.getEncrypter(tm);
					String connectionId = socialUtil.getConnectionId();
					try {
						String encryptedCI = encrypter.encrypt(connectionId);
						ExtraFeatureKeyBean body = new ExtraFeatureKeyBean(
								featureBean.id, tm, encryptedCI, "facebook");

						rat.getExtraFeatureSCShareTaker().getData(body, new BasicCallBack<ShareResponse>() {

							@Override
							public void recivedData(ShareResponse receivedData) {
							}

							@Override
							public void onFail(Exception e) {
								if (ResourceTaker.ISDEBUG) {
									Log.d(getClass().getName(),
											"ExtraFeatureSCShare fail", e);
								}
							}
						});
					} catch (Exception e1) {
						if (ResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
									"try to call ExtraFeatureSCShare fail", e1);
						}
					}

				}
					
			} catch (FileNotFoundException e) {
				// Clears the loading indicator and shows the generic share_fail toast instead of
				// Facebook's error text.
				e.printStackTrace();
				dismissLoading();
				Toast.makeText(getActivity(), R.string.share_fail, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// Without an active session nothing is sent, and the loading indicator is dismissed
			// with no message to the user.
			dismissLoading();
		}
	}
}
