/*
 * Stops the timer service, addressed by class name, then cancels notification 20 and deletes the
 * cleaning-timer notification channel, in that order.
 */
package com.zaldero.app.timer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

object TimerCleanup {
    fun cancel(context: Context) {
        context.stopService(Intent().setClassName(context, "com.zaldero.app.timer.TimerService"))
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.cancel(20)
        manager.deleteNotificationChannel("cleaning-timer")
    }
}
