package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import com.garnedex.whatscap2.R
import com.miguelcatalan.materialsearchview.MaterialSearchView

// Views of layout activity_search by id (in place of the kotlin-android-extensions plugin).
val Activity.searchView: MaterialSearchView get() = findViewById(R.id.searchView)
