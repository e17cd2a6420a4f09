/*
 * An activity uses this contract to push redraws, scroll resets and reloads down to its image list
 * fragments, and a host implementing the nested OnLoadingInterface hears back when a list of a
 * given type starts and finishes loading.
 */
package com.garnedex.whatscap2;

/**
 * What an activity calls on the image list fragments it hosts.
 */
public interface _InterfaceImageListFragment {

	/**
	 * Redraws the rows, e.g. after the bookmarks changed on another page.
	 */
	public void dataSetUpdate();

	/**
	 * Scrolls the list back to its first row (tab reselected).
	 */
	public void scrollToTop();

	/**
	 * Loads the list again for another tag, category or tag nature.
	 */
	public void reloadFromActivity(String strTagId, String strCatId, String strTagNatureId, String strName, String strParentName);

	/**
	 * Implemented by a host activity that wants to know when a list of type strType is loading or
	 * has loaded.
	 */
	public interface OnLoadingInterface {
		public void onLoading(String strType);

		public void onComplete(String strType);
	}
}
