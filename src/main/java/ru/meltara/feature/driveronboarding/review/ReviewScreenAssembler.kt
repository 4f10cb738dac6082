package ru.meltara.feature.driveronboarding.review

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

/**
 * Собирает экран проверки: получает [ReviewViewModel] через Koin
 * ([koinViewModel]) и передаёт его в [ReviewScreen] вместе с [inputModel].
 */
@Composable
fun ReviewScreenAssembler(inputModel: DriverOnboardingInputModel) {
    // Koin takes the ViewModel from the current owner, so recomposition reuses the same instance.
    val viewModel = koinViewModel<ReviewViewModel>()
    ReviewScreen(inputModel = inputModel, viewModel = viewModel)
}
