// Stand-in for io.realm.RealmConfiguration, io.realm.RealmMigration and io.realm.DynamicRealm
// (Realm cannot run on the JVM). Each configuration holds its own in-memory database: the stored
// objects by class and the lock that write transactions take.
package io.realm

import java.util.concurrent.locks.ReentrantLock

class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {
    internal val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    internal val lock = ReentrantLock()

    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(schemaVersion, migration)
    }
}

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/**
 * Only named as the migration's parameter: an in-memory database starts new, so it never migrates.
 */
abstract class DynamicRealm
