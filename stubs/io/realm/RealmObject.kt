// Stand-in for io.realm.RealmObject and io.realm.RealmList (Realm cannot run on the JVM): the base
// class of stored objects and the list type of their to-many links, for the in-memory Realm.
package io.realm

abstract class RealmObject

open class RealmList<E> : ArrayList<E>()
