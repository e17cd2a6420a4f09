package com.garnedex.whatscap2.ui

/**
 * Receives the report details and an email that already passed the dialog's check.
 */
interface ReportShareContactDialogCallback {
    fun onSubmit(details: String, email: String)
}
