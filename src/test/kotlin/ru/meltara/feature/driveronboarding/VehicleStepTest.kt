/*
 * Tests the vehicle step through the registration graph and the account screen. It covers which
 * fields each vehicle type shows and saves, how year and plate input is filtered, what stays
 * locked after approval, and that the account view is read-only. Saved results are read back
 * through GetVehicleUseCase once Continue has reached the review step.
 */
package ru.meltara.feature.driveronboarding

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.aspan.ui.UiRes
import com.aspan.ui.continue_action
import com.aspan.ui.driver_review_title
import com.aspan.ui.driver_vehicle_brand
import com.aspan.ui.driver_vehicle_color
import com.aspan.ui.driver_vehicle_model
import com.aspan.ui.driver_vehicle_photo_add_car
import com.aspan.ui.driver_vehicle_plate
import com.aspan.ui.driver_vehicle_type_bicycle
import com.aspan.ui.driver_vehicle_year
import com.aspan.ui.feedback_field_locked
import com.aspan.ui.feedback_fill_required
import com.aspan.ui.feedback_worker_recheck
import com.aspan.ui.worker_account_save
import com.aspan.ui.worker_account_vehicle_locked_hint
import com.aspan.ui.worker_account_vehicle_support_hint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.usecase.GetVehicleUseCase
import ru.meltara.feature.driveronboarding.vehicle.VehicleScreenAssembler

/** The vehicle step, with the requirement rules (fields per type) and the plate rules. */
class VehicleStepTest : OnboardingTest() {
    /**
     * Labels used across the tests, looked up through str on each access.
     */
    private val brand get() = str(UiRes.string.driver_vehicle_brand)
    private val color get() = str(UiRes.string.driver_vehicle_color)

    /**
     * Null when nothing is saved; tests add !! where a vehicle must exist.
     */
    private fun savedVehicle() = runBlocking { koin<GetVehicleUseCase>()() }

    @Test
    fun eachTypeAsksForItsOwnFieldsAndOnlyThoseAreSaved() {
        showRegistration(RegistrationStep.Vehicle)
        // The form opens as a car: the model, year and plate fields and the car photo button are
        // all present without choosing a type.
        waitFor(brand)
        listOf(UiRes.string.driver_vehicle_model, UiRes.string.driver_vehicle_year, UiRes.string.driver_vehicle_plate)
            .forEach { field(str(it)).assertExists() }
        waitFor(str(UiRes.string.driver_vehicle_photo_add_car))
        // The brand is typed before switching to bicycle, so the saved result can show that it was
        // dropped.
        field(brand).performTextInput("Lada")

        click(str(UiRes.string.driver_vehicle_type_bicycle))
        waitGone(brand)
        // The bicycle form has neither a plate field nor a car photo button.
        compose.onAllNodes(hasText(str(UiRes.string.driver_vehicle_plate))).assertCountEquals(0)
        compose.onAllNodes(hasText(str(UiRes.string.driver_vehicle_photo_add_car))).assertCountEquals(0)
        field(color).performTextInput("синий")
        click(str(UiRes.string.continue_action))
        waitFor(str(UiRes.string.driver_review_title))
        // Only type and color are saved; the brand typed for the car is gone.
        assertEquals(Vehicle(VehicleType.Bicycle, color = "синий"), savedVehicle())
    }

    @Test
    fun aCarNeedsEveryFieldAndItsPlateIsTypedAsAPlate() {
        showRegistration(RegistrationStep.Vehicle)
        waitFor(brand)
        click(str(UiRes.string.continue_action))
        // Continue on an empty car form shows the required-fields message.
        waitFor(str(UiRes.string.feedback_fill_required))

        field(brand).performTextInput("Lada")
        field(str(UiRes.string.driver_vehicle_model)).performTextInput("Vesta")
        // The year field keeps digits only. The input 20a21x5 holds the digits 20215, and the
        // field is expected to show 2021.
        field(str(UiRes.string.driver_vehicle_year)).performTextInput("20a21x5")
        field(color).performTextInput("белый")
        field(str(UiRes.string.driver_vehicle_plate)).performTextInput("a-123 bc 7777")
        // Latin look-alikes become Cyrillic, the rest is dropped, nine characters at most; the
        // field groups it as typed and the badge shows the whole plate.
        waitFor("2021")
        // Two nodes match: the plate field and the badge.
        compose.onAllNodes(hasText("А 123 ВС 777")).assertCountEquals(2)
        click(str(UiRes.string.driver_vehicle_photo_add_car))
        // For a car, a photo is the last requirement; once it is shown, its add button disappears.
        pickPhoto(byteArrayOf(9, 8, 7))
        waitGone(str(UiRes.string.driver_vehicle_photo_add_car))
        click(str(UiRes.string.continue_action))
        waitFor(str(UiRes.string.driver_review_title))
        val saved = savedVehicle()!!
        // The photo URI is taken from the saved value itself, so every other field is compared
        // exactly. The plate is saved without spaces.
        assertEquals(Vehicle(VehicleType.Car, "Lada", "Vesta", 2021, "белый", "А123ВС777", saved.photoUri), saved)
    }

    @Test
    fun afterApprovalTypeAndPlateAreLockedAndAnEditAsksForARecheck() {
        register()
        // The operator's approval is what locks the type and the plate.
        server.operator { approve(phone) }
        showRegistration(RegistrationStep.Vehicle)
        waitFor(str(UiRes.string.worker_account_vehicle_locked_hint))
        waitFor("Lada")
        click(str(UiRes.string.driver_vehicle_type_bicycle))
        // Choosing another type is refused with the locked-field message.
        waitFor(str(UiRes.string.feedback_field_locked))
        // Typing into the locked plate has no effect: the saved vehicle below still has the
        // original plate.
        field(str(UiRes.string.driver_vehicle_plate)).performTextInput("9")
        field(brand).performTextReplacement("Lada Granta")
        click(str(UiRes.string.continue_action))
        // Changing the brand of an approved vehicle warns that a recheck will follow, and the step
        // still continues to review.
        waitFor(str(UiRes.string.feedback_worker_recheck))
        waitFor(str(UiRes.string.driver_review_title))
        // Only the brand differs from the registered car; type and plate keep their values.
        assertEquals(car.copy(brand = "Lada Granta"), savedVehicle())
    }

    @Test
    fun theAccountShowsTheVehicleReadOnly() {
        register()
        show { VehicleScreenAssembler(account) }
        waitFor(str(UiRes.string.worker_account_vehicle_support_hint))
        waitFor("Lada")
        // The type options are shown but disabled, and there is no save button.
        compose.onNode(hasText(str(UiRes.string.driver_vehicle_type_bicycle)) and isSelectable()).assertIsNotEnabled()
        compose.onAllNodes(hasText(str(UiRes.string.worker_account_save))).assertCountEquals(0)
    }
}
