/*
 * Hosts the driver registration flow in Compose. The current registration step becomes the
 * starting route, and a navigator is created with a saved-state configuration that carries the
 * onboarding route serializers. A flow coordinator and an input model are then layered on that
 * navigator. Each onboarding route type is mapped to its screen assembler, and the result is drawn
 * full-size on the theme background.
 */
package ru.meltara.yoldas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.entryProvider
import androidx.savedstate.serialization.SavedStateConfiguration
import com.aspan.ui.theme.AspanTheme
import kotlinx.serialization.modules.SerializersModule
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel
import ru.meltara.feature.driveronboarding.DriverOnboardingRoute
import ru.meltara.feature.driveronboarding.driverOnboardingSerializersModule
import ru.meltara.feature.driveronboarding.documents.DocumentsScreenAssembler
import ru.meltara.feature.driveronboarding.profile.ProfileScreenAssembler
import ru.meltara.feature.driveronboarding.review.ReviewScreenAssembler
import ru.meltara.feature.driveronboarding.toRoute
import ru.meltara.feature.driveronboarding.vehicle.VehicleScreenAssembler
import ru.meltara.feature.driveronboarding.verification.VerificationScreenAssembler
import ru.meltara.navigation.NavigationRoot
import ru.meltara.navigation.rememberNavigator

@Composable
fun RegistrationNavigationRoot(
    appCoordinator: YoldasAppCoordinator,
    step: RegistrationStep,
    modifier: Modifier = Modifier,
) {
    val start = step.toRoute()
    // Created once, since remember has no keys here; the serializers module lets saved navigation
    // state encode the onboarding route types.
    val navConfig = remember {
        SavedStateConfiguration {
            serializersModule = SerializersModule {
                include(driverOnboardingSerializersModule())
            }
        }
    }
    // The start route is passed twice: as the start and as the only element of the list.
    val navigator = rememberNavigator(
        start,
        listOf(start),
        navConfig,
    )
    // Keyed on the navigator, so a new navigator yields a new coordinator, which in turn rebuilds
    // the input model keyed on it.
    val flowCoordinator = remember(navigator) {
        YoldasDriverOnboardingCoordinator(
            appCoordinator,
            navigator,
        )
    }
    val inputModel = remember(flowCoordinator) {
        DriverOnboardingInputModel(flowCoordinator)
    }

    NavigationRoot(
        navigator,
        entryProvider {
            // All five screens get the same input model, built from the one flow coordinator.
            entry<DriverOnboardingRoute.Profile> { ProfileScreenAssembler(inputModel) }
            entry<DriverOnboardingRoute.Vehicle> { VehicleScreenAssembler(inputModel) }
            entry<DriverOnboardingRoute.Documents> { DocumentsScreenAssembler(inputModel) }
            entry<DriverOnboardingRoute.Review> { ReviewScreenAssembler(inputModel) }
            entry<DriverOnboardingRoute.Verification> { VerificationScreenAssembler(inputModel) }
        },
        modifier
            .fillMaxSize()
            .background(AspanTheme.colors.background),
    )
}
