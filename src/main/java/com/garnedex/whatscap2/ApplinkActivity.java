/*
 * Turns an inbound deep link into navigation inside the app. onCreate passes the launching intent
 * to handleApplink, which takes the app-link target URL when the bolts library finds one and the
 * raw intent data otherwise. It splits that URL into a type and an id through URLScheme2TargetUtil
 * and opens MainActivity or UserProfileActivity with extras marking the launch as coming from
 * "push". When the id names the user's own profile but no user id is stored, startMain opens
 * MainActivity with no target instead.
 */
package com.garnedex.whatscap2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import bolts.AppLinks;

import com.garnedex.whatscap2.util.URLScheme2TargetUtil;

import java.util.Map;

public class ApplinkActivity extends _AbstractActivity {

  protected String strIntentData = null;

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleApplink(getIntent());
  }

  private void handleApplink(Intent intent) {
    {
      // The bolts helper yields null for intents without app-link data; the plain data string is
      // used then, and it may itself be null.
      Uri appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, intent);
      String strURL = null;
      if (appLinkData == null) {
        strURL = intent.getDataString();
      } else {
        strURL = appLinkData.toString();
      }
      if(ResourceTaker.ISDEBUG)
      Log.d(getClass().getName(), "strURL: " + strURL);
      Map<String, String> map = URLScheme2TargetUtil.getTargetSectionAndId(strURL);
      if (map != null && !map.isEmpty()) {
        String type = map.get(URLScheme2TargetUtil.TYPE);
        String id = map.get(URLScheme2TargetUtil.ID);
        // Category, tag and extra-feature links all open MainActivity, which gets the type and id
        // as extras. CLEAR_TOP reuses a MainActivity already in the task, closing those above it,
        // rather than stacking another. Any other type, or an empty id, starts nothing.
        if ((URLScheme2TargetUtil.TYPE_CAT.equals(type)
            || URLScheme2TargetUtil.TYPE_TAG.equals(type)
        || URLScheme2TargetUtil.TYPE_EXTRAFEATURE.equals(type))
            && !TextUtils.isEmpty(id)) {
          Intent targetIntent = new Intent(_self, MainActivity.class);
          targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          Bundle bundle = new Bundle();
          bundle.putString("EXTRA_FROM", "push");
          bundle.putString("EXTRA_TYPE", type);
          bundle.putString("EXTRA_ID", id);
          targetIntent.putExtras(bundle);

          startActivity(targetIntent);
          finish();
        } else if (URLScheme2TargetUtil.TYPE_USERPROFILE.equals(type)) {
          if (!TextUtils.isEmpty(id)) {
            Intent targetIntent = new Intent(_self, UserProfileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_FROM", "push");
            // The own-profile marker is replaced by the stored user id; with no id stored, the
            // link falls back to the main screen.
            if (URLScheme2TargetUtil.ID_MYUSERPROFILE.equals(id)) {
              if (TextUtils.isEmpty(rat.getUserId())) {
                startMain();
                return;
              } else
                bundle.putString("EXTRA_USERID", rat.getUserId());
            } else {
              bundle.putString("EXTRA_USERID", id);
            }
            targetIntent.putExtras(bundle);
            
            // Building the parent stack first means Back from the profile leads to its declared
            // parent activity rather than straight out of the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(UserProfileActivity.class);
            stackBuilder.addNextIntent(targetIntent);
            stackBuilder.startActivities();
          }
        }
      }
    }
  }
  
  /**
   * Opens MainActivity with only the push origin extra and no type or id, then closes this
   * activity.
   */
  void startMain() {
    Intent targetIntent = new Intent(_self, MainActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString("EXTRA_FROM", "push");
    targetIntent.putExtras(bundle);
    startActivity(targetIntent);
    finish();
  }
}
