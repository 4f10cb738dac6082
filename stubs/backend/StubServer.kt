/*
 * Stands in for the Yoldas app's backend: serves ru.meltara.grpc.BackendApi over gRPC (OkHttp
 * transport, plaintext) from the in-memory StubBackend. Not part of the app.
 *
 * Start on this machine: see README.md, "Stand-in backend". Address: the `yoldas.backend` setting (host:port),
 * as the app reads it (GrpcClientConfig.resolve); tests pass port 0.
 */
package ru.meltara.stub.backend

import io.grpc.Context
import io.grpc.Contexts
import io.grpc.InsecureServerCredentials
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.ServerCalls
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import ru.meltara.grpc.AUTHORIZATION
import ru.meltara.grpc.BackendApi
import ru.meltara.grpc.Change
import ru.meltara.grpc.GrpcClientConfig
import ru.meltara.grpc.Id
import ru.meltara.grpc.Reasons
import ru.meltara.grpc.WireJson

private val TOKEN: Context.Key<String?> = Context.key("access-token")

class StubServer(val backend: StubBackend = StubBackend(), host: String = "localhost", port: Int = 0) {
    val watchers = CopyOnWriteArrayList<ServerCallStreamObserver<Change>>()
    private val server = OkHttpServerBuilder.forPort(InetSocketAddress(host, port), InsecureServerCredentials.create())
        .addService(ServerInterceptors.intercept(service(), TokenInterceptor))
        .build()

    val port: Int get() = server.port

    fun start() = apply { server.start() }

    fun stop() {
        server.shutdownNow()
    }

    fun awaitTermination() = server.awaitTermination()

    /** Runs back-office work on the backend and tells the watchers what changed. */
    fun <T> operator(block: StubBackend.() -> T): T = synchronized(backend) { backend.block().also { flush() } }

    /** One operator command line, as typed on the server's standard input. */
    fun command(line: String): Any? = operator {
        val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (cmd) {
            "offer" -> postOffer(WireJson.decodeFromString(OfferSeed.serializer(), arg)).id
            "documents" -> receiveDocuments(arg)
            "approve" -> approve(arg)
            "reject" -> arg.split(' ').let { reject(it[0], it.drop(1)) }
            "cancel" -> cancelOrder(arg)
            "suspend" -> blocked.put(StubBackend.normalize(arg), Reasons.ACCOUNT_SUSPENDED)
            "ban" -> blocked.put(arg, Reasons.DEVICE_BANNED)
            "outbox" -> outbox.joinToString("\n")
            else -> "commands: offer <json> | documents <phone> | approve <phone> | reject <phone> <reason>... | cancel <orderId> | " +
                "suspend <phone> | ban <deviceId> | outbox"
        }
    }

    private fun flush() {
        if (backend.pending.isEmpty()) return
        val change = Change(backend.pending.toList())
        backend.pending.clear()
        watchers.forEach { runCatching { it.onNext(change) } }
    }

    private fun service(): ServerServiceDefinition {
        val b = backend
        val api = BackendApi
        return ServerServiceDefinition.builder(api.SERVICE).apply {
            open(api.requestCode, b::requestCode)
            open(api.signIn, b::signIn)
            open(api.refresh, b::refresh)
            open(api.logout, b::logout)
            authed(api.deleteAccount) { w, _ -> b.deleteAccount(w) }
            authed(api.getWorker) { w, _ -> b.workerDto(w) }
            authed(api.saveProfile, b::saveProfile)
            authed(api.saveVehicle, b::saveVehicle)
            authed(api.getRequirements) { _, r -> b.requirements(r.id) }
            authed(api.uploadMedia) { w, r -> Id(b.uploadMedia(w, r)) }
            authed(api.getMedia) { w, r -> b.media(w, r.id) }
            authed(api.submitReview) { w, _ -> b.submitReview(w) }
            authed(api.getPrefs) { w, _ -> w.prefs }
            authed(api.updatePrefs, b::updatePrefs)
            authed(api.listInbox) { w, _ -> w.inbox.sortedByDescending { it.createdAtEpochMs } }
            authed(api.recordInbox, b::recordInbox)
            authed(api.markInboxRead) { w, r -> b.markRead(w, r.ids) }
            authed(api.registerPush, b::registerPush)
            authed(api.getShift) { w, _ -> b.shift(w) }
            authed(api.goOnline, b::goOnline)
            authed(api.goOffline) { w, _ -> b.goOffline(w) }
            authed(api.updateLocation, b::updateLocation)
            authed(api.listOffers) { w, _ -> b.offers(w) }
            authed(api.getOrder) { w, r -> b.order(w, r.id) }
            authed(api.acceptOffer, b::accept)
            authed(api.rejectOffer) { w, r -> b.rejectOffer(w, r.id) }
            authed(api.listCurrent) { w, _ -> b.current(w) }
            authed(api.listUpcoming) { w, _ -> b.upcoming(w) }
            authed(api.listHistory) { w, r -> b.history(w, r.id) }
            authed(api.act, b::act)
            authed(api.timeline) { w, r -> b.timeline(w, r.id) }
            authed(api.route) { _, r -> b.route(r.from, r.to) }
            addMethod(
                api.watch,
                ServerCalls.asyncServerStreamingCall { _, observer ->
                    val o = observer as ServerCallStreamObserver<Change>
                    runCatching { synchronized(b) { b.worker(TOKEN.get()) } }
                        .onFailure { o.onError(it) }
                        .onSuccess {
                            o.setOnCancelHandler { watchers.remove(o) }
                            watchers += o
                        }
                },
            )
        }.build()
    }

    private fun <Q, R> ServerServiceDefinition.Builder.open(method: MethodDescriptor<Q, R>, body: (Q) -> R) {
        addMethod(
            method,
            ServerCalls.asyncUnaryCall { request, observer ->
                runCatching { operator { body(request) } }.fold(
                    { observer.onNext(it); observer.onCompleted() },
                    {
                        if (it !is StatusException) StubBackend.log("${method.bareMethodName} failed: $it")
                        observer.onError(it as? StatusException ?: Status.INTERNAL.withDescription(it.message).asException())
                    },
                )
            },
        )
    }

    private fun <Q, R> ServerServiceDefinition.Builder.authed(
        method: MethodDescriptor<Q, R>,
        body: (StubBackend.Worker, Q) -> R,
    ) = open(method) { body(backend.worker(TOKEN.get()), it) }

    private object TokenInterceptor : ServerInterceptor {
        override fun <Q, R> interceptCall(
            call: ServerCall<Q, R>,
            headers: Metadata,
            next: ServerCallHandler<Q, R>,
        ): ServerCall.Listener<Q> {
            val token = headers[AUTHORIZATION]?.removePrefix("Bearer ")
            return Contexts.interceptCall(Context.current().withValue(TOKEN, token), call, headers, next)
        }
    }
}

/** Starts the stand-in on the `yoldas.backend` address, loads the seed offers and reads operator commands. */
fun main() {
    val config = GrpcClientConfig.resolve()
    val server = StubServer(StubBackend(), config.host, config.port).start()
    val seed = File(System.getProperty("yoldas.backend.seed") ?: "stubs/backend/offers.json")
    if (seed.isFile) server.operator { seed(seed.readText()) }
    StubBackend.log("listening on ${config.host}:${server.port}; type 'help' for operator commands")
    generateSequence(::readLine).forEach { line ->
        if (line.isNotBlank()) StubBackend.log(runCatching { server.command(line) }.fold({ "$it" }, { "error: ${it.message}" }))
    }
    server.awaitTermination()
}
