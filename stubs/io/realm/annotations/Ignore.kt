// Stand-in for io.realm.annotations.Ignore (Realm cannot run on the JVM): marks a field of a model
// class that Realm does not store (and lets Realm's annotation processor accept a field type it
// could not store). The in-memory Realm in stubs/ does not read it.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
