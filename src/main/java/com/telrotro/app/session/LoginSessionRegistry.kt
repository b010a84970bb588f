/*
 * Process-wide slot for the login view model; setLoginVm overwrites it and clear empties it, so
 * readers must expect null.
 */
package com.telrotro.app.session

import com.telrotro.app.vm.LoginVM

/** Holds the view model of the open login screen. */
object LoginSessionRegistry {
    var loginVm: LoginVM? = null
        private set

    fun setLoginVm(vm: LoginVM) {
        loginVm = vm
    }

    fun clear() {
        loginVm = null
    }
}
