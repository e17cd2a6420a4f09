/*
 * Runs a three-page pick, edit and create flow in viewPager, which the fragments drive through
 * ImagePickerFragmentCallback. Storage permission is checked first. Without it, the layout is
 * never set and the permission result either recreates the activity or finishes it. A picked path
 * becomes a wcImageFile shown on the editor page, and a uCrop result replaces it with the cropped
 * file after that URI is evicted from Fresco's cache. onFinishEdit then hands the image to the
 * create page, or, when isCreateShare is false, posts it as an ImagePickerEvent on EventBus and
 * closes.
 */
package com.garnedex.whatscap2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.Interfaces.ImagePickerFragmentCallback
import com.garnedex.whatscap2.activity.fragment.CreateShareFragment
import com.garnedex.whatscap2.activity.fragment.ImageEditorFragment
import com.garnedex.whatscap2.activity.fragment.ImagePickerFragment
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.wcImageFile
import com.facebook.drawee.backends.pipeline.Fresco
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_imagepicker.*

import org.greenrobot.eventbus.EventBus

class ImagePickerActivity : AppCompatActivity(), ImagePickerFragmentCallback {


    lateinit var imagePickerFrag: ImagePickerFragment
    lateinit var imageEditorFrag: ImageEditorFragment
    lateinit var createShareFrag: CreateShareFragment
    /**
     * This stays true when the intent has no extras. Extras without an isCreateShare key give
     * false, because getBoolean defaults to false.
     */
    private var flagCreateShare = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val bundle = intent?.extras
        bundle?.let {
            flagCreateShare = it.getBoolean("isCreateShare")
        }

        // Returning here skips setContentView, so viewPager and the lateinit fragments stay unset
        // until onRequestPermissionsResult recreates the activity.
        if (!checkPermission()) return

        setContentView(R.layout.activity_imagepicker)

        initPager()
    }

    fun initPager(){

        // Fragments the manager already holds, for example after recreation, are reused so these
        // fields and the pager refer to the same instances. New ones are made only when none
        // exists.
        imagePickerFrag = supportFragmentManager.fragments?.filterIsInstance<ImagePickerFragment>()?.firstOrNull() ?: ImagePickerFragment()
        imageEditorFrag = supportFragmentManager.fragments?.filterIsInstance<ImageEditorFragment>()?.firstOrNull() ?: ImageEditorFragment()
        createShareFrag = supportFragmentManager.fragments?.filterIsInstance<CreateShareFragment>()?.firstOrNull() ?: CreateShareFragment()


        viewPager.adapter = ImagePickerPagerAdapter(supportFragmentManager, imagePickerFrag, createShareFrag)
        // With three pages, a limit of 3 keeps every page alive while the user switches between
        // them.
        viewPager.offscreenPageLimit = 3
    }


    /**
     * The editor page comes from the outer imageEditorFrag field, while the other two are passed
     * in. Positions beyond 2 fall back to the create page.
     */
    inner class ImagePickerPagerAdapter(fm: FragmentManager, private val pickerFragment: ImagePickerFragment, private val createShareFragment: CreateShareFragment) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                FRAG_PICKER_POS -> pickerFragment
                FRAG_EDITOR_POS -> imageEditorFrag
                FRAG_CREATE_POS -> createShareFragment
                else ->  createShareFragment
            }

        }

        override fun getCount(): Int {
            return 3
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when(requestCode){
            UCrop.REQUEST_CROP -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Evicting the cropped URI before building the file object makes Fresco
                        // decode the new crop rather than serve a cached image for that URI.
                        val croppedUri = UCrop.getOutput(data!!)!!
                        clearFrescoCache(croppedUri)
                        val imgFile = getImgObjFromFileUri(croppedUri)
                        imgFile?.let {
                            imageEditorFrag.updateEdited(imgFile)
                        }

                    }
                    UCrop.RESULT_ERROR -> {
                        val cropError = UCrop.getError(data!!)
                        Utils.log(cropError)
                    }
                }
            }

        }

    }


    fun getImgObjFromFileUri(source: Uri): wcImageFile? {
        var selectedPath = source

        var path = selectedPath.toString()
        val substringIndexStart = path.indexOf("file://") + "file://".length
        path = path.substring(substringIndexStart)

        // With no slash, lastIndexOf gives -1, so the index is 0 and the whole path becomes the
        // file name.
        val substringIndexEnd = path.lastIndexOf("/")+1
        val fileName = path.substring(substringIndexEnd)

        return wcImageFile(
                imgName = fileName,
                imgId = null,
                imgPath = path
        )

    }

    fun clearFrescoCache(target: Uri){

        val imagePipeline = Fresco.getImagePipeline()
        imagePipeline.evictFromCache(target)
    }


    // region checkPermission
    fun checkPermission(): Boolean {
        val retval: Boolean
        // Only WRITE is checked, but both storage permissions are requested, and only from M
        // onward. In every denied case false is returned, so onCreate stops before setting the
        // layout.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_EXTERNAL_STORAGE)
            }
            retval = false
        } else {
            retval = true
        }
        return retval
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, rebuild the activity with the picker
                    recreate()

                } else {

                    // permission denied, close the picker
                    finish()
                }
                return
            }
        }
    }
    // endregion checkPermission

    override fun onSelectedImage(imgUri: Uri) {
        invokeUpdateSelectedUri(imgUri)
        navigateToEditor()
    }

    override fun navigateToPicker() {
        viewPager.setCurrentItem(FRAG_PICKER_POS, true)
    }

    override fun onGIFSelected(imgUri: Uri) {
        // The picker passes a bare path, so the file scheme is added before parsing. GIFs skip the
        // editor and go straight to onFinishEdit.
        val fixedUri = Uri.parse("file://$imgUri")
        onFinishEdit(getImgObjFromFileUri(fixedUri)!!)
    }



    override fun navigateToEditor() {
        viewPager.setCurrentItem(FRAG_EDITOR_POS, true)
    }

    override fun onFragmentBackPressed() {
        onBackPressed()
    }

    override fun onFinishEdit(selectedImage: wcImageFile) {
        if(flagCreateShare) {
            createShareFrag.setSelectedImage(selectedImage)
            viewPager.setCurrentItem(FRAG_CREATE_POS, true)
        }else{
            // Hand the picked image back over EventBus
            val event = com.garnedex.whatscap2.activity.adapter.events.ImagePickerEvent()
            event.payload = selectedImage
            EventBus.getDefault().post(event)
            finish()
        }

    }

    /**
     * The editor's thumbnail is updated before onSelectedImage pages to it, using the same
     * file-scheme prefixing as onGIFSelected.
     */
    fun invokeUpdateSelectedUri(target: Uri){
        val fixedUri = Uri.parse("file://$target")
        var wcImageFile = getImgObjFromFileUri(fixedUri)!!
        imageEditorFrag.updateThumbnail(wcImageFile)

    }

    /**
     * The editor and create pages handle back themselves, and only the picker page leaves the
     * activity. If viewPager is null because the layout was never set, the default back runs.
     */
    override fun onBackPressed() {
        viewPager?.let{
            val currentPosition = it.currentItem
            when(currentPosition){
                FRAG_PICKER_POS -> {
                    super.onBackPressed()}
                FRAG_EDITOR_POS -> imageEditorFrag.onBackPressed()
                FRAG_CREATE_POS -> createShareFrag.onBackPressed()
            }
        }?: let{
            super.onBackPressed()
        }

    }


    companion object {
        /**
         * REQUEST_EXTERNAL_STORAGE is the request code matched in onRequestPermissionsResult. The
         * page indices must match the order in ImagePickerPagerAdapter.getItem.
         */
        private val REQUEST_EXTERNAL_STORAGE = 1024
        private val FRAG_PICKER_POS = 0
        private val FRAG_EDITOR_POS = 1
        private val FRAG_CREATE_POS = 2
    }
}
