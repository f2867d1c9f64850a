/*
 * Checks rules that the figure and clothes editors keep: how the head-editor tabs are laid out,
 * that picks stay in SelectUtil until confirm, which cloth assets become outfits or limb parts,
 * and that an added colour type with no stored pick still gets a working page. Tests that edit
 * data files first run AppStart.launch so that the unzipped files exist. They then build the
 * activity directly and add its controller to EditorScreens.opened, so that closeAll releases it.
 */
package com.lemon.qmoji.activity.editor

import android.support.v7.widget.RecyclerView
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.activity.editor.EditorScreens.heads
import com.lemon.qmoji.activity.editor.EditorScreens.page
import com.lemon.qmoji.activity.editor.EditorScreens.settle
import com.lemon.qmoji.activity.editor.EditorScreens.tap
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.engine.ShadowQmoji
import com.lemon.ui.adapter.TabPagerAdapter
import com.lemon.ui.views.LmViewPager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.io.File

@RunWith(AppTestRunner::class)
class EditorRulesTest {

    @After
    fun closeScreens() = EditorScreens.closeAll()

    @Test
    fun detailTypesShareOnePageAndColourPagesComeAfterTheirType() {
        val controller = EditorScreens.openFigureEditor()
        val activity = controller.get()
        val head = activity.page<HeadEditorFragment>()
        val pager = head.view!!.findViewById<LmViewPager>(AppResources.ViewIds.vpHeads)
        // Each page is a pair of key and fragment. Key 7 is missing because wrinkle and eyebag
        // share the page keyed 8, so eleven pages hold twelve types.
        val pages = (pager.adapter as TabPagerAdapter).fragments
        // face, skin colour, hair, hair colour, brow, eye, mouth, wrinkle+eyebag, rouge, glass, hat
        assertEquals(listOf("0", "1", "2", "3", "4", "5", "6", "8", "9", "10", "11"), pages.map { it.first })
        // Only the two colour pages are HeadGroupFragment instances, and each sits right after the
        // type it colours.
        assertEquals(listOf("skincolor", "haircolor"), pages.map { it.second }.filterIsInstance<HeadGroupFragment>().map { it.type })
        // The type strip has one entry per page, eleven in all, which matches the pager.
        assertEquals(11, head.view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeadType).adapter!!.itemCount)

        // The test sets the item directly, and the settle lets the pager build page 7 before its
        // fragment is read.
        pager.currentItem = 7
        settle(500)
        // The merged page reports the later of its two types as its type id.
        val merged = pages[7].second as HeadMaterialGroupFragment
        assertEquals("eyebag", merged.typeId)
        // wrinkle's three items, then eyebag's less its first
        assertEquals(5, heads(merged).adapter!!.itemCount)
        // Three wrinkle items plus three eyebag items less the first gives 5 rows. Position 3 is
        // the first row past wrinkle's three, so it picks from eyebag's list.
        tap(heads(merged), 3)
        assertEquals(listOf(10601L, 10701L, 10702L), ShadowQmoji.latest.attachments.takeLast(3))
        EditorScreens.close(controller)
    }

    @Test
    fun picksWaitInSelectUtilsCacheAndLeavingTheEditorDropsThem() {
        val controller = EditorScreens.openFigureEditor()
        // Position 2 picks the third face. SelectUtil caches it while QmSettings keeps the stored
        // default.
        tap(heads(controller.get().page<HeadMaterialGroupFragment> { it.typeId == "face" }), 2)
        assertEquals(10103, SelectUtil.getMaterial("face"))
        assertEquals(10101, QmSettings.faceId)

        // Closing without confirm drops the cached pick, so SelectUtil falls back to the stored
        // face.
        EditorScreens.close(controller)
        assertEquals(10101, SelectUtil.getMaterial("face"))
        assertEquals(10101, QmSettings.faceId)
    }

    @Test
    fun outfitsLeaveOutStyle0AndEachLimbPartIsFoundByTheOutfitName() {
        AppStart.launch()
        QmSettings.gender = Gender.MALE.value
        val index = File(QmojiPaths.maleNormalPath() + "/index.json")
        // Puts a style0 asset at the front of the male index so that the loader has to skip it.
        // replaceFirst changes only the first assets array.
        index.writeText(index.readText().replaceFirst("\"assets\": [", "\"assets\": [{\"id\": 15000, \"name\": \"style0\", \"path\": \"x\"},"))

        val outfits = mutableListOf<Asset>()
        val parts = HashMap<String, Int>()
        // Fills both outputs: the outfits in order, and a map from part name, such as arm_style2,
        // to id.
        AssetMapper.loadClothAssets(parts, outfits)
        assertEquals(listOf("style1", "style2", "style3"), outfits.map { it.name })
        assertEquals(15012, parts["arm_style2"])
        assertEquals(15073, parts["foot_style3"])

        // Opens the clothes editor without the figure editor in front of it.
        val controller = Robolectric.buildActivity(ClothesEditActivity::class.java).setup().also { EditorScreens.opened += it }
        settle()
        val clothes = controller.get().findViewById<RecyclerView>(AppResources.ViewIds.rvClothes)
        assertEquals(3, clothes.adapter!!.itemCount)
        // Position 2 is style3, so its ids run from 15003 to 15073 in steps of 10.
        tap(clothes, 2)
        assertEquals(listOf(15003L, 15013L, 15023L, 15033L, 15043L, 15053L, 15063L, 15073L), ShadowQmoji.latest.attachments.takeLast(8))
        EditorScreens.close(controller)
    }

    @Test
    fun aColourPageOpensWithoutAStoredPickAndKeepsItsTypeWhenRecreated() {
        AppStart.launch()
        val colours = File(QmojiPaths.pathAccessor.attachmentsNeuterPath + "/color.json")
        // a colour type after the face that the settings keep no pick for, first so its page is built at once
        colours.writeText(colours.readText().replaceFirst("[", "[{\"type\": \"facecolor\", \"aftertypeid\": \"face\", \"keys\": [\"0xF2C9A8\"], \"colors\": [[\"0xE0AC82\"]]},"))
        val controller = Robolectric.buildActivity(FigureEditActivity::class.java).setup().also { EditorScreens.opened += it }
        settle()
        // The added colour type has one key, so its page lists one item even though no pick is
        // stored for it.
        assertEquals(1, heads(controller.get().page<HeadGroupFragment> { it.type == "facecolor" }).adapter!!.itemCount)

        // The activity and its fragments are rebuilt from saved state, and the first colour page
        // found must still report facecolor.
        controller.recreate()
        settle()
        val page = controller.get().page<HeadGroupFragment>()
        assertEquals("facecolor", page.type)
        // Tapping the only item sets the engine's palette to the new type.
        tap(heads(page), 0)
        assertEquals("facecolor", ShadowQmoji.latest.paletteKey)
        EditorScreens.close(controller)
    }
}
