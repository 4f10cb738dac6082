/*
 * Renders static informational pages of the More section. A generic screen resolves a title and
 * description string resource and shows the description inside a collapsing form layout, with an
 * optional bottom bar. The support page reuses that screen and adds a full-width button that opens
 * an email link through the platform URI handler.
 */
package ru.meltara.yoldas.more

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.more_support
import com.aspan.ui.more_support_description
import com.aspan.ui.more_support_email_action
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * bottomBar defaults to null and is passed unchanged to the layout, so callers without an action
 * just omit it.
 */
@Composable
fun MoreInfoScreen(
    title: StringResource,
    description: StringResource,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: (@Composable () -> Unit)? = null,
) {
    // The title mode is fixed to Collapsed, and fillMaxSize is appended to the caller's modifier
    // so the page fills the available space.
    CollapsingFormScreen(
        title = stringResource(title),
        modifier = modifier.fillMaxSize(),
        onBack = onBack,
        titleMode = CollapsingTitleMode.Collapsed,
        bottomBar = bottomBar,
    ) {
        Text(
            text = stringResource(description),
            color = AspanTheme.colors.secondaryText,
            style = AspanTheme.typography.body,
        )
    }
}

/**
 * A mailto URI, so opening it normally hands off to the device's email app rather than a browser.
 */
private const val SUPPORT_MAILTO: String = "mailto:support@driver-help.example"

@Composable
fun MoreSupportScreen(
    onBack: () -> Unit,
) {
    // The handler must be read here during composition, because a CompositionLocal can only be
    // read inside a composable; the click lambda captures it for later use.
    val uriHandler = LocalUriHandler.current
    MoreInfoScreen(
        title = UiRes.string.more_support,
        description = UiRes.string.more_support_description,
        onBack = onBack,
        bottomBar = {
            PrimaryButton(
                text = stringResource(UiRes.string.more_support_email_action),
                onClick = { uriHandler.openUri(SUPPORT_MAILTO) },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}
