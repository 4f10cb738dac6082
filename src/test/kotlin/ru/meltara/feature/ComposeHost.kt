package ru.meltara.feature

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** A compose rule on a bare ComponentActivity, which the app's manifest doesn't declare. */
fun composeHost() = createAndroidComposeRule<ComponentActivity>()

/** Registers that activity before a compose rule launches it. */
fun hostActivity(): ExternalResource = object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

fun hostRules(compose: org.junit.rules.TestRule): RuleChain = RuleChain.outerRule(hostActivity()).around(compose)
