/*
 * Drives the gender choice screen directly. The boy button starts selected, tapping girl switches
 * the selection and reports the option, and next stores the choice, resets the body shape and
 * opens the figure editor. A further test checks that the girl selection survives recreation.
 */
package com.lemon.qmoji.activity

import android.widget.Button
import com.g.a.c_2
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.editor.FigureEditActivity
import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.data.QmSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AppTestRunner::class)
class GenderChooseTest {
    private lateinit var controller: ActivityController<GenderChooseActivity>
    private val activity get() = controller.get()
    private fun button(id: Int) = activity.findViewById<Button>(id)

    @Before
    fun setUp() {
        // Cleared so that the event assertions below see only what this test recorded.
        c_2.events.clear()
        Thread.sleep(350) // taps closer together than this are dropped as one quick click
        controller = Robolectric.buildActivity(GenderChooseActivity::class.java).setup()
    }

    @Test
    fun girlThenNextStoresTheChoiceAndOpensTheFigureEditor() {
        assertTrue(button(R.id.btnBoy).isSelected)

        button(R.id.btnGirl).performClick()
        assertTrue(button(R.id.btnGirl).isSelected)
        assertFalse(button(R.id.btnBoy).isSelected)
        assertEquals("female", c_2.events.last { it.id == "select_gender_page_click_option" }.params["gender"])

        // Set to FAT first, so finding NORMAL after next shows that the choice resets the stored
        // body shape.
        QmSettings.bodilyForm = BodyShape.FAT.value
        // Keeps the next tap apart from the girl tap by the same interval used in setUp; otherwise
        // next would be dropped.
        Thread.sleep(350)
        button(R.id.nextBtn).performClick()
        assertEquals(Gender.FEMALE.value, QmSettings.gender)
        assertEquals(BodyShape.NORMAL.value, QmSettings.bodilyForm)
        assertEquals(FigureEditActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theChoiceSurvivesRecreation() {
        button(R.id.btnGirl).performClick()
        Thread.sleep(350)
        // recreate destroys the activity and builds it again from its saved state, so the girl
        // selection has to come back from that state.
        controller.recreate()
        assertTrue(button(R.id.btnGirl).isSelected)
        assertFalse(button(R.id.btnBoy).isSelected)
    }
}
