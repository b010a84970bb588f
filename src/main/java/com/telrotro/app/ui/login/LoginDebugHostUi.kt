/*
 * A long press on title_tv opens a dialog that starts with the current host; OK saves the trimmed
 * text in login_debug preferences. host returns that saved text, or the login_server_host string
 * when none is saved. LoginVM calls host on every request, so a change applies at once and lasts
 * across restarts.
 */
package com.telrotro.app.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import com.telrotro.app.R

/** Debug entry: a long press on the title edits the login server address that LoginVM uses. */
object LoginDebugHostUi {
    private fun prefs(context: Context) = context.getSharedPreferences("login_debug", Context.MODE_PRIVATE)

    fun host(context: Context): String =
        prefs(context).getString("host", null) ?: context.getString(R.string.login_server_host)

    fun setup(activity: Activity) {
        activity.findViewById<android.view.View>(R.id.title_tv).setOnLongClickListener {
            val input = EditText(activity).apply { setText(host(activity)) }
            AlertDialog.Builder(activity).setTitle("Login server").setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    prefs(activity).edit().putString("host", input.text.toString().trim()).apply()
                }.show()
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }
}
