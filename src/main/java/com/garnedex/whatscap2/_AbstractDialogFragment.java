/*
 * Dialogs get the ResourceTaker when attached and forward loading and error calls to their host
 * activity, which owns the shown dialogs and their thread handling.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: the resource taker, a UI-thread handler, and the host's loading and
 * error dialogs.
 */
public abstract class _AbstractDialogFragment extends DialogFragment {

	protected ResourceTaker rat;
	protected Handler _Handler = new Handler(Looper.getMainLooper());

	public _AbstractDialogFragment() {
	}

	@Override
	public void onAttach(Context context) {
		// Set before super.onAttach so code run during attachment can already use it.
		rat = ResourceTaker.getInstance(context.getApplicationContext());
		super.onAttach(context);
	}

	public void showLoading(int intTitle, int intMessage, DialogInterface.OnCancelListener cancelListener) {
		// A host that is not an _AbstractActivity, or no host at all, turns these calls into
		// no-ops; getActivity is null before attach and after detach.
		if (getActivity() instanceof _AbstractActivity)
			((_AbstractActivity) getActivity()).showLoading(intTitle, intMessage, cancelListener);
	}

	public void dismissLoading() {
		if (getActivity() instanceof _AbstractActivity)
			((_AbstractActivity) getActivity()).dismissLoading();
	}

	public void showError(String strTitle, String strMessage, DialogInterface.OnCancelListener onCancel) {
		if (getActivity() instanceof _AbstractActivity)
			((_AbstractActivity) getActivity()).showError(strTitle, strMessage, onCancel);
	}
}
