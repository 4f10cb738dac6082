package ru.meltara.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay

/**
 * Shows the current tab's stack of [navigator]. Each entry keeps its saved state and its own
 * ViewModelStore (so `koinViewModel()` is scoped to the entry); system back calls
 * [Navigator.goBack].
 */
@Composable
fun NavigationRoot(
    navigator: Navigator,
    entryProvider: (NavKey) -> NavEntry<NavKey>,
    modifier: Modifier = Modifier,
) {
    val state = navigator.state
    val saveableStates = rememberSaveableStateHolder()
    val decorated = state.backStacks.mapValues { (_, stack) ->
        rememberDecoratedNavEntries(
            backStack = stack,
            entryDecorators = listOf(
                rememberSaveableStateHolderNavEntryDecorator(saveableStates),
                rememberViewModelStoreNavEntryDecorator(),
            ),
            entryProvider = entryProvider,
        )
    }
    NavDisplay(
        entries = state.stacksInUse.flatMap { decorated[it].orEmpty() },
        modifier = modifier,
        onBack = { navigator.goBack() },
    )
}
