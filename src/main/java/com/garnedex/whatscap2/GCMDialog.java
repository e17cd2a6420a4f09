/*
 * Shows a push message in a dialog-style activity. onCreate reads the title, text, action and
 * value extras from the launching intent, uses the app name when no title is given, and then
 * builds the layout. OK cancels the matching system notification. It then opens MainActivity with
 * the action type and id, or the default activity, and closes. Cancel only cancels the
 * notification and closes. The static helpers at the end trim strings and parse delimited
 * key=value text into a map.
 */
package com.garnedex.whatscap2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Class of Google Cloud Messaging Notification Dialog
 */
public class GCMDialog extends Activity{
	
	/**
	 * These are the extra keys onCreate reads. A sender must put its values under these exact
	 * names.
	 */
	public static final String  EXTRA_NOTIFI = "NOTFID";
	public static final String  EXTRA_TITLE = "TITLE";
	public static final String  EXTRA_ACTIONVALUE = "ACTIONVALUE";
	public static final String  EXTRA_ACTIONTARGET = "ACTIONTARGET"; 
	public static final String  EXTRA_ACTIONNAME = "ACTIONNAME";
	public static final String  EXTRA_DESCRIPTION = "DESCRIPTION";
	public static final String  EXTRA_ACTION = "ACTION";
	
	public static final String ACTION_OPENWEB = "OPENWEB";
	public static final String ACTION_OPENAPPLICATION = "OPENAPP";
	public static final String ACTION_VIDEO = "OPENVIDEO";
	
	/**
	 * OK opens this activity when the action is empty or OPENAPP.
	 */
	public static final Class DEFAULT_ACTIVITY = MainActivity.class;
	
	/**
	 * The value -1 means no notification id arrived, so discardNotification cancels nothing.
	 */
	private int intNotfId = -1;
	private String strTitle = null;
	private String strDescription = "";
	/**
	 * Defaults to OPENAPP, so a message without an action extra opens DEFAULT_ACTIVITY.
	 */
	private String strAction = ACTION_OPENAPPLICATION;
	private String strActionValue = null;
	private String strActionTarget = null;
	private String strActionName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns -1 when the key is absent, which keeps the no-notification marker.
			intNotfId = extras.getInt(EXTRA_NOTIFI, -1);
			// A field is overwritten only when its extra is non-null, so the field initialisers
			// act as defaults.
			if (extras.getString(EXTRA_TITLE) != null) {
				strTitle = extras.getString(EXTRA_TITLE);
			}
			if (extras.getString(EXTRA_DESCRIPTION) != null) {
				strDescription = extras.getString(EXTRA_DESCRIPTION);
			}
			if (extras.getString(EXTRA_ACTION) != null) {
				strAction = extras.getString(EXTRA_ACTION);
			}
			if (extras.getString(EXTRA_ACTIONTARGET) != null) {
				strActionTarget = extras.getString(EXTRA_ACTIONTARGET);
			}
			if (extras.getString(EXTRA_ACTIONVALUE) != null) {
				strActionValue = extras.getString(EXTRA_ACTIONVALUE);
			}
			if (extras.getString(EXTRA_ACTIONNAME) != null) {
				strActionName = extras.getString(EXTRA_ACTIONNAME);
			}
		}
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "strTitle: " + strTitle);
			Log.d(this.getClass().getName(), "strDescription: " + strDescription);
			Log.d(this.getClass().getName(), "strAction: " + strAction);
			Log.d(this.getClass().getName(), "strActionTarget: " + strActionTarget);
			Log.d(this.getClass().getName(), "strActionValue: " + strActionValue);
			Log.d(this.getClass().getName(), "strActionName: " + strActionName);
		}
		// The title fallback runs after the debug log, so the log shows null when no title came
		// in.
		if (strTitle == null) {
			strTitle = this.getResources().getString(R.string.app_name);
		}
		buildLayout();
	}

	private void buildLayout() {
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.c2dm_dialog);
		setTitle(strTitle);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		if (txtTitle != null) {
			txtTitle.setText(strTitle);
		}
		else {
			txtTitle.setText("");
			txtTitle.setVisibility(View.GONE);
		}
		// The in-layout title is hidden in every case, so the title shows only through setTitle on
		// the window.
		txtTitle.setVisibility(View.GONE);
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		if (strDescription != null) {
			txtMessage.setText(strDescription);
		}
		else {
			txtMessage.setText("");
		}
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		// Without an action name, the button keeps the label set in the layout.
		if (strActionName != null) {
			btnOk.setText(strActionName);
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The notification is cancelled first, so it goes away whichever path follows.
				discardNotification();
				Intent ginten = null;
				// An action that is null, empty or "OPENAPP" goes to the else branch and opens
				// DEFAULT_ACTIVITY.
				if (!TextUtils.isEmpty(strAction) && !ACTION_OPENAPPLICATION.equals(strAction)) {
					// All four URLScheme2TargetUtil types open MainActivity, which receives the
					// type and id as extras.
					if (URLScheme2TargetUtil.TYPE_CAT.equals(strAction) ||
							URLScheme2TargetUtil.TYPE_TAG.equals(strAction) ||
							URLScheme2TargetUtil.TYPE_EXTRAFEATURE.equals(strAction) ||
							URLScheme2TargetUtil.TYPE_EXTRAFEATURE2.equals(strAction)) {
						
						// open another activity
						ginten = new Intent(GCMDialog.this, MainActivity.class);
						// When the value is empty, MainActivity opens without EXTRA_TYPE or
						// EXTRA_ID.
						if (!TextUtils.isEmpty(strActionValue)) {
							ginten.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.fixExtraFeature2(strAction));
							ginten.putExtra("EXTRA_ID", strActionValue);
						}
					}
					else if (URLScheme2TargetUtil.TYPE_USERPROFILE.equals(strAction)) {
						
					}
					
				}
				else {
					// open default activity
					ginten = new Intent(GCMDialog.this, DEFAULT_ACTIVITY);
				}
				// ginten stays null for any non-empty action other than OPENAPP outside the four
				// types, and in that case the dialog just closes.
				if (ginten != null) {
					// EXTRA_FROM tells the target that it was opened from a push. If that activity
					// is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities above
					// it instead of stacking a new copy.
					ginten.putExtra("EXTRA_FROM", "push");
					ginten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ginten);
				}
				// The dialog closes on every OK press, whether or not an activity was started.
				GCMDialog.this.finish();
			}
		});
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discardNotification();
				GCMDialog.this.finish();
			}
		});
	}
	
	/**
	 * Cancels the system notification using the id the service put in the intent. A negative id
	 * means there is none to cancel.
	 */
	private void discardNotification() {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "to cancel notiId: " + intNotfId);
		if (intNotfId >= 0) {
			NotificationManager mNM = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancel(intNotfId);
		}
	}
	
    /**
     * Returns the trimmed input, or null when it is empty after trimming. A null input throws
     * inside the try, so it also gives null. Example: " on " gives "on" and "   " gives null.
     */
    public static String stringRepure(String inpStr) {
    	String result = null;
		try {
			String s = stringClean(inpStr);
			if (!s.equals("") || s.equalsIgnoreCase("null")) {
				result = s;
			}
		}
		catch (Exception e) {}
    	return result;
    }

    /**
     * Returns the trimmed input, or "" for empty input. result is set to "" before the test, so a
     * null input, which throws, also gives "".
     */
    public static String stringRefill(String inpStr) {
    	String result = null;
		try {
			result = "";
			if (!inpStr.equals("") || inpStr.equalsIgnoreCase("null")) {
				result = stringClean(inpStr);
			}
		}
		catch (Exception e) {}
    	return result;
    }
    
    public static String stringClean(String inpStr) {
    	return inpStr.trim();
    }
    
    /**
     * Splits text into entries on breakDelim, then splits each entry on equalDelim. Both
     * delimiters are regular expressions for String.split, and null delimiters default to ";" and
     * "=". Null or empty text gives an empty map. Example: "act=cat; id=a=b; x" gives act→cat,
     * id→a=b and default2→" x". An entry like "k=" splits into one part, because split drops
     * trailing empty strings.
     */
    public static Map text2Map(String text, String equalDelim, String breakDelim) {
    	Map result = null;
    	if (text == null) {
    		result = new HashMap();
    	}
    	else if (text.equals("")) {
    		result = new HashMap();
    	}
    	else {
    		if (breakDelim == null) {
    			breakDelim = ";";
    		}
    		if (equalDelim == null) {
    			equalDelim = "=";
    		}
    		result = new HashMap();
    		String[] arrayText = text.split(breakDelim);
    		for (int i = 0; i < arrayText.length; i++) {
    			String[] field = arrayText[i].split(equalDelim);
    			if (field.length == 2) {
    				String key = stringRefill(field[0]);
    				String value = stringRefill(field[1]);
    				result.put(key, value);
    			}
    			else if (field.length > 2) {
    				String key = stringRefill(field[0]);
    				String value = field[1];
    				for (int j = 2; j < field.length; j++) {
    					value += equalDelim + field[j];
    				}
    				value = stringRefill(value);
    				result.put(key, value);
    			}
    			else {
    				// Entries with no delimiter are kept raw and untrimmed, under "default" plus
    				// their index.
    				result.put("default" + i, arrayText[i]);
    			}
    		}
    	}
    	return result;
    }
    
}
