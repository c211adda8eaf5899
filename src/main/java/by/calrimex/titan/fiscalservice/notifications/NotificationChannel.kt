/*
 * Keeps time-stamped text messages for one titled channel and turns a chosen entry into an Android
 * notification built with NotificationCompat.
 */
package by.calrimex.titan.fiscalservice.notifications

import android.app.Notification

import androidx.core.app.NotificationCompat

import by.calrimex.titan.fiscalservice.R
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.extensions.sdfShort

import java.util.Calendar

class NotificationChannel(
    val title: String,
    val notificationPoolSize: Int = 10
) {
    /**
     * Starts with one entry, the time-stamped start message, so idx 1 is valid right after
     * construction.
     */
    val notificationList = mutableListOf(createNotificationMessage("$title запущен"))

    private fun createNotificationMessage(message: String) = "${sdfShort.format(Calendar.getInstance().time)} $message"

    // idx is 1-based
    fun notification(idx: Int, channelId: String): Notification {
        // An idx outside 1..size makes the list lookup throw IndexOutOfBoundsException.
        return NotificationCompat.Builder(SkoApplication.application.applicationContext,
                channelId).setContentTitle(title)
                .setContentText(notificationList[idx - 1])
                .setSmallIcon(R.drawable.app_t)
                .build()
    }

    fun addNotification(message: String, channelId: String) {
    }
}
