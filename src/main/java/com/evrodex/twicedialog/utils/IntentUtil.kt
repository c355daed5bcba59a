package com.evrodex.twicedialog.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentUtil {

    /**
     * Opens the calling app's own page in the Play Store
     * @param context a context of the app, its package name names the page
     */
    fun openAppPlayStore(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        )
    }
}
