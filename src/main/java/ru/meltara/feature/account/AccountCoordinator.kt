package ru.meltara.feature.account

/** Where the delete-account screen leads: back on cancel, onward once the account is gone. */
interface AccountCoordinator {
    fun onDeleteCancelled()

    /** The account is deleted and the session has ended. */
    fun onAccountDeleted()
}

data class AccountInputModel(
    val coordinator: AccountCoordinator,
)
