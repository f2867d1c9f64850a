/*
 * Names the RequestInterceptor object that HttpApi applies to an annotated service's requests.
 */
package com.lemon.common.net

import kotlin.reflect.KClass

@MustBeDocumented
@kotlin.annotation.Retention(value = AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class HOOK(val value: KClass<out RequestInterceptor>)
