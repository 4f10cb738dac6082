/*
 * Maps order and job domain values to UI wording and draws two order cards. OrderType becomes a
 * ClientJobType for headings and a ClientJobKind that picks passenger or goods wording.
 * statusTitleRes turns an OrderStatus into a title for both the active-order screen and each
 * timeline step. OrderContactsSection and JobTimelineSection each render into a BaseCard, and the
 * timeline also builds a one-line cancellation summary.
 */
package com.aspan.ui.job

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_status_arrived_destination
import com.aspan.ui.active_order_status_awaiting_recipient
import com.aspan.ui.active_order_status_accepted
import com.aspan.ui.active_order_status_arrived_goods
import com.aspan.ui.active_order_status_arrived_passenger
import com.aspan.ui.active_order_status_arriving_goods
import com.aspan.ui.active_order_status_arriving_passenger
import com.aspan.ui.active_order_status_in_progress_goods
import com.aspan.ui.active_order_status_in_progress_passenger
import com.aspan.ui.cancel.CancelReasonLabels
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.contact_customer
import com.aspan.ui.contact_package
import com.aspan.ui.contact_passenger
import com.aspan.ui.contact_sender
import com.aspan.ui.job_actor_customer
import com.aspan.ui.job_actor_dispatcher
import com.aspan.ui.job_actor_driver
import com.aspan.ui.job_actor_system
import com.aspan.ui.job_canceled_by
import com.aspan.ui.job_timeline_order
import com.aspan.ui.job_timeline_ride
import com.aspan.ui.order.JobTimelineAudience
import com.aspan.ui.order.formatClock
import com.aspan.ui.rejection_data_mismatch
import com.aspan.ui.rejection_documents_expired
import com.aspan.ui.rejection_documents_unreadable
import com.aspan.ui.rejection_other
import com.aspan.ui.rejection_photo_mismatch
import com.aspan.ui.rejection_vehicle_not_eligible
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.worker_account_phone
import com.aspan.ui.yol_status_canceled
import com.aspan.ui.yol_status_completed
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.JobActor
import ru.meltara.domain.model.JobCancelDetails
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.RejectionReason

/** The job as the client booked it: a ride, a delivery, a parcel. */
enum class ClientJobType { Ride, Delivery, Parcel, Other }

/** What the job carries, which decides how its steps are worded. */
enum class ClientJobKind { Passenger, Goods }

/**
 * Unspecified maps to Other, which the timeline heading treats like every non-ride job.
 */
fun OrderType.toClientJobType(): ClientJobType = when (this) {
    OrderType.Taxi -> ClientJobType.Ride
    OrderType.Delivery -> ClientJobType.Delivery
    OrderType.Package -> ClientJobType.Parcel
    OrderType.Unspecified -> ClientJobType.Other
}

/**
 * Only taxis carry people; delivery, package and unspecified orders all get goods wording.
 */
fun OrderType.toClientJobKind(): ClientJobKind = if (this == OrderType.Taxi) ClientJobKind.Passenger else ClientJobKind.Goods

/** The driver-facing title of an order's status, worded for people or goods. */
fun activeOrderStatusTitleRes(type: OrderType, status: OrderStatus): StringResource =
    statusTitleRes(type.toClientJobKind(), status)

/**
 * Only the arriving, arrived and in-progress steps depend on the kind. For example, Arrived gives
 * the goods title for a Delivery order and the passenger title for a Taxi. The other statuses
 * share one string each.
 */
private fun statusTitleRes(kind: ClientJobKind, status: OrderStatus): StringResource {
    val people = kind == ClientJobKind.Passenger
    // The when is exhaustive with no else, so a new OrderStatus will not compile until it has a
    // title here.
    return when (status) {
        OrderStatus.Accepted -> UiRes.string.active_order_status_accepted
        OrderStatus.Arriving -> if (people) UiRes.string.active_order_status_arriving_passenger else UiRes.string.active_order_status_arriving_goods
        OrderStatus.Arrived -> if (people) UiRes.string.active_order_status_arrived_passenger else UiRes.string.active_order_status_arrived_goods
        OrderStatus.InProgress -> if (people) UiRes.string.active_order_status_in_progress_passenger else UiRes.string.active_order_status_in_progress_goods
        OrderStatus.ArrivedAtDestination -> UiRes.string.active_order_status_arrived_destination
        OrderStatus.AwaitingRecipient -> UiRes.string.active_order_status_awaiting_recipient
        OrderStatus.Completed -> UiRes.string.yol_status_completed
        OrderStatus.Canceled -> UiRes.string.yol_status_canceled
    }
}

/**
 * Exhaustive like the status mapping, so every RejectionReason must map to a label.
 */
fun RejectionReason.labelRes(): StringResource = when (this) {
    RejectionReason.DocumentsUnreadable -> UiRes.string.rejection_documents_unreadable
    RejectionReason.DocumentsExpired -> UiRes.string.rejection_documents_expired
    RejectionReason.DataMismatch -> UiRes.string.rejection_data_mismatch
    RejectionReason.PhotoMismatch -> UiRes.string.rejection_photo_mismatch
    RejectionReason.VehicleNotEligible -> UiRes.string.rejection_vehicle_not_eligible
    RejectionReason.Other -> UiRes.string.rejection_other
}

/** Who the driver deals with and how: name, phone (tap to call) and package details, when known. */
@Composable
fun OrderContactsSection(
    orderType: OrderType,
    customerPhone: String?,
    packageDetails: String?,
    customerName: String?,
    showCustomer: Boolean,
) {
    // Blank strings count as missing. The name also needs showCustomer, so hiding the customer
    // still leaves the phone and package rows.
    val name = customerName?.takeIf { showCustomer && it.isNotBlank() }
    val phone = customerPhone?.takeIf { it.isNotBlank() }
    val details = packageDetails?.takeIf { it.isNotBlank() }
    // When nothing is left to show, the card is skipped instead of being drawn empty.
    if (name == null && phone == null && details == null) return
    val uriHandler = LocalUriHandler.current
    BaseCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
            if (name != null) {
                // Taxi gets the passenger label and Package the sender label; Delivery and
                // Unspecified fall back to the generic customer label.
                val who = when (orderType) {
                    OrderType.Taxi -> UiRes.string.contact_passenger
                    OrderType.Package -> UiRes.string.contact_sender
                    else -> UiRes.string.contact_customer
                }
                LabeledValue(stringResource(who), name)
            }
            if (phone != null) {
                // The phone row opens a tel: URI built from the raw string. If opening it throws,
                // runCatching absorbs the exception and the tap does nothing.
                LabeledValue(stringResource(UiRes.string.worker_account_phone), phone, Modifier.clickable { runCatching { uriHandler.openUri("tel:$phone") } })
            }
            if (details != null) LabeledValue(stringResource(UiRes.string.contact_package), details)
        }
    }
}

/**
 * The steps the job went through, each with its time, and why it was canceled when it was.
 * [audience] is whose view the steps are told from (the driver's).
 */
@Composable
fun JobTimelineSection(
    events: List<JobTimelineEvent>,
    jobType: ClientJobType,
    audience: JobTimelineAudience,
    cancelDetails: JobCancelDetails?,
    jobKind: ClientJobKind,
) {
    BaseCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
            Text(
                stringResource(if (jobType == ClientJobType.Ride) UiRes.string.job_timeline_ride else UiRes.string.job_timeline_order),
                style = AspanTheme.typography.subtitle,
            )
            // Events are sorted by timestamp here, so callers may pass them in any order. sortedBy
            // is stable, so events with equal times keep the order they came in.
            events.sortedBy { it.atEpochMs }.forEach { event ->
                Row(horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md)) {
                    Text(formatClock(event.atEpochMs), style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.tertiaryText)
                    // Each step uses the same kind-aware wording as the active-order title, so a
                    // taxi timeline says passenger where a delivery says goods.
                    Text(stringResource(statusTitleRes(jobKind, event.status)), style = AspanTheme.typography.bodySmall)
                }
            }
            if (cancelDetails != null) {
                // A missing canceledBy is shown as the system.
                val actor = when (cancelDetails.canceledBy) {
                    JobActor.Driver -> UiRes.string.job_actor_driver
                    JobActor.Customer -> UiRes.string.job_actor_customer
                    JobActor.Dispatcher -> UiRes.string.job_actor_dispatcher
                    JobActor.System, null -> UiRes.string.job_actor_system
                }
                // The reason goes to CancelReasonLabels by its enum name to get its label; without
                // a reason this part is null.
                val reason = cancelDetails.reason?.let { stringResource(CancelReasonLabels.labelFor(it.name)) }
                // Parts are joined with " · " after null parts and a blank note are dropped. For
                // example, with no reason and a note, two parts remain: the canceled-by text and
                // the note.
                Text(
                    listOfNotNull(stringResource(UiRes.string.job_canceled_by, stringResource(actor)), reason, cancelDetails.note?.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                    style = AspanTheme.typography.bodySmall,
                    color = AspanTheme.colors.error,
                )
            }
        }
    }
}

/**
 * The modifier goes on the column, so a click handler such as the phone's covers both the label
 * and the value.
 */
@Composable
private fun LabeledValue(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, style = AspanTheme.typography.caption, color = AspanTheme.colors.tertiaryText)
        Text(value)
    }
}
