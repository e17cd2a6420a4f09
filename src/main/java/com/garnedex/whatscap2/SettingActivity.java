/*
 * Settings screen that builds its buttons in buildLayout, then loads server settings in initData
 * and applies them in checkCompleted: share text, update check, and whether the social login
 * buttons stay visible. Login has two parts: the app's own publisher account, kept as a user token
 * in rat, and a Facebook-backed social connection handled through the Facebook Session, SocialUtil
 * and the results of FBLoginActivity, LoginActivity and LinkSCLoginActivity. The Facebook path
 * runs from loginFB2 to opening a session, requesting publish permissions or calling
 * socialConnect, then handleLinkageStatusResponse, with NewPermissionsCallBack resuming
 * socialConnect once publish permissions arrive. The active Session and the requestedFBPermission
 * flag are shared across these steps and reset together in logout. Network callbacks post their
 * view changes through _Handler.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.ShareUtil;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class SettingActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin
{
	Button btnAppVersionCheck;
	Button btnFBLogin;
	Button btnFBSync;
	Button btnLogin;
	Button btnLogout;
	Button btnGoToMyProfile;
	Button btnGoToFansPage;
	Button btnGoToRankTable;
	Button btnDebug;
	LayoutInflater inflater;
	/**
	 * Last server setting, or null after a failed load; written by the initData callback and read
	 * by checkCompleted.
	 */
	SettingResponse settingResponse;
	/**
	 * Version labels from arrVersion, indexed 0 for HK, 1 for TW and 2 for US.
	 */
	String[] strVersionArray;
	Button btnVersion;
	Button btnGoToMigrationPage;
	Button btnFBUserName;
	View vwFilterModeOnOff;
	TextView btnOn;
	TextView btnOff;
	SocialUtil socialUtil;
	/**
	 * Receives the lifecycle, result and save-state calls forwarded from this activity, so it must
	 * be built first in onCreate.
	 */
	UiLifecycleHelper uiHelper;
	boolean[] isCalling = { false };
	boolean[] isCalled = { false };
	boolean requestingFBPermission = false;
	/**
	 * Set once the open session holds every publish permission; onActivityResult and
	 * NewPermissionsCallBack check it so the permission request and socialConnect run only once,
	 * and logout clears it.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	/**
	 * Used by uiHelper and by the session opens in loginFB2; it is built with the empty
	 * constructor, so it reports state changes with no photo and no callback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onActivityResult : requestCode : " + requestCode + "/resultCode: " + resultCode);
		// Email login returned: the button set is recomputed from rat.isUserLogined() whatever the
		// result code, since the user may have logged in or backed out.
		if (requestCode == Consts.REQUESTCODE_LOGIN)
		{
			if (rat.isUserLogined())
			{
				btnLogin.setVisibility(View.GONE);
				btnLogout.setVisibility(View.VISIBLE);
				btnGoToMyProfile.setVisibility(View.VISIBLE);
			}
			else
			{
				btnLogin.setVisibility(View.VISIBLE);
				btnLogout.setVisibility(View.GONE);
				btnGoToMyProfile.setVisibility(View.GONE);
			}
			updateSocialConnectLayout();
		}
		// Facebook authorize activity request code
		else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			// The authorize result goes straight to the active session, and this request code is
			// excluded from uiHelper below so it is not passed on a second time.
			if (Session.getActiveSession() != null) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			// When neither flag is set, a session that already has every publish permission is
			// marked done; otherwise publish permissions are requested with no photo or callback,
			// so NewPermissionsCallBack falls back to its own default callback.
			if (!requestingFBPermission && !requestedFBPermission)
			{
				if (canPublish()) requestedFBPermission = true;
				else requestNewPermissions(null, null);
			}
		}
		else if (requestCode == Consts.REQUESTCODE_SOCIALCONNENT_LOGIN)
		{
			// FBLoginActivity or LinkSCLoginActivity returned; only the social button texts need
			// refreshing.
			updateSocialConnectLayout();
		}

		// Every other request code, including the login and social ones above, is also handed to
		// uiHelper.
		if (requestCode != Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Session session = Session.getActiveSession();
		// An opened or closed session has its state replayed into onSessionStateChange on each
		// resume, with no photo or callback; a session in any other state is skipped.
		if (session != null && (session.isOpened() || session.isClosed())) onSessionStateChange(session, session.getState(), null, null, null);

		uiHelper.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/* facebook add */
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		// uiHelper must exist before the lifecycle, result and save-state methods run, since each
		// of them forwards to it.
		uiHelper.onCreate(savedInstanceState);

		// socialUtil and inflater are set before buildLayout, which inflates the custom action bar
		// view and calls updateSocialConnectLayout, which reads socialUtil.
		socialUtil = SocialUtil.getInstance(_self, rat);

		FlurryAgent.logEvent("Setting");

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		buildLayout();
		// initData runs after buildLayout because its completion step, checkCompleted, writes to
		// the buttons found there.
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The action bar home arrow just finishes this activity; every other item goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.activity_setting2);

		// When actionBar is set, the title is replaced by a centred custom view showing the
		// setting string, with the home-as-up arrow enabled.
		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			((TextView) vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.setting));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		
		
		btnAppVersionCheck = (Button) findViewById(R.id.btnAppVersionCheck);
		btnDebug = (Button) findViewById(R.id.btnDebug);
		// The debug click listener is attached only when ISDEBUG is set; the button is set GONE in
		// either case.
		if (_AbstractResourceTaker.ISDEBUG)
		{
			btnDebug.setOnClickListener(new FavIdSyncListener(this));
		}
		btnDebug.setVisibility(View.GONE);

		findViewById(R.id.btnGoToUploadImage).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Image upload needs a logged-in publisher account; otherwise a dialog asks the
				// user to log in first, and its confirm button only closes it.
				if (rat.isUserLogined())
				{
					Intent intent = new Intent(_self, SubmitImageActivity2.class);
					startActivity(intent);
				}
				else
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(_self);
					ab.setMessage(R.string.login_first);
					ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					ab.create().show();
				}
			}
		});

		//FB
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnGoToMyProfile = (Button) findViewById(R.id.btnGoToMyProfile);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnGoToFansPage = (Button) findViewById(R.id.btnGoToFansPage);
		btnGoToRankTable = (Button) findViewById(R.id.btnGoToRankTable);

		btnFBLogin = (Button) findViewById(R.id.btnFBLogin);
		btnFBUserName = (Button) findViewById(R.id.btnFBUserName);
		btnFBSync = (Button) findViewById(R.id.btnFBSync);

		btnFBLogin.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				loginFB();
			}
		});

		btnFBSync.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens FBLoginActivity in sync mode; the result comes back under
				// REQUESTCODE_SOCIALCONNENT_LOGIN and refreshes the social button texts.
				Intent intent = new Intent(_self, FBLoginActivity.class);
				intent.putExtra("EXTRA_TYPE", "TYPE_SYNC");
				startActivityForResult(intent, Consts.REQUESTCODE_SOCIALCONNENT_LOGIN);
			}
		});

		// publisher fb login or publisher login
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(_self);
				CharSequence[] displayNameList = {"Log In with Facebook", getResources().getString(R.string.login_w_email) };
				// Choice 0 starts the Facebook login flow in loginFB2, choice 1 opens the email
				// LoginActivity; other indexes are ignored.
				ab.setSingleChoiceItems(displayNameList, 0, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = null;
						switch (which)
						{
						case 0: // login by fb
							loginFB2();
							dialog.dismiss();
							break;
						case 1: // email login
							intent = new Intent(_self, LoginActivity.class);
							startActivityForResult(intent, Consts.REQUESTCODE_LOGIN);
							dialog.dismiss();
							break;

						default:
							break;
						}
					}
				});
				ab.setCancelable(false);
				ab.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				// Starts the email login screen; the result returns under REQUESTCODE_LOGIN, where
				// onActivityResult swaps the login, logout and profile buttons.
				Intent intent = new Intent(_self, LoginActivity.class);
				startActivityForResult(intent, Consts.REQUESTCODE_LOGIN);
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// logoutAll ends both the social and the publisher login before the event is
				// logged.
				logoutAll();
				FlurryAgent.logEvent("Logout");
			}
		});

		btnGoToMyProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_self, UserProfileActivity.class);
				// The profile screen receives the stored user id through EXTRA_USERID.
				intent.putExtra("EXTRA_USERID", rat.getUserId());
				startActivity(intent);
			}
		});
		// Same visibility rule as onActivityResult: a logged-in user sees logout and profile, and
		// everyone else sees only login.
		if (rat.isUserLogined())
		{
			btnLogin.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);
			btnGoToMyProfile.setVisibility(View.VISIBLE);
		}
		else
		{
			btnLogin.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.GONE);
			btnGoToMyProfile.setVisibility(View.GONE);
		}

		btnGoToFansPage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ShareUtil.isPackageExist(_self, "com.facebook.katana"))
				{
					String uri = "fb://profile/123456789012345"; 
					
					Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{//facebook app can't open
						String uriMobile = "http://www.facebook.com/123456789012345";
						Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uriMobile));
						startActivity(i);
					}
				}
				else
				{//have no fb app
					String uriMobile = "http://www.facebook.com/123456789012345";
					Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uriMobile));
					startActivity(i);
				}
			}
		});

		btnGoToRankTable.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_self, RankTableActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.btnGoToTNC).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_self, TNCActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.vwFilterMode).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(_self);
				ab.setMessage(R.string.filtermode_msg);
				ab.setCancelable(true);
				ab.create().show();
			}
		});

		vwFilterModeOnOff = findViewById(R.id.vwFilterModeOnOff);
		btnOn = (TextView) findViewById(R.id.btnOn);
		btnOff = (TextView) findViewById(R.id.btnOff);

		btnOn.setSelected(false);

		// The switch shows the opposite of the stored flag, so a stored true draws the off state.
		// Example: getUserFilterOn() false gives toggleFilterToOn(true), the on background with
		// btnOn selected.
		toggleFilterToOn(!rat.getUserFilterOn());

		vwFilterModeOnOff.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFilter();
			}
		});
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "btnOn.isSelected() is enable: " + btnOn.isSelected());

		// Left empty here; checkCompleted replaces it with a listener that shares the wording
		// chosen from the server settings.
		findViewById(R.id.btnShareAppToFriend).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		findViewById(R.id.btnRating).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent("Action - Go to Rate");
				Uri marketUri = Uri.parse("market://details?id=com.garnedex.whatscap2");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				startActivity(marketIntent);
			}
		});

		findViewById(R.id.btnAdOrOption).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_self, ContactUsActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.btnGoToMigrationPage).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_self, MigrationActivity.class);
				startActivity(intent);
			}
		});

		// build the version selection dialog
		strVersionArray = getResources().getStringArray(R.array.arrVersion);
		btnVersion = (Button) findViewById(R.id.btnVersion);

		// set version info
		String currentVersion = getString(R.string.version_info);
		int index = 0;
		// The country code maps to an index into arrVersion: HK 0, TW 1, US 2, anything else 0.
		// Example: TW gives version_info followed by strVersionArray[1]. The array needs at least
		// three entries for the US case.
		if ("HK".equals(rat.getUserCountry()))
		{
			index = 0;
		}
		else if ("TW".equals(rat.getUserCountry()))
		{
			index = 1;
		}
		else if ("US".equals(rat.getUserCountry()))
		{
			index = 2;
		}
		currentVersion += strVersionArray[index];
		btnVersion.setText(currentVersion);

		// set version listener
		btnVersion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				// Same country-to-index rule as above, recomputed on each click so the dialog
				// marks the current choice.
				int index = 0;

				// set default index
				if ("HK".equals(rat.getUserCountry()))
				{
					index = 0;
				}
				else if ("TW".equals(rat.getUserCountry()))
				{
					index = 1;
				}
				else if ("US".equals(rat.getUserCountry()))
				{
					index = 2;
				}

				// show the dialog
				builder.setSingleChoiceItems(strVersionArray, index, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// set language and country
						switch (which)
						{
						// Choice 1 is TW with zh_TW, 2 is US with en_US, and any other index falls
						// back to HK with zh_HK.
						case 1:
							rat.setUserCountry("TW");
							rat.setCurrentLang("zh_TW");
							btnVersion.setText(getString(R.string.version_info) + strVersionArray[1]);
							break;
						case 2:
							rat.setUserCountry("US");
							rat.setCurrentLang("en_US");
							btnVersion.setText(getString(R.string.version_info) + strVersionArray[2]);
							break;
						default:
							rat.setUserCountry("HK");
							rat.setCurrentLang("zh_HK");
							btnVersion.setText(getString(R.string.version_info) + strVersionArray[0]);
							break;
						}

						// The chosen country and language are saved before MainActivity is
						// restarted.
						rat.saveCurrentLanguageAsDefault();

						// restart mainActivity
						Intent intent = new Intent(_self, MainActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and
						// clears the activities above it, and finish() closes this screen, so the
						// app returns to MainActivity after the switch.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

						dialog.dismiss();

					}
				});
				builder.setTitle(R.string.choose_version_titile);
				// Cancel has no listener, so it only closes the dialog and nothing is saved.
				builder.setNegativeButton(getResources().getText(R.string.btnCancel), null);
				builder.create().show();
			}
		});

		// build the social connect layout
		updateSocialConnectLayout();

		// inital AD Banner
		_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs later from _Handler's queue, after buildLayout has returned.
				initalADBanner();
			}
		});
	}

	private void initalADBanner()
	{
	}

	protected void toggleFilter()
	{
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "btnOn.isSelected() is enable: " + (!btnOn.isSelected()));
		// Stores the button's current selected state, then redraws from the inverted stored flag.
		// Example: btnOn selected (on shown) stores true and toggleFilterToOn(false) draws off;
		// pressing again stores false and draws on.
		rat.setUserFilterOn(btnOn.isSelected());
		toggleFilterToOn(!rat.getUserFilterOn());
	}

	protected void toggleFilterToOn(boolean isOn)
	{
		// isOn swaps the background, the white and black text colours of the two labels, and
		// btnOn's selected state, which toggleFilter reads as the current value.
		if (isOn)
		{
			vwFilterModeOnOff.setBackgroundResource(R.drawable.on_off_button_on);
			btnOn.setTextColor(getResources().getColor(R.color.white));
			btnOff.setTextColor(getResources().getColor(R.color.black));
			btnOn.setSelected(true);
		}
		else
		{
			vwFilterModeOnOff.setBackgroundResource(R.drawable.on_off_button_off);
			btnOn.setTextColor(getResources().getColor(R.color.black));
			btnOff.setTextColor(getResources().getColor(R.color.white));
			btnOn.setSelected(false);
		}
	}

	@Override
	protected void initData()
	{
		// The loading dialog stays up until checkCompleted dismisses it, and checkCompleted runs
		// on both the success and the failure path.
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		// get latest version
		rat.getSettingTaker().getData(new BasicCallBack<SettingResponse>()
		{
			@Override
			public void recivedData(SettingResponse response)
			{
				// Kept for checkCompleted and also saved through the ad utility.
				settingResponse = response;
				//save setting
				rat.getADUtil().saveSetting(response);
				SettingActivity.this.checkCompleted();
			}

			@Override
			public void onFail(Exception ex)
			{
				// A null response makes checkCompleted fall back to the default share text, report
				// the latest version and hide the social login buttons.
				settingResponse = null;
				SettingActivity.this.checkCompleted();
			}
		});
	}

	@Override
	protected void checkCompleted()
	{
		// Posted through _Handler so the view changes run on that handler's thread rather than the
		// callback's.
		_Handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				dismissLoading();
				String strTempMsg = getResources().getString(R.string.shareapptofriend_text);
				// The server's share wording is used only when it is non-empty; otherwise the
				// shareapptofriend_text resource is used. It is copied into a final local so the
				// listener can capture it.
				if (settingResponse != null && settingResponse.shareWording != null && !TextUtils.isEmpty(settingResponse.shareWording))
				{
					strTempMsg = settingResponse.shareWording;
				}
				final String shareWording = strTempMsg;
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "shareWording: " + shareWording);
				findViewById(R.id.btnShareAppToFriend).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FlurryAgent.logEvent("Action - Share to friends");
						new ShareUtil(_self);
						// A plain-text ACTION_SEND inside a chooser lets the user pick any app
						// that shares text.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareWording);
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareapptofriend)));
					}
				});

				// check whether need to update
				boolean bnHaveUpdate = false;
				// An update is offered only for an OK response whose code is greater than the
				// installed versionCode.
				if (settingResponse != null && settingResponse.getReturnStatus() != null && settingResponse.getReturnStatus().equals("OK"))
				{
					int intCurrentVersionCode = 0;
					try
					{
						// If this package's info cannot be found, the installed code stays 0, so
						// any positive server code counts as an update. Example: server code 12
						// against installed 10 shows the red update button.
						intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionCode;
					}
					catch (PackageManager.NameNotFoundException e)
					{
					}
					int currentVersionCode = intCurrentVersionCode;

					bnHaveUpdate = settingResponse.code > currentVersionCode;
				}
				if (bnHaveUpdate)
				{
					btnAppVersionCheck.setText(R.string.versioncheck);
					btnAppVersionCheck.setTextColor(getResources().getColor(R.color.red));
					// The server URL is captured here; a click opens it with ACTION_VIEW.
					final String strUpdateUrl = settingResponse.url;
					btnAppVersionCheck.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUpdateUrl));
							startActivity(intent);
						}
					});
					btnAppVersionCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow_green_large, 0);
				}
				else
				{
					btnAppVersionCheck.setText(R.string.islastversion);
					btnAppVersionCheck.setTextColor(getResources().getColor(R.color.setting_button_textcolor));
					// Removing the listener and the arrow icon leaves the button with no action
					// when there is no update.
					btnAppVersionCheck.setOnClickListener(null);
					btnAppVersionCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				//配置社交分享/登入功能
				if (settingResponse == null || !settingResponse.scShareLogin)
				{
					// Without a response, or with scShareLogin off, the Facebook login and user
					// name buttons are hidden; nothing here shows them again.
					btnFBLogin.setVisibility(View.GONE);
					btnFBUserName.setVisibility(View.GONE);
				}

				
			}
		});
	}

	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc)
	{
		// After loading is shown, a request starts only for the "fb" type: the Facebook profile is
		// fetched and passed with the session's access token to socialUtil.login, and each outcome
		// is posted through _Handler to dismiss loading before calling bc.
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		if ("fb".equals(type))
		{
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>()
			{
				@Override
				public void recivedData(final MyInfoBean infoBean)
				{
					if (infoBean != null)
					{
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB login to whatscap social connect");
						// Arguments in order: Facebook id, active session token, name, e-mail,
						// null, image URL, gender and the user's country.
						// Session.getActiveSession() must be non-null at this point.
						socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName,
								infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(),
								new BasicCallBack<LinkageStatusResponse>()
								{
									@Override
									public void recivedData(final LinkageStatusResponse response)
									{
										_Handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												dismissLoading();
												// bc receives the response only after loading is
												// dismissed, on _Handler.
												bc.recivedData(response);
											}
										});
									}

									@Override
									public void onFail(final Exception ex)
									{
										_Handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												dismissLoading();
												// bc.onFail runs before the error dialog; the
												// message is picked from the exception type, with
												// error_unknown when no listed type matches.
												bc.onFail(ex);
												String strMessage = getResources().getString(R.string.error_unknown);
												if (ex instanceof SocketTimeoutException)
												{
													strMessage = getResources().getString(R.string.error_network_timeout);
												}
												else if (ex instanceof UnknownHostException)
												{
													strMessage = getResources().getString(R.string.error_no_network);
												}
												else if (ex instanceof SocketException)
												{
													strMessage = getResources().getString(R.string.error_network_timeout);
												}
												else if (ex instanceof HttpHostConnectException)
												{
													strMessage = getResources().getString(R.string.error_server_maintain);
												}
												showError("", strMessage, new DialogInterface.OnCancelListener()
												{
													@Override
													public void onCancel(DialogInterface dialog)
													{
													}
												});
											}
										});
									}
								});
					}
					else
					{
						// A null profile is routed into this taker callback's onFail, so it gets
						// the same loading dismissal and error dialog as a network failure.
						onFail(new Exception("no fb my info"));
					}
				}

				@Override
				public void onFail(final Exception ex)
				{
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							dismissLoading();
							// Handled like a social login failure: loading is dismissed, bc is
							// told, then a dialog shows a message picked from the exception type.
							bc.onFail(ex);
							String strMessage = getResources().getString(R.string.error_unknown);
							if (ex instanceof SocketTimeoutException)
							{
								strMessage = getResources().getString(R.string.error_network_timeout);
							}
							else if (ex instanceof UnknownHostException)
							{
								strMessage = getResources().getString(R.string.error_no_network);
							}
							else if (ex instanceof SocketException)
							{
								strMessage = getResources().getString(R.string.error_network_timeout);
							}
							else if (ex instanceof HttpHostConnectException)
							{
								strMessage = getResources().getString(R.string.error_server_maintain);
							}
							showError("", strMessage, new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
								}
							});
						}
					});
				}
			});
		}
	}

	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc)
	{
		Session session = Session.getActiveSession();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),
				"FB requestNewPermissions: photoBean is " + ((photoBean == null) ? "null" : "not null") + " going to call? "
						+ (session != null && session.isOpened() && !session.isClosed()));

		// Publish permissions are requested only from an open session; otherwise nothing happens
		// and bc is never called.
		if (session != null && session.isOpened() && !session.isClosed())
		{
			try
			{
				// The request uses the publish permission set, EVERYONE as the default audience
				// and SocialUtil.REAUTH_ACTIVITY_CODE as the request code; NewPermissionsCallBack
				// keeps photoBean and bc until the result arrives.
				NewPermissionsCallBack newPermissionsCallBack = new NewPermissionsCallBack(photoBean, bc);
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self,
						ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE).setRequestCode(
						SocialUtil.REAUTH_ACTIVITY_CODE);
				newPermissionsRequest.setCallback(newPermissionsCallBack);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
			catch (UnsupportedOperationException e)
			{
				// The request can throw UnsupportedOperationException; it is logged here so the
				// exception does not leave this method.
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
			}
		}
	}

	@Override
	public void publishSCADPhoto(String type, AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc)
	{
		// SettingActivity not support.
	}

	@Override
	public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto,
			BasicCallBack<LinkageStatusResponse> bc)
	{
		// Called from SessionStatusCallback and onResume; it logs the new state and whether a
		// photo came with it.
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),
				"FB onSessionStateChange adPhoto : " + ((adPhoto == null) ? "null" : "not null"));
		if (session != null && session.isOpened())
		{
		}

	}

	@Override
	public boolean canPublish()
	{
		// False when no session is open; otherwise true only when every required publish
		// permission is granted.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			List<String> permissions = session.getPermissions();
			return checkPermissionGrant(permissions);
		}

		return false;
	}

	@Override
	public boolean checkPermissionGrant(List<String> permissions)
	{
		// Starts true and turns false at the first required permission missing from the list, so
		// an empty required list yields true. permissions must be non-null whenever the required
		// list has entries.
		boolean allowPermission = true;
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);
		for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST)
		{
			if (!permissions.contains(p))
			{
				allowPermission = false;
				break;
			}
		}
		return allowPermission;
	}

	private void loginFB2()
	{
		// Three cases: an open session that can publish goes straight to socialConnect; an open
		// session without publish rights requests them, and NewPermissionsCallBack then calls
		// socialConnect; with no open session one is opened, and it reports back through
		// statusCallback and onActivityResult.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed())
		{
			if (canPublish())
			{
				if (socialUtil.isLogin())
				{
				}
				socialConnect("fb", new BasicCallBack<LinkageStatusResponse>()
				{
					@Override
					public void recivedData(LinkageStatusResponse response)
					{
						// OK responses go to handleLinkageStatusResponse; any other status logs
						// out of the social session and shows the server's reason when it has one.
						if ("OK".equals(response.getReturnStatus()))
						{
							handleLinkageStatusResponse(response);
						}
						else
						{	
							logout();
							String strReason = response.getReason();
							if (!TextUtils.isEmpty(strReason))
							{
								showError("", strReason, new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
									}
								});
							}
						}
					}

					@Override
					public void onFail(Exception ex)
					{
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB SocialConnect fail", ex);
						// A failed connect also clears the Facebook session before the generic
						// login-failure message.
						logout();
						showError("", getResources().getString(R.string.error_login_fail), new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						});
					}
				});

			}
			else
			{
				requestNewPermissions(null, null);
			}
		}
		else
		{
			Session session = Session.getActiveSession();
			// A session that exists but is neither opened nor closed is opened for reading with
			// SSO only; in any other case openActiveSession creates a session and allows the login
			// UI.
			if (session != null && !session.isOpened() && !session.isClosed())
			{
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
				Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(
						ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE).setLoginBehavior(
						SessionLoginBehavior.SSO_ONLY);
				request.setCallback(statusCallback);
				session.openForRead(request);
			}
			else
			{
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openActiveSession with callback");
				Session.openActiveSession(_self, true, statusCallback);
			}
						
		}
	}
	
	private void handleLinkageStatusResponse(final LinkageStatusResponse response)
	{
		if ("OK".equals(response.getReturnStatus()))
		{
			// When publisherLinked is set, the response's connection id and user id become the
			// publisher token and id, then a success dialog is shown. Otherwise
			// LinkSCLoginActivity is started so the social account can be linked, and its result
			// refreshes the social buttons.
			if (response.publisherLinked)
			{
				_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						rat.setUserToken(response.connectionid);
						rat.setUserId(response.rpuserid);
						AlertDialog.Builder ab = new AlertDialog.Builder(_self);
						ab.setMessage(R.string.success_login);
						ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// RESULTCODE_LOGINSUCCESS becomes this activity's result only when
								// the user confirms the dialog.
								setResult(Consts.RESULTCODE_LOGINSUCCESS);
							}
						});
						ab.create().show();
					}
				});
				
			}
			else
			{
				Intent intent = new Intent(_self, LinkSCLoginActivity.class);
				startActivityForResult(intent, Consts.REQUESTCODE_SOCIALCONNENT_LOGIN);
			}
		}
		else
		{	
			logout();
			String strReason = response.getReason();
			if (!TextUtils.isEmpty(strReason))
			{
				showError("", strReason, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				});
			}
		}
	}
	
	private void loginFB()
	{
		// Whatever socialUtil.isLogin() returns, FBLoginActivity opens in TYPE_LOGIN mode under
		// the social request code, so the outcome lands in onActivityResult.
		if (socialUtil.isLogin())
		{
			Intent intent = new Intent(this, FBLoginActivity.class);
			intent.putExtra("EXTRA_TYPE", "TYPE_LOGIN");
			startActivityForResult(intent, Consts.REQUESTCODE_SOCIALCONNENT_LOGIN);
		}
		else
		{
			Intent intent = new Intent(this, FBLoginActivity.class);
			intent.putExtra("EXTRA_TYPE", "TYPE_LOGIN");
			startActivityForResult(intent, Consts.REQUESTCODE_SOCIALCONNENT_LOGIN);
		}
	}
	
	@Override
	public void logout()
	{
		// logout from Facebook social
		Session session = Session.getActiveSession();
		// Closing also clears the stored token information, and the active session is then set to
		// null, so Session.getActiveSession() returns null until a new session is opened.
		if (session != null && !session.isClosed()) session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		// The permission flags go back to false so a later login requests permissions and connects
		// again.
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;

		// logout from social util
		socialUtil.logout();
	}

	/**
	 * Forwards every session state change to onSessionStateChange with the photo and callback it
	 * was built with; the activity's statusCallback field uses the empty constructor, so both are
	 * null there.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;

		@SuppressWarnings("unused")
		private SessionStatusCallback()
		{
		}

		@SuppressWarnings("unused")
		private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc)
		{
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception, photoBean, bc);
		}
	}

	private class NewPermissionsCallBack implements Session.StatusCallback
	{
		/**
		 * Guards call so the work below runs at most once per instance, even if the session
		 * reports several state changes.
		 */
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;

		@SuppressWarnings("unused")
		private NewPermissionsCallBack()
		{
		}

		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc)
		{
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (!called)
			{
				called = true;
				if (session != null)
				{
					List<String> permissions = session.getPermissions();
					boolean allowPermission = checkPermissionGrant(permissions);
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
					// socialConnect runs only for an error-free open session with every publish
					// permission, and only while requestedFBPermission is still false; the flag is
					// then set so onActivityResult and later callbacks do not repeat it.
					if (exception == null && session != null && session.isOpened() && allowPermission && !requestedFBPermission)
					{
						requestedFBPermission = allowPermission;
						// With no caller callback, a default one logs out on a non-OK status or a
						// failure, then refreshes the social buttons through _Handler.
						if (bc == null)
						{
							bc = new BasicCallBack<LinkageStatusResponse>()
							{
								@Override
								public void recivedData(LinkageStatusResponse response)
								{
									if (!"OK".equals(response.getReturnStatus()))
									{
										logout();
									}
									_Handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											updateSocialConnectLayout();
										}
									});
								}

								@Override
								public void onFail(Exception ex)
								{
									if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB SocialConnect fail", ex);
									logout();
									_Handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											updateSocialConnectLayout();
										}
									});
								}
							};
						}
						// socialConnect shows loading and reports through bc, which is either the
						// caller's callback or the default above.
						socialConnect("fb", bc);
					}
				}
			}
		}
	}

	private void logoutPublisher()
	{
		// Clears only the publisher token and shows the logged-out button set; the social session
		// is left to logout().
		rat.setUserToken(null);
		btnGoToMyProfile.setVisibility(View.GONE);
		btnLogout.setVisibility(View.GONE);
		btnLogin.setVisibility(View.VISIBLE);
	}

	private void logoutAll()
	{
		// Social logout runs first, then the publisher token is cleared, and the social texts are
		// redrawn last so they reflect both.
		logout();
		logoutPublisher();
		updateSocialConnectLayout();
	}

	private void updateSocialConnectLayout()
	{
		// When logged in, the username replaces every ===NAME=== in the fb_name string and the
		// sync button shows whether sync is enabled; when logged out, both buttons go back to
		// their default texts.
		if (socialUtil.isLogin())
		{
			String strUsername = socialUtil.getUsername();
			String strWording = getResources().getString(R.string.fb_name).replace("===NAME===", strUsername);
			btnFBLogin.setText(strWording);

			if (socialUtil.isEnableSync())
			{
				btnFBSync.setText(R.string.fb_enabled_sync);
			}
			else
			{
				btnFBSync.setText(R.string.fb_sync);
			}
		}
		else
		{
			btnFBLogin.setText(R.string.fb_login);
			btnFBSync.setText(R.string.fb_sync);
		}
	}

}
