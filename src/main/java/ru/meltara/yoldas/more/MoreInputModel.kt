/*
 * Carries the navigation coordinator handed into the More feature.
 */
package ru.meltara.yoldas.more

data class MoreInputModel(
    val coordinator: MoreCoordinator,
)
