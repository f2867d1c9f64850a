// Stand-in for the helper library com.helper.realm (not served), written from its callers: saves,
// queries and deletes objects in the default Realm. Queries hand out copies detached from the Realm.
package com.helper.realm

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

object RealmHelper {

    fun <T : RealmObject> save(obj: T) = write { it.insertOrUpdate(obj) }

    fun <T : RealmObject> insertAll(objects: List<T>?) = write { realm -> objects?.forEach { realm.insertOrUpdate(it) } }

    fun <T : RealmObject> deleteAll(obj: T) = write { it.delete(obj.javaClass) }

    fun <T : RealmObject> query(obj: T, where: (RealmQuery<T>) -> Unit): List<T> =
        Realm.getDefaultInstance().use { it.copyFromRealm(it.where(obj.javaClass).also(where).findAll()) }

    fun <T : RealmObject> queryList(obj: T, where: RealmQuery<T>.() -> Unit): List<T> = query(obj, where)

    fun <T : RealmObject> queryFirst(obj: T, where: (RealmQuery<T>) -> Unit = {}): T? = query(obj, where).firstOrNull()

    fun <T : RealmObject> queryObject(obj: T, where: RealmQuery<T>.() -> Unit): T? = queryFirst(obj, where)

    private fun write(block: (Realm) -> Unit) = Realm.getDefaultInstance().use { realm ->
        realm.beginTransaction()
        try {
            block(realm)
        } finally {
            realm.commitTransaction()
        }
    }
}

fun <T : RealmObject> T.deleteAll() = RealmHelper.deleteAll(this)
