// Stand-in for io.realm.annotations.PrimaryKey (Realm cannot run on the JVM): marks the field the
// in-memory Realm (io.realm.Realm in stubs/) keys a class's objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
