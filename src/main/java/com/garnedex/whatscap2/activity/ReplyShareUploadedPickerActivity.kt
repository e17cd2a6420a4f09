/*
 * Shows a single grid fragment listing the user's own uploads, built by newMyUploadInstance, with
 * a cancel button that closes the activity. On recreation it reuses the fragment the fragment
 * manager restored into the container and only creates and adds a new one when none is found.
 */
package com.garnedex.whatscap2.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ReplyShareAttachmentGirdFragment

import org.jetbrains.anko.sdk25.coroutines.onClick

class ReplyShareUploadedPickerActivity : AppCompatActivity() {
    lateinit var gridFragment : ReplyShareAttachmentGirdFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_shared_pick)
        findViewById<ImageView>(R.id.cancelBtn).onClick {
            finish()
        }

        // A null bundle makes this null, so a fresh start always falls through to
        // transactFragment.
        val restored = savedInstanceState?.let {
            supportFragmentManager.findFragmentById(R.id.container) as? ReplyShareAttachmentGirdFragment
        }
        if (restored != null) gridFragment = restored else transactFragment()
    }

    fun transactFragment() {
        gridFragment = ReplyShareAttachmentGirdFragment.newMyUploadInstance()
        supportFragmentManager
                .beginTransaction()
                .add(R.id.container, gridFragment)
                .commit()
    }
}
