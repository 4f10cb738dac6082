/*
 * Gets the documents view model from Koin and passes it, with the onboarding input, to the
 * documents screen.
 */
package ru.meltara.feature.driveronboarding.documents

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

@Composable
fun DocumentsScreenAssembler(inputModel: DriverOnboardingInputModel) {
    val vm = koinViewModel<DocumentsViewModel>()
    DocumentsScreen(inputModel = inputModel, viewModel = vm)
}
