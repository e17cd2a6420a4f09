/*
 * Runs the share screen for one picked image: the user writes a caption, adds tags as chips and
 * submits both to the hosting activity as a result intent. Tapping the tag area fades and
 * collapses the caption block so the tag editor takes its place, and a swipe down or the side
 * button brings the caption back. While the user types, the text after the last chip filters the
 * suggestion adapter and starts a TagApi search. setSelectedImage must run after the view exists
 * and before submit or back, because both read the chosen image.
 */
package com.garnedex.whatscap2.activity.fragment

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.Interfaces.ImagePickerFragmentCallback
import com.garnedex.whatscap2.activity.adapter.TagSuggestionAdapter
import com.garnedex.whatscap2.api.general.TagApi
import com.garnedex.whatscap2.common.OnSwipeTouchListener
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.wcImageFile
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.hootsuite.nachos.NachoTextView
import java.net.URLDecoder
import java.net.URLEncoder
import org.jetbrains.anko.sdk25.coroutines.onClick

class CreateShareFragment : Fragment() {
    private lateinit var selectImage: wcImageFile
    private lateinit var maxTagLimitNotifyView: TextView
    private lateinit var caption: EditText
    private lateinit var chipViewContainer: LinearLayout
    private lateinit var cancelBtn: ImageView
    private lateinit var tagViewSideButton: ImageView
    private lateinit var captionContainer: LinearLayout
    private lateinit var tagViewContainer: LinearLayout
    private lateinit var chipsContainer: RelativeLayout
    /**
     * Holds the caption block's own layout params, saved just before the block is shrunk to 0x0
     * and put back on dismiss, so it must be set by a collapse before any dismiss reads it.
     */
    lateinit var captionViewOriginLayoutParms: LinearLayout.LayoutParams
    private lateinit var componentContainer: LinearLayout
    lateinit var inputMethodManger: InputMethodManager
    lateinit var callback: ImagePickerFragmentCallback
    private lateinit var shareImage: SimpleDraweeView
    /**
     * Screen Y that the tag container is animated back to on dismiss; -1 means it has not been
     * measured yet, so it is measured only once.
     */
    private var tagViewContainerPosY = -1
    private lateinit var chipView: NachoTextView
    private lateinit var chipCover: FrameLayout
    private lateinit var tagSuggestionRecyclerView: RecyclerView
    lateinit var tagSuggestionAdapter: TagSuggestionAdapter
    /**
     * When the last typed tag equals this value, afterTextChanged clears the suggestions instead
     * of searching again.
     */
    var lastTagQuery: String = ""

    companion object {
        val INTENT_IMAGES = "images"
        val INTENT_CAPTION = "caption"
        val INTENT_TAGS = "tags"
        /**
         * How many results each TagApi search asks for.
         */
        private val TAG_SEARCH_COUNT = 10
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_post, container, false)!!
        captionContainer = view.findViewById<View>(R.id.captionContainer) as LinearLayout
        shareImage = view.findViewById<View>(R.id.shareImage) as SimpleDraweeView
        caption = view.findViewById<View>(R.id.caption) as EditText
        componentContainer = view.findViewById<View>(R.id.componentContainer) as LinearLayout
        tagViewContainer = view.findViewById<View>(R.id.tagViewContainer) as LinearLayout
        chipViewContainer = view.findViewById<View>(R.id.chipViewContainer) as LinearLayout
        chipsContainer = view.findViewById<View>(R.id.chipsContainer) as RelativeLayout
        chipView = view.findViewById<View>(R.id.chipView) as NachoTextView
        chipCover = view.findViewById<View>(R.id.chipCover) as FrameLayout
        tagSuggestionRecyclerView = view.findViewById<View>(R.id.tagSuggestionRecyclerView) as RecyclerView
        maxTagLimitNotifyView = view.findViewById<View>(R.id.maxTagLimitNotifyView) as TextView
        cancelBtn = view.findViewById<View>(R.id.cancel_btn) as ImageView
        tagViewSideButton = view.findViewById<View>(R.id.tagViewSideButton) as ImageView
        // The keyboard manager is used to hide the keyboard on dismiss and on back.
        inputMethodManger = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        cancelBtn.onClick { onBackPressed() }
        val submitButton = view.findViewById<View>(R.id.submitBtn) as TextView
        submitButton.onClick {
            // An empty caption blocks the submit: the field shows an error, takes focus and no
            // result is sent.
            if (caption.text.toString().count() == 0) {
                caption.error = "請為 CAP 圖加上簡介"
                caption.requestFocus()
                return@onClick
            }
            val intent = Intent()
            // The image list always holds one path, the one set by setSelectedImage.
            intent.putExtra(INTENT_IMAGES, arrayListOf<String>().apply {
                add(selectImage.imgPath)
            })
            intent.putExtra(INTENT_CAPTION, caption.text.toString())
            val allChips = chipView.allChips
            val tags = arrayListOf<String>()
            // Only the first five tags are submitted
            allChips.forEachIndexed { index, chip ->
                if (index < 5) {
                    tags.add(escapeHashTag(chip.text.toString()))
                }
            }
            intent.putExtra(INTENT_TAGS, tags)
            // The activity returns RESULT_OK with images, caption and tags, then finishes.
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
        shareImage.onClick { onBackPressed() }
        // initLayout uses context!!, so it only runs while the fragment has a context.
        if (context != null) {
            this.initLayout()
        }
        return view
    }

    /**
     * Removes only a leading run of '#', so "##cat" becomes "cat" while "a#b" is left as it is.
     */
    private fun escapeHashTag(str: String): String {
        return str.replace(Regex("^#+"), "")
    }

    /**
     * Wires the touch, focus, text and button listeners that switch between the caption view and
     * the tag view and drive the tag suggestions.
     */
    fun initLayout() {
        val touchListener = object : OnSwipeTouchListener(context!!) {
            override fun onSwipeTop() {

            }

            override fun onSwipeBottom() {
                // A swipe down closes the tag view only when it is open, because the dismiss
                // restores layout params that only a collapse saves.
                if (isTagViewOnFocus()) {
                    toggleDismissTagView()
                }
            }

            override fun onClick() {
                toggleFormTagView()
            }
        }
        if (context != null) {
            this.initTagSuggestionRecyclerView()
        }
        tagViewContainer.setOnTouchListener(touchListener)
        chipViewContainer.setOnTouchListener(touchListener)
        // Giving the chip field focus also opens the tag view.
        chipView.setOnFocusChangeListener { view, b ->
            if (b) {
                this.toggleFormTagView()
            }
        }
        chipView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!this@CreateShareFragment.isTagViewOnFocus()) {
                    this@CreateShareFragment.toggleFormTagView()
                }
                val lastTag = this@CreateShareFragment.getLastTypedTag(s.toString())

                // A finished tag (trailing newline), a blank one or one equal to lastTagQuery
                // clears the list. A tag over 10 characters, such as "abcdefghijk", only shows an
                // error and starts no search.
                if (lastTag.endsWith("\n") || lastTag.isBlank() || lastTag == lastTagQuery) {
                    tagSuggestionAdapter.clear()
                } else if (lastTag.length > 10) {
                    chipView.error = "標籤不能多於 10 個字"
                } else {
                    chipView.error = null
                    this@CreateShareFragment.invokeTagSearch(lastTag)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The adapter filter updates on every change, but only for tags of 10 characters or
            // fewer, the same limit as the search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val lastTag = this@CreateShareFragment.getLastTypedTag(s.toString())
                if (lastTag.length <= 10) {
                    tagSuggestionAdapter.updateQuery(lastTag)
                }
            }


        })
        // A newline ends a chip, which is why appendTextToChip adds "\n" when a suggestion should
        // become a finished chip.
        chipView.addChipTerminator('\n', 0)
        chipView.setChipTextColor(Color.WHITE)

        tagViewSideButton.onClick {
            if (this@CreateShareFragment.isTagViewOnFocus()) {
                this@CreateShareFragment.toggleDismissTagView()
            } else {
                this@CreateShareFragment.toggleFormTagView()
            }
        }
    }

    /**
     * Stores the image and shows it in shareImage, which onCreateView must already have bound. The
     * file is decoded at 100x100, and the old controller is passed in so the drawee can reuse it.
     */
    public fun setSelectedImage(targetImage: wcImageFile) {
        selectImage = targetImage
        val imgRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse("file://${selectImage.imgPath}"))
                .setResizeOptions(ResizeOptions(100,100))
                .setLocalThumbnailPreviewsEnabled(true)
                .build()
        val ctrl = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imgRequest)
                .setOldController(shareImage.controller)
                .setAutoPlayAnimations(true)
                .build()
        shareImage.controller = ctrl
    }


    fun invokeTagSearch(tagName: String) {
        // The search runs through TagApi, and its results are handled by InvokeTagSearchResponse,
        // which is given this fragment.
        TagApi.search(tagName, TAG_SEARCH_COUNT, InvokeTagSearchResponse(this))
    }

    /**
     * Encoding makes the chip separator findable as a fixed text marker, and the +4 skips that
     * marker's four characters. For example, "abc%1F+de" has the marker at index 3, so
     * substring(7) gives "de", which is then decoded. With no marker, the whole text is returned.
     */
    fun getLastTypedTag(str: String): String {
        val endodedStr = URLEncoder.encode(str, "UTF-8");
        // Chip separators show up as "%1F+" once encoded; keep only the text after the last one
        var lastIndexOfChipTerminator = endodedStr.lastIndexOf("%1F+")
        var outStr = endodedStr
        if (lastIndexOfChipTerminator != -1) {
            outStr = endodedStr.substring(lastIndexOfChipTerminator + 4)
        }

        return URLDecoder.decode(outStr, "UTF-8");
    }

    /**
     * Does nothing if the caption is already hidden. Because INVISIBLE is set only when the fade
     * ends, calls made during the fade still see the caption as shown.
     */
    fun toggleFormTagView() {
        if (!isTagViewOnFocus()) {
            captionViewOriginLayoutParms = captionContainer.layoutParams as LinearLayout.LayoutParams
            if (tagViewContainerPosY == -1) {
                var array = IntArray(2)
                captionContainer.getLocationOnScreen(array)
                // The return Y is the caption block's top on screen plus 50dp, measured before the
                // block collapses.
                if (context != null) tagViewContainerPosY = array[1] + Utils.convertDp2Px(50f, context!!).toInt()
            }
            captionContainer.animate().alpha(0f)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(p0: Animator?) {
                        }

                        override fun onAnimationEnd(p0: Animator?) {
                            captionContainer.visibility = View.INVISIBLE
                            // Shrinking the caption block to 0x0 after the fade lets the tag
                            // container move up into its space.
                            captionContainer.layoutParams = LinearLayout.LayoutParams(0, 0)
                        }

                        override fun onAnimationCancel(p0: Animator?) {
                        }

                        override fun onAnimationStart(p0: Animator?) {
                        }
                    }).start()

            this.onTagViewForm()
        }
    }

    fun initTagSuggestionRecyclerView() {
        // A click on a suggestion finishes it as a chip and clears the list. Autocomplete appends
        // the same missing characters without a newline, so the tag stays open for editing.
        tagSuggestionAdapter = TagSuggestionAdapter.getInstance(context!!, object : TagSuggestionAdapter.TagSuggestionListener {
            override fun onTagClick(title: String) {
                if (title == "testify") {
                    chipView.setText(null as CharSequence?)
                    val testStrList = listOf<String>(
                            "A quick brown fox jumps over the lazy dog",
                            "この電車は京浜東北線各駅停車大船行きです",
                            "R.Y.U.S.E.I",
                            "停車駅は浜松町までの各駅と東京秋葉原",
                            "傷心的人別聽慢歌"
                    )
                    testStrList.forEach {
                        appendTextToChip(it, true)
                        Thread.sleep(50)
                    }
                } else {
                    appendTextToChip(getMissingChar(getLastTypedTag(chipView.text.toString()), title), true)
                    tagSuggestionAdapter.clear()
                }
            }

            override fun onAutoComplete(title: String) {
                appendTextToChip(getMissingChar(getLastTypedTag(chipView.text.toString()), title), false)
            }
        })
        // Suggestions use a vertical list with nested scrolling off, and all earlier scroll
        // listeners are removed first.
        tagSuggestionRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        tagSuggestionRecyclerView.clearOnScrollListeners()
        tagSuggestionRecyclerView.adapter = tagSuggestionAdapter
        tagSuggestionRecyclerView.setNestedScrollingEnabled(false)
    }

    fun appendTextToChip(tagString: String, autoInsertSeparator: Boolean) {
        chipView.append(tagString)
        if (autoInsertSeparator) chipView.append("\n")
        // After appending, the cursor moves to the start and chipCover is shown. ChipCoverHider
        // gets this fragment and runs on the current thread's looper 150 ms later.
        chipView.setSelection(0)
        chipCover.visibility = View.VISIBLE
        Handler().postDelayed(ChipCoverHider(this), 150)
    }

    /**
     * Returns the tail of the suggestion beyond what was typed. For example, typed "ca" and
     * suggestion "cat" give a count of 1 and substring(2), which is "t". If the typed text is
     * longer than the suggestion, the start index goes past the end, the exception is caught and
     * "" is returned.
     */
    fun getMissingChar(origin: String, comp: String): String {
        val missingCharCount = comp.length - origin.length
        try {
            return comp.substring(comp.length - missingCharCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun onTagViewForm() {
        tagViewSideButton.animate().rotation(180f)
    }

    /**
     * The tag view counts as open exactly when the caption block is INVISIBLE, which only the
     * fade-out listener sets.
     */
    fun isTagViewOnFocus(): Boolean {
        return captionContainer.visibility == View.INVISIBLE
    }

    /**
     * Reverses the collapse: the caption block is made visible with its saved params and faded in,
     * the tag container slides back to the measured Y, and the keyboard is hidden.
     */
    fun toggleDismissTagView() {
        captionContainer.visibility = View.VISIBLE
        captionContainer.layoutParams = captionViewOriginLayoutParms
        captionContainer
                .animate().alpha(1f)
                .setListener(DismissTagViewAnimatorListener())
                .start()
        tagViewContainer.animate().y(tagViewContainerPosY.toFloat())
        inputMethodManger.hideSoftInputFromWindow(chipView.windowToken, 0)
        this.onTagViewDismiss()
    }

    fun onTagViewDismiss() {
        tagViewSideButton.animate().rotation(0f)
    }

    /**
     * Hides the keyboard for both fields and then sends GIFs back to the picker and all other
     * images to the editor, which needs selectImage to be set.
     */
    fun onBackPressed() {
        inputMethodManger.hideSoftInputFromWindow(chipView.windowToken, 0)
        inputMethodManger.hideSoftInputFromWindow(caption.windowToken, 0)
        if (selectImage.imgExtension != wcImageFile.EXT_GIF) {
            callback.navigateToEditor()
        } else {
            callback.navigateToPicker()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The hosting activity itself is cast, so it must implement ImagePickerFragmentCallback or
        // attaching throws ClassCastException.
        callback = activity as ImagePickerFragmentCallback
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
