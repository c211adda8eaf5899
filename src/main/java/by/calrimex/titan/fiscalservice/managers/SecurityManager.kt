/*
 * Loads X.509 certificates and CRLs and checks whether a CRL is inside its validity window. Each
 * source is read fully into a byte array and then parsed by a CertificateFactory. CRL files are
 * read only through loadFromFile, which holds one shared lock, so loadList, sosNotValidOrExpired
 * and getCrlDate never read those files at the same time.
 */
package by.calrimex.titan.fiscalservice.managers

import android.util.Log

import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.extensions.emptyDate

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SecurityManager {
    companion object {
        private const val TAG = "CertLoader"
        val sosFilesPath = SkoApplication.application.applicationContext.getExternalFilesDir(null)
        /**
         * Held for the whole of each loadFromFile read and shared by every caller of the
         * companion.
         */
        val fileReadLock = ReentrantLock()

        // Certificates are read from the assets, CRLs from the external files directory
        inline fun <reified T> loadList(files: Array<String>): MutableList<T> {
            // T is reified, so the branch is chosen at run time from T::class. Any other type
            // fails on the first file with CertificateException, and an empty array returns an
            // empty list. Read and parse errors are not caught, so no partial list is returned.
            val list = LinkedList<T>()
            for(filename in files) {
                when(T::class) {
                    X509Certificate::class -> {
                        val certFactory = CertificateFactory.getInstance("X.509")
                        val cert = certFactory.generateCertificate(ByteArrayInputStream(loadFromAsset(filename))) as T
                        list.add(cert)
                    }
                    X509CRL::class -> {
                        val cf = CertificateFactory.getInstance("X.509")
                        val crl = cf.generateCRL(ByteArrayInputStream(loadFromFile(filename))) as T
                        list.add(crl)
                    }
                    else -> throw CertificateException("Unknown type")
                }

            }
            return list
        }

        fun loadFromAsset(filename: String): ByteArray {
            val bos = ByteArrayOutputStream()
            SkoApplication.application.assets.open(filename).use { ins ->
                while (true) {
                    // Copies one byte at a time until read returns -1 at end of stream; use closes
                    // the stream even if reading throws.
                    val c = ins.read()
                    if (c < 0)
                        break
                    bos.write(c)
                }
            }
            return bos.toByteArray()
        }

        fun loadFromFile(filename: String): ByteArray {
            // withLock releases the lock even when opening or reading throws, and the return
            // inside the inline lambda returns from loadFromFile itself.
            fileReadLock.withLock {
                val bos = ByteArrayOutputStream()
                FileInputStream(File(sosFilesPath, filename)).use { ins ->
                    while (true) {
                        val c = ins.read()
                        if (c < 0) break
                        bos.write(c)
                    }
                }
                return bos.toByteArray()
            }
        }

        fun sosNotValidOrExpired(filename: String): Boolean {
            return try {
                val cf = CertificateFactory.getInstance("X.509")
                val crl = cf.generateCRL(ByteArrayInputStream(loadFromFile(filename))) as X509CRL
                val currentDate = Calendar.getInstance().time
                Log.d(TAG, "$filename CRL nextUpdate: ${crl.nextUpdate}")
                Log.d(TAG, "$filename CRL thisUpdate: ${crl.thisUpdate}")
                Log.d(TAG, "Current time: $currentDate")
                Log.d(TAG, "$filename CRL expired: ${crl.nextUpdate.before(currentDate)}")
                Log.d(TAG, "$filename CRL not valid: ${crl.thisUpdate.after(currentDate)}")
                // True when the check falls outside the CRL window. For example, with thisUpdate
                // at 10:00 and nextUpdate at 10:00 the next day, a check at 09:00 is not yet
                // valid, and a check at 11:00 the following day is expired.
                if(crl.nextUpdate.before(currentDate) || crl.thisUpdate.after(currentDate)) {
                    true
                } else {
                    false
                }
            } catch (ex: Exception) {
                // Any failure, such as a missing or unparsable file, counts as invalid or expired.
                true
            }
        }

        fun getCrlDate(filename: String): Date {
            return try {
                val cf = CertificateFactory.getInstance("X.509")
                val crl = cf.generateCRL(ByteArrayInputStream(loadFromFile(filename))) as X509CRL
                crl.thisUpdate
            } catch (ex: Exception) {
                Log.e(TAG, "CRL thisUpdate: $filename", ex)
                // Callers get emptyDate instead of an exception when the CRL cannot be read or
                // parsed.
                emptyDate
            }
        }
    }
}
