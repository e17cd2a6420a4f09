/*
 * Receives the media list that MediaApi.list has already filtered to processed items.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.model.Media

interface MediaListCallback{
    fun onSuccess(medias: List<Media>)
}
