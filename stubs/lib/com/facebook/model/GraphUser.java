// Stand-in for the Facebook SDK 3.x GraphUser (see GraphObject).
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
