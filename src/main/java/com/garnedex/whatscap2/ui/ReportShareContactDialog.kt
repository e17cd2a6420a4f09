/*
 * Shows a modal popup for reporting abuse with a contact email and a details box. The email is
 * checked against the platform's email pattern after every edit and again on confirm. Only valid
 * input reaches ReportShareContactDialogCallback.onSubmit, after which the popup closes. After it
 * is shown, the popup's window is dimmed behind.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.garnedex.whatscap2.R
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Report Share Contact Dialog
 */
class ReportShareContactDialog(val appContext: Context) {
    /**
     * The layout, error text and toast text are loaded from numeric resource ids.
     */
    fun craft(anchor: View, callback: ReportShareContactDialogCallback) {
        val inflater = appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(2131427421, null)
        val contactMailContainer = rootView.findViewById<View>(R.id.contactMailContainer) as TextInputLayout
        val contactMail = rootView.findViewById<View>(R.id.contactMail) as TextInputEditText
        val abuseDetails = rootView.findViewById<View>(R.id.abuseDetails) as EditText
        // -2 is WRAP_CONTENT in both directions. The last argument makes the popup focusable so
        // its text fields can take keyboard input.
        val window = PopupWindow(rootView, -2, -2, true)
        contactMail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the field also fails the check, so an empty address shows the error
                // again.
                if (!verifyMailAddr(s.toString())) {
                    contactMailContainer.isErrorEnabled = true
                    contactMailContainer.error = appContext.resources.getString(2131624137)
                } else {
                    contactMailContainer.isErrorEnabled = false
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val confirmBtn = rootView.findViewById<View>(R.id.confirmBtn) as TextView
        confirmBtn.onClick {
            // This check is repeated here because the watcher runs only after an edit, so an
            // untouched empty field would otherwise reach submit.
            if (!verifyMailAddr(contactMail.text.toString())) {
                contactMailContainer.isErrorEnabled = true
                contactMailContainer.error = appContext.resources.getString(2131624137)
            } else if (abuseDetails.text.toString().isNotBlank()) {
                callback.onSubmit(abuseDetails.text.toString(), contactMail.text.toString())
                window.dismiss()
            } else {
                Toast.makeText(appContext, 2131624116, Toast.LENGTH_SHORT).show()
            }
        }
        (rootView.findViewById<View>(R.id.cancelBtn) as TextView).onClick {
            window.dismiss()
        }

        /* PopupWindow  */
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Centered in the window of the anchor, with no offset.
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0)

        val popupView = window.contentView
        val parentView = popupView.parent
        // The popup content sits inside a parent view whose window layout params are edited.
        // updateViewLayout then applies the dim at half strength.
        if (parentView is View) {
            val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val wmlp = (parentView as ViewGroup).layoutParams as WindowManager.LayoutParams
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            wmlp.dimAmount = 0.5f
            wm.updateViewLayout(parentView, wmlp)
        }

    }

    fun verifyMailAddr(addr: String): Boolean {
        // An empty string does not match.
        return Patterns.EMAIL_ADDRESS.matcher(addr).matches()
    }
}
