/*
 * Defines the closed set of events the orders screen can emit: location permission and settings
 * requests, snackbar notices, registration and failure reports, navigation to order views by id,
 * and order acceptance.
 */
package ru.meltara.feature.orders

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.RegistrationStep

sealed interface OrdersScreenEvent {
    data object RequestLocationPermission : OrdersScreenEvent
    data class OpenLocationSettings(val target: LocationSettingsTarget) : OrdersScreenEvent
    /**
     * Carries a string resource rather than resolved text, so the receiver performs the lookup.
     */
    data class Notice(val type: SnackbarType, val text: StringResource) : OrdersScreenEvent
    data class RegistrationRequired(val step: RegistrationStep) : OrdersScreenEvent
    data class Failed(val failure: AppFailure) : OrdersScreenEvent
    data class OpenDetails(val orderId: String) : OrdersScreenEvent
    data class OpenHistoryDetails(val orderId: String) : OrdersScreenEvent
    data class OpenUpcomingDetails(val orderId: String) : OrdersScreenEvent
    data class OpenActive(val orderId: String) : OrdersScreenEvent
    /**
     * Passing only an id yields assignment Current and a null order.
     */
    data class Accepted(
        val orderId: String,
        val assignment: OrderAssignment = OrderAssignment.Current,
        val order: OrderOffer? = null
    ) : OrdersScreenEvent
}
