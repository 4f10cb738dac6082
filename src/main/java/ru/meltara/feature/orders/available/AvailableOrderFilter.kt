package ru.meltara.feature.orders.available

/**
 * Filter chips for the available orders list: All, Taxi, Delivery, Package.
 */
enum class AvailableOrderFilter { All, Taxi, Delivery, Package }
