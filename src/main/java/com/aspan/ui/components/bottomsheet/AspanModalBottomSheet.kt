/*
 * Wraps the Material 3 modal bottom sheet with theme colors and padding. The sheet always opens at
 * full height, and callers can lock it open.
 */
package com.aspan.ui.components.bottomsheet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.aspan.ui.theme.AspanTheme

/** A modal sheet; with [dismissOnScrim] false neither the scrim, back nor a swipe closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AspanModalBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    dismissOnScrim: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early removes the sheet from composition. Hiding it this way skips any exit
    // animation, and the sheet state starts fresh on the next show.
    if (!visible) return
    // dismissOnScrim also turns drag gestures on or off, so a locked sheet closes only when the
    // caller sets visible to false.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetGesturesEnabled = dismissOnScrim,
        containerColor = AspanTheme.colors.surface,
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = dismissOnScrim,
            shouldDismissOnClickOutside = dismissOnScrim,
        ),
    ) {
        // The bottom padding keeps the last child off the sheet's lower edge.
        androidx.compose.foundation.layout.Column(
            Modifier.padding(horizontal = AspanTheme.spacing.md).padding(bottom = AspanTheme.spacing.lg),
            content = content,
        )
    }
}
