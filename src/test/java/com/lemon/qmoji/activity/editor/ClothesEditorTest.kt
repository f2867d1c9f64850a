/*
 * Drives the clothes editor as a user reaches it from the figure editor. Tapping an outfit
 * attaches it and its limb parts to the engine. Confirm saves the pick, writes the sprite pack,
 * cover and avatar, and finishes with RESULT_OK.
 */
package com.lemon.qmoji.activity.editor

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.activity.editor.EditorScreens.tap
import com.lemon.qmoji.activity.editor.EditorScreens.until
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.engine.ShadowQmoji
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppTestRunner::class)
class ClothesEditorTest {

    @After
    fun closeScreens() = EditorScreens.closeAll()

    @Test
    fun pickAnOutfitThenConfirmSavesItAndReturnsOk() {
        val controller = EditorScreens.openClothesEditor(EditorScreens.openFigureEditor())
        val activity = controller.get()
        val engine = ShadowQmoji.latest
        val clothes = activity.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes)
        // The default boy lists three outfits and one stage row, and the tap at position 1 below
        // needs a second outfit to be present.
        assertEquals(3, clothes.adapter!!.itemCount)
        assertEquals(1, activity.findViewById<RecyclerView>(AppResources.ViewIds.rvStage).adapter!!.itemCount)

        // Position 1 is the second outfit, and its eight ids step by 10 from 15002.
        tap(clothes, 1)
        // the outfit, then each limb part of the same name
        assertEquals(listOf(15002L, 15012L, 15022L, 15032L, 15042L, 15052L, 15062L, 15072L), engine.attachments.takeLast(8))
        // Only SelectUtil holds the pick at this point; QmSettings.clothId takes it on confirm, as
        // checked below.
        assertEquals(15002, SelectUtil.getMaterial("clothes"))

        activity.findViewById<View>(AppResources.ViewIds.confirmBtn).performClick()
        // Confirm saves in the background, so the test polls for the finish rather than asserting
        // at once; until fails after 300 rounds of settle(100).
        until("the screen closes") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(15002, QmSettings.clothId)
        assertTrue(File(QmojiPaths.getSpriteDir() + "/pack.rc").readText().contains("attachment=15002"))
        assertTrue(File(QmojiPaths.coverPath).exists())
        assertTrue(File(QmojiPaths.getAvatarPath()).exists())
        // Closes the screen here, and @After's closeAll also releases it if an assertion above
        // fails first.
        EditorScreens.close(controller)
    }
}
