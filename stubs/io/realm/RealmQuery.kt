// Stand-in for io.realm.RealmQuery and io.realm.RealmResults (Realm cannot run on the JVM): filters
// and sorts the objects the in-memory Realm holds for one class.
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    // The conditions of a group must all hold; or() starts the next group (AND binds tighter than OR).
    private val groups = mutableListOf(mutableListOf<(E) -> Boolean>())
    private var sortField: Field? = null

    fun equalTo(fieldName: String, value: String?) = condition(fieldName, value)

    fun equalTo(fieldName: String, value: Int?) = condition(fieldName, value?.toLong())

    fun equalTo(fieldName: String, value: Long?) = condition(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?) = condition(fieldName, value)

    fun or(): RealmQuery<E> = apply { groups.add(mutableListOf()) }

    fun sort(fieldName: String): RealmQuery<E> = apply { sortField = field(fieldName) }

    fun findAll(): RealmResults<E> {
        val rows = realm.rows(clazz).filter { row -> groups.any { group -> group.all { it(row) } } }
        return RealmResults(sortField?.let { f -> rows.sortedWith(compareBy { f.get(it) as Comparable<*>? }) } ?: rows)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun field(fieldName: String) = Realm.fields(clazz).first { it.name == fieldName }

    private fun condition(fieldName: String, value: Any?): RealmQuery<E> = apply {
        val field = field(fieldName)
        groups.last().add { row -> field.get(row).let { if (it is Int) it.toLong() else it } == value }
    }
}

class RealmResults<E> internal constructor(rows: List<E>) : List<E> by rows
