package ru.meltara.feature.settings.di

import org.koin.core.module.Module
import org.koin.dsl.module

/** The settings screen takes everything from its input model: nothing to provide. */
val settingsModule: Module = module { }
