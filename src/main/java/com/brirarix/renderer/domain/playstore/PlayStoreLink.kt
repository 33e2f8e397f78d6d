/*
 * Opens a link string as an ACTION_VIEW intent from the held Context, with the start posted to the
 * main thread.
 */
package com.brirarix.renderer.domain.playstore

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayStoreLink(private val activity: Context) {

    fun launch(link: String) {
        // GlobalScope ties the start to no lifecycle, and launch returns before the activity
        // starts.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (exception: Exception) {
                // Failures to open the link are ignored
            }
        }
    }
}
