/*
 * Every activity gets its ResourceTaker before super.onCreate and keeps the action bar and
 * fragment manager read right after it. A flag set at the start of onStop and cleared once onStart
 * has run answers isStopped for fragments. All dialog work goes through runOnUi, which runs the
 * work at once on the main thread and posts it otherwise. Repeated showLoading calls update the
 * single dlgLoading dialog until dismissLoading clears it.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

// ======================================================
//
// Base of every activity of the app: the resource taker, a UI-thread handler, the action bar and
// fragment manager, and the loading and error dialogs. The dialog methods may be called from any
// thread; they run on the UI thread.
//
// ======================================================
public abstract class _AbstractActivity extends _AbstractActionBarActivity implements _InterfaceActivityCycle {

	protected ResourceTaker rat;
	protected _AbstractActivity _self = this;
	protected Handler _Handler = new Handler(Looper.getMainLooper());
	protected ActionBar actionBar;
	protected FragmentManager fragmentManager;

	private ProgressDialog dlgLoading;
	private boolean bnStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set before super.onCreate, which may already re-create fragments that read it
		rat = ResourceTaker.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		// Null when the theme gives the activity no action bar.
		actionBar = getSupportActionBar();
		fragmentManager = getSupportFragmentManager();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared after super.onStart, so fragments starting inside it still see the activity as
		// stopped.
		bnStopped = false;
	}

	@Override
	protected void onStop() {
		// Set before super.onStop, so fragments stopping inside it already see true.
		bnStopped = true;
		super.onStop();
	}

	@Override
	public boolean isStopped() {
		return bnStopped;
	}

	private void runOnUi(Runnable r) {
		// On the main thread the dialog work is done before this returns; from any other thread it
		// happens later, after the caller has moved on.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			_Handler.post(r);
	}

	/**
	 * Modal progress dialog; a second call changes the text of the one shown. With a cancel
	 * listener the user may cancel it.
	 */
	public void showLoading(final String strTitle, final String strMessage, final DialogInterface.OnCancelListener cancelListener) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				// When one is still showing, only its texts change; its cancelability and listener
				// stay those of the call that created it.
				if (dlgLoading == null || !dlgLoading.isShowing()) {
					dlgLoading = ProgressDialog.show(_self, strTitle, strMessage, true, cancelListener != null, cancelListener);
				} else {
					dlgLoading.setTitle(strTitle);
					dlgLoading.setMessage(strMessage);
				}
			}
		});
	}

	public void showLoading(int intTitle, int intMessage, DialogInterface.OnCancelListener cancelListener) {
		showLoading(getResources().getString(intTitle), getResources().getString(intMessage), cancelListener);
	}

	public void dismissLoading() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (dlgLoading != null && dlgLoading.isShowing())
					dlgLoading.dismiss();
				// Cleared even when it was not showing, so the next showLoading always builds a
				// new dialog.
				dlgLoading = null;
			}
		});
	}

	/**
	 * Error alert with one button. Closing it either way (button, back) calls onCancel.
	 */
	public void showError(final String strTitle, final String strMessage, final DialogInterface.OnCancelListener onCancel) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				if (!TextUtils.isEmpty(strTitle))
					builder.setTitle(strTitle);
				builder.setMessage(strMessage);
				builder.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Calling cancel rather than dismiss is what sends the button through the
						// cancel listener.
						dialog.cancel();
					}
				});
				builder.setOnCancelListener(onCancel);
				builder.show();
			}
		});
	}

	public void showError(String strTitle, String strMessage) {
		showError(strTitle, strMessage, null);
	}
}
