/*
 * Captures the generic List<ColorModel> type so Gson can deserialize color lists.
 */
package com.lemon.qmoji.activity.editor

import com.google.gson.reflect.TypeToken
import com.lemon.qmoji.data.source.ColorModel

class ColorModelListToken : TypeToken<List<ColorModel>>()
