package kotlinx.android.synthetic.main.element_floating_comment_target_share.view

import android.view.View
import android.widget.TextView
import com.garnedex.whatscap2.R

// Views of layout element_floating_comment_target_share by id (in place of the kotlin-android-extensions
// plugin); only the one imported from it.
val View.targetDescription: TextView get() = findViewById(R.id.targetDescription)
