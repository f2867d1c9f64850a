/*
 * Gives image, GIF and movie media types the integer codes 0, 1 and 2.
 */
package com.lemon.qmoji.app

enum class MediaType(val value: Int) {
    IMG(0),
    GIF(1),
    MOV(2)
}
