/*
 * Groups the submit button and forgot-password link of an inflated binding so they travel
 * together; from only reads existing views and creates none.
 */
package com.telrotro.app.ui.login

import android.widget.Button
import android.widget.TextView
import com.telrotro.app.databinding.ActivityLoginBinding

/** The form's actions: the submit button that serves both tabs and the forgot-password link. */
class LoginActionsHolder(val submit: Button, val forgotPasswordTv: TextView) {
    companion object {
        fun from(binding: ActivityLoginBinding) =
            LoginActionsHolder(binding.loginContent.submit, binding.loginContent.forgotPasswordTv)
    }
}
