/*
 * Makes the customer_service_tv view visible and turns a tap into an ACTION_VIEW intent for the
 * customer_service_url string, so whichever app handles that link opens it.
 */
package com.telrotro.app.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.telrotro.app.R
import com.telrotro.app.databinding.ActivityLoginBinding
import com.telrotro.shybase.utils.visible

/** Shows the online customer-service entry; a tap opens its page in the browser. */
fun setupCustomerServiceEntry(activity: Activity, binding: ActivityLoginBinding) {
    val entry = binding.scrollView.findViewById<android.view.View>(R.id.customer_service_tv)
    entry.visible()
    entry.setOnClickListener {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.customer_service_url))))
    }
}
