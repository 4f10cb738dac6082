package ru.meltara.feature.auth

import androidx.compose.ui.graphics.vector.ImageVector
import com.aspan.ui.UiRes
import com.aspan.ui.auth_onboarding_earnings_text
import com.aspan.ui.auth_onboarding_earnings_title
import com.aspan.ui.auth_onboarding_orders_text
import com.aspan.ui.auth_onboarding_orders_title
import com.aspan.ui.auth_onboarding_shift_text
import com.aspan.ui.auth_onboarding_shift_title
import com.aspan.ui.icons.AspanIcons
import org.jetbrains.compose.resources.StringResource

/** Input of the onboarding and phone screens. */
data class AuthScreenInputModel(
    val coordinator: AuthCoordinator,
    val appTitle: StringResource,
    val pages: List<OnboardingPage>,
)

/** Input of the code screen: the phone the code went to and the seconds until a resend. */
data class OtpScreenInputModel(
    val coordinator: AuthCoordinator,
    val phone: String,
    val cooldownSeconds: Int,
)

/** One slide of the intro carousel. */
data class OnboardingPage(val icon: ImageVector, val title: StringResource, val text: StringResource)

/** The Yoldas intro: orders nearby, the shift, the earnings. */
fun yoldasOnboardingPages(): List<OnboardingPage> = listOf(
    OnboardingPage(AspanIcons.orders, UiRes.string.auth_onboarding_orders_title, UiRes.string.auth_onboarding_orders_text),
    OnboardingPage(AspanIcons.location, UiRes.string.auth_onboarding_shift_title, UiRes.string.auth_onboarding_shift_text),
    OnboardingPage(AspanIcons.wallet, UiRes.string.auth_onboarding_earnings_title, UiRes.string.auth_onboarding_earnings_text),
)
