/*
 * Renders the More tab as a scrolling column of clickable cards built from a fixed five-entry
 * menu, account first and support last. Each entry pairs a string resource with a bound reference
 * to a coordinator method, so a tap goes straight to that navigation call. Titles are resolved at
 * composition rather than stored as text.
 */
package ru.meltara.yoldas.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.aspan.ui.UiRes
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.more
import com.aspan.ui.more_notifications
import com.aspan.ui.more_support
import com.aspan.ui.nogai_map_title
import com.aspan.ui.settings_title
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.worker_account_title
import org.jetbrains.compose.resources.stringResource

/** The More tab: one row per section, each opened through the coordinator. */
@Composable
fun MoreScreen(inputModel: MoreInputModel) {
    val coordinator = inputModel.coordinator
    // Keyed on the coordinator because the bound references capture that instance; without the
    // key, a new coordinator would keep receiving taps meant for the old one.
    val items = remember(coordinator) {
        listOf(
            MoreMenuItem(UiRes.string.worker_account_title, coordinator::openProfile),
            MoreMenuItem(UiRes.string.more_notifications, coordinator::openNotifications),
            MoreMenuItem(UiRes.string.nogai_map_title, coordinator::openNogaiMap),
            MoreMenuItem(UiRes.string.settings_title, coordinator::openSettings),
            MoreMenuItem(UiRes.string.more_support, coordinator::openSupport),
        )
    }
    CollapsingListScreen(title = stringResource(UiRes.string.more), modifier = Modifier.fillMaxSize()) { listState, padding ->
        LazyColumn(
            state = listState,
            contentPadding = padding,
            modifier = Modifier.fillMaxSize().padding(horizontal = AspanTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        ) {
            // Cards appear in list order, and each card's click runs its stored reference as a
            // Button-role action.
            items(items) { item ->
                BaseCard(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = item.onClick)) {
                    // The string is looked up at each composition, so a locale change relabels the
                    // cards without rebuilding the remembered list.
                    Text(stringResource(item.title), style = AspanTheme.typography.subtitle)
                }
            }
        }
    }
}
