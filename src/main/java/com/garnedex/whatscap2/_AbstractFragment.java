/*
 * Fragments take their ResourceTaker and FragmentActivity host in onAttach and hand loading-dialog
 * calls to the host, which runs them on the UI thread.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments: the resource taker, the host activity, a UI-thread handler, and the
 * host's loading dialog.
 */
public abstract class _AbstractFragment extends Fragment {

	protected ResourceTaker rat;
	protected _AbstractFragment _self = this;
	protected FragmentActivity _activity;
	protected Handler _Handler = new Handler(Looper.getMainLooper());

	public _AbstractFragment() {
	}

	@Override
	public void onAttach(Context context) {
		// set before super.onAttach, which calls the subclasses' onAttach(Activity)
		rat = ResourceTaker.getInstance(context.getApplicationContext());
		// _activity keeps its previous value, null at first, when the context is not a
		// FragmentActivity.
		if (context instanceof FragmentActivity)
			_activity = (FragmentActivity) context;
		super.onAttach(context);
	}

	public void showLoading(int intTitle, int intMessage, DialogInterface.OnCancelListener cancelListener) {
		// Does nothing when detached or when hosted by anything other than an _AbstractActivity.
		if (getActivity() instanceof _AbstractActivity)
			((_AbstractActivity) getActivity()).showLoading(intTitle, intMessage, cancelListener);
	}

	public void dismissLoading() {
		if (getActivity() instanceof _AbstractActivity)
			((_AbstractActivity) getActivity()).dismissLoading();
	}
}
