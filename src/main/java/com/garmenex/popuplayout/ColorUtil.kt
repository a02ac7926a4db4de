package com.garmenex.popuplayout

import android.graphics.Color

object ColorUtil {
    fun getAlpha(color: Int): Float {
        // Scales the alpha channel to 0..1, e.g. 0xb2 gives 178/255 ≈ 0.698.
        return Color.alpha(color) / 255f
    }

    fun getColorWithoutAlpha(color: Int): Int {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * The leading '#' is optional. "f0a" becomes "#ff00aa" and "8f0a" becomes "#88ff00aa". A
     * string that doesn't parse (an IllegalArgumentException, such as a NumberFormatException) returns
     * defColor.
     */
    fun parseColor(color: String, defColor: Int = 0xb2000000.toInt()): Int {
        var color = color
        if (!color.startsWith("#"))
            color = "#$color"
        // Expand short forms (#RGB / #ARGB) by doubling every digit
        if (color.length == 4 || color.length == 5) {
            val builder = StringBuilder("#")
            for (i in 1 until color.length) {
                repeat(2) { builder.append(color[i]) }
            }
            color = builder.toString()
        }
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            defColor
        }
    }

}
