/*
 * Lets the user back up their favourite photo id lists to a server in exchange for a key, or enter
 * a key to restore both lists from the server. onCreate reads any stored key, buildLayout shows
 * it, and checkCompleted builds the two result callbacks and wires the two buttons to them.
 * getCode and putCode run the HTTP request on a new thread, parse the JSON reply with Gson and
 * hand it to a callback. The callbacks post UI work to _Handler. The favourite lists and the key
 * live in rat, and the code panel llCode/txtCode is the only view state shared across calls.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.BackupResponse;
import com.garnedex.whatscap2.bean.FavIdListBean;
import com.garnedex.whatscap2.bean.RestoreResponse;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationActivity extends _AbstractMenuActivity {
	LayoutInflater inflater;
	View btnGetCode,btnPutCode,llCode;
	TextView txtCode;
	/**
	 * Key read from rat at creation; when non-null, buildLayout shows it in the code panel
	 * straight away.
	 */
	String strRestoreKey;
	BasicCallBack<BackupResponse> backupCallBack ;
	BasicCallBack<RestoreResponse> restoreCallBack ;
	/**
	 * Hides the soft keyboard for the given window; used before dismissing the key prompt so the
	 * keyboard does not stay up over the activity.
	 */
	private static void closeKeyboard(Context c, IBinder windowToken) {
		InputMethodManager mgr = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Migration");
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must be read before buildLayout, which uses it to decide whether to reveal the code
		// panel.
		strRestoreKey = rat.getRestoreKey();
		buildLayout();
		// Must run after buildLayout, because it sets click listeners on btnGetCode and
		// btnPutCode, which are only looked up there.
		checkCompleted();
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home/up item closes the activity; any other item goes to the superclass, whose
    	// answer is returned.
    	boolean bln = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            default:
            	bln = super.onOptionsItemSelected(item);
        }
        return bln;
    }
    @Override
    protected void buildLayout() {
		setContentView(R.layout.activity_migration);
		// actionBar is inherited; when it is null the custom title is skipped but the views below
		// are still bound.
		if (actionBar!=null) {
			actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			// set advanced title
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center,
					null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			TextView txt = (TextView) vwCustom.findViewById(R.id.txtTitle);
			txt.setText(getResources().getString(R.string.migration));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		btnGetCode = findViewById(R.id.btnGetCode);
		llCode = findViewById(R.id.llCode);
		btnPutCode = findViewById(R.id.btnPutCode);
		txtCode = (TextView)findViewById(R.id.txtCode);
		// Without a stored key, llCode keeps whatever visibility the layout gives it until a
		// backup succeeds.
		if (strRestoreKey!=null) {
			txtCode.setText(strRestoreKey);
			llCode.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void initData() {
	}
	@Override
	protected void checkCompleted() {
		// Called from getCode's worker thread, so every view change inside is posted to _Handler.
		backupCallBack = new BasicCallBack<BackupResponse>() {
			@Override
			public void recivedData(final BackupResponse response) {
				if (response!=null) {
					// Only the exact status "OK" counts as success; any other status, including
					// null, shows the server's reason instead.
					if ("OK".equals(response.getReturnStatus())) {
						// success
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								// The key is saved to rat before the dialog is confirmed, so it
								// persists even if the dialog is closed another way; the panel
								// itself updates only on the confirm button.
								rat.setRestoreKey(response.backupKey);
								// confirm popup to show the code
								AlertDialog.Builder ab = new AlertDialog.Builder(_self);
								ab.setMessage(R.string.success_getrestore);
								
								
								ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String code =response.backupKey;
										txtCode.setText(code);
										llCode.setVisibility(View.VISIBLE);
									}
								});
								ab.create().show();
							}});
						
					}
					else {
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								// A failed backup hides the panel and clears its text, even if an
								// earlier key was showing; INVISIBLE keeps its layout space.
								llCode.setVisibility(View.INVISIBLE);
								txtCode.setText("");
								showError("",response.getReason(),  new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										arg0.dismiss();
									}
								});
							}
						});
					}
				}
				else {
					// A null response (Gson yields null for an empty body) only removes the
					// spinner, with no message.
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
						}});
					
				}
			}
			@Override
			public void onFail(Exception ex) {
				dismissLoading();
				if (_AbstractResourceTaker.ISDEBUG) {
					android.util.Log.d(getClass().getName(),"backup call fail", ex );
				}
				// The first matching instanceof test picks the message; any exception that matches
				// none keeps the unknown-error text.
				String strMessage = getResources().getString(R.string.error_unknown_loading);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				}
				else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				}
				else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				showError("", strMessage,  new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
					}
				});
			}};
			// The whole result is handled inside one post to _Handler, because it shows dialogs
			// and is called from putCode's worker thread.
			restoreCallBack = new BasicCallBack<RestoreResponse>() {
				@Override
				public void recivedData(final RestoreResponse response) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							if (response!=null) {
								dismissLoading();
								if ("OK".equals(response.getReturnStatus())) {
									// success
									String data = response.data;
									String recaptionData = response.recaptionData;
									// Adds braces when missing so Gson reads an object, e.g.
									// "\"id\":[3,7]" becomes "{\"id\":[3,7]}"; null or empty
									// strings are left as they are.
									if (!TextUtils.isEmpty(data)) {
										if (!data.startsWith("{")) {
											data = "{"+data;
										}
										if (!data.endsWith("}")) {
											data = data+"}";
										}
									}
									if (!TextUtils.isEmpty(recaptionData)) {
										if (!recaptionData.startsWith("{")) {
											recaptionData = "{"+recaptionData;
										}
										if (!recaptionData.endsWith("}")) {
											recaptionData = recaptionData+"}";
										}
									}
									// Gson returns null for null or empty input, and the check
									// below catches that.
									FavIdListBean favIdListBean = new FavIdListBean();
									favIdListBean = new Gson().fromJson(data, new TypeToken<FavIdListBean>() {
									}.getType());
									FavIdListBean recaptionFavIdListBean = new FavIdListBean();
									recaptionFavIdListBean = new Gson().fromJson(recaptionData, new TypeToken<FavIdListBean>() {
									}.getType());
									if (_AbstractResourceTaker.ISDEBUG) {
										android.util.Log.d(getClass().getName(),"get fav id list to restore: "+( (favIdListBean!=null && favIdListBean.id!=null) ? favIdListBean.id : ( (favIdListBean==null)?"favIdListBean==null":"favIdListBean.id==null")));
									}
									// Both lists must parse with a non-null id before either is
									// saved, so a restore is all or nothing: valid data with empty
									// recaptionData writes nothing and shows fail_restore.
									if (favIdListBean!=null && favIdListBean.id!=null && recaptionFavIdListBean!=null && recaptionFavIdListBean.id!=null) {
										// save the data into rat
										rat.saveFavPhotoId(favIdListBean.id);
										rat.saveFavPhotoId("recaptionfavphotos",recaptionFavIdListBean.id);
										showError("",getResources().getString(R.string.success_restore),  new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface arg0) {
												arg0.dismiss();
											}
										});
									}
									else {
										showError("",getResources().getString(R.string.fail_restore),  new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface arg0) {
												arg0.dismiss();
											}
										});
									}
								}
								else {
									showError("",response.getReason(),  new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface arg0) {
											arg0.dismiss();
										}
									});
								}
							}
							else {
								// A null response, such as an empty body, is reported as a failed
								// restore.
								showError("",getResources().getString(R.string.fail_restore),  new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										arg0.dismiss();
									}
								});
							}
						}});
				}
				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {
						android.util.Log.d(getClass().getName(),"retore call fail", ex );
					}
					// Same exception-to-message mapping as the backup callback; here the spinner
					// is removed after the error is shown.
					String strMessage = getResources().getString(R.string.error_unknown_loading);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					}
					else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					}
					else if (ex instanceof SocketException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					}
					else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
					}
					showError("", strMessage,  new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
						}
					});
					dismissLoading();
				}};
			// The spinner is shown before the request starts, and each callback branch is what
			// removes it.
			btnGetCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoading(R.string.loading, R.string.loading_msg_submit, null);
					getCode(backupCallBack);
				}
			});
			btnPutCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the key prompt from a custom layout holding the edKey field.
					View promptsView = inflater.inflate(R.layout.layout_inputrestorekey, null);
					AlertDialog.Builder ab = new AlertDialog.Builder(_self);
					ab.setView(promptsView);
					final EditText edKey = (EditText)promptsView.findViewById(R.id.edKey);
					ab.setTitle(getResources().getString(R.string.migration_plsinputkey));
					// Left empty because the real handler is installed in onShow; a click through
					// this listener would make the dialog close itself even on empty input.
					ab.setPositiveButton(getResources().getString(R.string.btnConfirm),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {  }});
					ab.setNegativeButton(getResources().getString(R.string.btnCancel),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeKeyboard(_self,edKey.getWindowToken());
							dialog.dismiss();
						}});
					final AlertDialog alertdialog = ab.create();
					// replace the positive button handler so the dialog stays open on empty input
					alertdialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							// getButton only has a button once the dialog is showing, which is why
							// the handler is swapped in onShow.
							Button button = (alertdialog).getButton(AlertDialog.BUTTON_POSITIVE);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String key = edKey.getText().toString();
									// On an empty key an error is shown over the prompt, which
									// stays open for another attempt.
									if (TextUtils.isEmpty(key)) {
										showError("", getResources().getString(R.string.migration_plsinputkey),  new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface arg0) {
												arg0.dismiss();
											}
										});
									}
									else {
										// The keyboard is hidden using edKey's window token before
										// dismissing, since that token belongs to the dialog's
										// window.
										closeKeyboard(_self,edKey.getWindowToken());
										alertdialog.dismiss();
										showLoading(R.string.loading, R.string.loading_msg_submit, null);
										// call API
										putCode(key,restoreCallBack);
									}
								}});
						}
					});
					alertdialog.show();
				}
			});
	}
	/**
	 * Serialises each favourite list as {"id":[...]}, e.g. ids 12 and 40 give {"id":[12,40]} and
	 * an empty list gives {"id":[]}; both are sent as multipart post fields, with device,
	 * platform, language and country as query parameters. The callback runs on the worker thread,
	 * while an exception thrown before the thread starts reaches onFail on the calling thread.
	 */
	private void getCode(BasicCallBack<BackupResponse> callBack) {
		try {
			List<Long> ltFavId = rat.getFavPhotoId();
			JSONObject jObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			for (Long id:ltFavId) {
				jArray.put(id);
			}
			jObject.put("id", jArray);
			String jsonData = jObject.toString();
			
			ltFavId = rat.getFavPhotoId("recaptionfavphotos");
			jObject = new JSONObject();
			jArray = new JSONArray();
			for (Long id:ltFavId) {
				jArray.put(id);
			}
			jObject.put("id", jArray);
			String jsonRecaptionData = jObject.toString();

			Map<String, String> mpPostParameter=new HashMap<String, String>();
			Map<String, String> mpQueryParameter = new HashMap<String, String>();
			mpQueryParameter.put("UDID", rat.getDeviceId());
			mpQueryParameter.put("dt", "android");
			mpQueryParameter.put("lang", rat.getCurrentLang());
			mpQueryParameter.put("country", rat.getUserCountry());
			mpPostParameter.put("data", jsonData);
			mpPostParameter.put("recaptionData", jsonRecaptionData);
			new Thread() {
				public void run() {
					try {
						// Blocking multipart POST bounded by ResourceTaker.HTTP_TIMEOUT; any
						// exception here, including a parse error below, goes to onFail.
						String strResult = NetUtil.getMultipartPostResult("http://api.example/java/WhatsCAP/apis/migration/backup.json",  mpQueryParameter,mpPostParameter, ResourceTaker.HTTP_TIMEOUT, null, null,null);
						if (_AbstractResourceTaker.ISDEBUG)android.util.Log.d(getClass().getName(), "backup: result: "+strResult);
						BackupResponse result = new BackupResponse();
						// Gson gives null for an empty body, which reaches recivedData as a null
						// response.
						result = new  Gson().fromJson(strResult, new TypeToken<BackupResponse>() {}.getType());
						callBack.recivedData(result);
					} catch (Exception e) {
						callBack.onFail(e);
					}
				};
			}.start();
		} catch (Exception e) {
			callBack.onFail(e);
		}
	}
	/**
	 * Sends the key as a GET query parameter followed by rat's common parameters, then passes the
	 * parsed reply or any exception to the callback from a worker thread.
	 */
	private void putCode(String key,BasicCallBack<RestoreResponse> callBack) {
		try {
			List<Long> ltFavId = rat.getFavPhotoId();
			JSONObject jObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			for (Long id:ltFavId) {
				jArray.put(id);
			}
			jObject.put("id", jArray);
			jObject.toString();
			String strUrl= "http://api.example/java/WhatsCAP/apis/migration/restore.json";
			// URLEncoder uses form encoding, so a key "ab c" is sent as "ab+c".
			strUrl+="?backupkey="+URLEncoder.encode(key, "UTF-8")+"&"+rat.getCommonParameter();
			final String strUrl1 = strUrl;
			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getResult(strUrl1, ResourceTaker.HTTP_TIMEOUT);
						if (_AbstractResourceTaker.ISDEBUG)android.util.Log.d(getClass().getName(), "retore: result: "+strResult);
						RestoreResponse result = new RestoreResponse();
						result = new  Gson().fromJson(strResult, new TypeToken<RestoreResponse>() {}.getType());
						callBack.recivedData(result);
					} catch (Exception e) {
						callBack.onFail(e);
					}
				};
			}.start();
		} catch (Exception e) {
			callBack.onFail(e);
		}
	}
}
