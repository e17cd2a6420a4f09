package com.evnevo.AndroidApp.FB;

/**
 * The app's Facebook plugin, as the Facebook takers are handed it.
 */
public interface _InterfaceFacebookRT {
}
