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
import com.aspan.ui.worker_account_status_rejected
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.feature.driveronboarding.account.WorkerAccountAssembler

class WorkerAccountTest : OnboardingTest() {

    @Test
    fun showsTheAccountOpensItsEditsAndOffersResubmitWhenRejected() {
        register()
        server.operator { approve(phone) }
        var shown by mutableStateOf(true)
        show { if (shown) WorkerAccountAssembler(coordinator) }
        waitFor("Анна Иванова")
        waitFor("+7 900 123-45-67")
        waitFor(str(UiRes.string.worker_account_status_approved))
        waitFor("Автомобиль · Lada · Vesta")
        waitFor("А 123 ВС 77")
        compose.onAllNodes(hasText(str(UiRes.string.worker_account_resubmit))).assertCountEquals(0)
        click(str(UiRes.string.worker_account_edit_profile))
        click(str(UiRes.string.worker_account_edit_vehicle))
        compose.onNodeWithContentDescription(str(UiRes.string.back)).performClick()
        assertEquals(listOf("editProfile", "editVehicle", "back"), calls)

        // Coming back to the screen reads the account again.
        server.operator { reject(phone, listOf("PhotoMismatch")) }
        compose.runOnIdle { shown = false }
        compose.runOnIdle { shown = true }
        waitFor(str(UiRes.string.worker_account_status_rejected))
        click(str(UiRes.string.worker_account_resubmit))
        waitForCall("resubmit")
    }
}
