/*
 * Registers both map view models with Koin; each get() resolves its constructor dependency from
 * the graph.
 */
package ru.meltara.feature.nogaimap.di

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import ru.meltara.feature.nogaimap.GeoDataViewModel
import ru.meltara.feature.nogaimap.NogaiMapViewModel

/** The geo data manager is registered by ru.meltara.maps.installDefaultNogaiGeoDataManager(). */
val nogaiMapModule: Module = module {
    viewModel { NogaiMapViewModel(get()) }
    viewModel { GeoDataViewModel(get()) }
}
