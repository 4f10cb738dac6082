package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource

import com.aspan.ui.UiRes
import com.aspan.ui.active_order_cancel
import com.aspan.ui.active_order_complete
import com.aspan.ui.active_order_complete_confirm_message
import com.aspan.ui.active_order_complete_confirm_title
import com.aspan.ui.active_order_no_show_confirm_title
import com.aspan.ui.active_order_title
import com.aspan.ui.yol_cancel_reason_other_hint
import com.aspan.ui.yol_cancel_reason_title
import com.aspan.ui.yol_job_more_actions
import com.aspan.ui.components.bottomsheet.AspanModalBottomSheet
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.dialog.AspanDialog
import com.aspan.ui.components.dialog.DialogType
import com.aspan.ui.components.dialog.ReasonPickerDialog
import com.aspan.ui.components.dialog.ReasonPickerOption
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.toolbar.TopBarCircleIconButton
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.theme.AspanTheme

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import com.aspan.ui.active_order_reject
import com.aspan.ui.cancel
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.ActiveOrderSkeleton

@Composable
fun ActiveOrderScreen(
    inputModel: ActiveOrderInputModel,
    viewModel: ActiveOrderViewModel,
) {
    val uiState by viewModel.state.collectAsState()
    // Receives the closed flag along with the one-off events, so it can react when the order
    // closes.
    ActiveOrderEventHandler(
        events = viewModel.events,
        inputModel = inputModel,
        closed = uiState.closed,
    )

    // Labels are resolved here because stringResource needs a composable context. The list is
    // rebuilt on every recomposition.
    val reasonOptions =
        viewModel.reasonOptions().map { code ->
            ReasonPickerOption(
                id = code.toReasonId(),
                label = stringResource(code.toDriverLabelRes()),
            )
        }

    // Null whenever the screen is not showing loaded content, such as while loading or on error;
    // dialogs that need an order check this.
    val noShowOrder =
        (uiState.screenState as? ContentState.Content<ActiveOrder>)?.data
    val activeOrder =
        (uiState.screenState as? ContentState.Content<ActiveOrder>)?.data
    // Reject depends on the loaded order, so the more-actions button and sheet stay unavailable
    // until content arrives.
    val showRejectAction = activeOrder != null && DriverActiveOrderActions.canReject(activeOrder)
    // Kept with remember only, so the flag survives recomposition but starts closed again after
    // the composable leaves composition.
    val moreSheetOpen = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        CollapsingListScreen(
            title = stringResource(UiRes.string.active_order_title),
            modifier = Modifier.fillMaxSize(),
            onBack = inputModel.coordinator::onBack,
            trailingActions =
                if (showRejectAction) {
                    {
                        // Disabled while an action runs, so the sheet cannot start a second one.
                        TopBarCircleIconButton(
                            icon = AspanIcons.more,
                            contentDescription = stringResource(UiRes.string.yol_job_more_actions),
                            onClick = { moreSheetOpen.value = true },
                            enabled = !uiState.acting,
                        )
                    }
                } else {
                    null
                },
            bottomBar =
                activeOrder?.let { order ->
                    {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
                        ) {
                            // One button covers both the pickup and the recipient no-show cases;
                            // its label is picked from the order.
                            if (
                                DriverActiveOrderActions.canReportPickupNoShow(order) ||
                                DriverActiveOrderActions.canReportRecipientNoShow(order)
                            ) {
                                // All action buttons share the single acting flag: each shows
                                // loading and is disabled while any action runs, so only one
                                // request is in flight at a time.
                                SecondaryButton(
                                    text = stringResource(noShowButtonText(order)),
                                    onClick = viewModel::onRequestNoShow,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !uiState.acting,
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                            // Cancel is offered here only when reject is not, because rejecting is
                            // reached through the more-actions sheet; this keeps the two exits
                            // from showing side by side.
                            if (
                                DriverActiveOrderActions.canCancel(order) &&
                                !DriverActiveOrderActions.canReject(order)
                            ) {
                                SecondaryButton(
                                    text = stringResource(UiRes.string.active_order_cancel),
                                    onClick = viewModel::onRequestCancel,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !uiState.acting,
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                            // No primary action in the Accepted status; every other status gets
                            // one, with its label and enabled state taken from the order.
                            if (order.status != OrderStatus.Accepted) {
                                PrimaryButton(
                                    text = primaryActionText(order),
                                    onClick = viewModel::onPrimaryAction,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = primaryActionEnabled(order, uiState.acting),
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                        }
                    }
                },
            content = { listState, contentPadding ->
                AnimatedContentStateBox(
                    state = uiState.screenState,
                    modifier = Modifier.fillMaxSize(),
                ) { displayState ->
                    ActiveOrderScreenSection(
                        contentPadding = contentPadding,
                        listState = listState,
                        viewModel = viewModel,
                        uiState = uiState,
                        displayState = displayState,
                    )
                }
            },
        )

        // The sheet also needs showRejectAction, so it hides as soon as the order no longer allows
        // rejecting, even while moreSheetOpen is still true.
        AspanModalBottomSheet(
            visible = moreSheetOpen.value && showRejectAction,
            onDismiss = { moreSheetOpen.value = false },
        ) {
            moreSheetContent(
                viewModel = viewModel,
                uiState = uiState,
                moreSheetOpen = moreSheetOpen,
            )
        }

        AspanDialog(
            visible = uiState.confirmComplete,
            title = stringResource(UiRes.string.active_order_complete_confirm_title),
            message = stringResource(UiRes.string.active_order_complete_confirm_message),
            onDismiss = viewModel::onDismissCompleteConfirm,
            onConfirm = viewModel::onConfirmComplete,
            type = DialogType.Warning,
            confirmText = stringResource(UiRes.string.active_order_complete),
            loading = uiState.acting,
        )

        // One picker serves both the reject and the cancel reason flows; the selected reason, the
        // free-text note and its error live in uiState, so they survive recomposition.
        ReasonPickerDialog(
            isShow =
                uiState.actionFlow == DriverActionFlow.RejectReason ||
                    uiState.actionFlow == DriverActionFlow.CancelReason,
            title = stringResource(UiRes.string.yol_cancel_reason_title),
            reasons = reasonOptions,
            selectedReasonId = uiState.selectedReasonId,
            otherReasonNote = uiState.otherReasonText,
            showOtherNote = uiState.otherNoteVisible,
            otherNotePlaceholder = stringResource(UiRes.string.yol_cancel_reason_other_hint),
            fieldError = uiState.otherReasonError?.let { stringResource(it) },
            loading = uiState.acting,
            onReasonSelected = viewModel::onReasonSelected,
            onOtherNoteChanged = viewModel::onOtherReasonChanged,
            onSubmit = viewModel::onSubmitReason,
            onDismiss = viewModel::onDismissActionFlow,
        )

        // Shown only when the screen holds loaded content. The empty-string fallbacks only fill
        // the non-null parameters while the dialog is hidden.
        AspanDialog(
            visible =
                uiState.actionFlow == DriverActionFlow.ConfirmNoShow &&
                    noShowOrder != null,
            title = stringResource(UiRes.string.active_order_no_show_confirm_title),
            message = noShowOrder?.let { stringResource(noShowConfirmMessage(it)) } ?: "",
            onDismiss = viewModel::onDismissActionFlow,
            onConfirm = viewModel::onConfirmNoShow,
            type = DialogType.Warning,
            confirmText = noShowOrder?.let { stringResource(noShowConfirmAction(it)) } ?: "",
            loading = uiState.acting,
        )

        // The 0L fallback is only reached while the sheet is hidden, since visibility also
        // requires a loaded order.
        PickupEtaChangeSheet(
            visible =
                uiState.actionFlow == DriverActionFlow.ChangePickupEta &&
                    activeOrder != null,
            selectedEpochMs = activeOrder?.pickupEtaEpochMs ?: 0L,
            loading = uiState.settingPickupEta,
            onSelect = viewModel::onPickupEtaSelected,
            onDismiss = viewModel::onDismissActionFlow,
        )
    }
}

@Composable
private fun ActiveOrderScreenSection(
    contentPadding: PaddingValues,
    listState: LazyListState,
    viewModel: ActiveOrderViewModel,
    uiState: ActiveOrderUiState,
    displayState: ContentState<ActiveOrder>,
) = ActiveOrderContent(contentPadding, listState, viewModel, rememberUpdatedState(uiState), displayState)

@Composable
private fun ColumnScope.moreSheetContent(
    viewModel: ActiveOrderViewModel,
    uiState: ActiveOrderUiState,
    moreSheetOpen: MutableState<Boolean>,
) = ActiveOrderSheetContent(viewModel, rememberUpdatedState(uiState), moreSheetOpen)

@Composable
internal fun ActiveOrderContent(
    contentPadding: PaddingValues,
    listState: LazyListState,
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    displayState: ContentState<ActiveOrder>,
) {
    // uiState.value is read only in the Content branch, so the other states don't read it while
    // composing.
    when (displayState) {
        ContentState.Loading ->
            ActiveOrderLoading(contentPadding)

        is ContentState.Error -> Box(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Retry goes straight to viewModel.onRetry.
            displayState.toErrorState(onRetry = viewModel::refresh)
        }

        is ContentState.Content -> ActiveOrderBody(
            order = displayState.data,
            listState = listState,
            contentPadding = contentPadding,
            uiState = uiState.value,
            viewModel = viewModel,
        )

        // Пустое и офлайн-состояния показывают тот же скелетон, что и загрузка.
        ContentState.Empty, ContentState.Offline ->
            ActiveOrderLoading(contentPadding)
    }
}

/**
 * Содержимое нижнего листа: отказ от заказа и закрытие листа.
 */
@Composable
internal fun ColumnScope.ActiveOrderSheetContent(
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    moreOpen: MutableState<Boolean>,
) {
    // Delegates to the caller's MutableState, so setting moreOpen here also closes the sheet for
    // whoever owns that state.
    var moreOpen by moreOpen
    Column(
        modifier = Modifier.fillMaxWidth(),
        // Кнопки в полную ширину: вторичная сверху, третичная снизу.
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Closes the sheet before asking for the reject. The button is disabled while
        // uiState.acting is true, so another reject can't be started mid-action.
        SecondaryButton(
            text = stringResource(UiRes.string.active_order_reject),
            onClick = {
                moreOpen = false
                viewModel.onRequestReject()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.value.acting,
        )
        // Only closes the sheet. It never calls the view model and stays enabled while acting, so
        // the sheet can always be dismissed.
        TertiaryButton(
            text = stringResource(UiRes.string.cancel),
            onClick = { moreOpen = false },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ActiveOrderLoading(contentPadding: PaddingValues) {
    // Uses the same contentPadding as the body and error views.
    ActiveOrderSkeleton(modifier = Modifier.padding(contentPadding))
}
