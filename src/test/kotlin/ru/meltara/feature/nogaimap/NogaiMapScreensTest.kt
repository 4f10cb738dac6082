/*
 * Runs the offline map screen and the geo-data screen over nogaiMapModule, with a GPS that always
 * has a fix. setUp installs the map file system, starts a global Koin with the module and the GPS,
 * and then installs the default geo data manager. tearDown stops Koin so the next test can start
 * it again. The first test checks that the map and the driver marker are drawn and that both
 * buttons reach the coordinator. The second downloads a region into the app's files directory and
 * removes it again.
 */
package ru.meltara.feature.nogaimap

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.annotation.Config
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationPermission
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules
import ru.meltara.feature.nogaimap.di.nogaiMapModule
import ru.meltara.maps.installDefaultNogaiGeoDataManager
import ru.meltara.maps.installMapFileSystem

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class NogaiMapScreensTest {
    private val compose = composeHost()

    @get:Rule
    val rules = hostRules(compose)

    private val calls = mutableListOf<String>()
    /**
     * A single object serves both coordinator interfaces. calls keeps the order of the navigation
     * it receives.
     */
    private val coordinator = object : NogaiMapCoordinator, GeoDataCoordinator {
        override fun onBack() { calls += "back" }
        override fun openGeoData() { calls += "geo" }
    }

    /** The device's GPS, which has a fix. */
    private val gps = object : LocationRepository {
        override fun hasPermission() = true
        override fun accessState() = LocationAccessState(LocationPermission.Granted, servicesEnabled = true)
        override suspend fun requestPermission() = true
        // The position is fixed, and updates never emit, so the marker stays at this point.
        override suspend fun current() = Result.success(GeoPoint(44.17, 45.87))
        override fun updates() = emptyFlow<GeoPoint>()
    }

    @Before
    fun setUp() {
        // As YoldasApp.onCreate: the map files, Koin, then the default geo data manager.
        installMapFileSystem(ApplicationProvider.getApplicationContext())
        // The GPS is bound as a single, so every LocationRepository lookup gets this same object.
        startKoin { modules(nogaiMapModule, module { single<LocationRepository> { gps } }) }
        installDefaultNogaiGeoDataManager()
    }

    @After
    fun tearDown() {
        // startKoin is global. Without stopKoin here, the next test's startKoin would fail because
        // Koin is already started.
        stopKoin()
    }

    @Test
    fun mapShowsWithTheDriverAndOpensGeoData() {
        compose.setContent { NogaiMapScreenAssembler(NogaiMapInputModel(coordinator)) }
        compose.onNodeWithContentDescription("Карта").assertExists()
        compose.onNodeWithContentDescription("Вы здесь").assertExists()
        compose.onNodeWithText("Офлайн-карты").performClick()
        compose.onNodeWithText("Назад").performClick()
        assertEquals(listOf("geo", "back"), calls)
    }

    @Test
    fun geoDataListsInstallsAndRemovesRegions() {
        compose.setContent { GeoDataScreenAssembler(GeoDataInputModel(coordinator)) }
        compose.onNodeWithText("Ногайский район, Дагестан").assertExists()
        // The file the download is expected to write. The test checks it before the download,
        // after it and after removal.
        val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "maps/geodata/nogai-dagestan.geo")
        assertFalse(file.exists())

        // Clicks the first download button in the list. The file checked below shows that this
        // button belongs to the Nogai region.
        compose.onAllNodesWithText("Скачать")[0].performClick()
        // Exactly one row must switch to the downloaded text once the file has been written.
        compose.waitUntil { compose.onAllNodes(hasText("Скачано на устройство")).fetchSemanticsNodes().size == 1 }
        assertTrue(file.isFile)

        compose.onNodeWithText("Удалить").performClick()
        // Seeing three "Скачать" nodes again means the removed region is offered for download once
        // more.
        compose.waitUntil { compose.onAllNodes(hasText("Скачать")).fetchSemanticsNodes().size == 3 }
        assertFalse(file.exists())
    }
}
