/*
 * Shows a chosen image, lets the user crop it with UCrop, and reports back to the hosting activity
 * through ImagePickerFragmentCallback. The host passes a selection to updateThumbnail, which loads
 * a screen-wide preview and, for non-GIF images, a small blurred backdrop, both with Fresco. After
 * a crop, updateEdited keeps the earlier image in originImg, and from then on onBackPressed asks
 * before leaving. onAttach must run before any button is tapped. updateThumbnail must run before
 * continue or edit, because selectedImg is lateinit.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.Interfaces.ImagePickerFragmentCallback
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.wcImageFile
import com.garnedex.whatscap2.ui.wcBlurProcessor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.HashMap

import org.jetbrains.anko.windowManager
import org.jetbrains.anko.sdk25.coroutines.onClick

class ImageEditorFragment : Fragment() {


    /**
     * Image that was selected before the latest crop. It stays null until updateEdited runs, and
     * once it is set, onBackPressed shows a confirmation dialog.
     */
    private var originImg: wcImageFile? = null;
    /**
     * Screen width in pixels, used for both sides of the preview's resize bound: a width of 1080
     * bounds decoding to 1080x1080.
     */
    private var scrWidth = 0;
    lateinit var headerPreview : SimpleDraweeView;
    lateinit var headerPreviewBlurrer : SimpleDraweeView;
    lateinit var callback : ImagePickerFragmentCallback
    lateinit var editActionButton : FrameLayout;
    lateinit var undoButton : TextView;
    /**
     * Assigned only by updateThumbnail. Tapping continue or edit before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedImg: wcImageFile;

    override fun onCreateView(inflater : LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        // getScreenSize leaves the Point at 0,0 when there is no context or display, so the width
        // falls back to 0.
        scrWidth = getScreenSize()["x"]!!;
        val root = inflater.inflate(2131427403, container, false);
        headerPreview = root.findViewById<View>(R.id.headerPreview) as SimpleDraweeView;
        headerPreviewBlurrer = root.findViewById<View>(R.id.headerPreviewBlurrer) as SimpleDraweeView;
        editActionButton = root.findViewById<View>((R.id.pickerEditBtn)) as FrameLayout;
        undoButton = root.findViewById<View>(R.id.undoBtn) as TextView;
        val quitButton = root.findViewById<View>(R.id.quitBtn) as ImageView;
        quitButton.onClick {
            callback.onFragmentBackPressed();
        }

        val finishBtn = root.findViewById<View>(R.id.continueBtn) as TextView;
        // Hands the host the current selection, which is the cropped file if a crop was applied.
        finishBtn.onClick {
            callback.onFinishEdit(selectedImg);
        }

        undoButton.onClick {
            // The dialog is built only while the fragment is attached, since the builder needs the
            // activity as its Context.
            if(activity != null) {
                AlertDialog.Builder((activity!! as Context))
                        .setMessage(resources.getString(2131624085))
                        .setPositiveButton(resources.getString(2131624084), object: DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }
                        })
                        .setNegativeButton(resources.getString(2131623975), null)
                        .show();
            }
        }

        // Crop output is JPEG at quality 80 with a free aspect ratio, written to the fixed cache
        // URI from getShouldPlaceCroppedUri.
        editActionButton.onClick {
            val croppedUri = this@ImageEditorFragment.getShouldPlaceCroppedUri();
            val options = UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(80);
            options.setFreeStyleCropEnabled(true);
            options.setToolbarTitle(resources.getString(2131624077));
            options.setToolbarColor(resources.getColor(2131099832));
            options.setToolbarWidgetColor(resources.getColor(2131099679));
            options.setStatusBarColor(resources.getColor(2131099832));
            options.setActiveWidgetColor(resources.getColor(2131099699));
            if(this@ImageEditorFragment.activity != null) {
                UCrop.of(Uri.parse("file://${selectedImg.imgPath}"), croppedUri)
                        .withOptions(options)
                        .start(this@ImageEditorFragment.activity!!);

            }
        }


        return root;
    }

    /**
     * Called by the host. It goes straight to the picker unless a crop has been applied, in which
     * case it asks first.
     */
    fun onBackPressed() {
        if(originImg != null && activity != null) {
            AlertDialog.Builder(activity!!)
                    .setMessage(resources.getString(2131624078))
                    .setPositiveButton(resources.getString(2131624079), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            callback.navigateToPicker();
                        }

                    })
                    .setNegativeButton(resources.getString(2131623975), null)
                    .show();
        } else {
            callback.navigateToPicker();
        }
    }

    /**
     * Stores the new selection, then replaces each view's controller. Passing the old controller
     * lets Fresco reuse it instead of building a new one.
     */
    fun updateThumbnail(imageFile : wcImageFile) {
        selectedImg = imageFile;
        val fileUri = Uri.parse("file://${imageFile.imgPath}");
        Utils.log(fileUri);
        val request = ImageRequestBuilder.newBuilderWithSource(fileUri)
                .setResizeOptions(ResizeOptions(scrWidth, scrWidth))
                .setLocalThumbnailPreviewsEnabled(true)
                .build();
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(headerPreview.controller)
                .setAutoPlayAnimations(true)
                .build();
        headerPreview .controller = controller;
        // GIFs get no blurred backdrop, and any earlier one is cleared. Other images decode at
        // 128x128 and are blurred by wcBlurProcessor, which keeps the backdrop cheap.
        if(imageFile.imgExtension == wcImageFile.EXT_GIF) {
            headerPreviewBlurrer .setImageDrawable(null);
        } else {
            val processor = wcBlurProcessor();
            val blurrerRequest = ImageRequestBuilder.newBuilderWithSource(fileUri)
                    .setResizeOptions(ResizeOptions(128, 128))
                    .setPostprocessor(processor)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();
            val blurrerController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(blurrerRequest)
                    .setOldController(headerPreviewBlurrer.controller)
                    .build();
            headerPreviewBlurrer .controller = blurrerController;
        }
    }

    fun updateEdited(croppedImg : wcImageFile) {
        // The pre-crop image must be saved before updateThumbnail overwrites selectedImg, or the
        // original would be lost.
        originImg = selectedImg;
        this.updateThumbnail(croppedImg);
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement
        // ImagePickerFragmentCallback.
        callback = activity as ImagePickerFragmentCallback;
    }

    /**
     * Returns the display size keyed "x" and "y". Only "x" is read in this fragment.
     */
    fun getScreenSize(): HashMap<String, Int> {
        val windowManager = context?.windowManager;
        val display = windowManager?.defaultDisplay;
        val point = Point();
        display?.getSize(point);
        return hashMapOf("x" to point.x, "y" to point.y);
    }

    fun getShouldPlaceCroppedUri(): Uri {
        // The file name never changes, so each crop overwrites the previous one in the external
        // cache directory.
        return Uri.parse("file://${File(context?.externalCacheDir, "cached.jpg")}");
    }

    override fun onDestroyView() {
        super.onDestroyView();
    }
}
