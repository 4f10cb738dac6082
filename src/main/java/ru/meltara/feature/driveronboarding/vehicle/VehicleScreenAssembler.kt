package ru.meltara.feature.driveronboarding.vehicle

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

/**
 * Composable assembler for the Vehicle screen.
 *
 * Resolves [VehicleViewModel] via Koin and delegates to [VehicleScreen].
 *
 * @param inputModel Onboarding input passed to the screen.
 */
@Composable
fun VehicleScreenAssembler(
    inputModel: DriverOnboardingInputModel,
) {
    // koinViewModel resolves the instance from the current ViewModelStoreOwner, so it survives
    // recomposition.
    val viewModel = koinViewModel<VehicleViewModel>()

    VehicleScreen(
        inputModel = inputModel,
        viewModel = viewModel,
    )
}
