/*
 * Shows a screen that hosts RecaptionImageListFragment in content_frame, set to creation mode and
 * given the photo id from the launching intent. onCreate gets the inflater first and then builds
 * the layout, which has a centred custom action-bar title and an up button that closes the
 * activity. The data and completion hooks from the base class do nothing here.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewCreationActivity extends _AbstractMenuActivity {
	public ActionBar actionBar;
	LayoutInflater inflater;
	FrameLayout fmLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be set before buildLayout runs, because buildLayout inflates the action-bar
		// title view with it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildLayout();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The up arrow enabled in buildLayout reports this id. It simply finishes the activity
		// rather than navigating to a parent.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void checkCompleted() {
		// Do nothing
	}

	@Override
	protected void initData() {
		// DO nothing
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_top50imagelist);

		if (actionBar == null) {
		}
		actionBar = getSupportActionBar();
		// The custom view set below only appears because DISPLAY_SHOW_CUSTOM is among these flags.
		// DISPLAY_SHOW_HOME and DISPLAY_HOME_AS_UP give the up arrow that onOptionsItemSelected
		// handles.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

		// 自訂一個你想要顯示的view
		View actionBarLayout = inflater.inflate(
				R.layout.actionbar_title_center, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		((TextView) actionBarLayout.findViewById(R.id.txtTitle))
				.setText(getResources().getString(R.string.strViewCreation));

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout, params);
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.transparent_icon);

		fmLayout = (FrameLayout) findViewById(R.id.content_frame);

		// A fragment restored after recreation already occupies content_frame.
		if (fragmentManager.findFragmentById(R.id.content_frame) != null) {
			return;
		}

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		RecaptionImageListFragment imageFragment = new RecaptionImageListFragment();

		// The fragment reads its mode and photo from these arguments. If the intent has no photo
		// extra, -1 is passed on.
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_TYPE", "TYPE_CREATION");
		bundle.putLong("EXTRA_PHOTOID",
				getIntent().getLongExtra("EXTRA_PHOTOID", -1));
		imageFragment.setArguments(bundle);

		fragmentTransaction.add(R.id.content_frame, imageFragment);
		fragmentTransaction.commit();
	}
}
