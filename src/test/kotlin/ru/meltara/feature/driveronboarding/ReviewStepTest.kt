package ru.meltara.feature.driveronboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.aspan.ui.UiRes
import com.aspan.ui.driver_review_edit
import com.aspan.ui.driver_review_submit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.usecase.GetVerificationUseCase
import ru.meltara.domain.usecase.SaveDriverProfileUseCase
import ru.meltara.feature.driveronboarding.review.ReviewScreenAssembler

class ReviewStepTest : OnboardingTest() {

    @Test
    fun showsTheEntriesReloadsAfterAnEditAndSubmits() {
        register()
        var shown by mutableStateOf(true)
        show { if (shown) ReviewScreenAssembler(registration) }
        waitFor("Анна Иванова")
        waitFor("Lada · Vesta · белый · А123ВС77")
        waitFor("0 / 6")
        compose.onAllNodesWithText(str(UiRes.string.driver_review_edit))[0].performClick()
        waitForCall("edit Profile")

        // The profile step is shown over the review, saves a change, and goes back to it.
        compose.runOnIdle { shown = false }
        runBlocking { koin<SaveDriverProfileUseCase>()(DriverProfile("Мария", "Иванова", null)).getOrThrow() }
        compose.runOnIdle { shown = true }
        waitFor("Мария Иванова")

        click(str(UiRes.string.driver_review_submit))
        waitForCall("submitted")
        assertEquals(VerificationStatus.Pending, runBlocking { koin<GetVerificationUseCase>()() }.status)
    }
}
