/*
 * Shows the activity_tnc layout under an action bar titled with the tnc string and with Up
 * navigation enabled; pressing home finishes the activity, and other menu items go to the parent.
 */
package com.garnedex.whatscap2;

import android.os.Bundle;
import android.view.MenuItem;

public class TNCActivity extends _AbstractMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildLayout();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bolDone = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			bolDone = true;
			break;
		}

		if (!bolDone) bolDone = super.onOptionsItemSelected(item);

		return bolDone;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_tnc);
		// buld actionbar
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.whatscap_icon_green);

			actionBar.setTitle(R.string.tnc);
		}
	}

	@Override
	protected void checkCompleted() {}
}
