/*
 * Draws the settings page in a collapsing form screen whose title starts collapsed and whose back
 * action goes to `inputModel.coordinator`. The link rows come first, in list order, and the
 * caller's content is placed after them.
 */
package ru.meltara.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.aspan.ui.UiRes
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.settings_title
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

/** The settings page: the link rows of [inputModel], then the caller's [content] below them. */
@Composable
fun SettingsScreenAssembler(
    inputModel: SettingsInputModel,
    content: @Composable () -> Unit,
) {
    CollapsingFormScreen(
        title = stringResource(UiRes.string.settings_title),
        modifier = Modifier.fillMaxSize(),
        onBack = inputModel.coordinator::onBack,
        titleMode = CollapsingTitleMode.Collapsed,
    ) {
        // Each row's whole card is clickable with the Button role and calls that item's `onClick`.
        // An empty list leaves only the caller's content.
        inputModel.navigationItems.forEach { item ->
            BaseCard(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = item.onClick)) {
                Row(Modifier.fillMaxWidth().padding(vertical = AspanTheme.spacing.xs)) {
                    Text(stringResource(item.title), style = AspanTheme.typography.subtitle)
                }
            }
        }
        // Placed after every link row, so any extra content always appears below the links.
        content()
    }
}
