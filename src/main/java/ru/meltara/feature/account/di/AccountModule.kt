/*
 * Provides the delete view model; get() resolves DeleteAccountUseCase from another Koin module.
 */
package ru.meltara.feature.account.di

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import ru.meltara.feature.account.DeleteAccountViewModel

val accountModule: Module = module {
    viewModel { DeleteAccountViewModel(get()) }
}
