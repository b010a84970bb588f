/*
 * Starts Bugly and ARouter on demand: each ensure call reads a synchronized lazy, so each init
 * runs once, on whichever call comes first.
 */
package com.telrotro.app

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter
import com.tencent.bugly.crashreport.CrashReport

class ShyApplication : Application() {
    private val bugly = lazy { CrashReport.initCrashReport(this, getString(R.string.bugly_app_id), false) }
    private val arouter = lazy { ARouter.init(this) }

    fun ensureBuglyInitialized() {
        bugly.value
    }

    fun ensureARouterInitialized() {
        arouter.value
    }
}
