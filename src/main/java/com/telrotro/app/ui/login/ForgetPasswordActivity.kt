/*
 * Two empty screens; per the test, R.bool.feature_forget_password_gxt_style picks which one the
 * forgot link opens.
 */
package com.telrotro.app.ui.login

import androidx.activity.ComponentActivity

/** Forgot-password screens, titled in the manifest; the reset flow is not part of this code. */
class ForgetPasswordActivity : ComponentActivity()

class GxtForgetPasswordActivity : ComponentActivity()
