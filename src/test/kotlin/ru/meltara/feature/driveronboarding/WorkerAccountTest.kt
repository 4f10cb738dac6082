/*
 * Drives the worker account screen through each verification state against the OnboardingTest
 * server. The account starts incomplete, becomes approved after the operator approves it, needs a
 * recheck after a profile save, is pending after a submit, and is rejected after the operator
 * rejects it. Every change is made outside the screen, so the test removes the composable and adds
 * it back to make it read the account again. Along the way it checks that the edit and back
 * actions reach the coordinator in order, and that resubmit is offered only in the recheck and
 * rejected states.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.aspan.ui.UiRes
import com.aspan.ui.back
import com.aspan.ui.worker_account_edit_profile
import com.aspan.ui.worker_account_edit_vehicle
import com.aspan.ui.worker_account_resubmit
import com.aspan.ui.worker_account_status_approved
import com.aspan.ui.worker_account_status_incomplete
import com.aspan.ui.worker_account_status_pending
import com.aspan.ui.worker_account_status_recheck
import com.aspan.ui.worker_account_status_rejected
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.usecase.SaveDriverProfileUseCase
import ru.meltara.domain.usecase.SubmitVerificationUseCase
import ru.meltara.feature.driveronboarding.account.WorkerAccountAssembler

class WorkerAccountTest : OnboardingTest() {

    @Test
    fun showsTheAccountOpensItsEditsAndOffersResubmitOnRecheckAndWhenRejected() {
        register()
        // This is Compose state, so flipping it recomposes the content block: false drops
        // WorkerAccountAssembler and true builds it anew.
        var shown by mutableStateOf(true)
        show { if (shown) WorkerAccountAssembler(coordinator) }
        // Coming back to the screen reads the account again.
        fun reopen() {
            // Each flip waits for idle on its own, so the removal is composed before the screen
            // comes back. It is not folded into a single recomposition that would change nothing.
            compose.runOnIdle { shown = false }
            compose.runOnIdle { shown = true }
        }
        // Never approved and not sent: incomplete, nothing to resubmit.
        waitFor(str(UiRes.string.worker_account_status_incomplete))
        compose.onAllNodes(hasText(str(UiRes.string.worker_account_resubmit))).assertCountEquals(0)
        server.operator { approve(phone) }
        reopen()
        waitFor("Анна Иванова")
        waitFor("+7 900 123-45-67")
        waitFor(str(UiRes.string.worker_account_status_approved))
        waitFor("Автомобиль · Lada · Vesta")
        waitFor("А 123 ВС 77")
        compose.onAllNodes(hasText(str(UiRes.string.worker_account_resubmit))).assertCountEquals(0)
        click(str(UiRes.string.worker_account_edit_profile))
        click(str(UiRes.string.worker_account_edit_vehicle))
        compose.onNodeWithContentDescription(str(UiRes.string.back)).performClick()
        // The three taps must reach the coordinator in exactly this order, with no extra calls
        // between them.
        assertEquals(listOf("editProfile", "editVehicle", "back"), calls)

        // A change after approval needs a recheck, which keeps the lock until it is sent and decided.
        runBlocking { koin<SaveDriverProfileUseCase>()(DriverProfile("Мария", "Иванова", "media://asset/none")).getOrThrow() }
        // A profile saved after approval must turn the status into recheck once the account is
        // read again.
        reopen()
        waitFor(str(UiRes.string.worker_account_status_recheck))
        click(str(UiRes.string.worker_account_resubmit))
        // The button only reports to the coordinator. The submission itself is made through the
        // use case on the next line.
        waitForCall("resubmit")
        runBlocking { koin<SubmitVerificationUseCase>()().getOrThrow() }
        reopen()
        waitFor(str(UiRes.string.worker_account_status_pending))
        compose.onAllNodes(hasText(str(UiRes.string.worker_account_resubmit))).assertCountEquals(0)

        // Clearing the list keeps waitForCall below from matching the earlier "resubmit" and
        // passing too early.
        calls.clear()
        server.operator { reject(phone, listOf("PhotoMismatch")) }
        reopen()
        waitFor(str(UiRes.string.worker_account_status_rejected))
        click(str(UiRes.string.worker_account_resubmit))
        waitForCall("resubmit")
    }
}
