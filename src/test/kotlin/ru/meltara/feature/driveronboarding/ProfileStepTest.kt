/*
 * Tests the profile step in two settings. In registration, names and a photo are required, the
 * first name is saved trimmed, and the picked photo bytes are stored as media. In account mode,
 * the editor is prefilled and reports that a change made after review needs resubmission.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.aspan.ui.UiRes
import com.aspan.ui.back
import com.aspan.ui.continue_action
import com.aspan.ui.driver_photo_add
import com.aspan.ui.driver_profile_first_name
import com.aspan.ui.driver_profile_last_name
import com.aspan.ui.driver_vehicle_type
import com.aspan.ui.feedback_fill_required
import com.aspan.ui.worker_account_save
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.usecase.GetDriverProfileUseCase
import ru.meltara.domain.usecase.GetWorkerMediaUseCase
import ru.meltara.feature.driveronboarding.profile.ProfileScreenAssembler

class ProfileStepTest : OnboardingTest() {

    @Test
    fun namesAndPhotoAreRequiredThenSavedAndTheVehicleStepFollows() {
        showRegistration(RegistrationStep.Profile)
        click(str(UiRes.string.continue_action))
        // Continuing with nothing filled in shows the required-fields message instead of moving
        // on.
        waitFor(str(UiRes.string.feedback_fill_required))

        // The padded first name is checked below to be saved trimmed, as Анна.
        field(str(UiRes.string.driver_profile_first_name)).performTextInput(" Анна ")
        field(str(UiRes.string.driver_profile_last_name)).performTextInput("Иванова")
        val photo = byteArrayOf(1, 2, 3, 4)
        // The add-photo button is found by its content description. Clicking it starts the picker
        // activity that pickPhoto answers.
        compose.onNodeWithContentDescription(str(UiRes.string.driver_photo_add)).performClick()
        pickPhoto(photo)
        // The add-photo description disappears once the picked photo is shown, which marks the
        // pick as handled.
        waitGone(str(UiRes.string.driver_photo_add))
        click(str(UiRes.string.continue_action))
        waitFor(str(UiRes.string.driver_vehicle_type))

        val saved = runBlocking { koin<GetDriverProfileUseCase>()() }!!
        assertEquals("Анна" to "Иванова", saved.firstName to saved.lastName)
        // The saved photo URI reads back through GetWorkerMediaUseCase as exactly the picked
        // bytes.
        assertArrayEquals(photo, runBlocking { koin<GetWorkerMediaUseCase>()(saved.photoUri!!).getOrThrow() })
    }

    @Test
    fun accountEditIsPrefilledAndAChangeAfterReviewAsksToResubmit() {
        // Submitting for review first is what makes the later edit report requiresResubmit as
        // true.
        register(submit = true)
        show { ProfileScreenAssembler(account) }
        waitFor("Иванова")
        field(str(UiRes.string.driver_profile_last_name)).performTextReplacement("Петрова")
        click(str(UiRes.string.worker_account_save))
        waitForCall("profileSaved true")
        compose.onNodeWithContentDescription(str(UiRes.string.back)).performClick()
        // The list holds exactly the save and then back, so no other callback fired.
        assertEquals(listOf("profileSaved true", "back"), calls)
    }
}
