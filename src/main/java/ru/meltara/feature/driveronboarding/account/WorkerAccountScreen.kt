/*
 * Renders a worker's account page from a view model's state. The entry composable gets the view
 * model from Koin unless one is passed in. The screen collects the view model's state, asks it to
 * refresh when it first enters composition, and then shows a skeleton, an error block with retry,
 * or the account content. The content builder turns a snapshot of profile, phone, verification and
 * vehicle data into display strings, shows the optional photos and plate, and sends button taps to
 * the coordinator. The verification label taken from the snapshot decides which status text, hint
 * and resubmit action appear.
 */
package ru.meltara.feature.driveronboarding.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import com.aspan.ui.UiRes
import com.aspan.ui.worker_account_title
import com.aspan.ui.worker_account_empty_name
import com.aspan.ui.worker_account_phone
import com.aspan.ui.worker_account_recheck_body
import com.aspan.ui.worker_account_edit_profile
import com.aspan.ui.worker_account_edit_vehicle
import com.aspan.ui.worker_account_resubmit
import com.aspan.ui.worker_account_status_approved
import com.aspan.ui.worker_account_status_pending
import com.aspan.ui.worker_account_status_rejected
import com.aspan.ui.worker_account_status_recheck
import com.aspan.ui.worker_account_status_incomplete
import com.aspan.ui.driver_vehicle_type_car
import com.aspan.ui.driver_vehicle_type_motorcycle
import com.aspan.ui.driver_vehicle_type_bicycle
import com.aspan.ui.driver_vehicle_type_scooter
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.ProfileScreenSkeleton
import com.aspan.ui.components.media.MediaBytesImage
import com.aspan.ui.components.text.Text
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.vehicle.LicensePlateBadge
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.formatLicensePlateDisplay

/**
 * Callers may pass a view model explicitly; otherwise one is obtained through Koin for the current
 * composition.
 */
@Composable
fun WorkerAccountAssembler(
    coordinator: WorkerAccountCoordinator,
    viewModel: WorkerAccountViewModel = koinViewModel(),
) {
    WorkerAccountScreen(coordinator = coordinator, viewModel = viewModel)
}

@Composable
fun WorkerAccountScreen(
    coordinator: WorkerAccountCoordinator,
    viewModel: WorkerAccountViewModel,
) {
    // Every new state emitted by the view model recomposes the screen through this delegated
    // value.
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so refresh runs once when the screen enters composition and not on
    // recomposition; the error retry below calls the same refresh.
    LaunchedEffect(Unit) { viewModel.refresh() }
    CollapsingListScreen(
        title = stringResource(UiRes.string.worker_account_title),
        modifier = Modifier.fillMaxSize(),
        onBack = coordinator::onBack,
    ) { listState, contentPadding ->
        when (val s = state.screenState) {
            // The skeleton shares the list state and padding with the real list, so the collapsing
            // header behaves the same while loading; it is sized for two fields and no actions.
            ContentState.Loading -> {
                ProfileScreenSkeleton(
                    listState = listState,
                    contentPadding = contentPadding,
                    fieldCount = 2,
                    actionCount = 0,
                )
            }
            else -> {
                // Every non-loading state is drawn as a single-item list. The inner when handles
                // Error and Content, and any other state leaves that item empty.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
                ) {
                    item {
                        when (s) {
                            is ContentState.Error -> {
                                // Retry goes through the same refresh path as the initial load.
                                s.toErrorState(onRetry = { viewModel.refresh() }, modifier = Modifier.fillMaxWidth())
                            }
                            is ContentState.Content -> {
                                WorkerAccountContent(
                                    snapshot = s.data,
                                    coordinator = coordinator,
                                )
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WorkerAccountContent(
    snapshot: WorkerAccountSnapshot,
    coordinator: WorkerAccountCoordinator,
) {
    // This one label drives three things below: the status title, the hint shown for Recheck or
    // Pending, and the resubmit button shown for Recheck or Rejected.
    val label = snapshot.verification.accountStatusLabel()
    // First and last names are trimmed, empty parts are dropped, and the rest are joined with a
    // space. For example, " Ann " with a blank last name gives "Ann". A missing profile or both
    // names blank falls back to the empty-name string.
    val name = listOfNotNull(
        snapshot.profile?.firstName?.trim()?.takeIf { it.isNotEmpty() },
        snapshot.profile?.lastName?.trim()?.takeIf { it.isNotEmpty() },
    ).joinToString(" ").ifBlank { stringResource(UiRes.string.worker_account_empty_name) }
    // This is null when there is no vehicle or the vehicle has no type.
    val vehicleTypeLabel = snapshot.vehicle?.type?.let { stringResource(it.labelRes()) }
    // A blank plate yields null, so no badge is drawn; otherwise the plate is reformatted for
    // display.
    val plate = snapshot.vehicle?.licensePlate?.takeIf { it.isNotBlank() }?.formatLicensePlateDisplay()
    // This is null only when there is no vehicle. Otherwise the type label, brand and model that
    // are present are joined with " · ", as in "Car · Brand · Model". If all three are absent, it
    // becomes an empty string and an empty text row is still shown.
    val vehicleLine = snapshot.vehicle?.let { v ->
        listOfNotNull(vehicleTypeLabel, v.brand, v.model).joinToString(" · ")
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar appears only when photo bytes exist. The name's weight makes it take the
            // rest of the row's width whether or not the avatar is present.
            snapshot.profilePhotoBytes?.let { bytes ->
                MediaBytesImage(
                    data = bytes,
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                )
            }
            Text(
                text = name,
                style = AspanTheme.typography.title,
                color = AspanTheme.colors.primaryText,
                modifier = Modifier.weight(1f),
            )
        }

        Text(
            text = stringResource(UiRes.string.worker_account_phone),
            style = AspanTheme.typography.caption,
            color = AspanTheme.colors.secondaryText,
        )
        // A missing phone, or one that formats to blank text, shows a dash instead.
        Text(
            text = snapshot.phone?.formatted().orEmpty().ifBlank { "—" },
            style = AspanTheme.typography.body,
            color = AspanTheme.colors.primaryText,
        )

        Text(
            text = stringResource(label.titleRes()),
            style = AspanTheme.typography.body,
            color = AspanTheme.colors.secondaryText,
        )

        // The explanatory hint appears only while the account is awaiting review or recheck.
        if (label == VerificationAccountLabel.Recheck || label == VerificationAccountLabel.Pending) {
            Text(
                text = stringResource(UiRes.string.worker_account_recheck_body),
                style = AspanTheme.typography.caption,
                color = AspanTheme.colors.secondaryText,
            )
        }

        if (vehicleLine != null) {
            Text(
                text = vehicleLine,
                style = AspanTheme.typography.body,
                color = AspanTheme.colors.primaryText,
            )
        }
        if (plate != null) {
            LicensePlateBadge(plateDisplay = plate)
        }

        // The vehicle photo fills the width at a fixed 4:3 ratio and is omitted when there are no
        // bytes.
        snapshot.vehiclePhotoBytes?.let { photo ->
            MediaBytesImage(
                data = photo,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f),
            )
        }

        // Both edit buttons appear for every status.
        SecondaryButton(
            text = stringResource(UiRes.string.worker_account_edit_profile),
            onClick = coordinator::openEditProfile,
            modifier = Modifier.fillMaxWidth(),
        )
        SecondaryButton(
            text = stringResource(UiRes.string.worker_account_edit_vehicle),
            onClick = coordinator::openEditVehicle,
            modifier = Modifier.fillMaxWidth(),
        )

        // Resubmitting is offered only for Recheck and Rejected, so a Recheck account sees both
        // the hint above and this button.
        if (label == VerificationAccountLabel.Recheck || label == VerificationAccountLabel.Rejected) {
            PrimaryButton(
                text = stringResource(UiRes.string.worker_account_resubmit),
                onClick = coordinator::openResubmitReview,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The when has no else branch, so adding a vehicle type stops compilation until it is given a
 * label here.
 */
private fun VehicleType.labelRes(): StringResource =
    when (this) {
        VehicleType.Car -> UiRes.string.driver_vehicle_type_car
        VehicleType.Motorcycle -> UiRes.string.driver_vehicle_type_motorcycle
        VehicleType.Bicycle -> UiRes.string.driver_vehicle_type_bicycle
        VehicleType.Scooter -> UiRes.string.driver_vehicle_type_scooter
    }

/**
 * The mapping is exhaustive over the labels, so a new label must get a title string here before
 * the code compiles.
 */
private fun VerificationAccountLabel.titleRes(): StringResource =
    when (this) {
        VerificationAccountLabel.Approved -> UiRes.string.worker_account_status_approved
        VerificationAccountLabel.Pending -> UiRes.string.worker_account_status_pending
        VerificationAccountLabel.Rejected -> UiRes.string.worker_account_status_rejected
        VerificationAccountLabel.Recheck -> UiRes.string.worker_account_status_recheck
        VerificationAccountLabel.Incomplete -> UiRes.string.worker_account_status_incomplete
    }
