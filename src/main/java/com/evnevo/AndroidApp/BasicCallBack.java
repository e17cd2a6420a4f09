/*
 * Each taker answers through these two methods; nothing here reports progress or allows
 * cancelling.
 */
package com.evnevo.AndroidApp;

/**
 * Result of an asynchronous call: exactly one of the two methods is called per request, possibly
 * on a worker thread. onFail receives the original exception.
 */
public interface BasicCallBack<T> {

	public void recivedData(T data);

	public void onFail(Exception ex);
}
