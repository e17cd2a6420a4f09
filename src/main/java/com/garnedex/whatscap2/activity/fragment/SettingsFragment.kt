/*
 * Builds the settings screen from an XML preference resource and wires each entry to its
 * behaviour: login or logout, cache size and clearing, app version, contact and terms popups, and
 * GIF autoplay switches. onCreatePreferences must load the preferences before any init method
 * runs, because each one looks up its entries by key. It also stores the activity's content view,
 * which both popups use as their anchor. The cache summary is computed when the screen is set up,
 * after each clear, and again whenever the fragment becomes visible.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v14.preference.SwitchPreference
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceFragmentCompat
import android.text.Html
import android.text.method.ScrollingMovementMethod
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
import com.garnedex.whatscap2.activity.LoginActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.core.App

import java.io.File
import java.text.DecimalFormat

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.sdk25.coroutines.onClick

class SettingsFragment : PreferenceFragmentCompat() {
    lateinit var rootView: View

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // Captured once here so the popups opened later by preference clicks have a view to anchor
        // on in showAtLocation.
        rootView = activity!!.findViewById<View>(android.R.id.content)
        initAccountSection()
        initGeneralSection()
        initAboutSection()
        initContactUs()
        initTnc()
        initAutoPlay()
    }

    fun initAccountSection() {
        val pref = findPreference("setting_login")
        // Only the logged-in case changes the entry, so the XML title and summary stand for the
        // logged-out state.
        if (App.isLoggingIn()) {
            pref.summary = resources.getString(R.string.setting_current_login) + " " + App.currentUser?.nickname
            pref.title = resources.getString(R.string.setting_logout)
        }
        pref.setOnPreferenceClickListener { _ ->
            if (App.isLoggingIn()) {
                // Logging out needs confirmation; logging in goes straight to the login screen.
                AlertDialog.Builder(activity!!).setMessage(resources.getString(R.string.setting_msg_are_you_sure))
                        .setPositiveButton(resources.getString(R.string.setting_logout)
                        ) { _, _ ->
                            context?.runOnUiThread {
                                App.handleLogout()
                                // Recreating the activity rebuilds this screen, so the entry
                                // re-reads the login state after handleLogout has cleared it.
                                restart()
                            }
                        }
                        .setNegativeButton(resources.getString(R.string.action_cancel), null)
                        .show()
            } else activity?.startActivityForResult<LoginActivity>(MainActivity.REQUEST_LOGIN)

            // Returning true marks the click as handled.
            true
        }
    }

    fun restart() {
        activity?.recreate()
    }

    fun initContactUs() {
        val pref = findPreference("setting_contactus")
        pref.setOnPreferenceClickListener {
            craftContactUsPopup()
            true
        }
    }

    fun craftContactUsPopup() {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val layout = inflater as LayoutInflater?
        val contactUsLayout = layout?.inflate(R.layout.dialog_contact_us, null)
        val descriptionText = contactUsLayout?.findViewById<EditText>(R.id.contactusDescription)
        val subjectText =  contactUsLayout?.findViewById<EditText>(R.id.contactusSubject)
        // The last argument makes the popup focusable, so its EditTexts can take keyboard input.
        val contactUsPopup = PopupWindow(
                contactUsLayout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true)
        contactUsLayout?.findViewById<TextView>(R.id.confirmBtn)?.onClick {
            val description = descriptionText?.text.toString()
            val subject = subjectText?.text.toString()
            // Both fields must hold non-blank text; otherwise a toast is shown and the popup stays
            // open.
            if(description.isNullOrBlank() || subject.isNullOrBlank()) {
                Toast.makeText(activity, resources.getString(R.string.msg_contact_us_no_data), Toast.LENGTH_SHORT).show()
            } else {
                draftEmail(subject, description)
                contactUsPopup.dismiss()
            }
        }
        contactUsLayout?.findViewById<TextView>(R.id.cancelBtn)?.onClick {
            contactUsPopup.dismiss()
        }
        // Lets the popup resize when the soft keyboard opens, so the fields stay reachable.
        contactUsPopup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        contactUsPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        // The popup's window exists only after showAtLocation, so its root is fetched and its
        // layout params changed afterwards.
        val container = contactUsPopup.contentView.parent
        if (container is View) {
            // this is the FrameLayout that is the root of the popup window
            val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val p = container.layoutParams as WindowManager.LayoutParams
            // Dims what is behind the popup to half strength; updateViewLayout applies the new
            // params to the window that is already showing.
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.5f
            wm.updateViewLayout(container, p)
        }
    }

    fun draftEmail(subject: String, content: String) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.type = "message/rfc822"
        intent.data = Uri.parse("mailto:contact@mail.example")
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val uuid = App.getUUID()
        // The body is built as HTML and turned into styled text by Html.fromHtml, so the br tags
        // become line breaks.
        val emailContent = StringBuilder()
        emailContent.append("$content <br/><br/><br/><br/>")
        emailContent.append("========================<br/>Whatscap Android ver.9.3<br/>========================<br/>")
        emailContent.append("<small>UUID: $uuid</small><br/>")
        // Nickname and user id are appended only for a logged-in user; the UUID is always
        // included.
        if (App.isLoggingIn()) {
            val user = App.currentUser!!
            emailContent.append("<small>USER NICKNAME: ${user.nickname}<br/>USER ID: ${user.userId}</small>")
        }
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent.toString()))

        startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_email_client)))
    }

    fun initTnc() {
        findPreference("setting_tnc").setOnPreferenceClickListener {
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            val layout = inflater as LayoutInflater?
            val aboutLayout = layout?.inflate(R.layout.dialog_credit, null)
            val tncText = aboutLayout?.findViewById<TextView>(R.id.tncText)
            // Lets the terms text scroll inside its TextView when it is longer than the popup.
            tncText?.movementMethod =  ScrollingMovementMethod()

            val aboutPopup = PopupWindow(
                    aboutLayout,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true)
            aboutLayout?.findViewById<TextView>(R.id.confirmBtn)?.onClick {
                aboutPopup.dismiss()
            }
            aboutPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0)
            true
        }
    }

    fun initGeneralSection() {
        val setting_clear_cache = findPreference("setting_clear_cache")
        // Set at setup and again after each clear, so the summary shows the size read from disk at
        // that moment.
        setting_clear_cache.summary = resources.getString(R.string.setting_current_cache_size) + " " + cachedFileSize
        setting_clear_cache.setOnPreferenceClickListener {
            removeCache()
            setting_clear_cache.summary = resources.getString(R.string.setting_current_cache_size) + " " + cachedFileSize
            true
        }
    }

    fun invalidateCacheSize() {
        val setting_clear_cache = findPreference("setting_clear_cache")
        setting_clear_cache.summary = resources.getString(R.string.setting_current_cache_size) + " " + cachedFileSize
    }

    fun removeCache() {
        // Deletes the external cache directory together with everything in it.
        activity?.externalCacheDir?.deleteRecursively()
    }

    val cachedFileSize: String
        get() {
            // Falls back to 0, which is shown as "0 Bytes", when there is no activity or no
            // external cache directory.
            val result = activity?.externalCacheDir?.let {
                getFileSize(it)
            } ?: 0L

            return getReadableFileSize(result)
        }

    fun getReadableFileSize(size: Long): String {
        if (size <= 0) return "0 Bytes"
        val units = arrayOf("Bytes", "KB", "MB", "GB")
        // The 1024-based logarithm picks the unit. For example, 1536 bytes gives about 1.06, which
        // truncates to 1, so the result is 1536 / 1024 = "1.5 KB". 500 bytes gives index 0, which
        // yields "500 Bytes".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.toDouble()))
        return DecimalFormat("###.##").format(size / Math.pow(1024.0, digitGroups.toInt().toDouble())) + " " + units[digitGroups.toInt()]
    }

    /**
     * Adds up the lengths of the regular files in the directory, recursing into subdirectories.
     */
    fun getFileSize(dir: File): Long {
        var result: Long = 0
        for (f in dir.listFiles()) {
            if (f != null && f.isDirectory()) {
                result += getFileSize(f)
            } else if (f != null && f.isFile()) {
                result += f.length()
            }
        }
        return result
    }

    fun initAboutSection() {
        val setting_app_version = findPreference("setting_app_version")
        // Reads versionName from the package info for this app's own package.
        val version = activity?.let {
            it.packageManager?.getPackageInfo(it.packageName, 0)
        }?.versionName
        setting_app_version.summary = resources.getString(R.string.setting_version_title) + " " + version
    }

    fun initAutoPlay() {
        val setting_auto_play_gifs = findPreference("setting_auto_play_gifs")
        val setting_auto_play_gifs_under_wifi = findPreference("setting_auto_play_gifs_under_wifi")

        // The Wi-Fi-only entry can be used only while the main autoplay switch is on.
        setting_auto_play_gifs_under_wifi.isEnabled = (setting_auto_play_gifs as SwitchPreference).isChecked

        // The change listener runs before the new state is stored, so it uses newValue rather than
        // isChecked. Returning true accepts the change.
        setting_auto_play_gifs.setOnPreferenceChangeListener { _, newValue ->
            setting_auto_play_gifs_under_wifi.isEnabled = newValue as Boolean
            true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The screen may not be built yet when this hint arrives, so the cache summary is
        // refreshed only once the fragment is added and its preferences exist.
        if (isVisibleToUser && isAdded && preferenceManager?.preferenceScreen != null) {
            invalidateCacheSize()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
