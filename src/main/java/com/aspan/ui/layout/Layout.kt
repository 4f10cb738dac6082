/*
 * Page scaffolds for the app's screens, built from Compose layouts and Material 3 app bars.
 * AppShell splits the window between the content and an optional bottom bar, while Screen,
 * CollapsingListScreen and CollapsingFormScreen lay out single pages. Both collapsing pages go
 * through the private CollapsingScaffold, which feeds the body's scrolling into a top app bar's
 * scroll behavior so the title shrinks as the body scrolls. The bottom bars of Screen and
 * CollapsingScaffold are drawn by BottomBarSlot. Colours, spacing and type come from AspanTheme;
 * outside AspanThemedApp its colour local falls back to the light palette.
 */
package com.aspan.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.BackButton
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.theme.AspanTheme

/** The main frame: the content above, the bottom bar below when [showBottomBar]. */
@Composable
fun AppShell(
    modifier: Modifier = Modifier,
    showBottomBar: Boolean,
    bottomBar: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The column gives the content box whatever height the bottom bar leaves, so the bar keeps its
    // measured height at the bottom edge.
    Column(modifier) {
        // The bottom bar takes the navigation bar inset, so the screens above don't pad for it.
        val insets = if (showBottomBar) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier
        // weight(1f) lets the content fill the remaining height. The inset is consumed only while
        // the bar is shown, so without the bar the screens below still see the navigation bar
        // inset and pad for it themselves.
        Box(Modifier.weight(1f).then(insets)) { content() }
        // When showBottomBar is false the bar is not composed at all.
        if (showBottomBar) bottomBar()
    }
}

/** A plain page: the content column (which may use weight) and an optional bottom bar. */
@Composable
fun Screen(
    modifier: Modifier = Modifier,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column pads for both system bars and paints the theme background behind them.
    // Inside an AppShell that shows its bottom bar, the navigation inset was already consumed, so
    // navigationBarsPadding adds nothing there.
    Column(modifier.background(AspanTheme.colors.background).statusBarsPadding().navigationBarsPadding()) {
        // weight(1f) gives this column the height the bottom bar leaves. Only a horizontal md
        // margin is applied; vertical spacing is left to the content.
        Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = AspanTheme.spacing.md), content = content)
        // The outer column has already applied the navigation bar padding, so the slot's own
        // navigationBarsPadding adds nothing here and only its md padding remains.
        if (bottomBar != null) BottomBarSlot(bottomBar)
    }
}

/** A titled group of content. */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    // Every node that content emits becomes a child of this column, so the sm gap falls between
    // each of them as well as after the title.
    Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
        Text(title, style = AspanTheme.typography.caption, color = AspanTheme.colors.secondaryText)
        content()
    }
}

/** False where the lists of a screen must leave dragging to an enclosing scroller. */
internal val LocalParentScrollEnabled = staticCompositionLocalOf { true }

/**
 * Callers get true unless an ancestor provides false for LocalParentScrollEnabled.
 */
@Composable
fun parentScrollEnabled(): Boolean = LocalParentScrollEnabled.current

/**
 * A list page whose large title collapses into the top bar as the list scrolls. [content] gets
 * the list state and the padding to apply to the list (the bars plus the page margins).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollapsingListScreen(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    trailingActions: (@Composable () -> Unit)? = null,
    belowTitle: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable (LazyListState, PaddingValues) -> Unit,
) {
    // The list state is remembered here, so it survives recomposition, and is handed to content
    // together with the padding.
    val listState = rememberLazyListState()
    // With exitUntilCollapsed, scrolling down the list first shrinks the large bar to its
    // collapsed height, and the bar expands again only once the list is back at its top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // List pages always use the Expanding mode, so they always get a LargeTopAppBar.
    CollapsingScaffold(title, modifier, onBack, trailingActions, belowTitle, bottomBar, scrollBehavior, CollapsingTitleMode.Expanding) { padding ->
        val dir = LocalLayoutDirection.current
        // The layout direction is needed because start and end padding can only be resolved
        // against it.
        val margin = AspanTheme.spacing.md
        // For example, with a 64dp top bar and no bottom bar, md = 16dp and sm = 8dp give start
        // 16, end 16, top 72 and bottom 16, plus any system insets that Scaffold includes in its
        // padding.
        content(
            listState,
            PaddingValues(
                start = padding.calculateStartPadding(dir) + margin,
                end = padding.calculateEndPadding(dir) + margin,
                top = padding.calculateTopPadding() + AspanTheme.spacing.sm,
                bottom = padding.calculateBottomPadding() + margin,
            ),
        )
    }
}

/** A form page: a scrolling column under a collapsing (or always small) title, and a bottom bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollapsingFormScreen(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    titleMode: CollapsingTitleMode = CollapsingTitleMode.Expanding,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The behavior is always created and wired to nestedScroll, but in Collapsed mode the small
    // TopAppBar does not receive it, so the title stays fixed.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Form pages have no trailing actions and no below-title slot. The Scaffold padding is applied
    // before verticalScroll, so the viewport sits between the bars; the md padding comes after it,
    // so the margin scrolls along with the fields.
    CollapsingScaffold(title, modifier, onBack, null, null, bottomBar, scrollBehavior, titleMode) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(AspanTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
            content = content,
        )
    }
}

/**
 * Shared body of both collapsing pages. It picks the app bar by titleMode and passes Scaffold's
 * inner padding to body, which must apply that padding itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CollapsingScaffold(
    title: String,
    modifier: Modifier,
    onBack: (() -> Unit)?,
    trailingActions: (@Composable () -> Unit)?,
    belowTitle: (@Composable () -> Unit)?,
    bottomBar: (@Composable () -> Unit)?,
    scrollBehavior: TopAppBarScrollBehavior,
    titleMode: CollapsingTitleMode,
    body: @Composable (PaddingValues) -> Unit,
) {
    val colors = AspanTheme.colors
    // The container colour and the scrolled colour are both the page background, so the bar keeps
    // its tint when content scrolls under it.
    val barColors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background, scrolledContainerColor = colors.background)
    // This is the large title style; the Collapsed bar builds its own single-line subtitle text
    // instead.
    val titleText: @Composable () -> Unit = { Text(title, style = AspanTheme.typography.title, color = colors.primaryText) }
    // The back button appears only when onBack is given.
    val navigation: @Composable () -> Unit = { if (onBack != null) Box(Modifier.padding(start = AspanTheme.spacing.sm)) { BackButton(onBack) } }
    val actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        if (trailingActions != null) Row(Modifier.padding(end = AspanTheme.spacing.sm), verticalAlignment = Alignment.CenterVertically) { trailingActions() }
    }
    // nestedScroll on the Scaffold lets scroll deltas from the body reach the app bar's scroll
    // behavior.
    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        containerColor = colors.background,
        topBar = {
            Column {
                // Collapsed mode uses a small bar whose single line is ellipsized and which is not
                // tied to scrolling.
                if (titleMode == CollapsingTitleMode.Collapsed) {
                    TopAppBar({ androidx.compose.material3.Text(title, style = AspanTheme.typography.subtitle, color = colors.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis) }, navigationIcon = navigation, actions = actions, colors = barColors)
                } else {
                    // Only this bar takes scrollBehavior, so only this bar collapses.
                    LargeTopAppBar(titleText, navigationIcon = navigation, actions = actions, colors = barColors, scrollBehavior = scrollBehavior)
                }
                // belowTitle sits inside topBar, so Scaffold counts its height in the top padding.
                // It keeps its full height while the title above it collapses.
                if (belowTitle != null) Box(Modifier.padding(horizontal = AspanTheme.spacing.md, vertical = AspanTheme.spacing.xs)) { belowTitle() }
            }
        },
        bottomBar = { if (bottomBar != null) BottomBarSlot(bottomBar) },
    ) { padding -> body(padding) }
}

@Composable
private fun BottomBarSlot(bar: @Composable () -> Unit) {
    // The background fill extends into the navigation bar padding, so content does not show
    // through behind the bar.
    Box(
        Modifier.fillMaxWidth().background(AspanTheme.colors.background).navigationBarsPadding().padding(AspanTheme.spacing.md),
    ) { bar() }
}

/** Pull-to-refresh around [content]; [refreshing] shows the indicator. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullRefresh(refreshing: Boolean, onRefresh: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The indicator stays visible until the caller sets refreshing back to false.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier) { content() }
}
