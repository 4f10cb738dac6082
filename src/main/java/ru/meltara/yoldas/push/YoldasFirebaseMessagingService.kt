/*
 * Supplies MainActivity as the activity class for the inherited base messaging service, which
 * holds the actual message-handling logic.
 */
package ru.meltara.yoldas.push

import ru.meltara.data.push.AspanFirebaseMessagingService
import ru.meltara.yoldas.MainActivity

/**
 * Entry-point FCM. Зависимости логики — в [ru.meltara.data.push.AspanFirebaseMessagingService].
 */
class YoldasFirebaseMessagingService : AspanFirebaseMessagingService() {

    override val mainActivityClass: Class<*> = MainActivity::class.java
}
