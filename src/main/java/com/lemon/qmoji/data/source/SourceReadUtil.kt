/*
 * Loads a gender's head or bodily index JSON through QmojiPaths.pathAccessor and Gson, and a
 * missing file yields an empty model.
 */
package com.lemon.qmoji.data.source

import com.google.gson.Gson
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import java.io.File
import java.io.FileReader

/**
 * Any gender value other than Gender.MALE.value picks the female head path.
 */
fun readHeadForm(gender: Int): Head {
    val path = if (gender == Gender.MALE.value) {
        QmojiPaths.pathAccessor.maleHeadPath() + "/headform/index.json"
    } else {
        QmojiPaths.pathAccessor.femaleHeadPath() + "/headform/index.json"
    }
    var head = Head()
    if (File(path).exists()) {
        // use closes the reader even when Gson throws on malformed JSON.
        head = FileReader(path).use { Gson().fromJson(it, Head::class.java) }
    }
    return head
}

/**
 * Unlike readHeadForm, this takes the enum and reads index.json directly inside the bodily
 * directory.
 */
fun readBodilyForm(gender: Gender): BodilySkeleton {
    val path = if (gender == Gender.MALE) {
        QmojiPaths.pathAccessor.maleBodilyPath() + "/index.json"
    } else {
        QmojiPaths.pathAccessor.femaleBodilyPath() + "/index.json"
    }
    var content = BodilySkeleton()
    if (File(path).exists()) {
        content = FileReader(path).use { Gson().fromJson(it, BodilySkeleton::class.java) }
    }
    return content
}
