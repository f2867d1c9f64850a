/*
 * Realm row pairing a unique id with a preview path; the constructor's key and value become id and
 * path.
 */
package com.lemon.qmoji.data.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 描述：预览数据
 */
open class PreviewData: RealmObject {
    @PrimaryKey var id: String = ""
    var path: String? = null

    constructor() : super();
    constructor(key : String, value: String?) : super() {
        this.id = key;
        this.path = value;
    }
}
