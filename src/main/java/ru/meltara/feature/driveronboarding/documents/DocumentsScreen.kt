/*
 * Renders the driver-onboarding documents step as a scrollable list with one section per document
 * slot and a continue button pinned in the bottom bar. State comes from the view model's state
 * flow, and each recomposition rebuilds the list from it. One-shot events go to
 * DocumentsEventHandler together with the coordinator from the input model. User actions
 * (continue, capture per slot, unavailable) are sent straight back to the view model.
 */
package ru.meltara.feature.driveronboarding.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.aspan.ui.UiRes
import com.aspan.ui.continue_action
import com.aspan.ui.driver_doc_license_back
import com.aspan.ui.driver_doc_license_front
import com.aspan.ui.driver_doc_photo_front
import com.aspan.ui.driver_doc_photo_rear
import com.aspan.ui.driver_doc_photo_side
import com.aspan.ui.driver_doc_sts
import com.aspan.ui.driver_docs_add
import com.aspan.ui.driver_docs_added
import com.aspan.ui.driver_docs_empty_mvp
import com.aspan.ui.driver_docs_title
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.LargeTopBar
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.Screen
import com.aspan.ui.layout.Section
import com.aspan.ui.theme.AspanTheme

import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.DocumentKind
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

@Composable
internal fun DocumentsScreen(
    inputModel: DriverOnboardingInputModel,
    viewModel: DocumentsViewModel,
) {
    // Delegating with by reads the collected value, so each new state emitted by the flow
    // recomposes the screen.
    val state by viewModel.state.collectAsState()

    // Called on every composition so the events stream is handled for as long as the screen is
    // shown.
    DocumentsEventHandler(viewModel.events, inputModel.coordinator)

    Screen(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            PrimaryButton(
                text = stringResource(UiRes.string.continue_action),
                onClick = viewModel::onContinue,
                enabled = state.canContinue,
                loading = state.loading,
                onUnavailable = viewModel::onUnavailable,
            )
        },
    ) {
        // The back callback is passed only when inputModel.showBack is true; otherwise null is
        // passed.
        LargeTopBar(
            title = stringResource(UiRes.string.driver_docs_title),
            onBack = if (inputModel.showBack) inputModel.coordinator::onBack else null,
        )
        // weight(1f) gives this list the height left after the top bar, and verticalScroll lets a
        // long slot list scroll inside it.
        Column(
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.lg),
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // An empty slot list shows a single placeholder text instead of any sections.
            if (state.slots.isEmpty()) {
                Text(
                    text = stringResource(UiRes.string.driver_docs_empty_mvp),
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.secondaryText,
                )
            } else {
                state.slots.forEach { slot ->
                    Section(title = label(slot.kind)) {
                        // Filled slots stay tappable and show the added label with no camera icon,
                        // so onCapture can run again for the same kind. All buttons are disabled
                        // while loading.
                        SecondaryButton(
                            text = stringResource(
                                if (slot.isFilled) UiRes.string.driver_docs_added
                                else UiRes.string.driver_docs_add,
                            ),
                            onClick = { viewModel.onCapture(slot.kind) },
                            enabled = !state.loading,
                            loading = state.loading,
                            leadingIcon = if (slot.isFilled) null else AspanIcons.camera,
                            onUnavailable = viewModel::onUnavailable,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when is used as an expression, so it must cover every DocumentKind, and a new kind needs a
 * string branch here before this compiles.
 */
@Composable
private fun label(kind: DocumentKind): String = stringResource(
    when (kind) {
        DocumentKind.DriverLicenseFront -> UiRes.string.driver_doc_license_front
        DocumentKind.DriverLicenseBack -> UiRes.string.driver_doc_license_back
        DocumentKind.VehicleRegistration -> UiRes.string.driver_doc_sts
        DocumentKind.VehiclePhotoFront -> UiRes.string.driver_doc_photo_front
        DocumentKind.VehiclePhotoRear -> UiRes.string.driver_doc_photo_rear
        DocumentKind.VehiclePhotoSide -> UiRes.string.driver_doc_photo_side
    },
)
