/*
 * Callbacks that an image picker fragment's host implements: report a picked image or GIF URI or a
 * finished edited file, switch between picker and editor, and handle back press.
 */
package com.garnedex.whatscap2.activity.adapter.Interfaces

import android.net.Uri

import com.garnedex.whatscap2.model.wcImageFile

interface ImagePickerFragmentCallback {
    fun onSelectedImage(uri: Uri)
    fun onFinishEdit(file: wcImageFile)
    fun navigateToEditor()
    fun navigateToPicker()
    fun onFragmentBackPressed()
    fun onGIFSelected(uri: Uri)
}
