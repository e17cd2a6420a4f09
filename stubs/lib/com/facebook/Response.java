package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the Facebook SDK 3.x Graph Response (see Request). */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	public final FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? error.getErrorMessage() : graphObject.getInnerJSONObject()) + "}";
	}
}
