/*
 * Walks the figure editor from first run. It checks the default outfit and limb parts on the first
 * frame, then picks a face, a skin colour and a body form. After confirm it checks that the picks
 * reach QmSettings, the pack file, the cover and the avatar, and that the market opens. The engine
 * gets each pick at once, but the settings get them only on confirm. The second test only checks
 * that the cloth guide dialog can be shown.
 */
package com.lemon.qmoji.activity.editor

import android.support.v7.widget.RecyclerView
import android.view.View
import com.g.a.c_2
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.editor.EditorScreens.heads
import com.lemon.qmoji.activity.editor.EditorScreens.page
import com.lemon.qmoji.activity.editor.EditorScreens.settle
import com.lemon.qmoji.activity.editor.EditorScreens.tap
import com.lemon.qmoji.activity.editor.EditorScreens.until
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.engine.ShadowQmoji
import com.lemon.ui.views.LmViewPager
import com.lemon.ui.views.PointProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppTestRunner::class)
class FigureEditorTest {

    @After
    fun closeScreens() = EditorScreens.closeAll()

    @Test
    fun pickHeadColourAndBodyThenConfirmSavesTheFigureAndOpensTheMarket() {
        val controller = EditorScreens.openFigureEditor()
        val activity = controller.get()
        val engine = ShadowQmoji.latest

        // first frame of an unsaved figure: default outfit and its limb parts, loading dots stopped
        assertEquals(15001, QmSettings.clothId)
        assertEquals(listOf(15001L, 15011L, 15021L, 15031L, 15041L, 15051L, 15061L, 15071L), engine.attachments)
        // isAnimating returns a nullable, and !! makes a null fail the test instead of passing it.
        assertFalse(activity.findViewById<PointProgressView>(R.id.pointLoadingView).isAnimating()!!)
        // defaults stored while no figure is saved
        assertEquals(10101, QmSettings.faceId)
        assertEquals(10802, QmSettings.rougeId)

        // Position 1 picks the second face, which becomes the engine's newest attachment.
        tap(heads(activity.page<HeadMaterialGroupFragment> { it.typeId == "face" }), 1)
        assertEquals(10102L, engine.attachments.last())

        // Position 2 gives the engine a primary pair and a secondary pair of colours. Confirm
        // stores the first secondary value as skinColorId, as checked below.
        tap(heads(activity.page<HeadGroupFragment> { it.type == "skincolor" }), 2)
        assertEquals("skincolor", engine.paletteKey)
        assertEquals(listOf("0xF2C9A8", "0xD9A27E"), engine.primaryColors.toList())
        assertEquals(listOf("0xB97A50", "0x985C38"), engine.secondaryColors.toList())

        // Page 1 of the editor pager holds the body editor, and the settle lets it build before
        // its list is read.
        activity.findViewById<LmViewPager>(R.id.vpEditor).currentItem = 1
        settle(500)
        val bodies = activity.page<FragmentBodyEditor>().view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvBody)
        assertEquals(3, bodies.adapter!!.itemCount)
        assertEquals(3, (bodies.layoutManager as android.support.v7.widget.GridLayoutManager).spanCount)
        tap(bodies, 1)
        val form = QmSettings.tempEditBodilyForm
        // A form other than normal shows that the tap changed it. The exact value is kept for the
        // checks after confirm.
        assertTrue(form != "normal" && QmSettings.isBodySelected)
        // The last click event in c_2.events with this id carries the same form.
        assertEquals(form, c_2.events.last { it.id == "shape_edit_page_click_material" }.params["bodilyform"])
        // picks wait in SelectUtil's cache until confirm
        assertEquals(10101, QmSettings.faceId)

        activity.findViewById<View>(R.id.titleBarConfirm).performClick()
        // Confirm saves in the background, so the test polls until the next started activity is
        // the market.
        until("the market opens") { shadowOf(activity).nextStartedActivity?.component?.className == EmojiMarketActivity::class.java.name }
        assertEquals(10102, QmSettings.faceId)
        assertEquals("0xB97A50", QmSettings.skinColorId)
        assertEquals(form, QmSettings.bodilyForm)
        val pack = File(QmojiPaths.figureDir() + "/pack.rc").readText()
        // The pack file must hold both the face attachment and the skin colour palette, and the
        // message shows its text on failure.
        assertTrue(pack, pack.contains("attachment=10102") && pack.contains("palette=skincolor"))
        assertTrue(File(QmojiPaths.coverPath()).exists())
        assertTrue(File(QmojiPaths.avatarPath()).exists())
        assertTrue(activity.isFinishing)
        EditorScreens.close(controller)
    }

    @Test
    fun theClothGuideShows() {
        // Shows the dialog straight from the activity's field, and closeAll closes the editor left
        // open.
        val guide = EditorScreens.openFigureEditor().get().clothGuideDialog
        guide.show()
        assertTrue(guide.isShowing)
    }
}
