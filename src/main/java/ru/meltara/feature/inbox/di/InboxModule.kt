package ru.meltara.feature.inbox.di

import org.koin.core.module.Module
import org.koin.dsl.module

/** The inbox takes its feed and coordinator from its input model: nothing to provide. */
val inboxModule: Module = module { }
