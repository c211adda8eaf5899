package by.calrimex.titan.fiscalservice.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date formats of the documents, the fiscal server and the CRL server; emptyDate marks a date that
 * was never set.
 */
val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
val sdfWithT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
val sdfShort = SimpleDateFormat("HH:mm:ss", Locale.US)
val emptyDate = Date(0)
