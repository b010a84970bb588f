/*
 * One precompiled regex; for example abc1234 fails on length, and abcdefgh fails for lack of a
 * digit.
 */
package com.telrotro.shybase.utils

import android.content.Context

object VerifyUtils {
    private val PWD = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,20}$")

    /** 8 to 20 letters and digits, with both present. */
    fun isPwd(password: String, context: Context) = PWD.matches(password)
}
