package ru.meltara.feature.orders

import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.RegistrationStep

/**
 * Навигационные колбэки `:feature:orders`, которые обрабатывает сторона, владеющая корневым
 * бэкстеком.
 */
interface OrdersCoordinator {

    /** Водитель решил продолжить работу. */
    fun onContinueWorking()

    /**
     * Заказ [orderId] принят; [assignment] — как он назначен водителю
     * (по умолчанию [OrderAssignment.Current]).
     */
    fun onOrderAccepted(orderId: String, assignment: OrderAssignment = OrderAssignment.Current)

    /** Открыть детали заказа [orderId] из истории ([OrdersRoute.HistoryDetails]). */
    fun onHistoryOrderDetails(orderId: String)

    /** Открыть детали предстоящего заказа [orderId] ([OrdersRoute.UpcomingDetails]). */
    fun onUpcomingOrderDetails(orderId: String)

    /** Вернуться на предыдущий экран. */
    fun onBack()

    /** Открыть детали заказа [orderId]. */
    fun onOrderDetails(orderId: String)

    /** Активный заказ [orderId] завершён с итоговой ценой [price]. */
    fun onActiveOrderCompleted(orderId: String, price: String)

    /** Для продолжения требуется шаг регистрации [step]. */
    fun onRegistrationRequired(step: RegistrationStep)
}
