package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphUser (see GraphObject). */
public interface GraphUser extends GraphObject {
}
