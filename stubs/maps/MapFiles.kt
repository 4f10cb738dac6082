// Stand-in for the map engine (a renderer with offline geo data that can't be had here): keeps its
// data files in the app's storage and draws a plain map. Not the real engine.
package ru.meltara.maps

import android.content.Context
import java.io.File

/** Where the map engine keeps its files: `<app files>/maps`. Set by [installMapFileSystem]. */
object MapFiles {
    @Volatile
    var root: File? = null
        internal set

    internal fun dir(name: String): File =
        File(checkNotNull(root) { "installMapFileSystem(context) was not called" }, name).apply { mkdirs() }
}

/** Points the map engine at the app's storage; call once in Application.onCreate, before any map. */
fun installMapFileSystem(context: Context) {
    MapFiles.root = File(context.applicationContext.filesDir, "maps").apply { mkdirs() }
}
