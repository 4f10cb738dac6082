/*
 * One-shot notification settings event carrying the failure to report.
 */
package ru.meltara.yoldas.more

import ru.meltara.domain.model.AppFailure

sealed interface NotificationSettingsEvent {
    data class Failed(val failure: AppFailure) : NotificationSettingsEvent
}
