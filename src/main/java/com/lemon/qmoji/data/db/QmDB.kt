/*
 * Initialises Realm with the application context and sets the default configuration; setup must
 * run before any Realm access.
 */
package com.lemon.qmoji.data.db

import com.lemon.qmoji.app.QmApplication
import io.realm.Realm
import io.realm.RealmConfiguration

class QmDB {

    companion object {
        val VERSION = 1L

        fun setup() {
            Realm.init(QmApplication.contextHolder.context)
            Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(VERSION).migration(QmDBMigration()).build())
        }
    }
}
