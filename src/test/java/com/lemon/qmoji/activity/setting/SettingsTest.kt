/*
 * Exercises the settings screen under Robolectric: resetting the avatar, sending feedback, and
 * opening the about and user-protocol screens. setUp puts a feedback service aimed at the stub
 * server into HttpApi's module cache, with callbacks posted to the main looper. Tests therefore
 * idle that looper, through idle or awaitAnswer, before the UI reacts. tearDown removes the entry,
 * clears the failure flag and stops the server. Dialogs are opened by clicking a settings row and
 * then looked up in the fragment manager by tag.
 */
package com.lemon.qmoji.activity.setting

import android.app.DialogFragment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import com.lemon.common.net.HttpApi
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.GenderChooseActivity
import com.lemon.qmoji.api.QmojiApi
import com.lemon.qmoji.activity.doggy.DoggyUtil
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.server.QmojiStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(AppTestRunner::class)
class SettingsTest {
    private lateinit var activity: SettingActivity

    @Before
    fun setUp() {
        // On Android, Retrofit hands callbacks to the main thread; on the JVM it keeps them on OkHttp's
        // thread. The feedback service is built as on Android (HttpApi's builder and client, main-thread
        // callbacks) and pointed at the loopback server through HttpApi's service cache.
        val main = Handler(Looper.getMainLooper())
        // start() gives the base URL, and /v1/ is appended to it; this entry replaces any QmojiApi
        // service the cache held, so tearDown must remove it.
        HttpApi.modules[QmojiApi::class] = HttpApi.createBuilder("${QmojiStubServer.start()}/v1/")
                .client(HttpApi.httpClient).callbackExecutor { main.post(it) }.build().create(QmojiApi::class.java)
        // setup() takes the activity through create, start and resume before the tests touch its
        // views.
        activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        HttpApi.modules.remove(QmojiApi::class)
        QmojiStubServer.failFeedback = false
        QmojiStubServer.stop()
    }

    /**
     * Runs every task queued on the main looper, including the Retrofit callbacks posted by the
     * executor set in setUp.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(item: Int, tag: String): DialogFragment {
        // idle runs the pending main-looper work so the dialog fragment is added before
        // findFragmentByTag looks for it; if no fragment has that tag, the cast throws.
        activity.findViewById<View>(item).performClick()
        idle()
        return activity.fragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /** Runs the main looper until the feedback answer has come back (its toast shown). */
    private fun awaitAnswer() {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, because the HTTP call runs
        // on another thread and its callback reaches the main looper later. On timeout it returns
        // quietly and leaves the assertions to fail.
        repeat(200) {
            idle()
            if (ShadowToast.getLatestToast() != null) return
            Thread.sleep(25)
        }
    }

    private fun feedback(message: String, contact: String = ""): Pair<DialogFragment, View> {
        val dialog = open(ViewIds.settingItemFeedback, "feedback_dialog_frg")
        val view = dialog.view
        view.findViewById<EditText>(ViewIds.etContact).setText(contact)
        view.findViewById<EditText>(ViewIds.etMessage).setText(message)
        return dialog to view
    }

    @Test
    fun resetLeadsToGenderChoiceWithClearedSettings() {
        // Each setting the reset should clear is first given a non-default value, so every
        // assertion below shows a real change.
        QmSettings.gender = Gender.FEMALE.value
        QmSettings.isFigureSaved = true
        QmSettings.isBodySelected = true
        QmSettings.clothId = 7
        QmSettings.nowInDoggyPage = DoggyUtil.THIRD_INDEX
        // A pack.rc file is written in both the figure directory and the backup directory; the
        // reset must remove both.
        val packs = listOf(QmojiPaths.getFigureDir(), QmojiPaths.getFigureBackupDir()).map {
            File("$it/pack.rc").apply { parentFile.mkdirs(); writeText("{}") }
        }

        val dialog = open(ViewIds.settingItemReset, "reset_avatar_dialog_frg")
        dialog.view.findViewById<TextView>(R.id.btnOK).performClick()
        idle()

        assertTrue(packs.none { it.exists() })
        assertEquals(Gender.UNKNOWN.value, QmSettings.gender)
        assertFalse(QmSettings.isFigureSaved || QmSettings.isBodySelected)
        assertEquals(0, QmSettings.clothId)
        assertTrue(QmSettings.dogResetImage)
        assertTrue(activity.isFinishing)
        assertEquals(GenderChooseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedbackReachesTheServerWithTheTypedText() {
        val (dialog, view) = feedback("  The hat is too big ", "me@example.com")
        // The message is 21 characters long with its spaces, but the counter shows 18: leading and
        // trailing spaces are not counted, yet the server still receives the untrimmed text.
        assertEquals("18/200", view.findViewById<TextView>(ViewIds.tvCountLength).text.toString())

        view.findViewById<View>(ViewIds.sendBtn).performClick()
        awaitAnswer()

        val sent = JsonParser.parseString(QmojiStubServer.feedbacks.single()).asJsonObject
        assertEquals("  The hat is too big ", sent.get("content").asString)
        assertEquals("me@example.com", sent.get("contact").asString)
        assertEquals(activity.getString(R.string.str_send_succ), ShadowToast.getTextOfLatestToast())
        // Advancing the clock by one second gives the dialog time to dismiss itself after a
        // successful send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun anEmptyMessageKeepsSendDisabled() {
        // Whitespace alone counts as 0 of 200 and leaves send disabled, and so does an empty
        // field.
        val (_, view) = feedback("   ")
        assertFalse(view.findViewById<View>(ViewIds.sendBtn).isEnabled)
        assertEquals("0/200", view.findViewById<TextView>(ViewIds.tvCountLength).text.toString())
        view.findViewById<EditText>(ViewIds.etMessage).setText("")
        assertFalse(view.findViewById<View>(ViewIds.sendBtn).isEnabled)
    }

    @Test
    fun aServerErrorShowsFailureAndReEnablesSend() {
        QmojiStubServer.failFeedback = true
        val (dialog, view) = feedback("hello")
        view.findViewById<View>(ViewIds.sendBtn).performClick()
        // Send is disabled as soon as it is clicked, before any answer, and is enabled again only
        // once the failure is handled.
        assertFalse(view.findViewById<View>(ViewIds.sendBtn).isEnabled)
        awaitAnswer()

        // The server still records the request even though it answers with an error.
        assertEquals(1, QmojiStubServer.feedbacks.size)
        assertEquals(activity.getString(R.string.str_send_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(view.findViewById<View>(ViewIds.sendBtn).isEnabled)
        assertTrue(dialog.isAdded)
    }

    @Test
    fun aboutShowsTheVersionAndTheProtocolScreenShowsItsPage() {
        val about = open(ViewIds.settingItemAbout, "about_qmoji_dialog_frg")
        assertEquals("1.1.5", about.view.findViewById<TextView>(ViewIds.versionTv).text.toString())

        activity.findViewById<View>(ViewIds.settingItemProtocol).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(UserProtocolActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities without launching them, so the recorded intent is
        // used to build the protocol activity by hand.
        val protocol = Robolectric.buildActivity(UserProtocolActivity::class.java, intent).setup().get()
        val url = shadowOf(protocol.findViewById<WebView>(ViewIds.wvProtocol)).lastLoadedUrl
        assertEquals("file:///android_asset/user_protocol.html", url)
        // Also checks that the asset loaded by the WebView exists and contains an HTML body.
        assertTrue(protocol.assets.open("user_protocol.html").reader().readText().contains("<body>"))
    }
}
