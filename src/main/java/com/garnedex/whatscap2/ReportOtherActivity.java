/*
 * Lets the user report a photo with a typed reason. The photo id comes from the launching intent.
 * The Report button sends that id, the user id from rat and the text through the report-photo
 * taker, and the reply or failure is shown in a dialog. Each outcome dialog finishes the activity
 * when closed, as does the error shown at start when no usable photo id was passed.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.ReportPhotoKeyBean;
import com.garnedex.whatscap2.bean.ReportPhotoResponse;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class ReportOtherActivity extends _AbstractMenuActivity {
	public static final String EXTRA_PHOTOID = "EXTRA_PHOTOID";
	LayoutInflater inflater;

	EditText edtOther;
	/**
	 * Stays null when the intent has no extras; otherwise holds the passed id, or 0 when the key
	 * is absent.
	 */
	Long lngPhotoId = null;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// getLong falls back to 0, so a missing key yields 0 rather than null; the check below
		// catches both cases.
		if (getIntent().getExtras() != null)
			lngPhotoId = getIntent().getExtras().getLong(EXTRA_PHOTOID, 0);

		buildLayout();

		// The layout is built first either way; an id of null or 0 shows error_unknown, and
		// cancelling that dialog finishes the activity.
		if (lngPhotoId == null || lngPhotoId < 1) {
			String strMessage = getResources().getString(R.string.error_unknown);
			this.showError("", strMessage, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bolDone = false;

		// Only the Up/home item is handled here; any other item goes to the parent's handler.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			bolDone = true;
			break;
		}

		if (!bolDone)
			bolDone = super.onOptionsItemSelected(item);

		return bolDone;
	}

	@Override
	protected void initData() {}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_reportother);

		// buld actionbar
		if (actionBar != null) {
			// Replaces the default title with a centred custom view holding the report_title text,
			// with Up navigation enabled.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);

			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			TextView txtTitle = ((TextView) vwCustom.findViewById(R.id.txtTitle));
			txtTitle.setText(getResources().getString(R.string.report_title));

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}

		edtOther = (EditText) findViewById(R.id.edtOther);
		findViewById(R.id.btnReport).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input is rejected locally with a dialog that only its single button can
				// close; nothing is sent.
				if (TextUtils.isEmpty(edtOther.getText().toString())) {
					AlertDialog.Builder adb = new AlertDialog.Builder(_self);
					adb.setCancelable(false);
					adb.setNegativeButton(getResources().getString(R.string.report_empty),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					adb.show();

				} else {
					reportPhoto(lngPhotoId, rat.getUserId(), edtOther.getText().toString());
				}
			}
		});

	}

	/**
	 * Shows a loading dialog, then asks the report-photo taker for data keyed by id, reporter and
	 * reason; the callback dismisses the loading dialog on both success and failure.
	 */
	private void reportPhoto(Long lngPhotoId, String strBy, String strReason) {
		ReportPhotoKeyBean key = new ReportPhotoKeyBean(lngPhotoId, strBy, strReason);
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_submit), null);
		rat.getReportPhotoTaker().getData(key, new BasicCallBack<ReportPhotoResponse>() {

			@Override
			public void recivedData(final ReportPhotoResponse response) {
				// The reply is handled in a Runnable posted to _Handler, where the result dialog
				// is built.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder adb = new AlertDialog.Builder(_self);

						// A returnStatus of exactly "OK" counts as success; otherwise a non-empty
						// server reason is shown, and a null response or blank reason falls back
						// to fail_report.
						if (response != null && response.getReturnStatus() != null
								&& response.getReturnStatus().equals("OK")) {
							adb.setMessage(getString(R.string.success_report));
						} else if (response != null && !TextUtils.isEmpty(response.getReason())) {
							adb.setMessage(response.getReason());
						} else {
							adb.setMessage(getString(R.string.fail_report));
						}

						// Not cancelable, so the confirm button, which finishes the activity, is
						// the only way out.
						adb.setCancelable(false);
						adb.setNegativeButton(getResources().getString(R.string.btnConfirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						dismissLoading();
						adb.show();
					}
				});
			}

			@Override
			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "report photo fail", ex);
				}
				// Defaults to error_unknown; the instanceof chain is tested top to bottom and the
				// first matching type picks the message, e.g. an UnknownHostException gives
				// error_no_network.
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}

				dismissLoading();
				showError("", strMessage, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}

		});
	}

	@Override
	protected void checkCompleted() {}
}
