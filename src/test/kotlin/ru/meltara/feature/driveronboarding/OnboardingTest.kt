package ru.meltara.feature.driveronboarding

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.theme.AspanThemedApp
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.kernelDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.usecase.SaveDriverProfileUseCase
import ru.meltara.domain.usecase.SaveVehicleUseCase
import ru.meltara.domain.usecase.SubmitVerificationUseCase
import ru.meltara.feature.driveronboarding.account.WorkerAccountCoordinator
import ru.meltara.feature.driveronboarding.di.driverOnboardingModule
import ru.meltara.yoldas.RegistrationNavigationRoot
import ru.meltara.yoldas.YoldasAppCoordinator

/**
 * Base of the driver-onboarding tests: the stand-in backend in-process on a free port ([StandIn]),
 * the app's Koin graph against it, a new worker signed in as [phone], and a Compose host. The
 * registration steps run in the app's registration graph; the account screens get a coordinator
 * that records its calls in [calls].
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
abstract class OnboardingTest {
    val standIn = StandIn()
    val server get() = standIn.server
    val phone = "+79001234567"
    val compose = createAndroidComposeRule<ComponentActivity>()
    val calls = mutableListOf<String>()
    val car = Vehicle(VehicleType.Car, "Lada", "Vesta", 2020, "белый", "А123ВС77", "media://asset/none")
    val app = YoldasAppCoordinator()
    val account get() = DriverOnboardingInputModel(coordinator, showBack = true, DriverOnboardingFlow.Account)

    val coordinator = object : WorkerAccountCoordinator {
        override fun onProfileSaved(requiresResubmit: Boolean) { calls += "profileSaved $requiresResubmit" }
        override fun onVehicleSaved(requiresResubmit: Boolean) { calls += "vehicleSaved $requiresResubmit" }
        override fun onReviewSubmitted() { calls += "submitted" }
        override fun onReviewEdit(step: RegistrationStep) { calls += "edit $step" }
        override fun onVerificationClosed(status: VerificationStatus) { calls += "closed $status" }
        override fun onProfileContinue() { calls += "profileContinue" }
        override fun onVehicleContinue() { calls += "vehicleContinue" }
        override fun onDocumentsContinue() { calls += "documentsContinue" }
        override fun onFixDocuments() { calls += "fixDocuments" }
        override fun onBack() { calls += "back" }
        override fun openEditProfile() { calls += "editProfile" }
        override fun openEditVehicle() { calls += "editVehicle" }
        override fun openResubmitReview() { calls += "resubmit" }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(standIn).around(object : ExternalResource() {
        override fun before() {
            standIn.koin.loadModules(listOf(kernelDomainModule, identityDomainModule, workerDomainModule, driverOnboardingModule))
            runBlocking { standIn.signIn(PhoneNumber.parse(phone)!!) }
        }
    }).around(compose)

    inline fun <reified T : Any> koin(): T = standIn.koin.get()

    /** Gives the worker a saved profile and [vehicle] through the app's use cases; [submit] sends them for review. */
    fun register(vehicle: Vehicle = car, submit: Boolean = false) = runBlocking {
        koin<SaveDriverProfileUseCase>()(DriverProfile("Анна", "Иванова", "media://asset/none")).getOrThrow()
        koin<SaveVehicleUseCase>()(vehicle).getOrThrow()
        if (submit) koin<SubmitVerificationUseCase>()().getOrThrow()
    }

    fun str(res: StringResource): String = runBlocking { getString(res) }

    fun show(content: @Composable () -> Unit) = compose.setContent { AspanThemedApp(dark = false) { content() } }

    /** The registration graph as the app shows it, started at [step]. */
    fun showRegistration(step: RegistrationStep) = show { RegistrationNavigationRoot(app, step) }

    /**
     * Waits in real time (the backend answers on its own threads; the test clock is virtual) until
     * [done], letting the main thread run between checks.
     */
    fun until(what: String, done: () -> Boolean) {
        repeat(500) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; calls $calls\n${compose.onRoot().printToString()}")
    }

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until(text) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasText(text, substring))
    }

    fun waitGone(text: String) = until("no $text") { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun waitForCall(call: String) = until(call) { call in calls }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Clicks through the semantics action, so a node scrolled out of view is reached too. */
    fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Answers the photo picker the screen opened with [bytes]. */
    fun pickPhoto(bytes: ByteArray) {
        val activity = compose.activity
        val uri = Uri.parse("content://test/photo-${bytes.size}")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
