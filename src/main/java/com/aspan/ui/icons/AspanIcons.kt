/*
 * Builds the icon set from SVG path strings. Each property parses its path with addPathNodes into
 * one filled path on a 24 by 24 viewport sized at 24 dp. The lazy delegates build each ImageVector
 * on first access and reuse it afterwards. The black fill is only a base colour, which the tint
 * applied when drawing replaces.
 */
package com.aspan.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The kit's icons: 24×24 filled shapes, tinted by whoever draws them. */
object AspanIcons {
    val more by lazy { icon("more", "M6 14a2 2 0 1 0 0-4 2 2 0 0 0 0 4Zm6 0a2 2 0 1 0 0-4 2 2 0 0 0 0 4Zm6 0a2 2 0 1 0 0-4 2 2 0 0 0 0 4Z") }
    val location by lazy { icon("location", "M12 2a7 7 0 0 0-7 7c0 5.25 7 13 7 13s7-7.75 7-13a7 7 0 0 0-7-7Zm0 9.5a2.5 2.5 0 1 1 0-5 2.5 2.5 0 0 1 0 5Z") }
    val orders by lazy { icon("orders", "M6 2h12a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2Zm2 5v2h8V7H8Zm0 4v2h8v-2H8Zm0 4v2h5v-2H8Z") }
    val info by lazy { icon("info", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20Zm-1 5h2v2h-2V7Zm0 4h2v6h-2v-6Z") }
    val myOrders by lazy { icon("myOrders", "M9 2h6v2h3a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h3V2Zm1.5 14.5 6-6-1.4-1.4-4.6 4.6-2.1-2.1L7 13l3.5 3.5Z") }
    val wallet by lazy { icon("wallet", "M3 6a2 2 0 0 1 2-2h13v3h1a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6Zm13 8a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3Z") }
    val camera by lazy { icon("camera", "M9 3 7.2 5H4a2 2 0 0 0-2 2v11a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V7a2 2 0 0 0-2-2h-3.2L15 3H9Zm3 14a4.5 4.5 0 1 1 0-9 4.5 4.5 0 0 1 0 9Z") }
    val check by lazy { icon("check", "M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2Z") }
    /**
     * These two are internal and are drawn by the toolbar's back and notification buttons.
     */
    internal val back by lazy { icon("back", "M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.41-1.41L7.83 13H20v-2Z") }
    internal val bell by lazy { icon("bell", "M12 22a2 2 0 0 0 2-2h-4a2 2 0 0 0 2 2Zm6-6v-5a6 6 0 0 0-5-5.9V4a1 1 0 0 0-2 0v1.1A6 6 0 0 0 6 11v5l-2 2v1h16v-1l-2-2Z") }

    /**
     * The viewport and size are equal, so one path unit is one dp. Even-odd fill turns enclosed
     * subpaths into holes in the shape around them.
     */
    private fun icon(name: String, pathData: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(pathData), fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd)
            .build()
}
