/*
 * Shows the review step for a registered worker with no documents and checks its summaries. It
 * then follows an edit to the profile step and back, and submits. Finally it checks that
 * verification is pending and that startup would resume on the verification step.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.aspan.ui.UiRes
import com.aspan.ui.continue_action
import com.aspan.ui.driver_profile_first_name
import com.aspan.ui.driver_review_edit
import com.aspan.ui.driver_review_submit
import com.aspan.ui.driver_verification_pending
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.repository.toRegistrationStep
import ru.meltara.domain.usecase.GetVerificationUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase

class ReviewStepTest : OnboardingTest() {

    @Test
    fun showsTheEntriesComesBackUpdatedFromAnEditAndSubmits() {
        register()
        showRegistration(RegistrationStep.Review)
        waitFor("Анна Иванова")
        waitFor("Lada · Vesta · белый · А123ВС77")
        // No documents were received, so the counter reads 0 of 6.
        waitFor("0 / 6")

        // The first edit button opens the profile step.
        compose.onAllNodesWithText(str(UiRes.string.driver_review_edit))[0].performClick()
        waitFor(str(UiRes.string.driver_profile_first_name))
        field(str(UiRes.string.driver_profile_first_name)).performTextReplacement("Мария")
        // Continue from the edited profile returns to review, which now shows the new first name.
        click(str(UiRes.string.continue_action))
        waitFor("Мария Иванова")

        click(str(UiRes.string.driver_review_submit))
        waitFor(str(UiRes.string.driver_verification_pending))
        assertEquals(VerificationStatus.Pending, runBlocking { koin<GetVerificationUseCase>()() }.status)
        // Started again, the app resumes on the verification status, whatever the documents.
        val resumed = runBlocking { koin<ResolveStartupDestinationUseCase>()() } as StartupDestination.Registration
        assertEquals(RegistrationStep.Verification, resumed.toRegistrationStep())
    }
}
