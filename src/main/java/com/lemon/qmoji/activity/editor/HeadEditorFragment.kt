/*
 * Builds the head editor from a color JSON file and the head form for the saved gender. initData
 * walks the form's components in order and, for most of them, adds one icon pair, one page
 * fragment and one title to three lists that grow in step. When no figure is saved, it also stores
 * a default choice for each page through SelectUtil. initView then binds the icons to a horizontal
 * RecyclerView and the fragments to a ViewPager, and keeps the selected icon and the current page
 * matched in both directions.
 */
package com.lemon.qmoji.activity.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.google.gson.Gson
import com.lemon.common.ActivityMgr
import com.lemon.common.extension.setStateListDrawable
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.data.source.ColorModel
import com.lemon.qmoji.data.source.Component
import com.lemon.qmoji.data.source.readHeadForm
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.adapter.TabPagerAdapter
import com.lemon.ui.decoration.ItemOffsetDecoration
import com.lemon.ui.views.LmViewPager
import com.tencent.mars.xlog.Log

import java.io.FileReader

class HeadEditorFragment : BaseFragment() {

    /**
     * Default asset of the first facial detail type; stays 0 if that type has not appeared before
     * the second one.
     */
    private var firstAssetId: Int = 0
    private var secondAssetId: Int = 0
    lateinit var components: List<Component>
    /**
     * pageFragments, pageTitles and headGroupItems gain entries together, so one position means
     * the same page in all three.
     */
    private val pageFragments = mutableListOf<BaseFragment>()
    private val pageTitles = mutableListOf<String>()
    val headGroupItems = mutableListOf<SelectableItem<Pair<Bitmap, Bitmap>>>()
    lateinit var colorTypes: List<ColorModel>
    lateinit var headGroupAdapter: SelectableAdapter<Pair<Bitmap, Bitmap>>

    override fun getLayoutId(): Int {
        return R.layout.fragment_head_editor
    }

    /**
     * Any exception here, including a null asset list or a missing color field hit by !!, ends in
     * the catch below.
     */
    override fun initData(data: Bundle?) {
        try {
            val gson = Gson()
            val assetColorPath = "${QmojiPaths.pathAccessor.attachmentsNeuterPath}/color.json"
            val colorReader = FileReader(assetColorPath)
            val headForm = readHeadForm(QmSettings.gender)
            // The reader is closed by use even when parsing throws.
            colorTypes = colorReader.use { gson.fromJson(it, ColorModelListToken().type) }
            components = headForm.components

            val assets = mutableListOf<Asset>()
            var index = 0
            var colorOffset = 0
            // Pages are numbered index + colorOffset, so skipped components still use up a number;
            // for example, hair at index 0 with one color model gives pages 0 and 1, ear at index
            // 1 is skipped, and nose... the component at index 2 is numbered 3.
            while (index < components.size) {
                val component = components[index]
                val materialList = component.assets!!
                if (materialList.isNotEmpty()) {
                    val assetType = component.typeid
                    when (assetType) {
                        // these parts get no page of their own
                        in partTypes -> Unit
                        // Collects every asset of the first detail type but adds no page; its page
                        // is added when the second detail type arrives.
                        facialDetailTypes[0] -> {
                            firstAssetId = materialList[0].id!!
                            materialList.forEach { assets.add(it) }
                            if (!QmSettings.isFigureSaved) {
                                SelectUtil.setMaterial(assetType, firstAssetId)
                            }
                        }
                        // shares one page with the assets collected for the first detail type
                        facialDetailTypes[1] -> {
                            secondAssetId = materialList[0].id!!
                            // The lambda's index shadows the loop index, so only the first asset
                            // of this type is left out; the code after the block uses the loop
                            // index again.
                            materialList.forEachIndexed { index, materialListItem ->
                                if (index != 0) {
                                    assets.add(materialListItem)
                                }
                            }
                            // The combined page lists both types' assets and passes both first
                            // ids, so either one can serve as a clear choice.
                            headGroupItems.add(create(loadHeadBitmaps(assetType, resources), assetType))
                            pageFragments.add(
                                HeadMaterialGroupFragment.newInstanceWithClearIds(index + colorOffset, assetType.toString(),
                                    assets, listOf(firstAssetId, secondAssetId)))
                            pageTitles.add((index + colorOffset).toString())
                        }
                        else -> {
                            headGroupItems.add(create(loadHeadBitmaps(assetType!!, resources), assetType))
                            pageFragments.add(HeadMaterialGroupFragment.newInstance(index + colorOffset, assetType.toString(), materialList.toList()))
                            pageTitles.add((index + colorOffset).toString())
                            if (!QmSettings.isFigureSaved) {
                                // Rouge defaults to its second asset, so it needs at least two
                                // assets.
                                if (assetType == "rouge") {
                                    SelectUtil.setMaterial(assetType, materialList[1].id!!)
                                } else {
                                    SelectUtil.setMaterial(assetType, materialList[0].id!!)
                                }
                            }
                            // each color model following this type adds its own color page
                            for (i in 0 until colorTypes.size) {
                                val colorModel = colorTypes[i]
                                if (colorModel.aftertypeid == assetType) {
                                    // Hair colors get the hair icon, and every other color type
                                    // gets the skin icon.
                                    val normalBitmap = BitmapFactory.decodeResource(resources,
                                        if (assetType == "hair") R.drawable.btn_haircolor_normal else R.drawable.btn_skincolor_normal)
                                    val pressedBitmap = BitmapFactory.decodeResource(resources,
                                        if (assetType == "hair") R.drawable.btn_haircolor_pressed else R.drawable.btn_skincolour_pressed)
                                    colorOffset += 1
                                    headGroupItems.add(create(Pair(normalBitmap, pressedBitmap), colorModel.type!!))
                                    pageFragments.add(HeadGroupFragment.newInstance(index + colorOffset, colorModel.type!!, colorModel.keys!!, colorModel.colors!!))
                                    pageTitles.add((index + colorOffset).toString())
                                    if (!QmSettings.isFigureSaved) {
                                        // The default color is the first entry of the first color
                                        // row.
                                        SelectUtil.setMaterial(colorModel.type!!, colorModel.colors!![0][0])
                                    }
                                }
                            }
                        }
                    }
                }
                index++
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            // Flags the resources as bad before every activity is closed.
            QmSettings.isDataResourceBad = true
            ActivityMgr.instance().killAllActivity()
        }
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // Reads the fragment's view instead of the contentView parameter.
        val headsRecycle = view!!.findViewById<RecyclerView>(ViewIds.rvHeadType)
        val headsPage = view!!.findViewById<LmViewPager>(ViewIds.vpHeads)
        headsRecycle.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The selected state shows the second (pressed) bitmap; any other state shows the first.
        headGroupAdapter = SelectableAdapter(R.layout.layout_head_type_item, { itemView, _, item ->
            itemView?.findViewById<ImageView>(R.id.ivHeadTypeIcon)?.let { headTypeIcon ->
                headTypeIcon.setStateListDrawable(
                    Pair(android.R.attr.state_selected, BitmapDrawable(item.itemData.second)),
                    Pair(null, BitmapDrawable(item.itemData.first))
                )
            }
        }, { adapter, _, position, _ ->
            headsPage.setCurrentItem(position)
            // Tapping an icon moves the pager; the page listener below then selects the same icon
            // again.
            if (headGroupItems.isNotEmpty())
                adapter.selectItem(headGroupItems[position].itemId)
        })
        headGroupAdapter.addData(headGroupItems)
        headsRecycle.adapter = headGroupAdapter

        // zip pairs each title with its fragment, which holds only because the lists grow in step.
        headsPage.adapter = TabPagerAdapter(fragmentManager, pageTitles.zip(pageFragments))
        headsPage.offscreenPageLimit = 1
        headsPage.slidable = true
        headsPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Looks up the icon by position, so it relies on the icon and page lists having the
            // same length.
            override fun onPageSelected(position: Int) {
                headGroupAdapter.selectItem(headGroupItems[position].itemId)
                // scroll the type list so the selected icon ends up centered
                val scrollStep = view!!.findViewById<RecyclerView>(ViewIds.rvHeadType).computeHorizontalScrollOffset()
                // Sets the target offset so the icon sits centered, counting each icon as 56dp
                // wide; for example, on a 1080px screen at 3x density with position 5, 168*5 -
                // (1080-168)/2 = 384, and with an offset of 100 it scrolls 284px. Early positions
                // give a negative target, and the list stops at its start.
                val step = 56.toPx().toInt() * position -
                        (DeviceUtils.getScreenWidth() - 56.toPx().toInt()) / 2
                view!!.findViewById<RecyclerView>(ViewIds.rvHeadType).smoothScrollBy(step - scrollStep, 0)
            }
        })
        // Puts the same 5dp margin on every side of each icon.
        headsRecycle.addItemDecoration(ItemOffsetDecoration { _, _ ->
            Rect(iconMargin, iconMargin, iconMargin, iconMargin)
        })
        // Starts on the first page and marks its icon, unless there are no pages.
        headsPage.currentItem = 0
        if (headGroupItems.isNotEmpty())
            headGroupAdapter.selectItem(headGroupItems[0].itemId)

        // The first-use event is sent only while the first-use flag is set; the plain show event
        // is sent every time.
        if (QmSettings.isFirstUseEvent)
            ReportManager.instance().report("first_use_show_head_edit_page", ShareTarget.TOUTIAO, ShareTarget.UM)

        ReportManager.instance().report("show_head_edit_page", ShareTarget.TOUTIAO, ShareTarget.UM)
    }

    companion object {
        val TAG = "FragmentHeadEditor"
        /**
         * Only the first two names are handled specially in initData; the others take the ordinary
         * path.
         */
        val facialDetailTypes =
            arrayOf("wrinkle", "eyebag", "dimple", "taitou", "fishtailline")
        val partTypes =
            arrayOf("ear", "beard", "nose")
        val iconMargin = 5.toPx().toInt()
    }
}
