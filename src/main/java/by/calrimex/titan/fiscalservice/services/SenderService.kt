/*
 * Drains documents stored on the fiscal token reached through SkoManager, submits them to a fiscal
 * server, and then acknowledges the accepted ones on the token. Intents drive it: START puts the
 * service in the foreground, SEND_DOCUMENTS queues the sender runnable on a single-thread
 * executor, and STOP stops the service. The send loop first waits for USB permission. It then
 * repeatedly reads a batch of documents, submits every one, and acknowledges the tickets while
 * holding the token lock. Any failure releases the lock, pauses and retries, and the loop breaks
 * once no pending documents remain.
 */
package by.calrimex.titan.fiscalservice.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.data.DocumentType
import by.calrimex.titan.fiscalservice.extensions.toHex
import by.calrimex.titan.fiscalservice.managers.SkoManager
import by.calrimex.titan.fiscalservice.notifications.BroadcastNotificator
import by.calrimex.titan.fiscalservice.notifications.NotificationChannel
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import org.json.JSONObject

class SenderService : Service() {

    enum class Actions {
        START,
        STOP,
        SEND_DOCUMENTS
    }

    companion object {
        /**
         * Pause in milliseconds used after errors, while device info is missing, and between
         * attempts to lock the token.
         */
        private const val SLEEP_TIME_MS = 9763L
        private const val TAG = "SenderService"
        const val MAX_ITEMS_READ = 10
        const val MAX_EXECUTORS = 2
        const val NOTIFICATION_CHANNEL_ID = "SenderServiceNotificationChannel"
        const val NOTIFICATION_CHANNEL_NAME = "Sender Service Notification Channel"

        /**
         * Held in the companion, so it is shared across service instances. It counts tasks that
         * are queued or running: onStartCommand increments it and the runnable decrements it after
         * send returns.
         */
        private val executorsCount = AtomicInteger()
    }

    lateinit var notificationChannel: NotificationChannel
    /**
     * With one thread, two send loops never run at the same time. Together with MAX_EXECUTORS = 2,
     * this allows at most one running task and one waiting task.
     */
    val executorService = Executors.newSingleThreadExecutor()
    val runnable = Runnable {
        Log.d(TAG, "Start Sender")
        send()
        executorsCount.decrementAndGet()
        Log.d(TAG, "Sender finished")
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Actions.START.name -> start()
            Actions.STOP.name -> stopSelf()
            Actions.SEND_DOCUMENTS.name -> {
                // Once two tasks are already counted, further SEND_DOCUMENTS requests are dropped
                // rather than queued.
                if (executorsCount.get() < MAX_EXECUTORS) {
                    executorsCount.incrementAndGet()
                    executorService.submit(runnable)
                    Log.d(TAG, "Add new sender task")
                }
            }
            else -> Log.d(TAG, "Unknown action")
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        executorService.shutdown()
        super.onDestroy()
    }

    private fun start() {
        Log.d(TAG,"Sender started")
        // Assigns the lateinit field, so the notification channel exists only after a START
        // intent.
        notificationChannel = NotificationChannel("Titan Sender Service")
        startForeground(1, notificationChannel.notification(1, NOTIFICATION_CHANNEL_ID))
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun send() {
        Log.d(TAG, "Запуск отправки данных из СКО")
        Log.d(TAG, "Check permission")
        // Polls once per second and blocks this executor thread until permission is GRANTED.
        while (SkoManager.checkUsbPermission(SkoApplication.application.applicationContext) != SkoManager.Permission.GRANTED) {
            Log.d(TAG, "Permission not granted")
            TimeUnit.SECONDS.sleep(1)
        }

        while (true) {
            try {
                Log.d(TAG, "Получение количества записей в СКО")
                val token = SkoManager.getToken()
                val count = token.documentsCount
                Log.d(TAG, "Количество записей в СКО: $count")
                val deviceInfo = SkoManager.deviceInfo
                if (deviceInfo == null) {
                    Log.d(TAG, "Нет данных о устройстве")
                    Thread.sleep(SLEEP_TIME_MS)
                    continue
                }
                Log.d(TAG, "Версия устройства: ${deviceInfo.version}")
                // One less than the token's reported count is treated as pending. For example, a
                // count of 1 gives 0 and ends the loop, while 15 gives 14, of which min(14, 10) =
                // 10 are read.
                val actualDocumentCount = count - 1
                val notificationMessage = JSONObject().apply {
                    put("quantity", actualDocumentCount)
                }.toString()

                // Broadcasts the pending quantity on every pass, including the final 0 just before
                // the loop breaks.
                BroadcastNotificator.sendNotification("SenderService", notificationMessage)

                if (actualDocumentCount <= 0) {
                    Log.d(TAG, "Нет данных для отправки")
                    break
                }
                val itemsToRead = min(actualDocumentCount, MAX_ITEMS_READ)

                Log.d(TAG, "Чтение записей из СКО: $itemsToRead" )
                val documents = token.getDocuments(itemsToRead)
                Log.d(TAG, "Считано записей: ${documents.size}")
                var documentType: DocumentType?
                val client =  SkoManager.fiscalClientFactory()?.createClient() ?: throw Exception("Не удалось создать клиент")
                val sentDocuments = ArrayList<TokenDocumentTicket>()
                for (document in documents) {
                    // Reset for each document. The type is found by matching the first content
                    // byte against each entry's byteType and is used only in the log, so
                    // unrecognised documents are still submitted.
                    documentType = null
                    for (type in DocumentType.entries) {
                        if (type.byteType() == document.content[0]) {
                            documentType = type
                            break
                        }
                    }
                    Log.d(TAG,
                        "type=" + (if (documentType != null) documentType.name else "Неизвестный") +
                                " uid=" + document.id + " content=[" + document.content.toHex() + ']'
                    )
                    val ticket = client.submitDocument(document)
                    Log.d(TAG, "Отправлена запись: ${document.id} [${document.content.toHex()}]")

                    // The first rejection throws and abandons the whole batch, so no ticket from
                    // this batch is acknowledged, including ones the server already accepted, and
                    // the documents are read again on the next pass.
                    if (!ticket.isAccepted) {
                        throw Exception(
                            "Запись отвергнута сервером: [" + ticket.errorCode + "] " + ticket.errorMessage
                        )
                    }

                    Log.d(TAG, "Запись принята сервером")
                    sentDocuments.add(ticket)
                }
                if (sentDocuments.isNotEmpty()) {
                    Log.d(TAG, "Удаление записей из СКО: ${sentDocuments.size}")
                    var n = 0
                    // Waits as long as needed for the token lock, sleeping between tries, because
                    // acknowledging tickets modifies the token.
                    while (!SkoManager.tryLockToken(this)) {
                        Thread.sleep(SLEEP_TIME_MS)
                    }
                    Log.d(TAG, "СКО заблокирован, удаляем записи")
                    for (ticket in sentDocuments) {
                        val accepted = token.acceptTicket(ticket)
                        // Releases the lock before throwing. The catch block below calls freeToken
                        // again.
                        if (!accepted) {
                            SkoManager.freeToken(this)
                            throw Exception("Тикет отвергнут СКО: [" + ticket.errorCode + "] " + ticket.errorMessage)
                        }
                        n++
                    }
                    Log.d(TAG, "Записи удалены из СКО: $n")
                    // The lock is held only while the tickets are being acknowledged. After this
                    // the loop starts again with a fresh count.
                    SkoManager.freeToken(this)
                }
            } catch (e: IOException) {
                // Every handler below does the same three things: free the token, log the message
                // and pause. Control then falls back into the while loop for another attempt.
                SkoManager.freeToken(this)
                Log.e(TAG, "" + e.message)
                Thread.sleep(SLEEP_TIME_MS)
            } catch (e: InterruptedException) {
                SkoManager.freeToken(this)
                Log.e(TAG, "" + e.message)
                Thread.sleep(SLEEP_TIME_MS)
            } catch (e: UnpluggedTokenException) {
                SkoManager.freeToken(this)
                Log.e(TAG, "" + e.message)
                Thread.sleep(SLEEP_TIME_MS)
            } catch (e: TokenException) {
                SkoManager.freeToken(this)
                Log.e(TAG, "" + e.message)
                Thread.sleep(SLEEP_TIME_MS)
            } catch (e: Exception) {
                // Catches the exceptions thrown in this loop for missing clients, rejected
                // documents and refused tickets, so all of them are retried.
                SkoManager.freeToken(this)
                Log.e(TAG, "" + e.message)
                Thread.sleep(SLEEP_TIME_MS)
            }
        }
    }

}
