/*
 * Each property calls findViewById on every read and caches nothing. Its non-null declared type
 * makes a read before setContentView, or on an activity lacking the id, fail instead of returning
 * null.
 */
package kotlinx.android.synthetic.main.activity_fullscreen_image_preview

import android.app.Activity
import android.view.View
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.ui.DismissFrameLayout
import me.relex.photodraweeview.PhotoDraweeView

// Views of layout activity_fullscreen_image_preview by id (in place of the kotlin-android-extensions plugin).
val Activity.rootView: View get() = findViewById(R.id.rootView)
val Activity.dismissFrame: DismissFrameLayout get() = findViewById(R.id.dismissFrame)
val Activity.photoDraweeView: PhotoDraweeView get() = findViewById(R.id.photoDraweeView)
