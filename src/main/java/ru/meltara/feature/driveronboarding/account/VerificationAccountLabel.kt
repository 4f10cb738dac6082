/*
 * Enumerates the five labels an account's verification status can be shown with.
 */
package ru.meltara.feature.driveronboarding.account

enum class VerificationAccountLabel { Approved, Pending, Rejected, Recheck, Incomplete }
