/*
 * Each property finds its view of the share detail layout by id on every read. viewPager has the
 * same name and receiver as the image picker layout's property, so a file that imports both needs
 * an import alias for one of them.
 */
package kotlinx.android.synthetic.main.activity_share_detail

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnedex.whatscap2.R

// Views of layout activity_share_detail by id (in place of the kotlin-android-extensions plugin).
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.shareTitle: TextView get() = findViewById(R.id.shareTitle)
val Activity.commentEditText: EditText get() = findViewById(R.id.commentEditText)
val Activity.sendBtn: ImageView get() = findViewById(R.id.sendBtn)
val Activity.attachmentBtn: ImageView get() = findViewById(R.id.attachmentBtn)
val Activity.cancelBtn: ImageView get() = findViewById(R.id.cancelBtn)
val Activity.bottomBarRoot: LinearLayout get() = findViewById(R.id.bottomBarRoot)
