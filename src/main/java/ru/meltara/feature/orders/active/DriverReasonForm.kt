package ru.meltara.feature.orders.active

import ru.meltara.form.FieldHandle
import ru.meltara.form.FormController
import ru.meltara.form.Required
import ru.meltara.form.RequiredNotNull

/**
 * Form model for the driver's reason sheet.
 *
 *  - reason: required.
 *  - other_note: required; visible only when reason is "Other".
 */
class DriverReasonForm {
    /**
     * Assigned inside the builder below while controller is initialized, so both handles are set
     * before construction ends.
     */
    lateinit var reason: FieldHandle<String?>
        private set
    lateinit var otherNote: FieldHandle<String>
        private set
    val controller: FormController = FormController.build {
        reason = field(DriverReasonField.Reason, null, listOf(RequiredNotNull()))
        otherNote = field(DriverReasonField.OtherNote, "", listOf(Required))
        visibilityPolicy = { ctx ->
            buildSet {
                add(DriverReasonField.Reason)
                // Reason is always visible; the note field joins only when the chosen reason is
                // exactly "Other".
                if (ctx.valueOf(reason) == "Other") add(DriverReasonField.OtherNote)
            }
        }
    }
}
