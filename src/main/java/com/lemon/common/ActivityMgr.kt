/*
 * Tracks live activities in one shared, synchronized list of weak references. The kill methods
 * copy the still-alive activities under the lock and call finish outside it.
 */
package com.lemon.common

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activities alive from create to destroy; a new WeakReference to the same activity finds its entry.
 */
class ActivityMgr private constructor() {
    companion object {
        private val INSTANCE = ActivityMgr()

        fun instance() = INSTANCE
    }

    private val activities = ArrayList<WeakReference<out Activity>>()

    @Synchronized
    fun addActivity(activity: WeakReference<out Activity>) {
        activities.add(activity)
    }

    @Synchronized
    fun removeActivity(activity: WeakReference<out Activity>) {
        // Compares referents by identity, so a fresh reference to the same activity finds its
        // entry. Cleared references are pruned too.
        activities.removeAll { it.get() == null || it.get() === activity.get() }
    }

    fun killActivity(clazz: Class<*>) {
        snapshot().filter { it.javaClass == clazz }.forEach { it.finish() }
    }

    fun killAllActivity() {
        snapshot().forEach { it.finish() }
    }

    @Synchronized
    private fun snapshot(): List<Activity> = activities.mapNotNull { it.get() }
}
