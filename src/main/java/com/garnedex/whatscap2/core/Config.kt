/*
 * Mutable process-wide settings; the screen fields stay zero until App.onCreate fills them from
 * the display metrics.
 */
package com.garnedex.whatscap2.core

import com.garnedex.whatscap2.model.Directory

object Config {
    var admobInterstital = false
    var pixelInterstital = false

    var directoryList: List<Directory> = emptyList()
    var Density = 0F

    var ScreenWidth = 0
    var ScreenHeight = 0
    var ScreenWidthDip = 0F
    var ScreenHeightDip = 0F
}
