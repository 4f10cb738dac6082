/*
 * Maps a resolved startup destination to its top-level graph: onboarding and phone both land in
 * the auth graph at that route, never on Splash.
 */
@file:JvmName("YoldasAppCoordinatorKt")

package ru.meltara.yoldas

import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.repository.toRegistrationStep
import ru.meltara.feature.auth.AuthRoute

fun StartupDestination.toGraph(): YoldasGraph = when (this) {
    StartupDestination.Onboarding -> YoldasGraph.Auth(AuthRoute.Onboarding)
    StartupDestination.Phone -> YoldasGraph.Auth(AuthRoute.Phone)
    is StartupDestination.Registration -> YoldasGraph.Registration(toRegistrationStep())
    StartupDestination.Main -> YoldasGraph.Main
}
