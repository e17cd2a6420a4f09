// Replacement of BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex), which no registry serves:
// design's BottomNavigationView (28.0.0) with the members MainActivity and ShareListContainerFragment
// call, written from them. Sizes, margins and animation live in private fields of design's item and
// menu views, so those are set by reflection; the item views then lay themselves out again.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.support.design.R
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.transition.TransitionSet
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class BottomNavigationViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BottomNavigationView(context, attrs) {

    private val menuView = (0 until childCount).map { getChildAt(it) }.first { it is BottomNavigationMenuView } as BottomNavigationMenuView
    private val transition = menuView.field(BottomNavigationMenuView::class.java, "set") as TransitionSet
    private val animationDuration = transition.duration
    private var viewPager: ViewPager? = null
    private var selectedListener: OnNavigationItemSelectedListener? = null
    private var turningPager = false // the pager turns because an item was selected
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            if (!turningPager && position in 0 until menu.size() && position != currentItem) selectedItemId = menu.getItem(position).itemId
        }
    }

    /** Height of the items in pixels. */
    var itemHeight: Int
        get() = menuView.field(BottomNavigationMenuView::class.java, "itemHeight") as Int
        set(value) {
            menuView.setField(BottomNavigationMenuView::class.java, "itemHeight", value)
            menuView.requestLayout()
        }

    /** Position of the selected item. */
    val currentItem: Int
        get() = (0 until menu.size()).indexOfFirst { menu.getItem(it).itemId == selectedItemId }

    fun getMenuItemPosition(item: MenuItem): Int = (0 until menu.size()).indexOfFirst { menu.getItem(it).itemId == item.itemId }

    /** Off: a selected item's label neither grows nor lifts its icon, and no transition runs. */
    fun enableAnimation(enable: Boolean) {
        transition.setDuration(if (enable) animationDuration else 0)
        items().forEach { item ->
            if (!enable) item.label(R.id.largeLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX, item.label(R.id.smallLabel).textSize)
            item.fitLabels()
        }
        menuView.updateMenuView()
    }

    /** Off: every item keeps its label and the same width, however many items there are. */
    fun enableShiftingMode(enable: Boolean) {
        labelVisibilityMode = if (enable) LabelVisibilityMode.LABEL_VISIBILITY_AUTO else LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    fun enableItemShiftingMode(enable: Boolean) = setItemHorizontalTranslationEnabled(enable)

    fun setTextVisibility(visible: Boolean) = items().forEach {
        it.labels().visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Without icons the labels stand in the middle of the item instead of at its bottom. */
    fun setIconVisibility(visible: Boolean) = items().forEach {
        it.findViewById<View>(R.id.icon).visibility = if (visible) View.VISIBLE else View.GONE
        val labels = it.labels()
        (labels.layoutParams as FrameLayout.LayoutParams).gravity =
            if (visible) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
        labels.setPadding(0, 0, 0, if (visible) dp(10f) else 0)
    }

    /** Icon width and height in dp. */
    fun setIconSize(width: Float, height: Float) = items().forEach {
        val icon = it.findViewById<View>(R.id.icon)
        icon.layoutParams = icon.layoutParams.apply {
            this.width = dp(width)
            this.height = dp(height)
        }
    }

    /** Space above each icon, in pixels. */
    fun setIconsMarginTop(marginTop: Int) {
        items().forEach { it.setField(BottomNavigationItemView::class.java, "defaultMargin", marginTop) }
        menuView.updateMenuView()
    }

    /** Label size in sp, selected or not. */
    fun setTextSize(size: Float) {
        items().forEach {
            it.label(R.id.smallLabel).textSize = size
            it.label(R.id.largeLabel).textSize = size
            it.fitLabels()
        }
        menuView.updateMenuView()
    }

    /**
     * Selecting an item turns the pager to its page, unless the app's listener refuses the item;
     * turning the pager selects the page's item.
     */
    fun setupWithViewPager(pager: ViewPager) {
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager = pager
        pager.addOnPageChangeListener(pageListener)
        super.setOnNavigationItemSelectedListener { item ->
            val allowed = selectedListener?.onNavigationItemSelected(item) ?: true
            val position = getMenuItemPosition(item)
            if (allowed && position < (pager.adapter?.count ?: 0)) {
                turningPager = true
                pager.currentItem = position
                turningPager = false
            }
            allowed
        }
        pageListener.onPageSelected(pager.currentItem)
    }

    /** Once a pager is set up, the app's listener is asked first, by setupWithViewPager's own. */
    override fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        selectedListener = listener
        if (viewPager == null) super.setOnNavigationItemSelectedListener(listener)
    }

    private fun items() = (0 until menuView.childCount).map { menuView.getChildAt(it) as BottomNavigationItemView }

    private fun dp(value: Float) = (value * resources.displayMetrics.density).toInt()

    private fun BottomNavigationItemView.label(id: Int) = findViewById<TextView>(id)

    private fun BottomNavigationItemView.labels() = label(R.id.smallLabel).parent as View

    /** The label's lift and scales follow its two sizes, as design's item computes them. */
    private fun BottomNavigationItemView.fitLabels() {
        val small = label(R.id.smallLabel).textSize
        val large = label(R.id.largeLabel).textSize
        setField(BottomNavigationItemView::class.java, "shiftAmount", small - large)
        setField(BottomNavigationItemView::class.java, "scaleUpFactor", large / small)
        setField(BottomNavigationItemView::class.java, "scaleDownFactor", small / large)
    }

    private fun Any.field(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun Any.setField(owner: Class<*>, name: String, value: Any) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}
