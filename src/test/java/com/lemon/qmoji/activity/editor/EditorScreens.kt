package com.lemon.qmoji.activity.editor

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Opening the editors as a user reaches them, and waiting for their background and delayed work. */
object EditorScreens {
    val opened = mutableListOf<ActivityController<*>>()

    /** First run up to gender choice (data unzipped, skeleton rows written), then Next with the default boy. */
    fun openFigureEditor(): ActivityController<FigureEditActivity> {
        SelectUtil.clear()
        val gender = AppStart.launch()
        gender.findViewById<View>(R.id.nextBtn).performClick()
        return Robolectric.buildActivity(FigureEditActivity::class.java, shadowOf(gender).nextStartedActivity).setup().also { opened += it; settle() }
    }

    /** Next on the figure editor, which pauses it (its engine released) as the clothes editor comes up. */
    fun openClothesEditor(figureEditor: ActivityController<FigureEditActivity>): ActivityController<ClothesEditActivity> {
        figureEditor.get().findViewById<View>(R.id.titleBarNext).performClick()
        val next = shadowOf(figureEditor.get()).nextStartedActivity
        figureEditor.pause().stop()
        opened -= figureEditor
        settle(200)
        return Robolectric.buildActivity(ClothesEditActivity::class.java, next).setup().also { opened += it; settle() }
    }

    /** Runs the main looper for [ms] of its time, letting background tasks catch up. */
    fun settle(ms: Long = 1500) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    fun until(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            settle(100)
        }
        fail("never happened: $what")
    }

    inline fun <reified F> FragmentActivity.page(match: (F) -> Boolean = { true }): F =
            supportFragmentManager.fragments.filterIsInstance<F>().first(match)

    fun tap(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle(300)
    }

    fun heads(fragment: android.support.v4.app.Fragment): RecyclerView = fragment.view!!.findViewById(AppResources.ViewIds.rvHeads)

    /** Pause, stop and destroy: the renderer's engine is released for the next screen. */
    fun close(controller: ActivityController<*>) {
        opened -= controller
        controller.pause().stop().destroy()
        settle(200)
    }

    /** Closes what a test left open (e.g. after a failed assertion), so the next test gets the engine. */
    fun closeAll() = opened.toList().forEach { runCatching { close(it) } }
}
