@file:JvmName("DriverActionFlowKt")

package ru.meltara.feature.orders.active

import ru.meltara.domain.model.CancelReasonCode

/** Stable id for dialog/checkbox keys: the enum constant name. */
fun CancelReasonCode.toReasonId(): String = name

/** Inverse of [toReasonId] for decoding dialog choices: resolve id back to a code. */
fun reasonIdToCode(id: String): CancelReasonCode? = CancelReasonCode.entries.firstOrNull { it.name == id }
