package ru.meltara.feature.orders

/** A pending shift confirmation: going online or going offline. */
enum class ShiftConfirm { GoOnline, GoOffline }
