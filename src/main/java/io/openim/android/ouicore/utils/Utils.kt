/*
 * Small shared helpers.
 */
package io.openim.android.ouicore.utils

import android.util.Base64
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide

object GlideUtils {
    fun loadBase64WithGlide(base64: String, imageView: ImageView) {
        // Base64.decode throws IllegalArgumentException on malformed text before Glide is
        // involved; Glide then decodes the image bytes off the main thread.
        Glide.with(imageView).load(Base64.decode(base64, Base64.DEFAULT)).into(imageView)
    }
}

object XLog {
    fun e(throwable: Throwable) {
        Log.e("XLog", throwable.toString(), throwable)
    }
}

object RegexValid {
    /**
     * For example, 13900000003 passes, while 23900000004 fails, and so does any text with spaces.
     */
    private val PHONE = Regex("^1\\d{10}$")

    /** An 11-digit mobile number starting with 1. */
    fun isValidPhoneNumber(phone: String) = PHONE.matches(phone)
}
