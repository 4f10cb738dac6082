/*
 * Shows a title and subtitle beside a switch, with the whole row as the toggle target; the flipped
 * value goes to the caller, which owns the checked state.
 */
package com.aspan.ui.components.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/** A title and subtitle with a switch; the whole row toggles. */
@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left over, which keeps the switch at the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = AspanTheme.typography.subtitle)
            Text(subtitle, style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.secondaryText)
        }
        // onCheckedChange is null, so the switch takes no input of its own. Toggling and the
        // switch role both come from the row's toggleable modifier, which makes the row one
        // control.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = AspanTheme.colors.brand, checkedThumbColor = AspanTheme.colors.surface),
        )
    }
}
