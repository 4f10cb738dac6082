package ru.meltara.domain.model

/** Who did something to a job. */
enum class JobActor { Driver, Customer, Dispatcher, System }

/** One step of a job's history: the status it reached, when and by whom. */
data class JobTimelineEvent(
    val status: OrderStatus,
    val atEpochMs: Long,
    val actor: JobActor = JobActor.System,
)

/** The job as its customer placed it, with the cancellation data when it was canceled. */
data class ClientJob(
    val id: String,
    val status: OrderStatus,
    val canceledBy: JobActor? = null,
    val cancelReason: CancelReasonCode? = null,
    val cancelNote: String? = null,
)

data class JobCancelDetails(
    val canceledBy: JobActor?,
    val reason: CancelReasonCode?,
    val note: String?,
    val canceledAtEpochMs: Long?,
)

/**
 * Cancellation shown under the timeline, or null when the job is not canceled. Missing job data
 * is filled from the last Canceled event of the timeline.
 */
fun cancelDetails(job: ClientJob, timeline: List<JobTimelineEvent>): JobCancelDetails? {
    val event = timeline.lastOrNull { it.status == OrderStatus.Canceled }
    if (job.status != OrderStatus.Canceled && event == null) return null
    return JobCancelDetails(
        canceledBy = job.canceledBy ?: event?.actor,
        reason = job.cancelReason,
        note = job.cancelNote?.takeIf { it.isNotBlank() },
        canceledAtEpochMs = event?.atEpochMs,
    )
}
