/*
 * Builds the root of the Yoldaş worker app: a four-tab bottom bar around a shared navigation host,
 * with one entry mapping each route key to its screen. NavigationRoot creates one navigator and
 * two coordinators. From them it remembers input models, keyed on their inputs, so the entries
 * reuse those models across recompositions. Effects hooked to composition tell the push layer the
 * user is authenticated, show the battery-exemption prompt during a live shift, and turn a pending
 * push tap into a navigation call. Bar visibility and the selected tab are derived from navigator
 * state on each recomposition, and a tab tap calls navigator.navigate directly.
 */
package ru.meltara.yoldas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.savedstate.serialization.SavedStateConfiguration
import kotlinx.serialization.modules.SerializersModule
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import com.aspan.ui.UiRes
import com.aspan.ui.available_orders
import com.aspan.ui.earnings
import com.aspan.ui.more
import com.aspan.ui.more_notifications_empty_description
import com.aspan.ui.more_notifications_empty_title
import com.aspan.ui.my_orders
import com.aspan.ui.components.battery.SessionBatteryExemptionPrompt
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.navigation.AspanBottomNavigation
import com.aspan.ui.components.navigation.BottomNavItem
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.AppShell
import com.aspan.ui.theme.AspanTheme

import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.push.PendingPushNavigation
import ru.meltara.domain.push.PushAfterAuth
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUnreadCountUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.domain.usecase.ObserveWorkerLiveSessionUseCase
import ru.meltara.domain.usecase.ResolveWorkerPushDestination
import ru.meltara.domain.usecase.WorkerPushDestination
import ru.meltara.feature.account.AccountRoute
import ru.meltara.feature.account.accountSerializersModule
import ru.meltara.feature.account.DeleteAccountAssembler
import ru.meltara.feature.account.AccountCoordinator
import ru.meltara.feature.account.AccountInputModel
import ru.meltara.feature.driveronboarding.DriverOnboardingFlow
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel
import ru.meltara.feature.driveronboarding.account.WorkerAccountAssembler
import ru.meltara.feature.driveronboarding.documents.DocumentsScreenAssembler
import ru.meltara.feature.driveronboarding.profile.ProfileScreenAssembler
import ru.meltara.feature.driveronboarding.review.ReviewScreenAssembler
import ru.meltara.feature.driveronboarding.vehicle.VehicleScreenAssembler
import ru.meltara.feature.driveronboarding.verification.VerificationScreenAssembler
import ru.meltara.feature.inbox.InboxAssembler
import ru.meltara.feature.inbox.InboxCoordinator
import ru.meltara.feature.inbox.InboxInputModel
import ru.meltara.feature.nogaimap.GeoDataInputModel
import ru.meltara.feature.nogaimap.GeoDataScreenAssembler
import ru.meltara.feature.nogaimap.NogaiMapInputModel
import ru.meltara.feature.nogaimap.NogaiMapRoute
import ru.meltara.feature.nogaimap.NogaiMapScreenAssembler
import ru.meltara.feature.nogaimap.nogaiMapSerializersModule
import ru.meltara.feature.orders.OrdersRoute
import ru.meltara.feature.orders.hidesBottomBar
import ru.meltara.feature.orders.ordersSerializersModule
import ru.meltara.feature.orders.active.ActiveOrderAssembler
import ru.meltara.feature.orders.active.ActiveOrderInputModel
import ru.meltara.feature.orders.available.AvailableOrdersScreenAssembler
import ru.meltara.feature.orders.available.AvailableOrdersInputModel
import ru.meltara.feature.orders.completion.OrderCompletionAssembler
import ru.meltara.feature.orders.earnings.EarningsScreenAssembler
import ru.meltara.feature.orders.completion.OrderCompletionInputModel
import ru.meltara.feature.orders.details.OrderDetailsAssembler
import ru.meltara.feature.orders.details.OrderDetailsInputModel
import ru.meltara.feature.orders.myorders.HistoryOrderDetailsAssembler
import ru.meltara.feature.orders.myorders.MyOrdersInputModel
import ru.meltara.feature.orders.myorders.MyOrdersScreenAssembler
import ru.meltara.feature.orders.myorders.UpcomingOrderDetailsAssembler
import ru.meltara.navigation.rememberNavigator
import ru.meltara.yoldas.main.YoldasMainRoute
import ru.meltara.yoldas.main.hidesBottomBar
import ru.meltara.yoldas.main.yoldasMainSerializersModule
import ru.meltara.yoldas.more.MoreSupportScreen
import ru.meltara.yoldas.more.MoreInputModel
import ru.meltara.yoldas.more.MoreScreen
import ru.meltara.yoldas.more.MoreSettingsScreen
import ru.meltara.yoldas.more.NotificationSettingsScreen
import ru.meltara.yoldas.more.WorkerInboxFeed

/**
 * These ids tie the BottomNavItem list, the onTabSelected branches and tabId together and must
 * match in all three places; an id with no branch in onTabSelected makes a tap do nothing.
 */
private const val AvailableOrdersTabId = "available_orders"
private const val MyOrdersTabId = "my_orders"
private const val EarningsTabId = "earnings"
private const val MoreTabId = "more"

/**
 * The serializers of the orders, main, map and account modules are merged into one
 * SerializersModule, so back stacks holding route keys from any of those modules can be saved and
 * restored by the navigator.
 */
private val navConfig = SavedStateConfiguration {
    serializersModule = SerializersModule {
        include(ordersSerializersModule())
        include(yoldasMainSerializersModule())
        include(nogaiMapSerializersModule())
        include(accountSerializersModule())
    }
}

/** Top-level tabs in bottom bar order. */
private val topLevelRoutes: List<NavKey> =
    listOf(OrdersRoute.Available, OrdersRoute.MyOrders, YoldasMainRoute.Earnings, YoldasMainRoute.More)

/**
 * Yoldaş root: a four-tab bottom bar wrapping the shared `:navigation:` host.
 *
 * The bar is hidden for routes that ask for it and for the map and account
 * screens; all other routes keep the normal bar.
 */
@Composable
fun NavigationRoot(appCoordinator: YoldasAppCoordinator, modifier: Modifier = Modifier) {
    // The navigator keeps one back stack per top-level route, since state.backStacks is looked up
    // by state.topLevelRoute further down; OrdersRoute.Available is both the start route and the
    // first tab.
    val navigator = rememberNavigator(
        startRoute = OrdersRoute.Available,
        topLevelRoutes = topLevelRoutes,
        config = navConfig,
    )
    // Coordinators are remembered keyed on their constructor arguments, so they survive
    // recomposition. A new navigator produces new instances, which in turn rebuilds every input
    // model keyed on them below.
    val ordersCoordinator = remember(appCoordinator, navigator) {
        YoldasOrdersCoordinator(appCoordinator, navigator)
    }
    val moreCoordinator = remember(navigator) { YoldasMoreCoordinator(navigator) }
    // Tell the push layer once that the user is signed in.
    val pushAfterAuth = koinInject<PushAfterAuth>()
    // LaunchedEffect(Unit) runs once when NavigationRoot enters composition and is not rerun on
    // recomposition.
    LaunchedEffect(Unit) { pushAfterAuth.onAuthenticated() }
    // Battery-exemption prompt is offered while a live shift is active.
    val observeShift = koinInject<ObserveWorkerLiveSessionUseCase>()
    // The flow is created inside remember so collectAsState keeps collecting one stable flow
    // instead of restarting on each recomposition. The initial null means the prompt stays
    // inactive until the first emission arrives.
    val liveShift by remember(observeShift) { observeShift() }.collectAsState(initial = null)
    SessionBatteryExemptionPrompt(sessionActive = liveShift != null)

    // Push tap-to-destination: a pending push target is resolved and opened;
    // on failure it is still acknowledged and the failure is shown.
    val pending by PendingPushNavigation.pending.collectAsState()
    val resolvePush = koinInject<ResolveWorkerPushDestination>()
    val pushFeedback = LocalFeedbackController.current
    // Keyed on the pending id, so the effect restarts only when that id changes. Reporting the
    // same id again does not trigger a second resolve. When pending is null the effect returns
    // without doing anything.
    LaunchedEffect(pending?.id) {
        val p = pending ?: return@LaunchedEffect
        // Both branches ack the id before doing anything else, so a push is consumed whether it
        // resolved or failed. All destinations, order screens included, are opened through
        // moreCoordinator.
        resolvePush.resolve(p.jobId, p.type)
            .onSuccess { destination ->
                PendingPushNavigation.ack(p.id)
                // The when covers the four destination cases with no else; AvailableList is
                // matched without `is`, as a single value compared by equality, while the other
                // three carry a jobId.
                when (destination) {
                    is WorkerPushDestination.OfferDetails -> moreCoordinator.openOrderDetails(destination.jobId)
                    is WorkerPushDestination.ActiveOrder -> moreCoordinator.openActiveOrder(destination.jobId)
                    is WorkerPushDestination.History -> moreCoordinator.openHistoryOrder(destination.jobId)
                    WorkerPushDestination.AvailableList -> moreCoordinator.openAvailableOrders()
                }
            }
            .onFailure { failure ->
                PendingPushNavigation.ack(p.id)
                // The failure is converted to an app failure and only its code is passed to the
                // feedback controller read from LocalFeedbackController during composition.
                pushFeedback.present(failure.asAppFailure().code)
            }
    }

    val observeUnread = koinInject<ObserveWorkerInboxUnreadCountUseCase>()
    // One observed unread count feeds the notification bell on both order lists.
    val unreadCount by remember(observeUnread) { observeUnread() }.collectAsState(initial = 0)
    // A bound method reference remembered per coordinator keeps the same lambda object, so it does
    // not by itself force the input models below to rebuild.
    val openNotifications: () -> Unit = remember(moreCoordinator) { moreCoordinator::openNotifications }
    // Both list models are also keyed on unreadCount, so each change in the count builds new
    // models. For example, a change from 0 to 3 rebuilds MyOrdersInputModel and
    // AvailableOrdersInputModel with unreadNotifications = 3.
    val myOrdersInput = remember(ordersCoordinator, unreadCount) {
        MyOrdersInputModel(
            coordinator = ordersCoordinator,
            unreadNotifications = unreadCount,
            onOpenNotifications = openNotifications,
        )
    }
    val availableOrdersInput = remember(ordersCoordinator, unreadCount) {
        AvailableOrdersInputModel(
            coordinator = ordersCoordinator,
            unreadNotifications = unreadCount,
            onOpenNotifications = openNotifications,
        )
    }
    // This is a remembered factory rather than a model, because details and active screens depend
    // on the order id in their route key. Each call builds a fresh model for the given id.
    val orderDetailsInputFor: (String) -> OrderDetailsInputModel =
        remember(ordersCoordinator) {
            { orderId ->
                OrderDetailsInputModel(
                    orderId = orderId,
                    coordinator = ordersCoordinator,
                )
            }
        }
    val activeOrderInputFor: (String) -> ActiveOrderInputModel =
        remember(ordersCoordinator) {
            { orderId ->
                ActiveOrderInputModel(
                    orderId = orderId,
                    coordinator = ordersCoordinator,
                )
            }
        }
    // These three models depend only on the More coordinator, so each is built once per
    // coordinator.
    val moreInput = remember(moreCoordinator) { MoreInputModel(coordinator = moreCoordinator) }
    val nogaiMapInput = remember(moreCoordinator) { NogaiMapInputModel(coordinator = moreCoordinator) }
    val geoDataInput = remember(moreCoordinator) { GeoDataInputModel(coordinator = moreCoordinator) }
    // Worker account sub-graph (onboarding screens + delete-account confirm).
    val accountInput = remember(moreCoordinator) {
        // A single DriverOnboardingInputModel, using the Account flow with the back button shown,
        // is shared by the ProfileEdit, Vehicle, Documents, Review and Verification entries.
        DriverOnboardingInputModel(
            coordinator = moreCoordinator,
            showBack = true,
            flow = DriverOnboardingFlow.Account,
        )
    }
    // moreCoordinator also serves as the AccountCoordinator, so navigation from the delete-confirm
    // screen goes through the same coordinator as the rest of the More tab.
    val accountCoordinator: AccountCoordinator = moreCoordinator
    val deleteAccountInput = remember(accountCoordinator) {
        AccountInputModel(coordinator = accountCoordinator)
    }

    // The visible route is the last key of the current tab's back stack. It is null when that
    // stack is missing or empty, and then the else branch keeps the bar visible. For example, on
    // My Orders with HistoryDetails pushed, currentRoute is HistoryDetails and OrdersRoute's
    // hidesBottomBar decides.
    val currentRoute = navigator.state.backStacks[navigator.state.topLevelRoute]?.lastOrNull()
    val showBottomBar = when (currentRoute) {
        is OrdersRoute -> !currentRoute.hidesBottomBar()
        is YoldasMainRoute -> !currentRoute.hidesBottomBar()
        is NogaiMapRoute -> false // full-screen map
        // Account screens use back navigation instead of the tab bar.
        is AccountRoute -> false
        else -> true
    }

    // Visibility is passed to AppShell separately from the bar content. The bar always lists its
    // four items in the same order as topLevelRoutes.
    AppShell(
        modifier = modifier.fillMaxSize().background(AspanTheme.colors.background),
        showBottomBar = showBottomBar,
        bottomBar = {
            AspanBottomNavigation(
                items = listOf(
                    BottomNavItem(AvailableOrdersTabId, stringResource(UiRes.string.available_orders), AspanIcons.orders),
                    BottomNavItem(MyOrdersTabId, stringResource(UiRes.string.my_orders), AspanIcons.myOrders),
                    BottomNavItem(EarningsTabId, stringResource(UiRes.string.earnings), AspanIcons.wallet),
                    BottomNavItem(MoreTabId, stringResource(UiRes.string.more), AspanIcons.more),
                ),
                selectedId = tabId(navigator.state.topLevelRoute),
                onTabSelected = { id ->
                    when (id) {
                        // Each tab id navigates to its own top-level route key; an id with no
                        // matching branch is ignored.
                        MyOrdersTabId -> navigator.navigate(OrdersRoute.MyOrders)
                        EarningsTabId -> navigator.navigate(YoldasMainRoute.Earnings)
                        MoreTabId -> navigator.navigate(YoldasMainRoute.More)
                        AvailableOrdersTabId -> navigator.navigate(OrdersRoute.Available)
                    }
                },
            )
        },
    ) {
        // The shared host is called by its fully qualified name because this function is also
        // named NavigationRoot.
        ru.meltara.navigation.NavigationRoot(
            navigator = navigator,
            entryProvider = entryProvider {
                // Orders flow
                entry<OrdersRoute.MyOrders> {
                    // isTabSelected and listStackDepth are read from navigator state on
                    // composition; the depth falls back to 1 when My Orders has no back stack yet.
                    MyOrdersScreenAssembler(
                        inputModel = myOrdersInput,
                        isTabSelected = navigator.state.topLevelRoute == OrdersRoute.MyOrders,
                        listStackDepth = navigator.state.backStacks[OrdersRoute.MyOrders]?.size ?: 1,
                    )
                }
                entry<OrdersRoute.Available> {
                    AvailableOrdersScreenAssembler(inputModel = availableOrdersInput)
                }
                // The factory is called during composition without remember, so the entry gets a
                // new OrderDetailsInputModel on each recomposition, built with key.orderId; the
                // Active entry behaves the same way.
                entry<OrdersRoute.Details> { key -> OrderDetailsAssembler(inputModel = orderDetailsInputFor(key.orderId)) }
                entry<OrdersRoute.Active> { key -> ActiveOrderAssembler(inputModel = activeOrderInputFor(key.orderId)) }
                // The completion model is built inline from the route key's price together with
                // the orders coordinator and is not remembered.
                entry<OrdersRoute.Completion> { key ->
                    OrderCompletionAssembler(
                        inputModel = OrderCompletionInputModel(
                            price = key.price,
                            coordinator = ordersCoordinator,
                        ),
                    )
                }
                // History and upcoming detail assemblers receive the order id and the coordinator
                // directly instead of an input model.
                entry<OrdersRoute.HistoryDetails> { key ->
                    HistoryOrderDetailsAssembler(orderId = key.orderId, coordinator = ordersCoordinator)
                }
                entry<OrdersRoute.UpcomingDetails> { key ->
                    UpcomingOrderDetailsAssembler(orderId = key.orderId, coordinator = ordersCoordinator)
                }

                // Earnings and More tabs
                entry<YoldasMainRoute.Earnings> { EarningsScreenAssembler() }
                // The More screen gets the remembered moreInput, so its model stays the same
                // across recompositions of this entry.
                entry<YoldasMainRoute.More> { MoreScreen(inputModel = moreInput) }

                // Account sub-screens: profile overview and the editable
                // onboarding steps.
                entry<YoldasMainRoute.Profile> {
                    // The profile overview takes the coordinator directly, whereas the editable
                    // steps below all receive the same accountInput instance.
                    WorkerAccountAssembler(coordinator = moreCoordinator)
                }
                entry<YoldasMainRoute.ProfileEdit> {
                    ProfileScreenAssembler(inputModel = accountInput)
                }
                entry<YoldasMainRoute.Vehicle> {
                    VehicleScreenAssembler(inputModel = accountInput)
                }
                entry<YoldasMainRoute.Documents> {
                    DocumentsScreenAssembler(inputModel = accountInput)
                }
                entry<YoldasMainRoute.Review> {
                    ReviewScreenAssembler(inputModel = accountInput)
                }
                entry<YoldasMainRoute.Verification> {
                    VerificationScreenAssembler(inputModel = accountInput)
                }
                // Notifications inbox backed by the worker inbox feed.
                entry<YoldasMainRoute.Notifications> {
                    // The use cases are injected inside the entry, so they are resolved only when
                    // Notifications is composed. The feed is remembered per pair of use cases.
                    val observeInbox = koinInject<ObserveWorkerInboxUseCase>()
                    val markInboxRead = koinInject<MarkWorkerInboxReadUseCase>()
                    val feed = remember(observeInbox, markInboxRead) {
                        WorkerInboxFeed(observeInbox = observeInbox, markReadUseCase = markInboxRead)
                    }
                    // InboxInputModel and its NavigationRootInboxCoordinator wrapper are created
                    // again on every recomposition of this entry; only the feed is kept across
                    // them.
                    InboxAssembler(
                        inputModel = InboxInputModel(
                            // Inbox navigation goes through the More coordinator.
                            coordinator = NavigationRootInboxCoordinator(moreCoordinator),
                            feed = feed,
                            emptyTitle = UiRes.string.more_notifications_empty_title,
                            emptyDescription = UiRes.string.more_notifications_empty_description,
                        )
                    )
                }
                entry<YoldasMainRoute.NotificationSettings> {
                    // Each of these entries remembers bound references to moreCoordinator, so the
                    // callbacks passed to the screens keep their identity across recompositions.
                    val back: () -> Unit = remember(moreCoordinator) { moreCoordinator::onBack }
                    NotificationSettingsScreen(onBack = back)
                }
                entry<YoldasMainRoute.Support> {
                    val back: () -> Unit = remember(moreCoordinator) { moreCoordinator::onBack }
                    MoreSupportScreen(onBack = back)
                }
                entry<YoldasMainRoute.Settings> {
                    val back: () -> Unit = remember(moreCoordinator) { moreCoordinator::onBack }
                    val geoData: () -> Unit = remember(moreCoordinator) { moreCoordinator::openGeoData }
                    val notificationSettings: () -> Unit =
                        remember(moreCoordinator) { moreCoordinator::openNotificationSettings }
                    // Delete account leaves the YoldasMainRoute keys and opens
                    // AccountRoute.DeleteConfirm, which hides the bottom bar.
                    val deleteAccount: () -> Unit = remember(moreCoordinator) { moreCoordinator::openDeleteAccount }
                    MoreSettingsScreen(
                        onBack = back,
                        onOpenGeoData = geoData,
                        onOpenNotificationSettings = notificationSettings,
                        onOpenDeleteAccount = deleteAccount,
                    )
                }
                // DeleteConfirm is an AccountRoute, so the bottom bar is hidden while it is on
                // top.
                entry<AccountRoute.DeleteConfirm> {
                    DeleteAccountAssembler(inputModel = deleteAccountInput)
                }
                entry<YoldasMainRoute.NogaiMap> {
                    // YoldasMainRoute.NogaiMap is a main route, so its bar visibility comes from
                    // hidesBottomBar, unlike the NogaiMapRoute keys, which always hide it.
                    NogaiMapScreenAssembler(inputModel = nogaiMapInput)
                }
                // GeoData is a NogaiMapRoute, so the bar is always hidden on this screen.
                entry<NogaiMapRoute.GeoData> {
                    GeoDataScreenAssembler(inputModel = geoDataInput)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Maps the current top-level route to the tab shown as selected. For example,
 * YoldasMainRoute.Earnings gives "earnings", while any key outside the four tabs falls back to the
 * Available tab.
 */
private fun tabId(key: NavKey): String =
    when (key) {
        is OrdersRoute.Available -> AvailableOrdersTabId
        is OrdersRoute.MyOrders -> MyOrdersTabId
        is YoldasMainRoute.Earnings -> EarningsTabId
        is YoldasMainRoute.More -> MoreTabId
        else -> AvailableOrdersTabId
    }
