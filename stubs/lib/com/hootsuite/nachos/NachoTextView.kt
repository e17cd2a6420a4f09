// Replacement of Nachos' NachoTextView (com.hootsuite.nachos), which no registry serves: the members
// CreateShareFragment calls, written from it. A text field that turns what is typed into chips when a
// terminator character comes in. In the text each chip is its words and a unit separator (U+001F),
// drawn together as one rounded label, then a space; the fragment finds the tag being typed after the
// last "\u001F ".
package com.hootsuite.nachos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ReplacementSpan
import android.util.AttributeSet
import android.widget.MultiAutoCompleteTextView
import com.hootsuite.nachos.chip.Chip

class NachoTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MultiAutoCompleteTextView(context, attrs) {

    private val terminators = HashSet<Char>()
    private var chipTextColor = Color.WHITE
    private var chipifying = false
    private val chipPadding = 8 * resources.displayMetrics.density

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (chipifying) return
                chipifying = true
                try {
                    chipify(s)
                } finally {
                    chipifying = false
                }
            }
        })
    }

    /** The chips in the order they stand in the text. */
    val allChips: List<Chip>
        get() = text.let { t -> t.getSpans(0, t.length, ChipSpan::class.java).sortedBy { t.getSpanStart(it) } }

    /**
     * A terminator character ends chips. Only the chipify-all behaviour (0) is provided: when one
     * comes in, all the plain text becomes chips, one for each piece between terminators.
     */
    fun addChipTerminator(character: Char, behavior: Int) {
        terminators.add(character)
    }

    fun setChipTextColor(color: Int) {
        chipTextColor = color
        invalidate()
    }

    private fun chipify(s: Editable) {
        // A chip cut into, or that lost the space after it (a backspace), goes as a whole.
        for (chip in s.getSpans(0, s.length, ChipSpan::class.java)) {
            val start = s.getSpanStart(chip)
            val end = s.getSpanEnd(chip)
            if (s.substring(start, end) != chip.token || end >= s.length || s[end] != ' ') {
                s.removeSpan(chip)
                s.delete(start, end)
            }
        }
        if (s.none { it in terminators }) return
        val chips = s.getSpans(0, s.length, ChipSpan::class.java).sortedBy { s.getSpanStart(it) }
        val out = SpannableStringBuilder()
        var plainStart = 0
        fun addPlain(end: Int) = s.substring(plainStart, end).split(*terminators.toCharArray())
            .map { it.trim() }.filter { it.isNotEmpty() }.forEach { addChip(out, it) }
        for (chip in chips) {
            addPlain(s.getSpanStart(chip))
            addChip(out, chip.text)
            plainStart = s.getSpanEnd(chip) + 1
        }
        addPlain(s.length)
        s.replace(0, s.length, out)
        setSelection(s.length)
    }

    private fun addChip(out: SpannableStringBuilder, text: CharSequence) {
        val start = out.length
        out.append(text).append(SEPARATOR)
        out.setSpan(ChipSpan(text.toString()), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        out.append(' ')
    }

    /** Draws its chip as the words on a rounded dark label, in the chip text colour. */
    private inner class ChipSpan(override val text: String) : ReplacementSpan(), Chip {
        val token = text + SEPARATOR

        override fun getSize(paint: Paint, chars: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            return (paint.measureText(text) + 2 * chipPadding).toInt()
        }

        override fun draw(canvas: Canvas, chars: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val color = paint.color
            paint.color = CHIP_BACKGROUND
            canvas.drawRoundRect(RectF(x, top.toFloat(), x + paint.measureText(text) + 2 * chipPadding, bottom.toFloat()), chipPadding, chipPadding, paint)
            paint.color = chipTextColor
            canvas.drawText(text, x + chipPadding, y.toFloat(), paint)
            paint.color = color
        }
    }

    companion object {
        private const val SEPARATOR = '\u001F'
        private const val CHIP_BACKGROUND = 0xFF546E7A.toInt()
    }
}
