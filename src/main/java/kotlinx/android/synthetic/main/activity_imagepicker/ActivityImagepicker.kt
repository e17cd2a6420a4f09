package kotlinx.android.synthetic.main.activity_imagepicker

import android.app.Activity
import android.support.v4.view.ViewPager
import com.garnedex.whatscap2.R

// Views of layout activity_imagepicker by id (in place of the kotlin-android-extensions plugin).
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
