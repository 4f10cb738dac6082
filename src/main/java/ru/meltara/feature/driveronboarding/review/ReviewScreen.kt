/*
 * Shows the last step of driver onboarding, where the driver checks the data entered so far before
 * sending it. The screen reads `ReviewViewModel.state` and picks what to show from `screenState`:
 * a skeleton, an error with retry, or a scrollable body of cards. Submit and reload go back to the
 * view model. One-off events go to `ReviewEventHandler` with the coordinator. Each card's edit
 * link calls `onEdit` with its `RegistrationStep`. Loading is started again each time the screen
 * enters composition.
 */
package ru.meltara.feature.driveronboarding.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.ReviewScreenSkeleton
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.LargeTopBar
import com.aspan.ui.driver_review_docs
import com.aspan.ui.driver_review_edit
import com.aspan.ui.driver_review_profile
import com.aspan.ui.driver_review_submit
import com.aspan.ui.driver_review_title
import com.aspan.ui.driver_review_vehicle
import com.aspan.ui.layout.Screen
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.RegistrationReview
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

/**
 * Экран итогового ревью введённых данных с возможностью вернуться
 * к редактированию шага через [ReviewViewModel.onEdit].
 * Кнопка отправки показывается только когда данные загружены.
 */
@Composable
internal fun ReviewScreen(
    inputModel: DriverOnboardingInputModel,
    viewModel: ReviewViewModel,
) {
    // `collectAsState` subscribes to the view model's state, so each new state recomposes the
    // whole screen, including the bottom bar choice.
    val uiState by viewModel.state.collectAsState()
    // The view model outlives a visit to a step opened with "edit": reload when coming back.
    LaunchedEffect(Unit) { viewModel.retryLoad() }

    ReviewEventHandler(
        events = viewModel.events,
        coordinator = inputModel.coordinator,
    )

    Screen(
        modifier = Modifier.fillMaxSize(),
        bottomBar = if (uiState.screenState is ContentState.Content) {
            {
                PrimaryButton(
                    text = stringResource(UiRes.string.driver_review_submit),
                    onClick = viewModel::onSubmit,
                    enabled = !uiState.submitting,
                    loading = uiState.submitting,
                    onUnavailable = viewModel::onUnavailable,
                )
            }
        } else {
            null
        },
    ) {
        LargeTopBar(title = stringResource(UiRes.string.driver_review_title))

        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The branches read `displayState`, the state the box hands to the lambda, and not
            // `uiState`, so each branch draws the state it was given.
            AnimatedContentStateBox(
                state = uiState.screenState,
            ) { displayState ->
                when (displayState) {
                    is ContentState.Content ->
                        ReviewBody(
                            review = displayState.data,
                            viewModel = viewModel,
                        )

                    is ContentState.Error -> ReviewError(
                        state = displayState,
                        onRetry = viewModel::retryLoad,
                    )

                    // `Offline` and `Empty` have no view of their own and fall back to the same
                    // skeleton as `Loading`.
                    ContentState.Loading,
                    ContentState.Offline,
                    ContentState.Empty,
                    -> ReviewLoading()
                }
            }
        }
    }
}

@Composable
private fun ReviewLoading() {
    ReviewScreenSkeleton(Modifier, false)
}

@Composable
private fun ReviewError(
    state: ContentState.Error,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // `toErrorState` draws the error UI for this state. Its retry runs `retryLoad`, the same
        // call the screen makes on entry.
        state.toErrorState(onRetry = onRetry)
    }
}

@Composable
private fun ReviewBody(
    review: RegistrationReview,
    viewModel: ReviewViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        ReviewBlock(
            title = stringResource(UiRes.string.driver_review_profile),
            lines = listOfNotNull(
                review.profile?.let { "${it.firstName} ${it.lastName}" },
            ),
            onEdit = { viewModel.onEdit(RegistrationStep.Profile) },
        )

        ReviewBlock(
            title = stringResource(UiRes.string.driver_review_vehicle),
            lines = listOfNotNull(
                review.vehicle?.let { vehicle ->
                    listOfNotNull(
                        vehicle.brand,
                        vehicle.model,
                        vehicle.color,
                        vehicle.licensePlate,
                    )
                        .joinToString(separator = " · ")
                        .ifBlank { vehicle.type.name }
                },
            ),
            onEdit = { viewModel.onEdit(RegistrationStep.Vehicle) },
        )

        // The documents card appears only when the requirements list at least one required
        // document.
        if (review.requirements.requiredDocuments.isNotEmpty()) {
            ReviewBlock(
                title = stringResource(UiRes.string.driver_review_docs),
                lines = listOf(
                    "${review.documents.count { it.isFilled }} / ${review.requirements.requiredDocuments.size}",
                ),
                onEdit = { viewModel.onEdit(RegistrationStep.Documents) },
            )
        }
    }
}

@Composable
private fun ReviewBlock(
    title: String,
    lines: List<String>,
    onEdit: () -> Unit,
) {
    // Each card has a header row with the title on the left and the edit link on the right. Below
    // it comes one secondary-colored text per entry of `lines`, in list order. An empty list
    // leaves only the header.
    BaseCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    style = AspanTheme.typography.subtitle,
                    color = AspanTheme.colors.primaryText,
                )
                Text(
                    text = stringResource(UiRes.string.driver_review_edit),
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.brand,
                    modifier = Modifier.clickable(onClick = onEdit),
                )
            }
            lines.forEach { line ->
                Text(
                    text = line,
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
    }
}
