// Stand-in for io.realm.Realm (Realm's native core cannot run on the JVM): an in-memory database,
// one per RealmConfiguration. Objects are held per class, keyed by their @PrimaryKey field; objects
// go in and come out (copyFromRealm) as copies, while where(...) hands out the stored objects, so
// changes made to them inside a transaction are kept.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import kotlin.concurrent.withLock

class Realm private constructor(private val configuration: RealmConfiguration) : Closeable {

    fun beginTransaction() = configuration.lock.lock()

    fun commitTransaction() = configuration.lock.unlock()

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(this, clazz)

    fun insertOrUpdate(obj: RealmObject) {
        store(obj)
    }

    fun delete(clazz: Class<out RealmObject>) = configuration.lock.withLock { table(clazz).clear() }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> =
        configuration.lock.withLock { objects.map { detach(it) } }

    override fun close() {}

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> rows(clazz: Class<E>) = configuration.lock.withLock { table(clazz).toList() as List<E> }

    private fun table(clazz: Class<*>) = configuration.tables.getOrPut(clazz) { ArrayList() }

    // Linked objects are stored in their own class's table and linked by reference.
    private fun store(obj: RealmObject): RealmObject = configuration.lock.withLock {
        val table = table(obj.javaClass)
        val key = fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val stored = key?.let { k -> table.firstOrNull { k.get(it) == k.get(obj) } }
            ?: newInstance(obj.javaClass).also { table.add(it) }
        copyFields(obj, stored, this::store)
    }

    private fun <E : RealmObject> detach(obj: E): E = copyFields(obj, newInstance(obj.javaClass), this::detach)

    private fun <E : RealmObject> copyFields(from: E, to: E, link: (RealmObject) -> RealmObject): E {
        fields(from.javaClass).forEach { f ->
            f.set(to, when (val value = f.get(from)) {
                is RealmObject -> link(value)
                is RealmList<*> -> value.mapTo(RealmList<Any?>()) { if (it is RealmObject) link(it) else it }
                else -> value
            })
        }
        return to
    }

    private fun <E> newInstance(clazz: Class<E>): E = clazz.getDeclaredConstructor().run {
        isAccessible = true
        newInstance()
    }

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        /** Nothing to load or open: the data lives in memory, with its configuration. */
        @JvmStatic
        fun init(context: Context) {}

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance() = Realm(checkNotNull(defaultConfiguration) { "No default RealmConfiguration set" })

        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                .onEach { it.isAccessible = true }
                .toList()
    }
}
