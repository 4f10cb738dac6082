package ru.meltara.feature.orders.active

import ru.meltara.form.FieldKey

/**
 * Field keys for the driver's reason form.
 */
internal sealed class DriverReasonField(override val wireId: String) : FieldKey {
    /**
     * wireId is the key string for this field.
     */
    data object Reason : DriverReasonField("reason")
    data object OtherNote : DriverReasonField("other_note")
}
