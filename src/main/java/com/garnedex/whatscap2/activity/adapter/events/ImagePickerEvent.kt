/*
 * Mutable event carrying an optional wcImageFile payload, null until a sender sets it.
 */
package com.garnedex.whatscap2.activity.adapter.events

import com.garnedex.whatscap2.model.wcImageFile

class ImagePickerEvent {
    public var payload : wcImageFile? = null
}
