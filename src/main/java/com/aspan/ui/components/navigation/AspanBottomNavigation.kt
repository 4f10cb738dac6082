/*
 * Renders a Material bottom bar with one item per BottomNavItem and marks an item selected when
 * its id equals selectedId. A tap only reports the item's id through onTabSelected. The caller
 * owns the selection and must pass the new id back before the highlight moves.
 */
package com.aspan.ui.components.navigation

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

data class BottomNavItem(val id: String, val label: String, val icon: ImageVector)

@Composable
fun AspanBottomNavigation(items: List<BottomNavItem>, selectedId: String, onTabSelected: (String) -> Unit) {
    val colors = AspanTheme.colors
    NavigationBar(containerColor = colors.surface) {
        // Every item whose id matches selectedId is drawn as selected, so ids must be distinct for
        // exactly one tab to light up.
        items.forEach { item ->
            NavigationBarItem(
                selected = item.id == selectedId,
                onClick = { onTabSelected(item.id) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label, style = AspanTheme.typography.caption, color = if (item.id == selectedId) colors.primaryText else colors.secondaryText) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colors.onBrand,
                    indicatorColor = colors.brand,
                    unselectedIconColor = colors.secondaryText,
                ),
            )
        }
    }
}
