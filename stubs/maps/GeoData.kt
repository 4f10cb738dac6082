// Stand-in for the map engine's offline geo data: a fixed catalogue of Nogai-steppe regions whose
// data files are written to and deleted from the app's storage. Not the real engine.
package ru.meltara.maps

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** One downloadable region: its bounds (degrees) and whether its data is on the device. */
data class GeoRegion(
    val id: String,
    val name: String,
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
    val installed: Boolean = false,
)

/** Offline geo data: the regions with their state, installed and removed one at a time. */
interface NogaiGeoDataManager {
    val regions: StateFlow<List<GeoRegion>>
    suspend fun install(id: String)
    suspend fun remove(id: String)
}

internal val NogaiRegions = listOf(
    GeoRegion("nogai-dagestan", "Ногайский район, Дагестан", 43.6, 44.9, 44.8, 47.0),
    GeoRegion("neftekumsk", "Нефтекумский район, Ставрополье", 44.4, 44.3, 45.2, 45.7),
    GeoRegion("nogai-kchr", "Ногайский район, Карачаево-Черкесия", 44.1, 41.8, 44.5, 42.4),
)

/** Keeps one `<id>.geo` file a region in [dir]; a region is installed while its file exists. */
internal class FileGeoDataManager(private val dir: File, private val catalogue: List<GeoRegion>) : NogaiGeoDataManager {
    private val state = MutableStateFlow(scan())
    override val regions: StateFlow<List<GeoRegion>> = state.asStateFlow()

    private fun file(id: String) = File(dir, "$id.geo")
    private fun scan() = catalogue.map { it.copy(installed = file(it.id).isFile) }
    private fun region(id: String) = requireNotNull(catalogue.find { it.id == id }) { "Unknown region $id" }

    override suspend fun install(id: String) = withContext(Dispatchers.IO) {
        val r = region(id)
        val tmp = File(dir, "$id.geo.part")
        tmp.writeText("""{"id":"${r.id}","bbox":[${r.west},${r.south},${r.east},${r.north}]}""")
        check(tmp.renameTo(file(id))) { "Cannot store $id" }
        state.value = scan()
    }

    override suspend fun remove(id: String) = withContext(Dispatchers.IO) {
        region(id)
        file(id).delete()
        state.value = scan()
    }
}

/**
 * Registers the default Nogai geo data manager (files under [MapFiles]) with Koin; call after Koin
 * has started and [installMapFileSystem] has run.
 */
fun installDefaultNogaiGeoDataManager() {
    val manager = FileGeoDataManager(MapFiles.dir("geodata"), NogaiRegions)
    loadKoinModules(module { single<NogaiGeoDataManager> { manager } })
}
