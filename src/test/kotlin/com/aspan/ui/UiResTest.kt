package com.aspan.ui

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The accessors generated at build time point at the right bytes of the generated .cvr file. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class UiResTest {
    @Test
    fun stringsResolveWithTheirFormatArguments() = runBlocking {
        assertEquals("Прибыл на место назначения", getString(UiRes.string.active_order_arrived))
        assertEquals("Выполнен", getString(UiRes.string.yol_status_completed))
        assertEquals("Расстояние: 12 км", getString(UiRes.string.orders_route_distance, "12 км"))
        assertEquals("Клиент видит: через 7 мин", getString(UiRes.string.active_order_pickup_eta_client_sees, 7))
    }
}
