package ru.meltara.feature.orders.active

import com.aspan.ui.cancel.CancelReasonLabels
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.CancelReasonCode

/**
 * Maps the [CancelReasonCode] to a localized label.
 */
internal fun CancelReasonCode.toDriverLabelRes(): StringResource = CancelReasonLabels.labelFor(name)
