/*
 * Profile form field keys, each exposing a fixed string as its wire id.
 */
package ru.meltara.feature.driveronboarding.profile

import ru.meltara.form.FieldKey

internal sealed class ProfileField(override val wireId: String) : FieldKey {
    data object FirstName : ProfileField("profile_first_name")
    data object LastName : ProfileField("profile_last_name")
    data object Photo : ProfileField("profile_photo")
}
