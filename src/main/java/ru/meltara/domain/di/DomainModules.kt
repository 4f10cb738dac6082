/*
 * Registers the domain layer's use cases with Koin in five modules grouped by area, to be loaded
 * alongside the modules that bind their repositories and gateways. Each factory builds a new use
 * case on every injection, so a use case holds no state between screens. Each get() resolves one
 * constructor argument by its type at the moment of injection. A binding missing from the loaded
 * modules therefore fails at runtime when that use case is first requested, not when the modules
 * load. ShareLocationSession is the only single.
 */
package ru.meltara.domain.di

import org.koin.core.module.Module
import org.koin.dsl.module
import ru.meltara.domain.push.PushAfterAuth
import ru.meltara.domain.usecase.AcceptOrderUseCase
import ru.meltara.domain.usecase.BuildRouteUseCase
import ru.meltara.domain.usecase.CancelActiveOrderUseCase
import ru.meltara.domain.usecase.CancelScheduledOrderUseCase
import ru.meltara.domain.usecase.CompleteOrderUseCase
import ru.meltara.domain.usecase.DeleteAccountUseCase
import ru.meltara.domain.usecase.GetAccountProfileUseCase
import ru.meltara.domain.usecase.GetAvailableOrdersUseCase
import ru.meltara.domain.usecase.GetClientJobUseCase
import ru.meltara.domain.usecase.GetCurrentOrdersUseCase
import ru.meltara.domain.usecase.GetDocumentsUseCase
import ru.meltara.domain.usecase.GetDriverEarningsUseCase
import ru.meltara.domain.usecase.GetDriverOrdersUseCase
import ru.meltara.domain.usecase.GetDriverProfileUseCase
import ru.meltara.domain.usecase.GetDriverRequirementsUseCase
import ru.meltara.domain.usecase.GetHistoryOrderUseCase
import ru.meltara.domain.usecase.GetJobTimelineUseCase
import ru.meltara.domain.usecase.GetLocationAccessStateUseCase
import ru.meltara.domain.usecase.GetNotificationPreferencesUseCase
import ru.meltara.domain.usecase.GetOrderUseCase
import ru.meltara.domain.usecase.GetRegistrationReviewUseCase
import ru.meltara.domain.usecase.GetUpcomingOrdersUseCase
import ru.meltara.domain.usecase.GetVehicleUseCase
import ru.meltara.domain.usecase.GetVerificationUseCase
import ru.meltara.domain.usecase.GetWorkerMediaUseCase
import ru.meltara.domain.usecase.GetWorkerShiftUseCase
import ru.meltara.domain.usecase.GoOfflineUseCase
import ru.meltara.domain.usecase.GoOnlineUseCase
import ru.meltara.domain.usecase.HasLocationPermissionUseCase
import ru.meltara.domain.usecase.LogoutUseCase
import ru.meltara.domain.usecase.MarkArrivedAtDestinationUseCase
import ru.meltara.domain.usecase.MarkArrivedAtPickupUseCase
import ru.meltara.domain.usecase.MarkOnboardingSeenUseCase
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveAppearanceModeUseCase
import ru.meltara.domain.usecase.ObserveAvailableOrdersUseCase
import ru.meltara.domain.usecase.ObserveConnectivityUseCase
import ru.meltara.domain.usecase.ObserveCurrentOrdersUseCase
import ru.meltara.domain.usecase.ObserveSessionLostUseCase
import ru.meltara.domain.usecase.ObserveUpcomingOrdersUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUnreadCountUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.domain.usecase.ObserveWorkerLiveSessionUseCase
import ru.meltara.domain.usecase.ObserveWorkerShiftUseCase
import ru.meltara.domain.usecase.RecordWorkerInboxUseCase
import ru.meltara.domain.usecase.RefreshWorkerCacheOnReconnectUseCase
import ru.meltara.domain.usecase.RejectAssignmentUseCase
import ru.meltara.domain.usecase.RejectOfferUseCase
import ru.meltara.domain.usecase.ReportNoShowUseCase
import ru.meltara.domain.usecase.RequestLocationPermissionUseCase
import ru.meltara.domain.usecase.RequestLoginCodeUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase
import ru.meltara.domain.usecase.ResolveWorkerPushDestination
import ru.meltara.domain.usecase.SaveDriverProfileUseCase
import ru.meltara.domain.usecase.SaveVehicleUseCase
import ru.meltara.domain.usecase.SetPickupEtaUseCase
import ru.meltara.domain.usecase.ShareLocationSession
import ru.meltara.domain.usecase.SignInUseCase
import ru.meltara.domain.usecase.StartEnRouteUseCase
import ru.meltara.domain.usecase.StartTripUseCase
import ru.meltara.domain.usecase.SubmitVerificationUseCase
import ru.meltara.domain.usecase.UpdateNotificationPreferencesUseCase
import ru.meltara.domain.usecase.UploadWorkerMediaUseCase

// Use cases only; the repositories and gateways they take come from the data modules.

/** App-wide: appearance and connectivity. */
val kernelDomainModule: Module = module {
    // Definitions are resolved lazily, so the order of declarations within a module or across
    // modules does not matter.
    factory { ObserveAppearanceModeUseCase(get()) }
    factory { ObserveConnectivityUseCase(get()) }
    // Each get() is inferred from the matching constructor parameter type; two parameters of the
    // same type would both receive the same unqualified binding.
    factory { RefreshWorkerCacheOnReconnectUseCase(get(), get()) }
}

/** Session, sign-in, startup, account and push registration. */
val identityDomainModule: Module = module {
    // A new instance per injection means two screens observing the session each get their own use
    // case object.
    factory { ObserveSessionLostUseCase(get()) }
    factory { LogoutUseCase(get()) }
    factory { DeleteAccountUseCase(get()) }
    factory { GetAccountProfileUseCase(get()) }
    factory { MarkOnboardingSeenUseCase(get()) }
    factory { RequestLoginCodeUseCase(get()) }
    // The number of get() calls must match the constructor's parameters without defaults, or this
    // line stops compiling when a parameter is added.
    factory { SignInUseCase(get(), get()) }
    // Takes three dependencies; every one must be bound in some loaded module, or resolving the
    // startup destination throws at its first injection.
    factory { ResolveStartupDestinationUseCase(get(), get(), get()) }
    // PushAfterAuth comes from the push package but is bound here with the identity use cases, so
    // this module must be loaded wherever it is injected.
    factory { PushAfterAuth(get()) }
}

/** Offers, assigned orders, history, routes, earnings and push targets. */
val jobDomainModule: Module = module {
    factory { GetAvailableOrdersUseCase(get()) }
    factory { ObserveAvailableOrdersUseCase(get()) }
    factory { GetOrderUseCase(get()) }
    factory { AcceptOrderUseCase(get()) }
    factory { RejectOfferUseCase(get()) }
    factory { GetCurrentOrdersUseCase(get()) }
    factory { ObserveCurrentOrdersUseCase(get()) }
    factory { GetUpcomingOrdersUseCase(get()) }
    factory { ObserveUpcomingOrdersUseCase(get()) }
    factory { CancelScheduledOrderUseCase(get()) }
    factory { GetDriverOrdersUseCase(get()) }
    factory { GetHistoryOrderUseCase(get()) }
    // The driver-side status steps from here to CompleteOrderUseCase each take a single dependency
    // and are built anew per injection.
    factory { StartEnRouteUseCase(get()) }
    factory { SetPickupEtaUseCase(get()) }
    factory { MarkArrivedAtPickupUseCase(get()) }
    factory { StartTripUseCase(get()) }
    factory { MarkArrivedAtDestinationUseCase(get()) }
    factory { CompleteOrderUseCase(get()) }
    factory { RejectAssignmentUseCase(get()) }
    factory { CancelActiveOrderUseCase(get()) }
    factory { ReportNoShowUseCase(get()) }
    factory { GetJobTimelineUseCase(get()) }
    factory { GetClientJobUseCase(get()) }
    factory { BuildRouteUseCase(get()) }
    factory { GetDriverEarningsUseCase(get()) }
    // Bound in the job module rather than with the inbox use cases, so push routing depends on
    // this module being loaded.
    factory { ResolveWorkerPushDestination(get()) }
}

/** Registration, profile, media, inbox, notification settings and the shift. */
val workerDomainModule: Module = module {
    factory { GetDriverProfileUseCase(get()) }
    factory { SaveDriverProfileUseCase(get()) }
    factory { GetVehicleUseCase(get()) }
    factory { SaveVehicleUseCase(get()) }
    factory { GetVerificationUseCase(get()) }
    factory { GetDriverRequirementsUseCase(get()) }
    factory { GetDocumentsUseCase(get()) }
    factory { GetRegistrationReviewUseCase(get()) }
    factory { SubmitVerificationUseCase(get()) }
    factory { UploadWorkerMediaUseCase(get()) }
    factory { GetWorkerMediaUseCase(get()) }
    factory { GetNotificationPreferencesUseCase(get()) }
    factory { UpdateNotificationPreferencesUseCase(get()) }
    factory { ObserveWorkerInboxUseCase(get()) }
    factory { ObserveWorkerInboxUnreadCountUseCase(get()) }
    factory { MarkWorkerInboxReadUseCase(get()) }
    factory { RecordWorkerInboxUseCase(get()) }
    // GoOfflineUseCase is bound here while GoOnlineUseCase is in locationDomainModule, so a screen
    // that uses both needs both modules loaded.
    factory { ObserveWorkerShiftUseCase(get()) }
    factory { GetWorkerShiftUseCase(get()) }
    factory { GoOfflineUseCase(get()) }
    // Takes two dependencies; if one of them is ShareLocationSession, it receives the single
    // instance from locationDomainModule.
    factory { ObserveWorkerLiveSessionUseCase(get(), get()) }
}

/** Location permission and access, going online, and the shared location session. */
val locationDomainModule: Module = module {
    // The permission and access use cases are factories, so they do not cache the access state and
    // report it anew on each injection.
    factory { HasLocationPermissionUseCase(get()) }
    factory { GetLocationAccessStateUseCase(get()) }
    factory { RequestLocationPermissionUseCase(get()) }
    // Takes two dependencies; any of them bound as single, such as ShareLocationSession, is shared
    // with every other holder rather than rebuilt.
    factory { GoOnlineUseCase(get(), get()) }
    // One session for the whole app, so every screen sees the same sharing state.
    single { ShareLocationSession(get(), get()) }
}
