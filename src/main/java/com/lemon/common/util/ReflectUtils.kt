/*
 * Looks up class-level annotations through Kotlin reflection, matching each annotation with a
 * reified is-check against the requested type A. Only getAnnotation can be called from outside; it
 * returns the first annotation of type A on the given KClass, or null when none matches.
 */
package com.lemon.common.util

import kotlin.reflect.KClass

/**
 * 反射工具类
 *
 **/
class ReflectUtils {
    /**
     * The private helpers are inline with reified types, so they can only be called inside this
     * companion.
     */
    companion object {
        /**
         * 判断类[T]是否包含 注解[A]
         */
        private inline fun <reified T: Any, reified A : Annotation> isAnnotation() =
            T::class.annotations.any { it is A }

        /**
         * 判断当前对象的类是否包含 注解[A]
         */
        private inline fun <reified A : Annotation> Any.isAnnotation() =
            this::class.annotations.any { it is A }

        /**
         * 获取类[T]类的注解
         */
        private inline fun <reified T: Any, reified A : Annotation> getAnnotaion() =
            T::class.annotations.find { it is A } as A?

        /**
         * 获取当前对象的类的注解[A]
         */
        private inline fun <reified A : Annotation> Any.getAnnotaion() =
            this::class.annotations.find { it is A } as A?

        /**
         * 获取类[clazz]的注解[A]
         */
        inline fun <reified A : Annotation> getAnnotation(clazz: KClass<*>) =
            clazz.annotations.find { it is A } as A?

    }
}
