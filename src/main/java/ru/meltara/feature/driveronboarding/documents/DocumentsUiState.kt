/*
 * Documents step state; by default there are no slots, nothing is loading, and continuing is
 * blocked.
 */
package ru.meltara.feature.driveronboarding.documents

import ru.meltara.domain.model.DocumentSlot

data class DocumentsUiState(
    val slots: List<DocumentSlot> = emptyList(),
    val loading: Boolean = false,
    val canContinue: Boolean = false,
)
