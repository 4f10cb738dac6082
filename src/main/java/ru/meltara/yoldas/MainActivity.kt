/*
 * Hosts the Compose App and hands each launching or redelivered intent to PushIntentReader, with
 * PostNotificationsPermissionHost attached from onCreate until onDestroy detaches it.
 */
package ru.meltara.yoldas

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.meltara.data.push.PostNotificationsPermissionHost
import ru.meltara.data.push.PushIntentReader

/** Application entry point. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        PostNotificationsPermissionHost.attach(this)
        PushIntentReader.consume(intent)
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first created the activity.
        setIntent(intent)
        PushIntentReader.consume(intent)
    }

    override fun onDestroy() {
        PostNotificationsPermissionHost.detach(this)
        super.onDestroy()
    }
}
