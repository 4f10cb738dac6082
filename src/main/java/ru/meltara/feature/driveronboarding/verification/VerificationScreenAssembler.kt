/*
 * Gets the VerificationViewModel from Koin and renders VerificationScreen with it and the
 * onboarding input model.
 */
package ru.meltara.feature.driveronboarding.verification

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

@Composable
internal fun VerificationScreenAssembler(inputModel: DriverOnboardingInputModel) {
    val viewModel = koinViewModel<VerificationViewModel>()
    VerificationScreen(inputModel, viewModel)
}
