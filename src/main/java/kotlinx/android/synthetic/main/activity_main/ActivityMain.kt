/*
 * These extension properties give the main screen's bottom navigation, pager, ad control, progress
 * view and container. Each is found by id afresh on every read and cast to its declared type by
 * findViewById's generic return.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.ui.CreateShareProgress
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.pixelad.AdControl

// Views of layout activity_main by id (in place of the kotlin-android-extensions plugin).
val Activity.bottomNavigation: BottomNavigationViewEx get() = findViewById(R.id.bottomNavigation)
val Activity.mainViewPager: ViewPager get() = findViewById(R.id.mainViewPager)
val Activity.adControlView: AdControl get() = findViewById(R.id.adControlView)
val Activity.createShareProgress: CreateShareProgress get() = findViewById(R.id.createShareProgress)
/**
 * Typed as plain View, so callers get only View members from it.
 */
val Activity.snackbarContainer: View get() = findViewById(R.id.snackbarContainer)
