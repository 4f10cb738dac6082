/*
 * Navigation callbacks for the map and geo data screens, each wrapped in its assembler's input
 * model.
 */
package ru.meltara.feature.nogaimap

interface NogaiMapCoordinator {
    fun onBack()
    fun openGeoData()
}

interface GeoDataCoordinator {
    fun onBack()
}

data class NogaiMapInputModel(
    val coordinator: NogaiMapCoordinator,
)

data class GeoDataInputModel(
    val coordinator: GeoDataCoordinator,
)
