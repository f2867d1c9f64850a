/*
 * Covers the data layer: typed settings and their defaults, the Realm skeleton queries, the
 * once-a-day emotion-list sync, the global config fetch and event reporting. Tests that use the
 * network first call AppStart.pointServicesHere. They steer the stub server through flags that
 * resetServer restores after each test. Results arrive asynchronously, so waitFor polls a
 * condition while draining the main looper.
 */
package com.lemon.qmoji.data

import android.os.Looper
import com.g.a.c_2
import com.helper.realm.RealmHelper
import com.lemon.qmoji.AppStart
import com.lemon.qmoji.AppTestRunner
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.api.getGlobalInfo
import com.lemon.qmoji.data.db.SkeletonDir
import com.lemon.qmoji.data.db.querySkeletonDir
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.server.QmojiStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class DataAndServicesTest {

    @After
    fun resetServer() {
        QmojiStubServer.failList = false
        QmojiStubServer.upgradeCv = 0
        QmojiStubServer.doggySwitchOn = false
    }

    /**
     * Checks every 20 ms for up to ten seconds and idles the main looper each time so posted
     * callbacks run. It then asserts the condition once more, so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    @Test
    fun settingsReadBackWhatTheyWroteForEveryTypeAndDefault() {
        assertEquals("normal", QmSettings.bodilyForm)
        assertEquals(0, QmSettings.designWidth)
        assertEquals(0L, QmSettings.lastUpdateEmotionTime)
        assertEquals(-1, QmSettings.upgradeLevel)
        assertFalse(QmSettings.isFigureSaved)
        // With no gender stored, the unknown-gender flag reads true; writing 1 below makes
        // isGirlGender true instead.
        assertTrue(QmSettings.isUnknowedGender)

        QmSettings.bodilyForm = "fat"
        QmSettings.designWidth = 540
        QmSettings.lastUpdateEmotionTime = 1_500_000_000_000L
        QmSettings.upgradeLevel = 2
        QmSettings.isFigureSaved = true
        QmSettings.gender = 1
        assertEquals("fat", QmSettings.bodilyForm)
        assertEquals(540, QmSettings.designWidth)
        assertEquals(1_500_000_000_000L, QmSettings.lastUpdateEmotionTime)
        assertEquals(2, QmSettings.upgradeLevel)
        assertTrue(QmSettings.isFigureSaved)
        assertTrue(QmSettings.isGirlGender)
    }

    @Test
    fun skeletonQueriesFindTheGendersRowsAndTheNeuterOnes() {
        // Saves one row per call; between rows only the id, gender, form and type change, and the
        // id is also passed in a later field.
        fun row(id: String, gender: String, form: String, type: String) =
                RealmHelper.save(SkeletonDir(id, "$gender/$form", gender, gender, form, type, 1, 1, id, form, 1))
        row("m", "male", "normal", "preview")
        row("n", "neuter", "normal", "preview")
        row("f", "female", "normal", "preview")
        row("g", "male", "normal", "gif")

        // A male query returns the male row together with the neuter one, and leaves out both the
        // female row and the gif row.
        assertEquals(setOf("m", "n"), querySkeletonDir("male", "normal", "preview").map { it.id }.toSet())
        // The overload without a form returns the same two rows here.
        assertEquals(setOf("m", "n"), querySkeletonDir("male", "preview").map { it.id }.toSet())
        assertEquals(setOf("g"), querySkeletonDir("male", "normal", "gif").map { it.id }.toSet())
    }

    @Test
    fun aSyncReplacesTheListOnceADayAndAFailureLetsItRetry() {
        AppStart.pointServicesHere()
        var result: String? = null
        fun sync() {
            result = null
            SyncSourceManager.syncEmotionList {
                onSuccess { result = "ok:${it.size}" }
                onFailure { result = "fail" }
            }
            waitFor { result != null }
        }
        // An empty sticker is stored first; after the successful sync the stored count equals the
        // server's 18, so the list was replaced rather than added to.
        RealmHelper.save(StickerInfo())

        // A failed sync does not count as the day's sync, so the next call reaches the server
        // again.
        QmojiStubServer.failList = true
        sync()
        assertEquals("fail", result)
        QmojiStubServer.failList = false
        sync()
        assertEquals("ok:18", result)
        assertEquals(18, RealmHelper.queryList(StickerInfo()) {}.size)
        assertEquals(QmojiStubServer.baseUrl + "/res/", QmSettings.stickerUrlPrefix)

        // A third sync on the same day sends no request, and it reports failure rather than
        // success.
        val asked = QmojiStubServer.requests.size
        sync()
        assertEquals("fail", result)
        assertEquals(asked, QmojiStubServer.requests.size)
    }

    @Test
    fun globalConfigTakesTheSwitchAndOnlyAHigherUpgrade() {
        AppStart.pointServicesHere()
        QmojiStubServer.doggySwitchOn = true
        QmojiStubServer.upgradeCv = 3
        // The server's upgrade version 3 is stored along with its title and a download URL on the
        // stub server.
        getGlobalInfo()
        waitFor { QmSettings.upgradeNewCv == 3 }
        assertTrue(QmSettings.isSpringDoggySwitchOn)
        assertEquals(QmojiStubServer.upgradeTitle, QmSettings.upgradeTitle)
        assertTrue(QmSettings.upgradeDownUrl!!.startsWith(QmojiStubServer.baseUrl))

        // With 5 stored, the server's 3 is lower, so the second fetch keeps 5 and leaves
        // upgradeOldCv at 0 while still updating the switch.
        QmSettings.upgradeNewCv = 5
        QmojiStubServer.doggySwitchOn = false
        getGlobalInfo()
        waitFor { !QmSettings.isSpringDoggySwitchOn }
        assertEquals(5, QmSettings.upgradeNewCv)
        assertEquals(0, QmSettings.upgradeOldCv)
    }

    @Test
    fun aReportWithNoTargetGoesToUmengAlone() {
        // Both event lists are cleared first because they hold events from earlier tests; a report
        // with no target must reach only c_2's list.
        c_2.events.clear()
        com.f.a.a.c.a_2.events.clear()
        ReportManager.instance.report("plain_event")
        assertEquals(listOf("plain_event"), c_2.events.map { it.id })
        assertTrue(com.f.a.a.c.a_2.events.isEmpty())
    }
}
