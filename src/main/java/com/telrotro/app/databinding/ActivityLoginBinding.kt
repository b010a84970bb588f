/*
 * Hand-written binding for the login screen. inflate builds the activity_login tree, whose root
 * must be a ScrollView or the cast throws. LoginContentBinding then finds every form view in that
 * tree once, up front. Each field is typed non-null, so a layout that lacks one of these ids
 * throws at construction rather than on first use.
 */
package com.telrotro.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.telrotro.app.R
import io.openim.android.ouicore.widget.InputField

/** View binding of res/layout/activity_login.xml, written by hand. */
class ActivityLoginBinding(val scrollView: ScrollView) {
    /**
     * Searches the whole ScrollView, so these ids only have to be somewhere beneath it.
     */
    val loginContent = LoginContentBinding(scrollView)

    fun getRoot(): ScrollView = scrollView

    companion object {
        /**
         * Makes inflate a real static method, which ShyBaseActivity needs because it calls it by
         * reflection with a null receiver; it finds getRoot the same way, by name.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false) as ScrollView)
    }
}

class LoginContentBinding(root: View) {
    val loginTv: TextView = root.findViewById(R.id.login_tv)
    val registerTv: TextView = root.findViewById(R.id.register_tv)
    val rlFormLayout: LinearLayout = root.findViewById(R.id.rl_form_layout)
    val usernameInputField: InputField = root.findViewById(R.id.username_input_field)
    val pwdInputField: InputField = root.findViewById(R.id.pwd_input_field)
    val pwdConfirmInputField: InputField = root.findViewById(R.id.pwd_confirm_input_field)
    val nicknameInputField: InputField = root.findViewById(R.id.nickname_input_field)
    val inviteInputField: InputField = root.findViewById(R.id.invite_input_field)
    val codeInputField: InputField = root.findViewById(R.id.code_input_field)
    val llCode: LinearLayout = root.findViewById(R.id.ll_code)
    val captchaIv: ImageView = root.findViewById(R.id.captcha_iv)
    val tvCodeChange: TextView = root.findViewById(R.id.tv_code_change)
    val rememberAccountCb: CheckBox = root.findViewById(R.id.remember_account_cb)
    val submit: Button = root.findViewById(R.id.submit)
    val forgotPasswordTv: TextView = root.findViewById(R.id.forgot_password_tv)
}
