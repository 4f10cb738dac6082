package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import com.aspan.ui.UiRes
import com.aspan.ui.close
import com.aspan.ui.driver_verification_approved
import com.aspan.ui.driver_verification_fix
import com.aspan.ui.driver_verification_pending
import com.aspan.ui.driver_verification_pending_text
import com.aspan.ui.driver_verification_rejected
import com.aspan.ui.rejection_documents_expired
import org.junit.Test
import ru.meltara.feature.driveronboarding.verification.VerificationScreenAssembler

class VerificationStepTest : OnboardingTest() {

    @Test
    fun pendingStaysAndCloseOpensTheAppOnceApproved() {
        register(submit = true)
        show { VerificationScreenAssembler(registration) }
        waitFor(str(UiRes.string.driver_verification_pending))
        waitFor(str(UiRes.string.driver_verification_pending_text))
        click(str(UiRes.string.close))
        waitForCall("closed Pending")

        server.operator { approve(phone) }
        click(str(UiRes.string.close))
        waitForCall("closed Approved")
        waitFor(str(UiRes.string.driver_verification_approved))
        compose.onAllNodes(hasText(str(UiRes.string.driver_verification_pending_text))).assertCountEquals(0)
    }

    @Test
    fun aRejectionShowsItsReasonAndLeadsToTheDocuments() {
        register(submit = true)
        server.operator { reject(phone, listOf("DocumentsExpired")) }
        show { VerificationScreenAssembler(registration) }
        waitFor(str(UiRes.string.driver_verification_rejected))
        waitFor(str(UiRes.string.rejection_documents_expired))
        click(str(UiRes.string.driver_verification_fix))
        waitForCall("fixDocuments")
    }
}
