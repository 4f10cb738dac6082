package ru.meltara.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.serialization.NavKeySerializer
import androidx.savedstate.compose.serialization.serializers.MutableStateSerializer
import androidx.savedstate.serialization.SavedStateConfiguration

/**
 * Navigation state of a graph: one back stack per top-level route (tab), each rooted at its tab,
 * and the tab shown now. Both are Compose state, so readers recompose when they change.
 */
class NavigationState(
    val startRoute: NavKey,
    topLevelRoute: androidx.compose.runtime.MutableState<NavKey>,
    val backStacks: Map<NavKey, MutableList<NavKey>>,
) {
    private var current by topLevelRoute

    val topLevelRoute: NavKey get() = current

    internal fun switchTo(route: NavKey) {
        current = route
    }

    /** The stacks shown: the start tab's below the current one, so back leads to the start tab. */
    internal val stacksInUse: List<NavKey>
        get() = if (current == startRoute) listOf(startRoute) else listOf(startRoute, current)
}

/**
 * Moves within a [NavigationState]: a top-level route switches to its tab, any other route is
 * pushed on the current tab's stack.
 */
class Navigator(val state: NavigationState) {

    fun navigate(route: NavKey) {
        if (route in state.backStacks.keys) state.switchTo(route) else currentStack().add(route)
    }

    /** Replaces the top of the current tab's stack with [route]. */
    fun replace(route: NavKey) {
        val stack = currentStack()
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        stack.add(route)
    }

    /** Pops the current tab's stack; at a tab's root, goes back to the start tab. */
    fun goBack() {
        val stack = currentStack()
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        else if (state.topLevelRoute != state.startRoute) state.switchTo(state.startRoute)
    }

    private fun currentStack(): MutableList<NavKey> = state.backStacks.getValue(state.topLevelRoute)
}

/**
 * A [Navigator] whose stacks and current tab are saved with [config], which must know every
 * route type pushed.
 */
@Composable
fun rememberNavigator(
    startRoute: NavKey,
    topLevelRoutes: List<NavKey>,
    config: SavedStateConfiguration,
): Navigator {
    val topLevelRoute = rememberSerializable(
        startRoute, topLevelRoutes,
        configuration = config,
        serializer = MutableStateSerializer(NavKeySerializer()),
    ) { mutableStateOf(startRoute) }
    val backStacks = topLevelRoutes.associateWith { rememberNavBackStack(config, it) }
    return remember(startRoute, topLevelRoutes) {
        Navigator(NavigationState(startRoute, topLevelRoute, backStacks))
    }
}
