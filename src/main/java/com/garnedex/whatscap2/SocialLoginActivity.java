/*
 * Runs the parent's onCreate and then buildLayout, but buildLayout, initData and checkCompleted
 * have empty bodies, so no content view is set here.
 */
package com.garnedex.whatscap2;

import android.os.Bundle;

public class SocialLoginActivity extends _AbstractMenuActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		buildLayout();
	};
	
	@Override
	protected void initData() {
	}

	@Override
	protected void buildLayout() {
	}

	@Override
	protected void checkCompleted() {}
}
