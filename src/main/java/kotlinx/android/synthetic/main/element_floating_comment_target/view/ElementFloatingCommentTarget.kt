/*
 * These extensions take a View receiver, so each lookup searches only that view's subtree. That
 * lets every separately inflated copy of the element resolve its own thumbnail, close button and
 * text views.
 */
package kotlinx.android.synthetic.main.element_floating_comment_target.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garnedex.whatscap2.R

// Views of layout element_floating_comment_target by id (in place of the kotlin-android-extensions plugin).
val View.targetThumbnail: ImageView get() = findViewById(R.id.targetThumbnail)
val View.closeBtn: ImageView get() = findViewById(R.id.closeBtn)
val View.targetUsernameView: TextView get() = findViewById(R.id.targetUsernameView)
val View.targetCommentView: TextView get() = findViewById(R.id.targetCommentView)
