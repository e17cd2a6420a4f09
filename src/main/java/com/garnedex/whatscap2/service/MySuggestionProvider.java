/*
 * Recent-suggestions provider that keeps past search queries under AUTHORITY. MODE stores two
 * lines per suggestion.
 */
package com.garnedex.whatscap2.service;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The search history: recent queries saved by the image lists with SearchRecentSuggestions and
 * read back by the search dialog and popup through this authority.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.garnedex.whatscap2.service.MySuggestionProvider";
	// 3 as the image lists pass to SearchRecentSuggestions
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public MySuggestionProvider() {
		// The base class needs its authority and mode set before it serves any query, hence the
		// call in the constructor.
		setupSuggestions(AUTHORITY, MODE);
	}
}
