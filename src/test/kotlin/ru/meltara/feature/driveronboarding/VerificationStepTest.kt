/*
 * Shows the verification step for a worker who has submitted. While verification is pending, close
 * keeps the pending screen and leaves the app graph at Splash. After the operator approves, close
 * moves the app to the main graph. A rejection shows its reason, and its fix action opens the
 * documents step.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import com.aspan.ui.UiRes
import com.aspan.ui.close
import com.aspan.ui.driver_docs_title
import com.aspan.ui.driver_verification_approved
import com.aspan.ui.driver_verification_fix
import com.aspan.ui.driver_verification_pending
import com.aspan.ui.driver_verification_pending_text
import com.aspan.ui.driver_verification_rejected
import com.aspan.ui.rejection_documents_expired
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.yoldas.YoldasGraph

class VerificationStepTest : OnboardingTest() {

    @Test
    fun closeWaitsWhilePendingAndOpensTheAppOnceApproved() {
        register(submit = true)
        showRegistration(RegistrationStep.Verification)
        waitFor(str(UiRes.string.driver_verification_pending_text))
        click(str(UiRes.string.close))
        waitFor(str(UiRes.string.driver_verification_pending))
        // Closing while pending did not navigate anywhere.
        assertEquals(YoldasGraph.Splash, app.graph)

        server.operator { approve(phone) }
        click(str(UiRes.string.close))
        // The graph changes only after the backend answers, so it is polled rather than read once.
        until("the main graph") { app.graph == YoldasGraph.Main }
        waitFor(str(UiRes.string.driver_verification_approved))
        compose.onAllNodes(hasText(str(UiRes.string.driver_verification_pending_text))).assertCountEquals(0)
    }

    @Test
    fun aRejectionShowsItsReasonAndLeadsToTheDocuments() {
        register(submit = true)
        // The rejection reason is passed as a string code; DocumentsExpired shows as the
        // expired-documents message checked below.
        server.operator { reject(phone, listOf("DocumentsExpired")) }
        showRegistration(RegistrationStep.Verification)
        waitFor(str(UiRes.string.driver_verification_rejected))
        waitFor(str(UiRes.string.rejection_documents_expired))
        click(str(UiRes.string.driver_verification_fix))
        waitFor(str(UiRes.string.driver_docs_title))
    }
}
