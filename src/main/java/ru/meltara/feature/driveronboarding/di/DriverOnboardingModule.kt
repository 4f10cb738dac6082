/*
 * Registers Koin factories for the driver onboarding view models. Each factory builds its view
 * model from constructor arguments that Koin resolves by type on first request, so any missing
 * binding fails at runtime.
 */
package ru.meltara.feature.driveronboarding.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.meltara.feature.driveronboarding.account.WorkerAccountViewModel
import ru.meltara.feature.driveronboarding.documents.DocumentsViewModel
import ru.meltara.feature.driveronboarding.profile.ProfileViewModel
import ru.meltara.feature.driveronboarding.review.ReviewViewModel
import ru.meltara.feature.driveronboarding.vehicle.VehicleViewModel
import ru.meltara.feature.driveronboarding.verification.VerificationViewModel

val driverOnboardingModule = module {
    // A viewModel entry keeps one instance per owning screen for that screen's lifetime.
    viewModel {
        WorkerAccountViewModel(
            getProfile = get(),
            getVehicle = get(),
            getVerification = get(),
            getMedia = get(),
            getAccountProfile = get(),
            authRepository = get()
        )
    }
    viewModel {
        ProfileViewModel(
            getProfile = get(),
            saveProfile = get(),
            uploadMedia = get(),
            getMedia = get()
        )
    }
    viewModel {
        VehicleViewModel(
            getVehicle = get(),
            saveVehicle = get(),
            getRequirements = get(),
            uploadMedia = get(),
            getVerification = get(),
            getMedia = get()
        )
    }
    // Each positional get() takes its type from the parameter in that slot, so these stay correct
    // if constructor parameters are reordered.
    viewModel { DocumentsViewModel(get(), get(), get()) }
    viewModel { ReviewViewModel(get(), get()) }
    viewModel {
        VerificationViewModel(getVerification = get())
    }
}
