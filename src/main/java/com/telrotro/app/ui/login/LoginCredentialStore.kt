/*
 * Remembers a login in the private login_credentials preferences. init, which
 * onCreateAfterSuperBlock runs, must come before any other call, because prefs is lateinit and
 * throws until it is set. save writes the remember flag and both values in one apply.
 * clearCredentials wipes the whole file, flag included, so isRememberEnabled then reads false.
 */
package com.telrotro.app.ui.login

import android.content.Context
import android.content.SharedPreferences
import com.telrotro.app.ShyApplication

/** LoginActivity's start step: the saved account lives in the app's storage. */
suspend fun onCreateAfterSuperBlock(app: ShyApplication) = LoginCredentialStore.init(app)

/** The remembered phone and password, in SharedPreferences. */
object LoginCredentialStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("login_credentials", Context.MODE_PRIVATE)
    }

    fun isRememberEnabled() = prefs.getBoolean("remember", false)

    fun load(): Pair<String?, String?> = prefs.getString("user", null) to prefs.getString("password", null)

    fun save(user: String, password: String) =
        prefs.edit().putBoolean("remember", true).putString("user", user).putString("password", password).apply()

    fun clearCredentials() = prefs.edit().clear().apply()
}
