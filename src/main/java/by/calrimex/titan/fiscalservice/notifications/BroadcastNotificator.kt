/*
 * Sends broadcasts on the by.calrimex.titan.FiscalService.notification action with an "id" extra.
 * sendNotification builds the intent with getNotificationIntent, adds a "message" extra and
 * broadcasts it through the application context.
 */
package by.calrimex.titan.fiscalservice.notifications

import android.content.Intent

import by.calrimex.titan.fiscalservice.SkoApplication

class BroadcastNotificator {
    companion object {
        const val ACTION_READY = "ready"

        fun getNotificationIntent(id: String): Intent {
            return Intent("by.calrimex.titan.FiscalService.notification").apply {
                putExtra("id", id)
            }
        }
        fun sendNotification(id: String, message: String) {
            SkoApplication.application.applicationContext.sendBroadcast(getNotificationIntent(id).also {
                intent -> intent.putExtra("message", message)
            })
        }
    }
}
