/*
 * Wraps Material's OutlinedTextField with the app's colours and the focus, error and
 * keyboard-action behaviour described on BaseTextField. Two LaunchedEffects drive focus. One is
 * keyed on focusRequested and focusSignal. The other is keyed on errorFocusGeneration and also
 * runs a shake on an Animatable that the offset modifier reads. Both keyboard actions go through
 * one onAction lambda, and focus changes are checked against a remembered flag before they reach
 * onFocusChange.
 */
package com.aspan.ui.components.textfield

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/**
 * A single-line form field.
 *
 * Focus: taken when [focusRequested], again whenever [focusSignal] changes. A new non-null
 * [errorFocusGeneration] shakes the field and focuses it. On the IME action (or Enter) [onNext]
 * runs first; if it returns false the field keeps focus. Then [onDone] runs when given (the last
 * field), otherwise focus moves on for [ImeAction.Next] or is cleared. [onFocusChange] hears only
 * real changes, not the initial unfocused state. While [loading] the field is read-only.
 */
@Composable
fun BaseTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    errorText: String? = null,
    loading: Boolean = false,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    focusRequested: Boolean = false,
    focusSignal: Any = Unit,
    errorFocusGeneration: Any? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Done,
    onNext: (() -> Boolean)? = null,
    onDone: (() -> Unit)? = null,
    onFocusChange: ((Boolean) -> Unit)? = null,
) {
    // The requester works only once the focusRequester modifier below has attached it. Each
    // requestFocus call is wrapped in runCatching, so a request made while it is not attached has
    // no effect.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val shake = remember { Animatable(0f) }
    // Starts as false, which matches an unfocused field, so a first callback reporting no focus is
    // ignored.
    var focused by remember { mutableStateOf(false) }
    // Passing a new focusSignal, such as an incremented counter, restarts this effect and focuses
    // the field again while focusRequested stays true.
    LaunchedEffect(focusRequested, focusSignal) {
        if (focusRequested && enabled && !readOnly) runCatching { focusRequester.requestFocus() }
    }
    // Only a change of the key matters, not its value. Unlike the effect above, this one focuses
    // the field even when it is disabled or read-only.
    LaunchedEffect(errorFocusGeneration) {
        if (errorFocusGeneration == null) return@LaunchedEffect
        runCatching { focusRequester.requestFocus() }
        // The offset is in dp: 8 at 50 ms, -8 at 120 ms, 5 at 190 ms and -3 at 250 ms, settling at
        // 0 by 300 ms, so the field ends where it started.
        shake.animateTo(0f, keyframes { durationMillis = 300; 8f at 50; -8f at 120; 5f at 190; -3f at 250 })
    }
    // A null onNext counts as passing, because null != false; only an explicit false stops here
    // and the field keeps focus.
    val onAction: () -> Unit = {
        if (onNext?.invoke() != false) {
            when {
                onDone != null -> onDone()
                // Down moves to the next focusable field. Any other action without onDone,
                // including the default Done, only clears focus.
                imeAction == ImeAction.Next -> focusManager.moveFocus(FocusDirection.Down)
                else -> focusManager.clearFocus()
            }
        }
    }
    // loading makes the field read-only but not disabled, so it keeps its normal colours while
    // input is blocked. isError follows errorText being non-null, even when that text is empty.
    // Both Next and Done route to onAction.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
            .focusRequester(focusRequester)
            .onFocusChanged {
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    onFocusChange?.invoke(focused)
                }
            },
        enabled = enabled,
        readOnly = readOnly || loading,
        label = { Text(label, color = AspanTheme.colors.secondaryText) },
        supportingText = errorText?.let { { Text(it, style = AspanTheme.typography.caption, color = AspanTheme.colors.error) } },
        isError = errorText != null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onNext = { onAction() }, onDone = { onAction() }),
        shape = RoundedCornerShape(AspanTheme.radius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AspanTheme.colors.brand,
            unfocusedBorderColor = AspanTheme.colors.border,
            errorBorderColor = AspanTheme.colors.error,
        ),
    )
}
