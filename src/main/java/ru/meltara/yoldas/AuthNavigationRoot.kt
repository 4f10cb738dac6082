package ru.meltara.yoldas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.entryProvider
import androidx.savedstate.serialization.SavedStateConfiguration
import com.aspan.ui.UiRes
import com.aspan.ui.app_yoldas
import com.aspan.ui.theme.AspanTheme
import kotlinx.serialization.modules.SerializersModule
import ru.meltara.feature.auth.AuthRoute
import ru.meltara.feature.auth.AuthScreenInputModel
import ru.meltara.feature.auth.OtpScreenInputModel
import ru.meltara.feature.auth.authSerializersModule
import ru.meltara.feature.auth.onboarding.OnboardingScreenAssembler
import ru.meltara.feature.auth.otp.OtpScreenAssembler
import ru.meltara.feature.auth.phone.PhoneScreenAssembler
import ru.meltara.feature.auth.yoldasOnboardingPages
import ru.meltara.navigation.NavigationRoot
import ru.meltara.navigation.rememberNavigator

/**
 * Authentication-flow navigation host: the onboarding → phone → OTP stack with its own navigator
 * and [YoldasAuthCoordinator].
 *
 * The per-screen input models are created here, scoped to this flow, and handed to each screen's
 * assembler. The stack is seeded with `[start]`.
 */
@Composable
internal fun AuthNavigationRoot(
    appCoordinator: YoldasAppCoordinator,
    start: AuthRoute,
    modifier: Modifier = Modifier,
) {
    // Register the auth route serializers so the back stack can be saved and restored.
    val navConfig = remember {
        // Built once per composition (no keys), so the saved-state setup does not change between
        // recompositions.
        SavedStateConfiguration {
            serializersModule = SerializersModule { include(authSerializersModule()) }
        }
    }
    // The start route is the only top-level route, so the stack begins and is rooted at whichever
    // auth step the caller chose.
    val navigator = rememberNavigator(startRoute = start, topLevelRoutes = listOf(start), config = navConfig)
    // Keyed on the navigator so a new navigator instance always gets a coordinator bound to it,
    // never a stale one.
    val coordinator = remember(navigator) { YoldasAuthCoordinator(appCoordinator, navigator) }
    // Obtain the carousel's `remember`-ed state here (the App-assembly point), not in the assembler.
    val input = remember(coordinator) {
        // One instance, rebuilt only when the coordinator changes, is shared by the Onboarding and
        // Phone entries.
        AuthScreenInputModel(
            coordinator = coordinator,
            appTitle = UiRes.string.app_yoldas,
            pages = yoldasOnboardingPages(),
        )
    }

    NavigationRoot(
        navigator = navigator,
        modifier = modifier.fillMaxSize().background(AspanTheme.colors.background),
        entryProvider = entryProvider {
            entry<AuthRoute.Onboarding> {
                OnboardingScreenAssembler(input = input)
            }
            entry<AuthRoute.Phone> {
                PhoneScreenAssembler(input = input)
            }
            entry<AuthRoute.Otp> { route ->
                // The Otp screen's input is built here in its entry provider, then handed to the assembler.
                OtpScreenAssembler(
                    input = OtpScreenInputModel(
                        coordinator = coordinator,
                        phone = route.phone,
                        cooldownSeconds = route.cooldownSeconds,
                    ),
                )
            }
        },
    )
}
