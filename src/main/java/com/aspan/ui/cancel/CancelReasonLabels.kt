/*
 * Maps a cancel reason code, passed as its name string, to the localized label resource shown for
 * it.
 */
package com.aspan.ui.cancel

import com.aspan.ui.UiRes
import com.aspan.ui.active_order_no_show_customer
import com.aspan.ui.active_order_no_show_recipient
import com.aspan.ui.active_order_no_show_sender
import com.aspan.ui.cancel_reason_customer_request
import com.aspan.ui.cancel_reason_customer_unreachable
import com.aspan.ui.cancel_reason_other
import com.aspan.ui.cancel_reason_personal
import com.aspan.ui.cancel_reason_too_far
import com.aspan.ui.cancel_reason_unsafe
import com.aspan.ui.cancel_reason_vehicle_issue
import com.aspan.ui.cancel_reason_wrong_address
import org.jetbrains.compose.resources.StringResource

/** Labels of the cancel reasons, by the reason code's name; an unknown name reads as "other". */
object CancelReasonLabels {
    /**
     * Matching is exact and case-sensitive, so "tooFar" or "TooFar " falls through to the other
     * label. The three no-show codes reuse the active-order no-show strings, so editing those
     * strings also changes their text wherever else they are used.
     */
    fun labelFor(name: String): StringResource = when (name) {
        "TooFar" -> UiRes.string.cancel_reason_too_far
        "VehicleIssue" -> UiRes.string.cancel_reason_vehicle_issue
        "PersonalReasons" -> UiRes.string.cancel_reason_personal
        "CustomerRequest" -> UiRes.string.cancel_reason_customer_request
        "CustomerUnreachable" -> UiRes.string.cancel_reason_customer_unreachable
        "UnsafeSituation" -> UiRes.string.cancel_reason_unsafe
        "WrongAddress" -> UiRes.string.cancel_reason_wrong_address
        "CustomerNoShow" -> UiRes.string.active_order_no_show_customer
        "SenderNoShow" -> UiRes.string.active_order_no_show_sender
        "RecipientNoShow" -> UiRes.string.active_order_no_show_recipient
        else -> UiRes.string.cancel_reason_other
    }
}
