/*
 * Top-level app graphs; Auth and Registration carry the route or step they open on.
 */
package ru.meltara.yoldas

import ru.meltara.domain.model.RegistrationStep
import ru.meltara.feature.auth.AuthRoute

sealed interface YoldasGraph {
    data object Splash : YoldasGraph

    data class Auth(val start: AuthRoute) : YoldasGraph

    data class Registration(val step: RegistrationStep) : YoldasGraph

    data object Main : YoldasGraph
}
