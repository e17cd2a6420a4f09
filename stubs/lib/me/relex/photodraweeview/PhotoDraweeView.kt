// Replacement of PhotoDraweeView (me.relex.photodraweeview), which no registry serves: a Fresco
// SimpleDraweeView that shows the whole image, fitted and centred, as FullScreenImagePreviewActivity
// uses it. Pinch zoom is not provided.
package me.relex.photodraweeview

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

class PhotoDraweeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SimpleDraweeView(context, attrs) {
    /** Called with the loaded image's size: fits the whole image into the view. */
    fun update(imageWidth: Int, imageHeight: Int) {
        // Both sizes are ignored here, while the library's update hands them to its zoom handling.
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        invalidate()
    }
}
