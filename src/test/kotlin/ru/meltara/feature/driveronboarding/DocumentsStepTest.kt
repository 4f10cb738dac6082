/*
 * Tests the documents step for a registered worker. A car lists six document slots, and Continue
 * does not leave the step while no documents have arrived. Documents received by the operator show
 * as added and let the step finish. A bicycle needs no documents.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.aspan.ui.UiRes
import com.aspan.ui.continue_action
import com.aspan.ui.driver_doc_sts
import com.aspan.ui.driver_docs_add
import com.aspan.ui.driver_docs_added
import com.aspan.ui.driver_docs_empty_mvp
import com.aspan.ui.driver_docs_upload_unavailable
import com.aspan.ui.driver_review_title
import org.junit.Test
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleType

class DocumentsStepTest : OnboardingTest() {

    @Test
    fun theTypesDocumentsAreListedAndContinueWaitsForThem() {
        register()
        showRegistration(RegistrationStep.Documents)
        waitFor(str(UiRes.string.driver_doc_sts))
        // The default car registration has six document slots, each with its own add button.
        compose.onAllNodes(hasText(str(UiRes.string.driver_docs_add))).assertCountEquals(6)
        compose.onAllNodesWithText(str(UiRes.string.driver_docs_add))[0].performClick()
        // Adding a document from the app is answered with an upload-unavailable notice.
        waitFor(str(UiRes.string.driver_docs_upload_unavailable))
        click(str(UiRes.string.continue_action))
        // With no documents received, Continue stays on the step: the review title never appears.
        compose.onAllNodes(hasText(str(UiRes.string.driver_review_title))).assertCountEquals(0)
    }

    @Test
    fun receivedDocumentsAreShownAsAddedAndTheStepCanBeLeft() {
        register()
        // The operator marks this phone's documents as received on the backend before the screen
        // loads.
        server.operator { receiveDocuments(phone) }
        showRegistration(RegistrationStep.Documents)
        waitFor(str(UiRes.string.driver_docs_added))
        // All six slots now read as added.
        compose.onAllNodes(hasText(str(UiRes.string.driver_docs_added))).assertCountEquals(6)
        click(str(UiRes.string.continue_action))
        waitFor(str(UiRes.string.driver_review_title))
    }

    @Test
    fun aBicycleNeedsNoDocuments() {
        register(Vehicle(VehicleType.Bicycle, color = "синий"))
        showRegistration(RegistrationStep.Documents)
        waitFor(str(UiRes.string.driver_docs_empty_mvp))
        // The empty note also shows before the slots load: wait for Continue to be enabled.
        until("Continue enabled") {
            compose.onAllNodes(hasText(str(UiRes.string.continue_action)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        click(str(UiRes.string.continue_action))
        waitFor(str(UiRes.string.driver_review_title))
    }
}
