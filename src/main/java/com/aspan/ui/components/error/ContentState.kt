/*
 * Models what a screen shows as a sealed set of states and draws two of them. Loading, Empty and
 * Offline carry no data, Content carries a value, and Error carries a failure code plus the
 * message resource that failureMessage picks for it. AnimatedContentStateBox switches between
 * states by their class, and toErrorState draws an Error with a retry button.
 */
package com.aspan.ui.components.error

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.feedback.failureMessage
import com.aspan.ui.components.text.Text
import com.aspan.ui.refresh
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.AppFailureCode

/** What a screen shows: loading, empty, offline, its content, or an error with a message. */
sealed interface ContentState<out T> {
    /**
     * The objects are typed ContentState<Nothing>, and the out variance lets a ContentState<T> of
     * any T hold them.
     */
    data object Loading : ContentState<Nothing>
    data object Empty : ContentState<Nothing>
    data object Offline : ContentState<Nothing>
    /**
     * Content is the only variant that carries a value, and it is the one keepsScreenContent
     * checks for.
     */
    data class Content<out T>(val data: T) : ContentState<T>
    data class Error(val code: AppFailureCode, val message: StringResource) : ContentState<Nothing>

    companion object {
        /**
         * The message depends on the code alone, so two failures with the same code show the same
         * text.
         */
        fun error(failure: AppFailure): Error = Error(failure.code, failureMessage(failure.code))
    }
}

/** True when the state shows content that a failed refresh should leave on screen. */
fun keepsScreenContent(state: ContentState<*>): Boolean = state is ContentState.Content

/** The error message with a retry button. */
@Composable
fun ContentState.Error.toErrorState(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(AspanTheme.spacing.md),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(message),
            style = AspanTheme.typography.body.copy(textAlign = TextAlign.Center),
            color = AspanTheme.colors.secondaryText,
        )
        // The retry button is always shown, and what retrying does is left to onRetry.
        SecondaryButton(text = stringResource(UiRes.string.refresh), onClick = onRetry)
    }
}

/** Cross-fades between kinds of state; a new value of the same kind just recomposes. */
@Composable
fun <T> AnimatedContentStateBox(
    state: ContentState<T>,
    modifier: Modifier = Modifier,
    content: @Composable (ContentState<T>) -> Unit,
) {
    // contentKey uses the class, so Content(a) to Content(b) keeps the same slot and just
    // recomposes, while Loading to Content fades. content receives the state being animated, so
    // during a fade the outgoing layer still draws its own old state.
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        contentKey = { it::class },
        label = "content-state",
    ) { content(it) }
}
