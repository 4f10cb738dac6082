package ru.meltara.feature.driveronboarding.profile

import androidx.compose.runtime.Composable

import org.koin.compose.viewmodel.koinViewModel

import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

/** Assembler: composes the stateful [ProfileScreen] with its ViewModel from the DI container. */
@Composable
fun ProfileScreenAssembler(inputModel: DriverOnboardingInputModel) {
    // Koin scopes this to the current ViewModelStoreOwner, so recomposition reuses the same
    // instance.
    val viewModel: ProfileViewModel = koinViewModel()
    ProfileScreen(inputModel = inputModel, viewModel = viewModel)
}
