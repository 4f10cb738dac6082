package ru.meltara.feature.driveronboarding.review

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.RegistrationReview

/**
 * Состояние экрана проверки регистрации.
 *
 * [screenState] — загрузка [RegistrationReview]: загрузка, содержимое или ошибка.
 *
 * [submitting] — идёт отправка на проверку.
 */
internal data class ReviewUiState(
    val screenState: ContentState<RegistrationReview> = ContentState.Loading,
    val submitting: Boolean = false,
)
