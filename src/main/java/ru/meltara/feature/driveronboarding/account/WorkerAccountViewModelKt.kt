/*
 * Maps a verification's status to the label shown on the account screen; the JVM class name is
 * fixed by the annotation.
 */
@file:JvmName("WorkerAccountViewModelKt")

package ru.meltara.feature.driveronboarding.account

import ru.meltara.domain.model.Verification
import ru.meltara.domain.model.VerificationStatus

/** Метка статуса верификации для экрана аккаунта. */
fun Verification.accountStatusLabel(): VerificationAccountLabel = when (status) {
    VerificationStatus.Approved -> VerificationAccountLabel.Approved
    VerificationStatus.Pending -> VerificationAccountLabel.Pending
    VerificationStatus.Rejected -> VerificationAccountLabel.Rejected
    // Not started splits on complianceLockActive: true gives Recheck, false gives Incomplete.
    VerificationStatus.NotStarted ->
        if (complianceLockActive) VerificationAccountLabel.Recheck else VerificationAccountLabel.Incomplete
}
