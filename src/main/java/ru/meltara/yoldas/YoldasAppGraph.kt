package ru.meltara.yoldas

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import ru.meltara.domain.push.LivePresenceSurface
import ru.meltara.domain.repository.WorkerCacheRepository

/** Process-wide parts that the app's sign-in and sign-out callbacks drive. */
object YoldasAppGraph {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var lastPrefetched: String? = null

    /** True while the signed-in worker has not accepted the pay agreement. */
    var payAgreementPending: Boolean = false
        private set

    fun setWorkerPayAgreementPending(pending: Boolean) {
        payAgreementPending = pending
    }

    /** Warms the worker caches for a session; a session's [token] is prefetched once. */
    fun schedulePrefetch(token: String) {
        if (token == lastPrefetched) return
        lastPrefetched = token
        scope.launch { GlobalContext.get().get<WorkerCacheRepository>().refresh() }
    }

    /** The app's device-side work: the live shift surface with its location foreground service. */
    object sensorCore {
        /** Stops it when the session ends. */
        fun stopApp() {
            lastPrefetched = null
            scope.launch { GlobalContext.get().get<LivePresenceSurface>().hide() }
        }
    }
}
