/*
 * Manages the single USB fiscal token used by the process: it finds the device, obtains USB
 * permission, opens and caches the token, and reads and writes documents on it. checkUsbPermission
 * goes through getUsbPermission, which sets up tokenManager when permission is already held or
 * asks the system for it; onPermissionReceived finishes the setup once the system answers.
 * getToken then opens and caches the token that every document method uses. fiscalClientFactory
 * and verifyCertificate build on that cached token through getBaseUrl and getTrustConfig, and
 * onCRLUpdated resets both of their caches. Every write checks free memory blocks first and ends
 * by writing a ShiftInfo document.
 */
package by.calrimex.titan.fiscalservice.managers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.DefaultFiscalClientFactory
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.CustomDocumentAttributes
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken
import by.peltelin.softwarecashdesk.fiscaltoken.impl.DefaultFiscalTokenManagerFactory
import by.calrimex.titan.fiscalservice.ApplicationSettings
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.data.DocumentType
import by.calrimex.titan.fiscalservice.data.Event
import by.calrimex.titan.fiscalservice.data.EventParam
import by.calrimex.titan.fiscalservice.data.ShiftInfo
import by.calrimex.titan.fiscalservice.data.ShiftReport
import by.calrimex.titan.fiscalservice.data.SkoDocument
import by.calrimex.titan.fiscalservice.extensions.blockSize
import by.calrimex.titan.fiscalservice.extensions.emptyDate
import by.calrimex.titan.fiscalservice.extensions.isProdZone
import by.calrimex.titan.fiscalservice.extensions.toHex
import by.calrimex.titan.fiscalservice.notifications.BroadcastNotificator
import by.calrimex.titan.fiscalservice.providers.Response

import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.Thread.sleep
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.withLock

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * All state and behaviour live in the companion object, so the whole process shares one token
 * manager, one open token, one client factory cache and one certificate status, and callers use
 * SkoManager.method() without creating an instance.
 */
class SkoManager {
    companion object {
        private const val TAG = "SkoManager"
        /**
         * initTokenManager and getUsbPermission both build the permission PendingIntent from this
         * action with request code 100 and FLAG_UPDATE_CURRENT, so the system treats them as the
         * same PendingIntent.
         */
        const val PERMISSION_REQUEST_ACTION = "action.usb.permission"
        const val TEST_ZONE = "test"
        const val PROD_ZONE = "prod"
        const val DEV_ZONE = "dev"

        /**
         * Any use before initTokenManager has run (getToken, getProgrammableToken) throws
         * UninitializedPropertyAccessException; it is set from getUsbPermission when permission is
         * already held, or from onPermissionReceived.
         */
        private lateinit var tokenManager: FiscalTokenManager
        /**
         * Set in getToken when a token opens; releaseToken does not clear it, so it can still
         * describe a token that has since been closed.
         */
        var deviceInfo: TokenDeviceInfo? = null
            private set
        /**
         * Cached open token; while it is null, the next getToken call scans the devices again.
         */
        private var fiscalToken: FiscalSoftwareToken? = null
        /**
         * Set when a system permission request is sent and cleared in onPermissionReceived; while
         * it is set, checkUsbPermission answers REQUESTED without touching USB. It is read and
         * written under permissionMutex.
         */
        private var permissionRequested = false
        /**
         * Owner-tagged lock that callers take with tryLockToken and give back with freeToken;
         * getToken does not take it, so exclusive use of the token depends on callers keeping to
         * that protocol.
         */
        private val tokenMutex = Mutex()
        private var permissionMutex = Mutex()

        /**
         * Keyed by the full URL (base URL plus endpoint); reads skip the mutex, while creating and
         * clearing entries go through fiscalClientFactoryMutex.
         */
        internal val fiscalClientFactories: MutableMap<String, FiscalClientFactory> = ConcurrentHashMap()
        internal val fiscalClientFactoryMutex = Mutex()

        private val tsokStatusMutex: ReentrantLock = ReentrantLock()
        /**
         * Result of the last certificate check, kept until onCRLUpdated resets it; read and
         * written only under tsokStatusMutex.
         */
        private var tsokStatus: TsokStatuses = TsokStatuses.UNKNOWN

        /**
         * Builds tokenManager from the system UsbManager and the permission PendingIntent, then
         * blocks the calling thread for one second before returning.
         */
        private fun initTokenManager() {
            tokenManager = DefaultFiscalTokenManagerFactory(
                SkoApplication.application.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager,
                PendingIntent.getBroadcast(
                    SkoApplication.application.applicationContext,
                    100,
                    Intent(PERMISSION_REQUEST_ACTION),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            ).create()
            sleep(1000)
        }

        /**
         * Handles the permission broadcast. Under permissionMutex it checks permission again
         * without sending a new request; if access is granted, it rebuilds tokenManager and
         * broadcasts "ready". permissionRequested is cleared whatever the outcome, so after a
         * denial checkUsbPermission can ask again.
         */
        fun onPermissionReceived() {
            Log.d(TAG, "onPermissionReceived")

            lockPermissionMutex()

            val context = SkoApplication.application.applicationContext
            if (getUsbPermission(context, false) == Permission.GRANTED) {
                initTokenManager()
                BroadcastNotificator.sendNotification("ready", "")
            }

            permissionRequested = false
            permissionMutex.unlock()
        }

        /**
         * Spins on tryLock with 1 ms sleeps until it gets the mutex, so it blocks the thread
         * instead of suspending; every caller must call permissionMutex.unlock afterwards on its
         * own.
         */
        private fun lockPermissionMutex() {
            var sleepTime = 1L
            while (!permissionMutex.tryLock()) {
                sleep(1)
                sleepTime = (if (sleepTime <= 1000) sleepTime else 1) * 2
            }
        }

        /**
         * Only the first USB device with an interface whose name contains the marker string (any
         * case) is considered; later matches are never examined. If permission is held,
         * tokenManager is initialised on first use. Otherwise, when request is set, a system request
         * is made, and permissionRequested stays set until onPermissionReceived.
         */
        private fun getUsbPermission(context: Context, request: Boolean = true): Permission {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
            // Walks every attached device, then each configuration and each interface; the first
            // interface that matches ends the search with a return.
            deviceList.values.forEach { device ->
                if (device.configurationCount == 0) {
                    // A device with no configurations has no interfaces to match, so it is
                    // skipped.
                    return@forEach
                }
                for (i in 0 until device.configurationCount) {
                    val usbConfiguration = device.getConfiguration(i)
                    for (j in 0 until usbConfiguration.interfaceCount) {
                        if (usbConfiguration
                                .getInterface(j).name?.uppercase()?.contains("PELTELIN") == true
                        ) {
                            if (usbManager.hasPermission(device)) {
                                if (!::tokenManager.isInitialized) {
                                    initTokenManager()
                                }
                                Log.d(TAG, "Разрешение на USB уже есть")
                                return Permission.GRANTED
                            }
                            // With request set to false, as onPermissionReceived calls it, missing
                            // permission is reported as REQUESTED and the system is not asked
                            // again.
                            if (!request) return Permission.REQUESTED

                            val permissionIntent = PendingIntent.getBroadcast(
                                context,
                                100,
                                Intent(PERMISSION_REQUEST_ACTION),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            usbManager.requestPermission(device, permissionIntent)
                            permissionRequested = true
                            Log.d(TAG, "Запрос разрешения на USB")
                            return Permission.REQUESTED
                        }
                    }
                }
            }

            // Reached only when no interface on any device matched.
            Log.d(TAG, "USB устройство не найдено")
            return Permission.NOT_FOUND
        }

        /**
         * Returns REQUESTED at once while an earlier request is still unanswered. Otherwise it
         * returns the result of getUsbPermission. When that result is GRANTED and no token is
         * cached, it opens the token eagerly; a missing token is ignored, so the caller still gets
         * GRANTED.
         */
        fun checkUsbPermission(context: Context): Permission {
            Log.d(TAG, "Проверка разрешения на USB")
            lockPermissionMutex()
            if (permissionRequested) {
                Log.d(TAG, "Разрешение уже запрошено ранее")
                permissionMutex.unlock()
                return Permission.REQUESTED
            }

            val usbPermission = getUsbPermission(context)

            if (usbPermission == Permission.GRANTED && fiscalToken === null) {
                try {
                    getToken()
                } catch (e: UnpluggedTokenException) {
                    // ignore
                }
            }

            permissionMutex.unlock()

            return usbPermission
        }

        /**
         * Returns the cached token if one is open; withAuth only matters when a token is opened
         * here. The first device that opens wins, and a failed PIN login is swallowed while that
         * token is kept. Throws UnpluggedTokenException when none opens. tokenManager must already
         * be initialised. One thread at a time runs this and releaseToken, so no two open the token
         * or log in to it at once.
         */
        @Synchronized
        fun getToken(withAuth: Boolean = true): FiscalSoftwareToken {
            if (fiscalToken == null) {
                Log.d(TAG, "Поиск подключенных токенов")
                for (deviceInfo in tokenManager.deviceInfoList) {
                    try {
                        Log.d(TAG, "Попытка открыть токен: ${deviceInfo.deviceName}")
                        fiscalToken = tokenManager.openFiscalToken(deviceInfo)
                        // this.deviceInfo is the companion property; the loop variable has the
                        // same name and hides it.
                        this.deviceInfo = deviceInfo
                    } catch (e: java.lang.Exception) {
                        e.message?.let { Log.e(TAG, "Ошибка открытия токена: $it") }
                        fiscalToken = null
                        continue
                    }

                    if (withAuth) {
                        try {
                            fiscalToken!!.pinCodeAuth(ApplicationSettings().pinCode)
                        } catch (e: java.lang.Exception) {
                        }
                    }

                    break
                }
                if (fiscalToken == null) {
                    // The exception wraps a new Throwable, so it carries no cause from the failed
                    // open attempts; those are only logged above.
                    throw UnpluggedTokenException(Throwable())
                }
            }

            return fiscalToken!!
        }

        /**
         * Opens the device whose serial number matches exactly, without using or changing the
         * cached fiscalToken. Returns null both when no device matches and when opening fails; in
         * the second case the message is logged. tokenManager must already be initialised.
         */
        fun getProgrammableToken(serial: String): ProgrammableToken? {
            for (deviceInfo in tokenManager.deviceInfoList) {
                if (deviceInfo.serialNumber == serial) {
                    try {
                        return tokenManager.openProgrammableToken(deviceInfo)
                    } catch (e: java.lang.Exception) {
                        e.message?.let { Log.e(TAG, it) }
                        return null
                    }
                }
            }

            return null
        }

        /**
         * Does not suspend: it returns false at once when another owner holds tokenMutex, and the
         * log line names the owner's class.
         */
        fun tryLockToken(owner: Any): Boolean {
            val res = tokenMutex.tryLock(owner)
            Log.d(
                TAG,
                owner::class.java.simpleName + " - Попытка заблокировать токен: ${if (res) "Успешно" else "Неудачно"}"
            )
            return res
        }

        /**
         * unlock(owner) throws IllegalStateException when the mutex is unlocked or held by a
         * different owner; that exception is only logged, so a mismatched call leaves the current
         * holder's lock in place.
         */
        fun freeToken(owner: Any) {
            var res = ""
            res = try {
                tokenMutex.unlock(owner)
                "Успешно"
            } catch (e: IllegalStateException) {
                e.message ?: "Неизвестная ошибка"
            }

            Log.d(
                TAG,
                owner::class.java.simpleName + " - Попытка разблокировать токен: $res"
            )
        }

        /**
         * Synchronized with getToken, so a token cannot be closed while another thread is opening
         * it. The cache is cleared even when close fails, so the next getToken opens the token
         * again.
         */
        @Synchronized
        fun releaseToken() {
            if (fiscalToken == null) return

            try {
                fiscalToken?.close()
            } catch (e: IOException) {
                e.message?.let { Log.e(TAG, it) }
            } catch (e: TokenException) {
                e.message?.let { Log.e(TAG, it) }
            } catch (e: UnpluggedTokenException) {
                e.message?.let { Log.e(TAG, it) }
            }

            fiscalToken = null
        }

        /**
         * The prod check runs first, so a prod registration is never reported as dev. A non-prod
         * token whose UNP equals the fixed value is dev, and every other token is test.
         */
        fun getZone(token: FiscalSoftwareToken): String = when {
            token.tokenRegistrationInfo.isProdZone() -> PROD_ZONE
            token.tokenRegistrationInfo.unp == "193345482" -> DEV_ZONE
            else -> TEST_ZONE
        }

        /**
         * Returns an empty array when no token is cached, so getTrustConfig then builds an empty
         * CRL store. Prod uses 2 and 4; dev and test share 6 and 8.
         */
        fun getCRLsList(): Array<String> = if (fiscalToken == null) {
            arrayOf()
        } else {
            if (getZone(fiscalToken!!) == PROD_ZONE) arrayOf(
                "2.crl",
                "4.crl"
            ) else arrayOf(
                "6.crl",
                "8.crl"
            )
        }

        /**
         * Label used for display: 2.crl and 6.crl are described as root-centre CRLs, and every
         * other name, including unknown ones, is described as a subordinate-centre CRL.
         */
        fun crlDescription(filename: String) = when (filename) {
            "2.crl", "6.crl" -> "COC корневого уд центра"
            else -> "COC подчиненного уд центра"
        }

        /**
         * fiscalToken must be non-null, or the !! throws NullPointerException. Root and client
         * certificates come from bundled assets chosen only by isProdZone, so dev uses the same
         * files as test. CRLs are read through loadFromFile.
         */
        private fun getTrustConfig(): FiscalTrustConfig {
            val rootCerts = mutableListOf<X509Certificate>()
            val rootFiles = mutableListOf(
                if (fiscalToken!!.tokenRegistrationInfo.isProdZone()) "1.cer" else "5.cer"
            )
            for (f in rootFiles) {
                CertificateFactory.getInstance("X.509").generateCertificate(
                    ByteArrayInputStream(SecurityManager.loadFromAsset(f))
                ).let {
                    rootCerts.add(it as X509Certificate)
                }
            }
            val clientCerts = mutableListOf<X509Certificate>()
            val clientCertsFiles = mutableListOf(
                if (fiscalToken!!.tokenRegistrationInfo.isProdZone()) "3.cer" else "7.cer"
            )
            for (f in clientCertsFiles) {
                CertificateFactory.getInstance("X.509").generateCertificate(
                    ByteArrayInputStream(SecurityManager.loadFromAsset(f))
                ).let {
                    clientCerts.add(it as X509Certificate)
                }
            }

            // If any CRL fails to load or parse, the CRLs already parsed are discarded and a CRL
            // update is requested. The config is then built with an empty CRL store instead of
            // failing.
            val crlList = try {
                val crls = mutableListOf<X509CRL>()
                for (f in getCRLsList()) {
                    CertificateFactory.getInstance("X.509").generateCRL(
                        ByteArrayInputStream(SecurityManager.loadFromFile(f))
                    ).let {
                        crls.add(it as X509CRL)
                    }
                }
                crls
            } catch (e: java.security.cert.CertificateException) {
                SkoApplication.application.updateCRL()
                mutableListOf<X509CRL>()
            } catch (e: NoSuchProviderException) {
                SkoApplication.application.updateCRL()
                mutableListOf<X509CRL>()
            } catch (e: IOException) {
                SkoApplication.application.updateCRL()
                mutableListOf<X509CRL>()
            }

            return FiscalTrustConfig.Builder()
                .clientCertStore(clientCerts)
                .clientRootStore(rootCerts)
                .clientCrlStore(crlList)
                .build()
        }

        /**
         * Returns null when no token is cached or when any exception occurs. The host prefix
         * depends on the zone, and only dev adds an explicit port (1443); prod and test use the
         * default HTTPS port.
         */
        private fun getBaseUrl(): String? {
            try {
                if (fiscalToken == null) return null
                return "https://${when (getZone(fiscalToken!!)) {
                    DEV_ZONE -> "sb-dev"
                    PROD_ZONE -> "sb"
                    TEST_ZONE -> "isb"
                    else -> {
                        Log.e(TAG, "Неизвестная зона");
                        return null
                    }
                }}.fiscal.example${
                    when (getZone(fiscalToken!!)) {
                        DEV_ZONE -> ":1443"
                        PROD_ZONE, TEST_ZONE -> ""
                        else -> {
                            Log.e(TAG, "Неизвестная зона");
                            return null
                        }
                    }
                }"
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Called after the CRLs change. Dropping every cached factory makes fiscalClientFactory
         * rebuild them through getTrustConfig, which reads the CRL files again. Resetting
         * tsokStatus makes the next verifyCertificate run a fresh check. runBlocking blocks the
         * caller until the factory mutex is free.
         */
        fun onCRLUpdated() {
            runBlocking {
                fiscalClientFactoryMutex.withLock {
                    fiscalClientFactories.clear()
                }
            }
            tsokStatusMutex.withLock {
                tsokStatus = TsokStatuses.UNKNOWN
            }
        }

        /**
         * Returns null when there is no base URL. A lock-free lookup is followed, under the mutex,
         * by a second lookup, so concurrent callers create only one factory per URL. For example,
         * endpoint "/proxy" is cached under baseUrl + "/proxy". If getTrustConfig throws, the
         * exception propagates and nothing is cached.
         */
        fun fiscalClientFactory(endpoint: String = ""): FiscalClientFactory? {
            val baseUrl = getBaseUrl()
            if (baseUrl == null) return null

            val uri = "$baseUrl$endpoint"
            var result = fiscalClientFactories[uri]
            if (result == null) {
                runBlocking {
                    fiscalClientFactoryMutex.withLock {
                        result = fiscalClientFactories[uri]
                        if (result == null) {
                            fiscalClientFactories[uri] = DefaultFiscalClientFactory(
                                SkoApplication.application.applicationContext,
                                FiscalClientConfig("$baseUrl$endpoint", getTrustConfig())
                            )
                            result = fiscalClientFactories[uri]
                        }
                    }
                }
            }

            return result
        }

        fun proxyFiscalClientFactory(): FiscalClientFactory? {
            return fiscalClientFactory("/proxy")
        }

        /**
         * UNKNOWN means the status has not been checked yet or the check could not finish; VALID
         * and INVALID stay until onCRLUpdated.
         */
        enum class TsokStatuses {
            UNKNOWN, VALID, INVALID
        }

        /**
         * The check runs only while the status is UNKNOWN; a cached VALID returns at once. The
         * result decides what happens next: VALID returns, UNKNOWN throws code 0 and INVALID
         * throws code 1. Both throwing paths ask for a CRL update first.
         */
        fun verifyCertificate() {
            Log.d("TsokValidator", "Попытка проверить сертификат")
            tsokStatusMutex.withLock {
                Log.d("TsokValidator", "Текущий статус: ${tsokStatus.name}")
                if (tsokStatus == TsokStatuses.UNKNOWN) {
                    try {
                        // checkNotNull turns a missing factory (no token or no base URL) into an
                        // IllegalStateException, which is caught below and leaves the status
                        // UNKNOWN.
                        checkNotNull(fiscalClientFactory()).createCertificateAuthorityStore()?.verifyCertificate(
                            fiscalToken?.tokenRegistrationInfo?.certificate
                        )
                        tsokStatus = TsokStatuses.VALID
                        Log.d("TsokValidator", "Сертификат валиден")
                    } catch (e: CertificateVerificationException) {
                        // A failure whose message contains the "information missing" phrase counts
                        // as inconclusive and leaves the status UNKNOWN. Any other message marks
                        // the status INVALID, and a null message changes nothing.
                        e.message?.let {
                            Log.e("TsokValidator", it)
                            if (!it.contains("Отсутствует информация")) {
                                tsokStatus = TsokStatuses.INVALID
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        tsokStatus = TsokStatuses.UNKNOWN
                        e.message?.let { Log.e("TsokValidator", it) }
                    } catch (e: IllegalStateException) {
                        tsokStatus = TsokStatuses.UNKNOWN
                        e.message?.let { Log.e("TsokValidator", it) }
                    } catch (e: IOException) {
                        tsokStatus = TsokStatuses.UNKNOWN
                        e.message?.let { Log.e("TsokValidator", it) }
                    } catch (e: TokenException) {
                        tsokStatus = TsokStatuses.UNKNOWN
                        e.message?.let { Log.e("TsokValidator", it) }
                    } catch (e: UnpluggedTokenException) {
                        tsokStatus = TsokStatuses.UNKNOWN
                        e.message?.let { Log.e("TsokValidator", it) }
                    }
                }
                Log.d("TsokValidator", "Новый статус: ${tsokStatus.name}")
                when (tsokStatus) {
                    TsokStatuses.UNKNOWN -> {
                        SkoApplication.application.updateCRL()
                        throw CertificateVerificationException(
                            0,
                            "Не удалось проверить ТСОК"
                        )
                    }

                    TsokStatuses.VALID -> return

                    TsokStatuses.INVALID -> {
                        SkoApplication.application.updateCRL()
                        throw CertificateVerificationException(
                            1,
                            "Действие ТСОК завершено"
                        )
                    }
                }
            }
        }

        /**
         * Fire-and-forget broadcast; receivers listen for action.sko.message and read the
         * "message" extra.
         */
        fun sendMessage(message: String) {
            SkoApplication.application.applicationContext.sendBroadcast(
                Intent("action.sko.message")
                    .putExtra(
                        "message",
                        message
                    )
            )
        }

        /**
         * Document layout: the first byte is the type tag, and the remaining bytes are JSON text
         * decoded with the default charset. Empty content throws an index exception, which
         * getShiftInfo catches.
         */
        private fun getShiftInfoOrNull(doc: TokenDocument): ShiftInfo? {
            if (doc.content[0] == DocumentType.SHIFT_INFO.byteType()) {
                val data =
                    JSONObject(String(doc.content.sliceArray(1..<doc.content.size)))
                Log.d(TAG, "Get ShiftInfo: $data")
                return ShiftInfo(data)
            }

            return null
        }

        /**
         * Searches from the newest document backwards. With 5 documents it checks lastDocument
         * first, then indices 3 down to 0. Any exception, including an unplugged token, gives
         * null, the same result as when no ShiftInfo is found.
         */
        fun getShiftInfo(): ShiftInfo? {
            try {
                val fc = getToken()
                val documentsCount = fc.documentsCount
                Log.d(TAG, "Get ShiftInfo: Documents count - $documentsCount")
                if (documentsCount == 0) return null

                val doc = fc.lastDocument
                getShiftInfoOrNull(doc)?.let { return it }
                for (i in documentsCount - 2 downTo 0) {
                    getShiftInfoOrNull(fc.getDocument(i))?.let { return it }
                }
                Log.d(TAG, "Get ShiftInfo: Document not found in SKO")
                return null
            } catch (e: Exception) {
                e.message?.let { Log.e(TAG, it) }
                Log.e(TAG, "Get ShiftInfo: $e", )
                return null
            }
        }

        /**
         * Exceptions from getToken propagate. Returns null when the token holds no documents or
         * when the first byte matches no DocumentType entry.
         */
        fun getFirstDocumentType(): DocumentType? {
            val fc = getToken()
            val documentsCount = fc.documentsCount
            if (documentsCount == 0)
                return null

            val firstByte = fc.getDocument(0).content[0]
            return DocumentType.entries.find {
                it.byteType() == firstByte
            }
        }

        /**
         * Scans forward for the first ShiftInfo document. When that document is at index 0 and is
         * the only one on the token, it returns null. A stored date equal to emptyDate also gives
         * null.
         */
        fun getFirstDocumentDate(): Date? {
            val fc = getToken()
            val documentsCount = fc.documentsCount
            if (fc.documentsCount == 0)
                return null

            for (i in 0 until documentsCount) {
                val document = fc.getDocument(i)
                val type = document.content[0]
                if (type != DocumentType.SHIFT_INFO.byteType()) {
                    Log.d(TAG, "Get first doc date: ${i} SKO document not a ShiftInfo - get next")
                    continue
                }
                if (i == 0 && documentsCount == 1) return null
                val data =
                    JSONObject(String(document.content.sliceArray(1..<document.content.size)))
                Log.d(TAG, "Get first doc date: $data")
                return ShiftInfo(data).let {
                    if (it.docDate != emptyDate)
                        it.docDate
                    else null
                }
            }
            return null
        }

        /**
         * Keeps 2 blocks in reserve; for example, with 1000 maximum and 995 occupied it returns 3.
         * The result can be negative when fewer than 2 blocks are left.
         */
        fun getFreeMemoryBlocks(): Int {
            val fc = getToken()
            return fc.blocksMemoryUsage.maxBlocksCount -
                    fc.blocksMemoryUsage.occupiedBlocksCount - 2
        }

        /**
         * Returns 0 when the token reports no device info, and saveDocument then rejects every
         * non-empty document.
         */
        fun getDocumentMaxLength(): Int {
            return getToken().deviceInfo?.documentMaxLength ?: 0
        }

        /**
         * The document is dated with the current time, not with shiftInfo.docDate. Each call adds
         * a new ShiftInfo document, and readers take the newest one.
         */
        fun saveShiftInfo(shiftInfo: ShiftInfo) {
            val fc = getToken()
            val doc = fc.createDocument(CustomDocumentAttributes(DocumentDate.from(Date())))
            doc.write(shiftInfo.toByteArray())

            Log.d(TAG, "Попытка записать ShiftInfo: ${shiftInfo.toJson()}")
            val uid = fc.registerDocument(doc)
            Log.d(TAG, "Записано ShiftInfo: [$uid] ${shiftInfo.toJson()}")
        }

        /**
         * Each event becomes its own document, dated with that event's docDate and registered in
         * list order. An exception stops the loop and leaves the earlier events registered.
         */
        private fun saveEvents(events: List<Event>) {
            if (events.isEmpty()) return

            val fc = getToken()
            for (event in events) {
                val doc = fc.createDocument(CustomDocumentAttributes(DocumentDate.from(event.docDate)))
                doc.write(event.toByteArray())

                Log.d(TAG, "Попытка записать Event: ${event.toJson()}")
                val uid = fc.registerDocument(doc)
                Log.d(TAG, "Записано Event: [$uid] ${event.toJson()}")
            }
        }

        /**
         * events must not be empty, because last() throws on an empty list. Returns false, with
         * nothing written, when the data does not fit.
         */
        fun saveEvent(events: List<Event>, shiftInfo: ShiftInfo): Boolean {
            var freeMemory = getFreeMemoryBlocks()
            Log.d(TAG, "saveEvent: Total free memory blocks: $freeMemory")

            // Unless this batch ends with the overflow event, room is kept for one more ShiftInfo
            // and one overflow event. Example: 20 free, ShiftInfo 2 and overflow event 1 leave 17;
            // two 3-block events plus ShiftInfo need 8, so they fit.
            if (events.last().eventParam != EventParam.MEMORY_OVERFLOW) {
                freeMemory -= blockSize(shiftInfo.toByteArray())
                freeMemory -= blockSize(
                    Event.createMemoryOverflowEvent(shiftInfo.docDate).toByteArray()
                )
            }
            Log.d(TAG, "saveEvent: Total free memory blocks without event and ShiftInfo: $freeMemory")

            //  Считаем сколько необходимо места для всех event'ов
            var dataSizeInBlocks = blockSize(shiftInfo.toByteArray())
            for (ev in events) {
                dataSizeInBlocks += blockSize(ev.toByteArray())
            }
            Log.d(TAG, "saveEvent: Data size: $dataSizeInBlocks")
            if (freeMemory < dataSizeInBlocks) {
                Log.d(TAG, "saveEvent: Not enough memory for events: $events")
                return false
            }

            // Events are written first and ShiftInfo last, so ShiftInfo is the newest document
            // that getShiftInfo reads.
            saveEvents(events)
            saveShiftInfo(shiftInfo)
            return true
        }

        /**
         * Stamps the document with the shift's date and cashier, numbers it, checks memory and
         * length, writes it, then writes the events and the updated ShiftInfo. Returns the same
         * object with number and uid set.
         */
        fun saveDocument(doc: SkoDocument, shiftInfo: ShiftInfo, events: List<Event> = listOf()): SkoDocument {
            doc.docDate = shiftInfo.docDate
            doc.cashier = shiftInfo.cashier

            val fc = getToken()
            val skoItem: Document
            // Reports are numbered from nextReportNumber; every other document is a cheque
            // numbered from nextChequeNumber, narrowed to Int. The number is taken before the
            // checks, and nothing is written if a check fails.
            if (doc is ShiftReport) {
                doc.number = fc.nextReportNumber
                skoItem = fc.createDocument(
                    ReportAttributes(
                        DocumentDate.from(doc.docDate),
                        doc.number
                    )
                )
            } else {
                doc.number = fc.nextChequeNumber.toInt()
                skoItem = fc.createDocument(
                    ChequeAttributes(
                        DocumentDate.from(doc.docDate),
                        doc.number.toLong()
                    )
                )
            }
            // Updated before sizing, so the ShiftInfo that is measured is the one that gets
            // written.
            shiftInfo.updateInfo(doc)
            // Only its size is used here, to keep room for recording an overflow event later.
            val event = Event.createMemoryOverflowEvent(shiftInfo.docDate)

            //  Считаем сколько свободного места останется после записи документа и ShiftInfo
            //  А так же event MEMORY_OVERFLOW, если нельзя будет записать документы
            var freeMemory = getFreeMemoryBlocks() -
                blockSize(event.toByteArray()) -
                blockSize(shiftInfo.toByteArray())
            Log.d(TAG, "saveDocument: Total free memory blocks: $freeMemory")

            //  Считаем сколько необходимо места для документа и всех event'ов
            var dataSizeInBlocks = blockSize(doc.toByteArray()) +
                    blockSize(shiftInfo.toByteArray())
            for (ev in events) {
                dataSizeInBlocks += blockSize(ev.toByteArray())
            }
            Log.d(TAG, "saveDocument: Data size: $dataSizeInBlocks")
            // Example: 30 free minus event 1 and ShiftInfo 2 leaves 27; a 10-block document plus
            // the 2-block ShiftInfo needs 12, so the write goes ahead.
            if (freeMemory < dataSizeInBlocks) {
                Log.e(TAG, "saveDocument: Not enough memory for document: $doc")
                // The error code combines the MEMORY_OVERFLOW code with
                // Response.BLOCKED_BY_REASON; nothing has been written at this point.
                throw TokenException(
                    Exception(""),
                    EventParam.MEMORY_OVERFLOW.code() + Response.BLOCKED_BY_REASON
                )
            }
            val docSize = doc.toByteArray().size;
            // Runs after the memory check and compares the serialized byte length with the device
            // limit.
            if (docSize > getDocumentMaxLength()) {
                Log.e(TAG, "saveDocument: Document size is too large")
                throw Exception("Размер документа превышает максимально допустимую длину")
            }

            Log.d(TAG, "saveDocument: Попытка записать документ ${doc.type.name}, content: ${doc.toByteArray().toHex()}")
            skoItem.write(doc.toByteArray())
            val uid = fc.registerDocument(skoItem)
            // The uid comes from registration on the token and is returned to the caller on the
            // same object.
            doc.uid = uid
            Log.d(TAG, "saveDocument: Записан документ  ${doc.type.name}, uid: ${doc.uid}")

            // If writing the events or ShiftInfo fails, the document itself stays registered.
            saveEvents(events)
            saveShiftInfo(shiftInfo)
            return doc
        }
    }

    /**
     * GRANTED means access is held and tokenManager is set up; REQUESTED means a request is
     * pending, or access is missing and no request was sent; NOT_FOUND means no matching interface
     * was found.
     */
    enum class Permission {
        GRANTED,
        REQUESTED,
        NOT_FOUND
    }
}
