package com.lemon.common.net

/**
 * 声明服务接口的基础URL
 */
@MustBeDocumented
@kotlin.annotation.Retention(value = AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ENDPOINT(
    val value: String
)
