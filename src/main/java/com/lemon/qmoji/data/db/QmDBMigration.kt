/*
 * Realm calls this when the stored schema is older than VERSION; it changes nothing.
 */
package com.lemon.qmoji.data.db

import io.realm.DynamicRealm
import io.realm.RealmMigration

class QmDBMigration: RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // 暂无迁移
    }
}
