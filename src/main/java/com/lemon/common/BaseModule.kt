package com.lemon.common

import android.app.Application

/**
 * A library module of the app: holds the application and the app name it was started with.
 */
open class BaseModule {
    lateinit var application: Application
        private set
    var appName: String = ""
        private set

    fun init(application: Application, appName: String) {
        this.application = application
        this.appName = appName
    }
}
