package ru.meltara.feature.orders

/**
 * Куда направить водителя в системных настройках для восстановления доступа к геопозиции:
 * [LocationServices] — системная геолокация, [AppPermission] — разрешение приложения.
 */
enum class LocationSettingsTarget {
    LocationServices,
    AppPermission,
}
