// Stand-in for the Facebook SDK 3.x Graph Request (the Graph service is not rebuilt). It answers
// from the local test identity: "me" gives its profile, "me/friends" an empty list, a POST to
// "me/feed" or "me/photos" a new post id. Without an opened session, or for any other path, the
// response carries an error as the service would.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Request {
	private static final AtomicInteger postCount = new AtomicInteger();

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private Bundle parameters;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		// The file is only checked to exist and is never read or sent, unlike the SDK, which
		// uploads its contents as the picture parameter.
		return new Request(session, "me/photos", null, HttpMethod.POST, callback);
	}

	/** Runs the requests on the calling thread and then calls each one's callback there. */
	public static void executeBatchAndWait(Request... requests) {
		// Returns nothing, where the SDK returns the list of responses, so callers here see them
		// only through the callbacks.
		complete(requests, respondAll(requests));
	}

	public final void executeAsync() {
		// Returns nothing, where the SDK returns the RequestAsyncTask it started.
		new RequestAsyncTask(this).execute();
	}

	public final Bundle getParameters() {
		return parameters;
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	static List<Response> respondAll(Request... requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) responses.add(request.respond());
		return responses;
	}

	static void complete(Request[] requests, List<Response> responses) {
		for (int i = 0; i < requests.length; i++)
			if (requests[i].callback != null) requests[i].callback.onCompleted(responses.get(i));
	}

	private Response respond() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError(190, "OAuthException", "An active access token must be used to query information about the current user."));
		try {
			JSONObject body = new JSONObject();
			if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
				body.put("id", LocalIdentity.USER_ID).put("name", LocalIdentity.NAME).put("email", LocalIdentity.EMAIL)
						.put("picture", new JSONObject().put("data", new JSONObject().put("url", "").put("is_silhouette", true)));
			} else if (httpMethod == HttpMethod.GET && "me/friends".equals(graphPath)) {
				body.put("data", new JSONArray());
			} else if (httpMethod == HttpMethod.POST && ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
				body.put("id", LocalIdentity.USER_ID + "_" + postCount.incrementAndGet());
			} else {
				return new Response(null, new FacebookRequestError(100, "GraphMethodException", "Unsupported " + httpMethod + " request: " + graphPath));
			}
			return new Response(GraphObject.Factory.create(body), null);
		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}
}
