/*
 * Bridges gRPC's callback ClientCall API to coroutines: unary suspends until the call closes and
 * returns its one reply, while serverStream turns each inbound message into a flow element. Both
 * start the call with a listener and optional bearer-token headers, then request one message, send
 * the single request and half-close, in that order. Cancelling the waiting coroutine or the flow's
 * collector cancels the call.
 */
package ru.meltara.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

val AUTHORIZATION: Metadata.Key<String> = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

/**
 * With a null token the metadata stays empty, so no authorization header is sent.
 */
private fun headers(accessToken: String?) = Metadata().apply {
    if (accessToken != null) put(AUTHORIZATION, "Bearer $accessToken")
}

/** One unary call; a failed call throws the status as [io.grpc.StatusException]. */
suspend fun <Q, R> Channel.unary(method: MethodDescriptor<Q, R>, request: Q, accessToken: String? = null): R =
    suspendCancellableCoroutine { cont ->
        val call = newCall(method, CallOptions.DEFAULT.withDeadlineAfter(20, TimeUnit.SECONDS))
        cont.invokeOnCancellation { call.cancel("cancelled", null) }
        call.start(
            object : ClientCall.Listener<R>() {
                // Starts as a failure so that an OK close with no message still resumes the
                // caller, with INTERNAL "no reply", instead of leaving it suspended.
                private var reply: Result<R> = Result.failure(Status.INTERNAL.withDescription("no reply").asException())

                override fun onMessage(message: R) {
                    reply = Result.success(message)
                }

                override fun onClose(status: Status, trailers: Metadata) {
                    if (status.isOk) {
                        reply.fold(cont::resume, cont::resumeWithException)
                    } else {
                        // A failed status wins over any reply already received and surfaces as
                        // StatusException with the trailers attached.
                        cont.resumeWithException(status.asException(trailers))
                    }
                }
            },
            headers(accessToken),
        )
        call.request(1)
        call.sendMessage(request)
        call.halfClose()
    }

/** A server-streaming call as a cold flow; collecting starts the call and cancelling ends it. */
fun <Q, R> Channel.serverStream(method: MethodDescriptor<Q, R>, request: Q, accessToken: String?): Flow<R> =
    callbackFlow {
        // No deadline here, unlike the 20-second one on unary calls, so the stream lasts as long
        // as it is collected.
        val call = newCall(method, CallOptions.DEFAULT)
        call.start(
            object : ClientCall.Listener<R>() {
                override fun onMessage(message: R) {
                    trySend(message)
                    // Flow control grants one message at a time: the next is requested only after
                    // this one is handed to the flow.
                    call.request(1)
                }

                override fun onClose(status: Status, trailers: Metadata) {
                    close(if (status.isOk) null else status.asException(trailers))
                }
            },
            headers(accessToken),
        )
        call.request(1)
        call.sendMessage(request)
        call.halfClose()
        awaitClose { call.cancel("closed", null) }
    }
