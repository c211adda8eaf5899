/*
 * Startup order matters: onCreate stores the instance first, then registers the receiver, then
 * creates both notification channels, and only then starts the services, so the channels exist
 * before either service runs. The shared HTTP client is built once, when the companion is first
 * used, apart from onCreate. sendDocuments reaches the sender service by intent, while updateCRL
 * calls the revocation service directly.
 */
package by.calrimex.titan.fiscalservice

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import by.calrimex.titan.fiscalservice.managers.SkoManager
import by.calrimex.titan.fiscalservice.services.LockerService
import by.calrimex.titan.fiscalservice.services.RevocationService
import by.calrimex.titan.fiscalservice.services.SenderService

import okhttp3.OkHttpClient

/**
 * Keeps the process-wide instance and HTTP client, listens for the USB permission answer and
 * starts the sender and locker services.
 */
class SkoApplication : Application() {

    companion object {
        /**
         * Set only in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: SkoApplication
            private set

        /**
         * The property above already compiles to getApplication on the JVM, so this function needs
         * another JVM name to avoid a signature clash.
         */
        @JvmName("getApplicationInstance")
        fun getApplication() = application

        val httpClient = OkHttpClient()
    }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent's extras are not read, so the matching action alone triggers the
            // callback.
            SkoManager.onPermissionReceived()
        }
    }

    override fun onCreate() {
        super.onCreate()
        application = this

        val filter = IntentFilter(SkoManager.PERMISSION_REQUEST_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload that takes RECEIVER_NOT_EXPORTED exists from API 33 and keeps other
            // apps from delivering this action.
            registerReceiver(permissionReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(permissionReceiver, filter)
        }

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(listOf(
            android.app.NotificationChannel(SenderService.NOTIFICATION_CHANNEL_ID,
                SenderService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW),
            android.app.NotificationChannel(RevocationService.NOTIFICATION_CHANNEL_ID,
                RevocationService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        ))

        startForegroundService(senderIntent(SenderService.Actions.START))
        LockerService.start()
    }

    fun sendDocuments() {
        startService(senderIntent(SenderService.Actions.SEND_DOCUMENTS))
    }

    fun updateCRL() {
        RevocationService.updateCRL()
    }

    private fun senderIntent(action: SenderService.Actions) =
        Intent(this, SenderService::class.java).setAction(action.name)
}
