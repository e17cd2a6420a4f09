/*
 * Lets the user report the photo named by the EXTRA_PHOTOID extra, either by picking one of three
 * fixed reasons or by moving to ReportOtherActivity for a custom one. Each fixed reason goes
 * through reportPhoto, which sends the photo id, the user id and the reason text to the report
 * photo taker and shows a loading indicator until the reply arrives. Each result, and a missing or
 * non-positive photo id, ends in a dialog that finishes the activity when it is confirmed or
 * cancelled.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.ReportPhotoKeyBean;
import com.garnedex.whatscap2.bean.ReportPhotoResponse;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class ReportActivity extends _AbstractMenuActivity{

	LayoutInflater inflater;
	android.app.AlertDialog dialog;
	
	EditText edtOther;
	
	Handler mHandler = new Handler();
	
	/**
	 * Stays null when the intent has no extras and becomes 0 when the extras lack the id; onCreate
	 * rejects both.
	 */
	Long lngPhotoId = null;
	
	public static final String EXTRA_PHOTOID = "EXTRA_PHOTOID";
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);       
	    
	    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // Logs an analytics event each time the screen is created.
	    FlurryAgent.logEvent("Report Image");
	    
	    dialog = createBuilder().create();	    
	    	    		
	    if(getIntent().getExtras() != null)
			lngPhotoId = getIntent().getExtras().getLong(EXTRA_PHOTOID, 0);
		
		buildLayout();
		
		// An invalid id shows the unknown-error message, and cancelling it closes the screen.
		if(lngPhotoId == null || lngPhotoId < 1)
		{
			final String strMessage = getResources().getString(R.string.error_unknown);
			showError("", strMessage, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					ReportActivity.this.finish();				
				}
			});
		}	    
	}
	
	private AlertDialog.Builder createBuilder() {
		return new AlertDialog.Builder(_self);
	}

	//hook ActionBar Home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bn = false;
		
		// The action bar home button closes the screen; other items go to the parent class.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			bn = true;
		}
		else
			bn = super.onOptionsItemSelected(item);	    
		
		return bn;
	}
	
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_report);
		
		if(actionBar != null)
		{
			// Shows a custom centered title view along with the home-as-up arrow.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
					    	
	    	View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);			
			
			((TextView) vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.report_title));
			
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			
			actionBar.show();
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);						
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		
		findViewById(R.id.btnNotMatch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each fixed reason sends its localized text as the reason, together with the user
				// id from rat.
				reportPhoto(lngPhotoId, rat.getUserId(), getResources().getString(R.string.report_not_match));
			}
		});
		
		findViewById(R.id.btnNotCap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportPhoto(lngPhotoId, rat.getUserId(), getResources().getString(R.string.report_not_cap));
			}
		});
		
		findViewById(R.id.btnPornography).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportPhoto(lngPhotoId, rat.getUserId(), getResources().getString(R.string.report_pornography));
			}
		});
		
		findViewById(R.id.btnOther).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom reason is entered on another screen, so the photo id is passed on and
				// this screen closes.
				Intent i = new Intent(_self, ReportOtherActivity.class);
				i.putExtra(EXTRA_PHOTOID, lngPhotoId);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Left empty because nothing is loaded up front.
	 */
	@Override
	protected void initData() {
				
	}

	@Override
	protected void checkCompleted() {
		
	}
	
	private void reportPhoto(Long lngPhotoId, String strBy, String strReason)
	{			
		ReportPhotoKeyBean key = new ReportPhotoKeyBean(lngPhotoId, strBy, strReason);
		
		showLoading(getResources().getString(R.string.loading_win_title),getResources().getString(R.string.loading_msg_submit), null);
		
		rat.getReportPhotoTaker().getData(key, new BasicCallBack<ReportPhotoResponse>() {
			@Override
			public void recivedData(final ReportPhotoResponse response) {
				_Handler.post(new Runnable() {					
					@Override
					public void run() {
						AlertDialog.Builder adb = new AlertDialog.Builder(_self);
						
						// An "OK" status means success; otherwise a non-empty reason from the
						// server is shown as is, and a null reply or one with no reason falls back
						// to the generic failure text.
						if(response != null && response.getReturnStatus() != null && response.getReturnStatus().equals("OK"))
							adb.setMessage(getString(R.string.success_report));
						
						else if(response != null && !TextUtils.isEmpty(response.getReason()))
							adb.setMessage(response.getReason());							
						else
							adb.setMessage(getString(R.string.fail_report));
						
						// The dialog cannot be cancelled, so the confirm button, which closes the
						// screen, is the only way out.
						adb.setCancelable(false);
						adb.setNegativeButton(getResources().getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ReportActivity.this.finish();							
							}
						});
						
						// The loading indicator is dismissed before the result dialog is shown.
						dismissLoading();
						adb.show();
					}
				});				
			}
			
			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "report photo fail", ex);
				
				// Maps the exception type to a message in the same order as the ranking screen,
				// defaulting to error_unknown.
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof UnknownHostException)
					strMessage = getResources().getString(R.string.error_no_network);
				else if(ex instanceof SocketException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof HttpHostConnectException)
					strMessage = getResources().getString(R.string.error_server_maintain);
					
				dismissLoading();
				// Cancelling the error dialog also ends the activity, so a failed report is not
				// retried from here.
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						ReportActivity.this.finish();
					}
				});
			}
		});		
	}
}
