/*
 * Unit-tests Navigator's per-tab back stacks without any UI. The navigator is built over a
 * NavigationState with orders as the start route and two top-level keys, orders and more, each
 * owning a state list that starts with itself. Navigating to a top-level key switches the current
 * tab, navigating to any other key pushes onto the current tab's stack, replace swaps the top
 * entry, and goBack pops to a tab's root and then returns to the start tab.
 */
package ru.meltara.navigation

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.navigation3.runtime.NavKey
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigatorTest {
    private data class Key(val name: String) : NavKey

    private val orders = Key("orders")
    private val more = Key("more")
    private val navigator = Navigator(
        NavigationState(
            startRoute = orders,
            topLevelRoute = mutableStateOf(orders),
            backStacks = listOf(orders, more).associateWith { mutableStateListOf<NavKey>(it) },
        ),
    )

    /**
     * toList copies the live state list, so assertions compare plain lists.
     */
    private fun stack(tab: NavKey) = navigator.state.backStacks.getValue(tab).toList()

    @Test
    fun eachTabKeepsItsOwnStack() {
        navigator.navigate(Key("details"))
        navigator.navigate(more)
        navigator.navigate(Key("settings"))
        assertEquals(more, navigator.state.topLevelRoute)
        assertEquals(listOf(more, Key("settings")), stack(more))

        navigator.navigate(orders)
        assertEquals(listOf(orders, Key("details")), stack(orders))
        assertEquals(listOf(more, Key("settings")), stack(more))
    }

    @Test
    fun replaceSwapsTheTopOnly() {
        navigator.navigate(Key("details"))
        navigator.replace(Key("active"))
        assertEquals(listOf(orders, Key("active")), stack(orders))
    }

    @Test
    fun backPopsThenReturnsToTheStartTab() {
        navigator.navigate(more)
        navigator.navigate(Key("settings"))

        navigator.goBack()
        assertEquals(listOf(more), stack(more))
        assertEquals(more, navigator.state.topLevelRoute)

        navigator.goBack()
        assertEquals(orders, navigator.state.topLevelRoute)

        // At the start tab's root, back does nothing: the tab and its one-entry stack stay.
        navigator.goBack()
        assertEquals(orders, navigator.state.topLevelRoute)
        assertEquals(listOf(orders), stack(orders))
    }
}
