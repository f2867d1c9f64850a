/*
 * Covers the dog event flow end to end. A start with the server's switch on and a saved figure
 * rests on the dog info screen, and summoning there makes the poster. A WeChat share answer then
 * moves on to the avatar page, and saving the avatar finishes the event, so the next start rests
 * on the market with its banner. The other tests check the breed table behind getDogName, that an
 * unknown dog name gives no layers and no decorated poster, and how a share answer on a finished
 * page is handled. tearDown resets the server's switch and banner link for later tests.
 */
package com.lemon.qmoji.activity.doggy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.g.a.c_2
import com.lemon.common.events.ShareResultEvent
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.server.QmojiStubServer
import com.lemon.qmoji.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import theme.manager.ThemeSettings
import java.io.File

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DoggyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dogDir get() = QmojiPaths.getDataDir() + "/dog"

    @Before
    fun setUp() {
        c_2.events.clear()
    }

    @After
    fun tearDown() {
        QmojiStubServer.doggySwitchOn = false
        QmojiStubServer.bannerLink = ""
    }

    /**
     * Idles the main looper up to 200 times, with 25 ms sleeps between, so about 5 s at most,
     * while background work finishes; it returns the activity even if done never turns true and
     * leaves the caller's asserts to fail.
     */
    private fun <T : Activity> awaitOn(activity: T, done: (T) -> Boolean): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(activity)) return activity
            Thread.sleep(25)
        }
        return activity
    }

    /** WeChat's part: the share response sent back to the app's callback activity as WeChat sends it. */
    private fun weChatAnswers(errCode: Int): Activity {
        val resp = SendMessageToWX.Resp().apply { this.errCode = errCode; transaction = "pic1" }
        // send starts the target package's callback activity with the response in its bundle;
        // Robolectric only records that start, so the recorded intent is taken and the activity is
        // built from it below.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = Bundle().also { resp.toBundle(it) }
        })
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun marketOpensTheFlowThePosterIsMadeAndSavingFinishesTheEvent() {
        // The server's switch and the stored setting are both on, and a male figure is already
        // saved, so the start goes past gender choice into the dog flow.
        QmojiStubServer.doggySwitchOn = true
        QmSettings.isSpringDoggySwitchOn = true
        QmSettings.gender = Gender.MALE.value
        QmSettings.isFigureSaved = true
        val info = AppStart.launch()
        assertEquals(DoggyInfoActivity::class.java, info.javaClass)
        // The newyear theme, the auto-show flag and a non-empty dog name show that the start also
        // set up the event's theme and picked a dog.
        assertEquals("newyear", ThemeSettings.getInstance().themeName)
        assertTrue(QmSettings.isAutoShowDoggy && QmSettings.dogName.isNotEmpty())

        info.findViewById<View>(ViewIds.btnSummon).performClick()
        // follow opens the poster screen that the summon started; the wait lasts until the poster
        // image is set, since the rendering runs off the main thread.
        val poster = awaitOn(AppStart.follow(info) as DoggyPosterActivity) {
            it.findViewById<ImageView>(R.id.ivPoster).drawable != null
        }
        // These three files in the data folder's dog directory must all exist once the poster is
        // shown.
        for (name in listOf("avatar.png", "share_avatar.jpg", "poster.jpg")) assertTrue(name, File("$dogDir/$name").exists())
        // the photo is rendered in the poster mask's size
        val mask = BitmapFactory.decodeResource(app.resources, R.drawable.bage_b)
        val photo = BitmapFactory.decodeFile("$dogDir/poster/poster.png")
        assertEquals(mask.width to mask.height, photo.width to photo.height)
        assertNotNull(poster.findViewById<ImageView>(R.id.ivPoster).drawable)

        // A successful share answer finishes the poster page and starts the avatar page.
        weChatAnswers(BaseResp.ErrCode.ERR_OK)
        assertTrue(poster.isFinishing)
        val avatar = AppStart.follow(poster)
        assertEquals(DoggyAvatarActivity::class.java, avatar.javaClass)

        // Lists the save folder before the tap so the one new file can be singled out; single
        // fails if the tap saved no file or more than one.
        val before = File(QmojiPaths.getSaveDir()).listFiles()?.toSet() ?: emptySet()
        avatar.findViewById<View>(ViewIds.btnSaveAvatar).performClick()
        val saved = File(QmojiPaths.getSaveDir()).listFiles()!!.single { it !in before }
        // A length equal to that of share_avatar.jpg shows that the saved file is that image.
        assertEquals(File("$dogDir/share_avatar.jpg").length(), saved.length())
        assertTrue(QmSettings.isFinishDoggy)
        assertTrue(avatar.isFinishing)

        // Android closes the finished page, then the next start with the switch on rests on the
        // market, whose header shows the config's banner
        AppStart.controllerOf(avatar).pause().stop().destroy()
        // Set before the next launch so that the config it fetches carries the link; the market is
        // awaited until the banner image is drawn.
        QmojiStubServer.bannerLink = "qmoji://banner"
        val market = awaitOn(AppStart.launch() as EmojiMarketActivity) {
            it.findViewById<ImageView>(R.id.bannerIV)?.drawable != null
        }
        market.findViewById<View>(R.id.bannerIV).performClick()
        // Tapping the banner starts an intent whose data is the configured link.
        assertEquals("qmoji://banner", shadowOf(market).nextStartedActivity.dataString)
    }

    @Test
    fun getDogNameStoresTheChosenBreedsImageAndInfoIds() {
        // The expected pair of image and info drawable ids for each breed name; a name missing
        // from this map makes ids[name] null and fails the assert.
        val ids = mapOf(
                "keji" to (R.drawable.img_01 to R.drawable.keji), "hashiqi" to (R.drawable.img_02 to R.drawable.hashiqi),
                "fadou" to (R.drawable.img_03 to R.drawable.fadou), "chaiquan" to (R.drawable.img_05 to R.drawable.caiquan),
                "taidi" to (R.drawable.img_04 to R.drawable.taidi), "jiwawa" to (R.drawable.img_09 to R.drawable.jiwawa),
                "eba" to (R.drawable.img_07 to R.drawable.ebaquan), "samoye" to (R.drawable.img_08 to R.drawable.samoye),
                "bianmu" to (R.drawable.img_10 to R.drawable.bianmu), "bage" to (R.drawable.img_06 to R.drawable.bage))
        // 200 draws, each checked against the ids that getDogName stored for the name it returned.
        repeat(200) {
            val name = DoggyUtil.getDogName()
            assertEquals(name, ids[name], QmSettings.dogImageId to QmSettings.dogInfoId)
        }
    }

    @Test
    fun anUnknownDogGivesNullLayersAndNoPoster() {
        // A name outside the breed table.
        QmSettings.dogName = "wolf"
        assertTrue(DoggyUtil.loadDogBitmaps(app, true).all { it == null })
        assertTrue(DoggyUtil.loadDogBitmaps(app, false).all { it == null })
        // A real 40x40 poster.png is written and poster.jpg removed, so a missing jpg afterwards
        // means decoratePoster declined, not that its input was absent.
        File("$dogDir/poster").mkdirs()
        File("$dogDir/poster/poster.png").outputStream().use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File("$dogDir/poster.jpg").delete()

        DoggyUtil.decoratePoster(app)
        assertFalse(File("$dogDir/poster.jpg").exists())
    }

    @Test
    fun theShareResultOnTheFinishedPageReportsWithoutLeaving() {
        // With the event already finished, the share answer should be reported without finishing
        // the page or starting another.
        QmSettings.isFinishDoggy = true
        val controller = Robolectric.buildActivity(DoggyPosterActivity::class.java).setup()
        val poster = controller.get()

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL)
        val report = c_2.events.last { it.id == "activity_person_share_to_wechat_timeline" }
        // The cancel code is reported with state 'cancel' and click 'dog'.
        assertEquals(mapOf("state" to "cancel", "click" to "dog"), report.params)
        assertFalse(poster.isFinishing)
        assertNull(shadowOf(poster).nextStartedActivity)
        controller.pause().destroy()
        shadowOf(Looper.getMainLooper()).idle() // the renderer's uninit frees the engine for later screens
        // Destroying the page has to unregister it from EventBus; this is checked only after the
        // looper has been idled.
        assertFalse(EventBus.getDefault().isRegistered(poster))
    }
}
