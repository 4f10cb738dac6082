/*
 * Draws grey loading placeholders shaped like the screen being loaded. Each public skeleton stacks
 * Block bars, sized in dp and as a fraction of the parent's width, with the theme's medium spacing
 * between them. Static screens use SkeletonColumn, which fills the available size. The earnings
 * and profile skeletons instead use a LazyColumn with scrolling turned off and the caller's list
 * state and content padding, so the placeholder sits where the real list will. Nothing animates;
 * every block takes the theme's border colour.
 */
package com.aspan.ui.components.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aspan.ui.theme.AspanTheme

/** Grey placeholder blocks shaped like the screen that is loading. */
@Composable
private fun Block(height: Dp, widthFraction: Float = 1f, shape: Shape = RoundedCornerShape(AspanTheme.radius.md)) {
    // Clipping before background keeps the fill inside the rounded shape; a widthFraction of 0.4
    // makes the bar 40% as wide as its parent.
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxWidth(widthFraction).height(height).clip(shape).background(AspanTheme.colors.border),
    )
}

@Composable
private fun SkeletonColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        content = content,
    )
}

/**
 * Three text-like bars, a short heading-sized one and then two longer lines, shared by the order
 * details and active order skeletons.
 */
@Composable
private fun CardBlocks() {
    Block(18.dp, 0.4f)
    Block(16.dp, 0.9f)
    Block(16.dp, 0.7f)
}

@Composable
fun OrderListSkeleton(modifier: Modifier = Modifier) = SkeletonColumn(modifier) {
    repeat(4) { Block(120.dp) }
}

@Composable
fun OrderDetailsSkeleton(modifier: Modifier = Modifier) = SkeletonColumn(modifier) {
    Block(220.dp)
    Block(24.dp, 0.5f)
    CardBlocks()
    Block(96.dp)
}

@Composable
fun ActiveOrderSkeleton(modifier: Modifier = Modifier) = SkeletonColumn(modifier) {
    Block(220.dp)
    Block(72.dp)
    CardBlocks()
    Block(96.dp)
    Block(64.dp)
}

@Composable
fun EarningsScreenSkeleton(contentPadding: PaddingValues, listState: LazyListState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = false,
    ) {
        // Scrolling is disabled above, so the caller's listState only places these rows and the
        // user cannot scroll the placeholder.
        item { Block(140.dp) }
        item { Block(14.dp, 0.3f) }
        items(4) { Block(64.dp) }
    }
}

@Composable
fun ProfileScreenSkeleton(listState: LazyListState, contentPadding: PaddingValues, fieldCount: Int, actionCount: Int) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = false,
    ) {
        // A 72 dp circle, then one 56 dp bar per field and one 52 dp bar per action; a count of
        // zero adds no rows of that kind.
        item { androidx.compose.foundation.layout.Box(Modifier.size(72.dp).clip(CircleShape).background(AspanTheme.colors.border)) }
        items(fieldCount) { Block(56.dp) }
        items(actionCount) { Block(52.dp) }
    }
}

/** [showDocuments] adds the third (documents) card. */
@Composable
fun ReviewScreenSkeleton(modifier: Modifier, showDocuments: Boolean) = SkeletonColumn(modifier) {
    // Two 96 dp cards, or three when showDocuments is true.
    repeat(if (showDocuments) 3 else 2) { Block(96.dp) }
}
