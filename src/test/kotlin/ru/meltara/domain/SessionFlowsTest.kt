/*
 * Coroutine tests for three session flows: location sharing tied to the worker's shift, live
 * presence shown only while signed in, and the worker inbox with its unread count. Repositories
 * are fakes built on unimplemented() with only the needed members overridden. Each test runs on an
 * unconfined test dispatcher, so emissions and state changes are handled as soon as they are made
 * and can be asserted directly; collectors live in backgroundScope and are cancelled when the test
 * ends.
 */
package ru.meltara.domain

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.push.LivePresence
import ru.meltara.domain.push.LivePresencePhase
import ru.meltara.domain.push.LivePresenceSession
import ru.meltara.domain.push.LivePresenceSurface
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerShiftRepository
import ru.meltara.domain.usecase.ObserveWorkerInboxUnreadCountUseCase
import ru.meltara.domain.usecase.RecordWorkerInboxUseCase
import ru.meltara.domain.usecase.ShareLocationSession

@OptIn(ExperimentalCoroutinesApi::class)
class SessionFlowsTest {
    @Test
    fun locationSharingFollowsTheShiftAndFailsAfterRepeatedSendErrors() = runTest(UnconfinedTestDispatcher()) {
        val shift = MutableStateFlow(WorkerShift(WorkerShiftStatus.Offline))
        val fixes = MutableSharedFlow<GeoPoint>()
        // Each shareLocation call takes the next result, so the seven fixes below use all seven.
        val sendResults = ArrayDeque(listOf(true, false, false, true, false, false, false))
        val shifts = object : WorkerShiftRepository by unimplemented() {
            override fun observeShift() = shift
            override suspend fun shareLocation(point: GeoPoint) =
                if (sendResults.removeFirst()) Result.success(Unit) else Result.failure(AppFailure.Network)
        }
        val location = object : LocationRepository by unimplemented() {
            override fun hasPermission() = true
            override fun updates() = fixes
        }
        val session = ShareLocationSession(shifts, location, backgroundScope)
        val seen = mutableListOf<LocationShareState>()
        // Records every state the session publishes, starting with the initial Idle.
        backgroundScope.launch { session.state.collect { seen += it } }

        // Trace: Online gives Starting; fix 1 succeeds and gives Live; fixes 2 and 3 fail, giving
        // Reconnecting (seen once); fix 4 gives Live; fixes 5 and 6 fail, giving Reconnecting; fix
        // 7 is the third failure in a row and gives Failed; Offline returns to Idle.
        shift.value = WorkerShift(WorkerShiftStatus.Online)
        repeat(7) { fixes.emit(GeoPoint(1.0, 1.0)) }
        shift.value = WorkerShift(WorkerShiftStatus.Offline)
        assertEquals(
            listOf(
                LocationShareState.Idle,
                LocationShareState.Starting,
                LocationShareState.Live,
                LocationShareState.Reconnecting,
                LocationShareState.Live,
                LocationShareState.Reconnecting,
                LocationShareState.Failed,
                LocationShareState.Idle,
            ),
            seen,
        )
    }

    @Test
    fun presenceShowsOnlyWhileSignedInAndHidesOnlyWhatWasShown() = runTest(UnconfinedTestDispatcher()) {
        val presence = MutableStateFlow<LivePresence?>(null)
        val signedIn = MutableStateFlow(true)
        val calls = mutableListOf<String>()
        val surface = object : LivePresenceSurface {
            override suspend fun show(presence: LivePresence) { calls += "show ${presence.phase}" }
            override suspend fun hide() { calls += "hide" }
        }
        val auth = object : AuthRepository by unimplemented() {
            override fun observeSignedIn() = signedIn
        }
        val session = LivePresenceSession(presence, surface, auth, backgroundScope)
        // start is called twice; the single run of calls asserted below shows the second call adds
        // no second collector.
        session.start()
        session.start()
        presence.value = LivePresence(LivePresencePhase.Online)
        presence.value = LivePresence(LivePresencePhase.ToPickup, orderId = "1")
        // Trace: Online and ToPickup are shown; signing out hides; null while signed out calls
        // nothing; signing in again with null presence calls nothing, because only what was shown
        // is hidden; Online is shown.
        signedIn.value = false
        presence.value = null
        signedIn.value = true
        presence.value = LivePresence(LivePresencePhase.Online)
        assertEquals(listOf("show Online", "show ToPickup", "hide", "show Online"), calls)
    }

    @Test
    fun inboxKeepsOneEntryPerOrderEventAndCountsUnread() = runTest {
        val store = MutableStateFlow<List<WorkerInboxItem>>(emptyList())
        val inbox = object : WorkerInboxRepository by unimplemented() {
            override fun observe() = store
            override suspend fun record(item: WorkerInboxItem) {
                // The fake drops any item whose id is already stored, so the assertions below show
                // which records the use case gives the same id.
                if (store.value.none { it.id == item.id }) store.value = store.value + item
            }
        }
        val record = RecordWorkerInboxUseCase(inbox)
        record(WorkerInboxKind.NewOffer, "7", "p", "d", "1 ₽", OrderType.Taxi, 1)
        // Same kind and order with only the last argument changed yields no second entry, while
        // OrderCanceled for the same order does.
        record(WorkerInboxKind.NewOffer, "7", "p", "d", "1 ₽", OrderType.Taxi, 2)
        record(WorkerInboxKind.OrderCanceled, "7", "p", "d", "1 ₽", OrderType.Taxi, 3)
        assertEquals(listOf(WorkerInboxKind.NewOffer, WorkerInboxKind.OrderCanceled), store.value.map { it.kind })
        // Marks only the first item read, leaving one unread.
        store.value = store.value.mapIndexed { i, item -> item.copy(read = i == 0) }
        assertEquals(1, ObserveWorkerInboxUnreadCountUseCase(inbox)().first())
    }
}
