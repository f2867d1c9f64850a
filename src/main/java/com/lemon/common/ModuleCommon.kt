/*
 * Single shared BaseModule instance; init must run before application is read.
 */
package com.lemon.common

object ModuleCommon : BaseModule()
