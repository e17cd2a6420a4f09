package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook SDK 3.x GraphObject: a Graph answer around its JSON object. One
 * wrapper serves every typed view the app asks for (GraphUser, GraphMultiResult).
 */
public interface GraphObject {
	JSONObject getInnerJSONObject();

	final class Factory {
		private Factory() {}

		public static GraphObject create(JSONObject json) {
			return new Wrapper(json);
		}
	}

	final class Wrapper implements GraphUser, GraphMultiResult {
		private final JSONObject json;

		Wrapper(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public GraphObjectList<GraphObject> getData() {
			JSONArray data = json.optJSONArray("data");
			ListWrapper<GraphObject> list = new ListWrapper<GraphObject>();
			for (int i = 0; data != null && i < data.length(); i++) list.add(new Wrapper(data.optJSONObject(i)));
			return list;
		}
	}

	final class ListWrapper<T> extends ArrayList<T> implements GraphObjectList<T> {
		@SuppressWarnings("unchecked")
		@Override
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
			return (GraphObjectList<U>) this;
		}
	}
}
