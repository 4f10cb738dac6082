/*
 * Renders a driver's earnings as a collapsing-title list whose body switches on the view model's
 * screen state. Loading and offline both show a skeleton, an error shows a retry that calls
 * load(), empty shows a centered placeholder, and content shows a pull-to-refresh list. The
 * content list stacks a today/week/month summary card, an optional per-type section and the recent
 * orders. The LazyListState and content padding supplied by CollapsingListScreen go to both the
 * skeleton and the real list, so one scroll state serves either. Loading starts through onAppear
 * when the screen enters composition, and pull-to-refresh calls load(true).
 */
package ru.meltara.feature.orders.earnings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.aspan.ui.UiRes
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.empty.EmptyState
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.EarningsScreenSkeleton
import com.aspan.ui.components.text.Text
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.PullRefresh
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDateTime
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.earnings
import com.aspan.ui.earnings_empty_title
import com.aspan.ui.earnings_recent_empty
import com.aspan.ui.earnings_orders_count
import com.aspan.ui.earnings_average
import com.aspan.ui.earnings_today
import com.aspan.ui.earnings_week
import com.aspan.ui.earnings_month
import com.aspan.ui.earnings_by_type
import com.aspan.ui.earnings_recent

import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.DriverEarnings
import ru.meltara.domain.model.EarningsByType
import ru.meltara.domain.model.EarningsEntry
import ru.meltara.domain.model.EarningsPeriod
import ru.meltara.feature.orders.toUi

/**
 * Earnings screen: scrollable summary (today/week/month), per-type breakdown, and recent orders.
 */
@Composable
fun EarningsScreen(viewModel: EarningsViewModel) {
    // collectAsState turns the view model's state flow into Compose state, so each new emission
    // recomposes the screen with the latest screenState.
    val uiState by viewModel.state.collectAsState()

    // Keyed on Unit, the effect runs once each time the screen enters composition, not on every
    // recomposition, so onAppear is not repeated by state updates.
    LaunchedEffect(Unit) { viewModel.onAppear() }
    EarningsFailedHandler(viewModel.events)

    CollapsingListScreen(
        title = stringResource(UiRes.string.earnings),
        modifier = Modifier.fillMaxSize(),
        content = { listState, contentPadding ->
            AnimatedContentStateBox(state = uiState.screenState) { displayState ->
                when (displayState) {
                    // Offline is drawn the same way as Loading, with the skeleton, rather than as
                    // an error or an empty state.
                    ContentState.Loading, ContentState.Offline -> EarningsLoading(listState, contentPadding)
                    is ContentState.Error -> EarningsError(displayState, contentPadding) { viewModel.load() }
                    ContentState.Empty -> EarningsEmpty(contentPadding)
                    is ContentState.Content -> EarningsScreenContent(displayState.data, listState, contentPadding, viewModel)
                }
            }
        },
    )
}

/**
 * Skeleton placeholder shown while loading or offline.
 */
@Composable
private fun EarningsLoading(
    listState: LazyListState,
    contentPadding: PaddingValues,
) {
    // The skeleton receives the same list state and padding as the real list, so scrolling stays
    // in one LazyListState when content replaces the placeholder.
    EarningsScreenSkeleton(contentPadding = contentPadding, listState = listState)
}

/**
 * Centered placeholder for the Empty state, inset by the padding the collapsing layout supplies.
 */
@Composable
private fun EarningsEmpty(contentPadding: PaddingValues) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            icon = AspanIcons.orders,
            message = stringResource(UiRes.string.earnings_empty_title),
            description = stringResource(UiRes.string.earnings_recent_empty),
        )
    }
}

/**
 * Centered error view whose retry callback comes from the caller, which wires it to load() with no
 * argument.
 */
@Composable
private fun EarningsError(
    screenError: ContentState.Error,
    contentPadding: PaddingValues,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        screenError.toErrorState(onRetry = onRetry)
    }
}

@Composable
private fun EarningsScreenContent(
    content: EarningsContent,
    listState: LazyListState,
    contentPadding: PaddingValues,
    viewModel: EarningsViewModel,
) {
    // The spinner follows content.refreshing, so the current earnings stay visible during a
    // refresh. onRefresh calls load(true), while the error retry calls load() without it.
    PullRefresh(
        refreshing = content.refreshing,
        onRefresh = { viewModel.load(true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        EarningsBody(content.earnings, listState, contentPadding)
    }
}

@Composable
private fun EarningsBody(
    earnings: DriverEarnings,
    listState: LazyListState,
    contentPadding: PaddingValues,
) {
    val sp = AspanTheme.spacing
    // Each item has a key with a section prefix, so keys from different sections cannot clash; for
    // example, orderId 5 gives "entry-5". Stable keys let LazyColumn keep item identity and scroll
    // position when a refresh reorders the data.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(sp.md),
    ) {
        item(key = "summary") {
            EarningsSummaryCard(earnings)
        }
        // The section header and its rows are added or left out together, so a title never appears
        // without rows under it.
        if (earnings.byType.isNotEmpty()) {
            item(key = "by-type-header") { SectionTitle(stringResource(UiRes.string.earnings_by_type)) }
            // The key is built from the type, so byType may hold at most one slice per type; a
            // duplicate key in a LazyColumn throws at runtime.
            items(earnings.byType, key = { "type-${it.type}" }) { TypeRow(it) }
        }
        // The recent-orders header is always shown, even when the list below it is empty.
        item(key = "recent-header") {
            SectionTitle(stringResource(UiRes.string.earnings_recent))
        }
        // With no recent entries, one line of secondary text stands in for the rows.
        if (earnings.recent.isEmpty()) {
            item(key = "recent-empty") {
                Text(
                    stringResource(UiRes.string.earnings_recent_empty),
                    style = AspanTheme.typography.bodySmall,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        } else {
            // Keys come from orderId, so each order may appear only once in recent.
            items(earnings.recent, key = { "entry-${it.orderId}" }) { RecentRow(it) }
        }
    }
}

/**
 * Summary card that shows today on top, with week and month side by side below it.
 */
@Composable
private fun EarningsSummaryCard(earnings: DriverEarnings) {
    val sp = AspanTheme.spacing
    BaseCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(sp.md)) {
            TodaySummary(earnings.today)
            // Both columns use weight(1f), so week and month split the row width equally whatever
            // their text lengths.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sp.md)) {
                PeriodColumn(
                    title = stringResource(UiRes.string.earnings_week),
                    period = earnings.week,
                    modifier = Modifier.weight(1f),
                )
                PeriodColumn(
                    title = stringResource(UiRes.string.earnings_month),
                    period = earnings.month,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Today's block uses the larger title style for the amount, while week and month use subtitle in
 * PeriodColumn.
 */
@Composable
private fun TodaySummary(period: EarningsPeriod) {
    val sp = AspanTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(sp.xs)) {
        Text(
            text = stringResource(UiRes.string.earnings_today),
            style = AspanTheme.typography.caption,
            color = AspanTheme.colors.tertiaryText,
        )
        Text(
            text = period.amountDisplay,
            style = AspanTheme.typography.title,
            color = AspanTheme.colors.primaryText,
        )
        PeriodMeta(period)
    }
}

/**
 * One week or month column. The caller's modifier carries the weight that sizes it inside the row.
 */
@Composable
private fun PeriodColumn(
    title: String,
    period: EarningsPeriod,
    modifier: Modifier = Modifier,
) {
    val sp = AspanTheme.spacing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sp.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = AspanTheme.typography.caption,
            color = AspanTheme.colors.tertiaryText,
        )
        Text(
            text = period.amountDisplay,
            style = AspanTheme.typography.subtitle,
            color = AspanTheme.colors.primaryText,
        )
        PeriodMeta(period)
    }
}

/**
 * Emits sibling Text elements with no container of its own, so they stack inside the caller's
 * Column and take that Column's spacing.
 */
@Composable
private fun PeriodMeta(period: EarningsPeriod) {
    Text(
        text = stringResource(UiRes.string.earnings_orders_count, period.orderCount),
        style = AspanTheme.typography.bodySmall,
        color = AspanTheme.colors.secondaryText,
    )
    // The average line appears only when the period has orders. With orderCount 0, only the count
    // line is shown.
    if (period.orderCount > 0) {
        Text(
            text = stringResource(UiRes.string.earnings_average, period.averageDisplay),
            style = AspanTheme.typography.bodySmall,
            color = AspanTheme.colors.secondaryText,
        )
    }
}

/**
 * Card for one order type: badge and order count on the left, amount pushed to the right by
 * SpaceBetween.
 */
@Composable
private fun TypeRow(slice: EarningsByType) {
    val sp = AspanTheme.spacing
    BaseCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(sp.xs)) {
                OrderTypeBadge(slice.type.toUi())
                Text(
                    text = stringResource(UiRes.string.earnings_orders_count, slice.orderCount),
                    style = AspanTheme.typography.bodySmall,
                    color = AspanTheme.colors.secondaryText,
                )
            }
            Text(
                text = slice.amountDisplay,
                style = AspanTheme.typography.subtitle,
                color = AspanTheme.colors.primaryText,
            )
        }
    }
}

/**
 * Card for one recent order. Price, pickup and destination are shown exactly as the entry holds
 * them.
 */
@Composable
private fun RecentRow(entry: EarningsEntry) {
    val sp = AspanTheme.spacing
    BaseCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(sp.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                OrderTypeBadge(entry.type.toUi())
                Text(
                    text = entry.price,
                    style = AspanTheme.typography.subtitle,
                    color = AspanTheme.colors.primaryText,
                )
            }
            Text(
                text = "${entry.pickup} → ${entry.destination}",
                style = AspanTheme.typography.body,
                color = AspanTheme.colors.secondaryText,
            )
            // When formatJobDateTime returns a blank string, the date line is left out entirely
            // instead of leaving an empty row.
            val dateTime = formatJobDateTime(entry.completedAtEpochMs)
            if (dateTime.isNotBlank()) {
                Text(
                    text = dateTime,
                    style = AspanTheme.typography.bodySmall,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
    }
}

/**
 * Small caption heading with slight horizontal padding, used for the by-type and recent sections.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = AspanTheme.spacing.xs),
        style = AspanTheme.typography.caption,
        color = AspanTheme.colors.tertiaryText,
    )
}
