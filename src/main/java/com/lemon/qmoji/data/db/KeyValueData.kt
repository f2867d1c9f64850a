/*
 * Realm row holding one string value under a unique key; KeyValueDataDelegate writes and parses
 * these rows.
 */
package com.lemon.qmoji.data.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 描述：轻量型的key-value 数据
 */
open class KeyValueData: RealmObject {
    @PrimaryKey var key: String = ""
    var value: String? = null

    constructor() : super();
    constructor(key : String, value: String?) : super() {
        this.key = key;
        this.value = value;
    }
}
