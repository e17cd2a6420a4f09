/*
 * Carries no fields; subclasses get Serializable from it and declare their own serialVersionUID.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

/**
 * Base of the beans Gson fills from server JSON and the app keeps in Serializable caches.
 */
public abstract class _AbstractBean implements Serializable {
	private static final long serialVersionUID = 1L;
}
