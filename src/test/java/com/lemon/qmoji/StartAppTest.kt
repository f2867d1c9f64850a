/*
 * Runs the whole app start through AppStart and checks the screen it rests on. On a first run the
 * bundled head and skeleton data are unpacked and the start reaches gender choice; with a stored
 * gender and a saved figure it goes to the market. Both tests save a screenshot under
 * target/screens.
 */
package com.lemon.qmoji

import com.lemon.qmoji.activity.GenderChooseActivity
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.querySkeletonDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: `mvn -B test -Dtest=StartAppTest` prints the screen reached and saves a screenshot. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun firstRunUnzipsDataAndReachesGenderChoice() {
        val screen = AppStart.launch()
        val shot = AppStart.screenshot(screen, File("target/screens/start.png"))
        println("Screen reached: ${screen.javaClass.name} (screenshot ${shot.absolutePath})")

        assertEquals(GenderChooseActivity::class.java, screen.javaClass)
        // The head data's index file and non-empty skeleton queries for both genders show that the
        // bundled data was unpacked and indexed.
        assertTrue(File(QmojiPaths.maleHeadPath() + "/headform/index.json").exists())
        assertTrue(querySkeletonDir("male", "preview").isNotEmpty())
        assertTrue(querySkeletonDir("female", "chubbiness", "gif").isNotEmpty())
    }

    @Test
    fun runWithSavedFigureGoesToMarket() {
        // These settings are stored before launch so that the launcher reads them on this start.
        QmSettings.gender = 0
        QmSettings.isFigureSaved = true
        val screen = AppStart.launch()
        AppStart.screenshot(screen, File("target/screens/start-saved.png"))
        assertEquals(EmojiMarketActivity::class.java, screen.javaClass)
    }
}
