/*
 * Renders the inbox from an InboxFeed and routes taps to an InboxCoordinator; both come from the
 * input model. The feed's flow is collected with null as its first value. Until the first
 * emission, the list area stays blank. Each emission recomputes the unread ids, and a side effect
 * passes them to markRead. The feed is then expected to emit them as read, which ends the cycle
 * once nothing is unread. InboxRow draws one item as a card that is clickable only when the item
 * has an action.
 */
package ru.meltara.feature.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.empty.EmptyState
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.TopBarCircleIconButton
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.more_notifications
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDateTime
import com.aspan.ui.settings_title
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The notifications inbox: its items newest first, or the empty state. The unread items shown are
 * marked read; an item with an action opens its order.
 */
@Composable
fun InboxAssembler(inputModel: InboxInputModel) {
    val coordinator = inputModel.coordinator
    val feed = inputModel.feed
    // Remembered per feed, so observe() is called once for each feed instance instead of on every
    // recomposition, which would restart collection.
    val items by remember(feed) { feed.observe() }.collectAsState(initial = null)
    val unread = items.orEmpty().filter { !it.read }.map { it.id }
    // Keyed on the unread id list, so the effect reruns only when that list changes. For example,
    // unread [a, b] calls markRead([a, b]); once the feed re-emits them read, the list becomes []
    // and the rerun does nothing.
    LaunchedEffect(feed, unread) {
        if (unread.isNotEmpty()) feed.markRead(unread)
    }
    CollapsingListScreen(
        title = stringResource(UiRes.string.more_notifications),
        modifier = Modifier.fillMaxSize(),
        onBack = coordinator::onBack,
        trailingActions = {
            TopBarCircleIconButton(AspanIcons.more, stringResource(UiRes.string.settings_title), coordinator::openSettings)
        },
    ) { listState, padding ->
        val shown = items ?: return@CollapsingListScreen
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = AspanIcons.info,
                    message = stringResource(inputModel.emptyTitle),
                    description = stringResource(inputModel.emptyDescription),
                )
            }
        } else {
            LazyColumn(
                state = listState,
                contentPadding = padding,
                verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            ) {
                // The list is sorted newest first on each recomposition. Keying by id ties row
                // state to items, so ids must be unique within one emission.
                items(shown.sortedByDescending { it.createdAtEpochMs }, key = { it.id }) { item ->
                    InboxRow(item, onOpen = item.action?.let { action -> { coordinator.openItem(action) } })
                }
            }
        }
    }
}

@Composable
private fun InboxRow(item: InboxItemUi, onOpen: (() -> Unit)?) {
    // Without onOpen the row has no clickable modifier, so it has no button role and no ripple.
    val clickable = if (onOpen != null) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier
    BaseCard(Modifier.fillMaxWidth().then(clickable)) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                // Unread items show an 8 dp brand dot. The assembler marks shown items read, so
                // the dot lasts only until the feed re-emits.
                if (!item.read) Box(Modifier.size(8.dp).background(AspanTheme.colors.brand, CircleShape))
                Text(stringResource(item.kindTitle), Modifier.weight(1f), style = AspanTheme.typography.subtitle)
                OrderTypeBadge(item.orderType)
            }
            Text("${item.pickup} → ${item.destination}", color = AspanTheme.colors.secondaryText)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.price, Modifier.weight(1f), style = AspanTheme.typography.subtitle)
                Text(formatJobDateTime(item.createdAtEpochMs), style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.tertiaryText)
            }
        }
    }
}
