package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphMultiResult: the "data" list of a Graph answer. */
public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
