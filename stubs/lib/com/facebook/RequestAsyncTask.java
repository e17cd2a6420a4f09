// Stand-in for the Facebook SDK 3.x RequestAsyncTask: answers the requests (see Request) in the
// background and calls their callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		return Request.respondAll(requests);
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		Request.complete(requests, responses);
	}
}
