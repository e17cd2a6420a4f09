/*
 * Mutable event carrying an optional Media payload, null until a sender sets it.
 */
package com.garnedex.whatscap2.activity.adapter.events

import com.garnedex.whatscap2.model.Media

class MediaPickerEvent {
    public var payload : Media? = null
}
