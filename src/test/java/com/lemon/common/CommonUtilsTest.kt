package com.lemon.common

import com.lemon.common.util.IOUtils
import com.lemon.qmoji.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CommonUtilsTest {

    @Test
    fun pathPartsComeFromTheLastSeparatorAndTheLastDot() {
        val path = "/sdcard/DCIM/my.pics/lemon.v2.png"
        assertEquals("lemon.v2.png", IOUtils.getFileName(path))
        assertEquals("/sdcard/DCIM/my.pics", IOUtils.getFileFolder(path))
        assertEquals("lemon.v2.png", IOUtils.getFileNameFromPath(path))
        assertEquals("png", IOUtils.getExtensionName(path))
    }
}
