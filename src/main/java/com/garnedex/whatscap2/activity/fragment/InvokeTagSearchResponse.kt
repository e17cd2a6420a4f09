/*
 * Search callback bound to one CreateShareFragment; only success is handled, by writing into that
 * fragment's fields and adapter.
 */
package com.garnedex.whatscap2.activity.fragment

import com.garnedex.whatscap2.api.general.TagSearchResponse
import com.garnedex.whatscap2.model.Tag

/**
 * Shows the tags found for the tag being typed as suggestions, and remembers the query.
 */
class InvokeTagSearchResponse(private val fragment: CreateShareFragment) : TagSearchResponse {
    override fun onSuccess(query: String, tags: List<Tag>) {
        fragment.lastTagQuery = query
        fragment.tagSuggestionAdapter.feed(tags)
    }
}
