package kotlinx.android.synthetic.main.activity_launch

import android.app.Activity
import android.widget.ImageView
import com.garnedex.whatscap2.R

// Views of layout activity_launch by id (in place of the kotlin-android-extensions plugin).
val Activity.logo: ImageView get() = findViewById(R.id.logo)
