package com.ixririo.imaquickrecord.ima

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ixririo.imaquickrecord.R

/** Opens the page where the user gets the OpenAPI Client ID and API Key. */
object ImaKeyPageOpener {
    const val KEY_PAGE_URL = "https://ima.qq.com/agent-interface"

    fun open(context: Context): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(KEY_PAGE_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        Toast.makeText(context, R.string.open_key_page_failed, Toast.LENGTH_LONG).show()
        false
    }
}
