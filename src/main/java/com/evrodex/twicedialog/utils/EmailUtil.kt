package com.evrodex.twicedialog.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object EmailUtil {

    /**
     * Offers a mail to the given address through a chooser of the mail apps
     * @param email a string for the address
     * @param subject a string for the subject
     * @param body a string for the text of the mail
     * @param chooserTitle a string for the title of the chooser
     * @param context a context to start the chooser from
     */
    fun sendEmail(email: String, subject: String, body: String, chooserTitle: String, context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
