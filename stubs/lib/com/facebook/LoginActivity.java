// Stand-in for the Facebook SDK 3.x login screen (sign-in is a service that is not rebuilt): the
// local test identity signs in at once, so the screen closes with RESULT_OK as the SDK's does
// after a login; Session has made the grants already.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
