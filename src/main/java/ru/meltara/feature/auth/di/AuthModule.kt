package ru.meltara.feature.auth.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import ru.meltara.feature.auth.onboarding.OnboardingViewModel
import ru.meltara.feature.auth.otp.OtpViewModel
import ru.meltara.feature.auth.phone.PhoneViewModel

/** The sign-in view models; their use cases come from the domain modules. */
val authModule = module {
    viewModel { OnboardingViewModel(get()) }
    viewModel { PhoneViewModel(get()) }
    viewModel { (phone: String, cooldownSeconds: Int) -> OtpViewModel(phone, cooldownSeconds, get(), get()) }
}
