/*
 * Wraps the account screen's content state, which starts as Loading by default.
 */
package ru.meltara.feature.driveronboarding.account

import com.aspan.ui.components.error.ContentState

data class WorkerAccountUiState(
    val screenState: ContentState<WorkerAccountSnapshot> = ContentState.Loading,
)
