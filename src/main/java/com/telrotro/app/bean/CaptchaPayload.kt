package com.telrotro.app.bean

/** A captcha: base64 image and its id. */
data class CaptchaPayload(val img: String?, val id: String?)
