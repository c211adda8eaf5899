/*
 * Extensions that append a value to a byte array in a fixed-width, big-endian form. Each returns a
 * new array, so calls chain as put(a).put(b). Strings go out in Windows-1251, dates as six
 * one-byte fields, money as six bytes and quantities as three. blockSize counts how many
 * SKO_DATABLOCK_SIZE-byte blocks a payload spans.
 */
package by.calrimex.titan.fiscalservice.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date
import kotlin.math.min

const val SKO_DATABLOCK_SIZE = 3376

/**
 * A zero or negative count returns the receiver itself rather than a new array.
 */
fun ByteArray.putZero(count: Int): ByteArray {
    if (count <= 0) {
        return this
    }
    val buffer = ByteBuffer.allocate(size + count)
    buffer.put(this)
    for (i in 0 until count) {
        buffer.put(0)
    }
    return buffer.array()
}

fun ByteArray.put(array: ByteArray): ByteArray {
    val buffer = ByteBuffer.allocate(size + array.size)
    buffer.put(this)
    buffer.put(array)
    return buffer.array()
}

fun ByteArray.put(string: String): ByteArray {
    return put(string, string.length)
}

fun ByteArray.put(string: String, size: Int): ByteArray {
    val buffer = ByteBuffer.allocate(this.size + size)
    buffer.put(this)
    // The field is always size bytes wide. Longer strings are cut, and shorter ones leave zeros
    // from allocate, so put("Ann", 5) appends 41 6E 6E 00 00.
    val s = string.substring(0, min(string.length, size))
    val bytes = s.toByteArray(charset("Windows-1251"))
    buffer.put(bytes)
    return buffer.array()
}

fun ByteArray.put(b: Byte): ByteArray {
    val buffer = ByteBuffer.allocate(size + 1)
    buffer.put(this)
    buffer.put(b)
    return buffer.array()
}

fun ByteArray.put(i: Int): ByteArray {
    val buffer = ByteBuffer.allocate(size + 4)
    buffer.put(this)
    buffer.putInt(i)
    return buffer.array()
}

/**
 * Writes the int big-endian and keeps its low three bytes, so 0x01020304 appends 02 03 04 and
 * anything above 0xFFFFFF loses its top byte.
 */
fun ByteArray.put3Bytes(i: Int): ByteArray {
    val buffer = ByteBuffer.allocate(size + 3)
    buffer.put(this)
    val b = ByteBuffer.allocate(4)
    b.putInt(i)
    buffer.put(b.array(), 1, 3)
    return buffer.array()
}

fun ByteArray.put(s: Short): ByteArray {
    val buffer = ByteBuffer.allocate(size + 2)
    buffer.put(this)
    buffer.putShort(s)
    return buffer.array()
}

/**
 * Appends month (1-based), day, year modulo 100, hour, minute and second, one byte each, as read
 * by a Calendar in the default time zone.
 */
fun ByteArray.put(date: Date): ByteArray {
    val buffer = ByteBuffer.allocate(size + 6)
    buffer.put(this)
    val c = Calendar.getInstance()
    c.time = date
    buffer.put((1 + c.get(Calendar.MONTH)).toByte())
    buffer.put(c.get(Calendar.DAY_OF_MONTH).toByte())
    buffer.put((c.get(Calendar.YEAR) % 100).toByte())
    buffer.put(c.get(Calendar.HOUR_OF_DAY).toByte())
    buffer.put(c.get(Calendar.MINUTE).toByte())
    buffer.put(c.get(Calendar.SECOND).toByte())
    return buffer.array()
}

/**
 * Five bytes hold the integer part and one byte holds the hundredths. For example, 12.34 is
 * written as 00 00 00 00 0C 22. A negative value sets the top bit: -12.34 is 80 00 00 00 0C 22.
 */
fun ByteArray.putMoney(value: BigDecimal): ByteArray {
    val res = ByteArray(6) { 0 }
    val sign = value.signum()
    // Hundredths are rounded half-up, so 1.005 leaves 01 in the last byte.
    val fractionalPart: Int = value.abs().remainder(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L))
        .setScale(0, RoundingMode.HALF_UP).intValueExact()
    res[5] = (fractionalPart).toByte()
    // toLong drops the fraction. The integer part is then split low byte first into res[4] down to
    // res[1]. res[0] keeps only seven bits, so its top bit stays free for the sign.
    var l_value = value.abs().toLong()
    res[4] = (l_value and 0xffL).toByte()
    l_value = l_value shr 8
    res[3] = (l_value and 0xffL).toByte()
    l_value = l_value shr 8
    res[2] = (l_value and 0xffL).toByte()
    l_value = l_value shr 8
    res[1] = (l_value and 0xffL).toByte()
    l_value = l_value shr 8
    res[0] = (l_value and 0x7fL).toByte()
    if (sign == -1) {
        res[0] = (res[0] + 0x80).toByte()
    }
    val buffer = ByteBuffer.allocate(size + 6)
    buffer.put(this)
    buffer.put(res)
    return buffer.array()
}

/**
 * Scales by 1000, truncates, and keeps the low three bytes of the int, so 1.5 becomes 1500,
 * written as 00 05 DC.
 */
fun ByteArray.putQuantity(value: BigDecimal): ByteArray {
    val buffer = ByteBuffer.allocate(size + 3)
    buffer.put(this)
    val v = ByteBuffer.allocate(4)
    v.putInt(value.multiply(BigDecimal.valueOf(1000L)).toLong().toInt())
    v.rewind()
    v.get()
    for (i in 0..2) buffer.put(v.get())
    return buffer.array()
}

/**
 * For example, bytes 10 and -1 give "0A FF".
 */
fun ByteArray.toHex() = this.joinToString(" "){ "%02x".format(it) }.uppercase()

/**
 * Ceiling division: 3376 bytes is one block, 3377 is two, and an empty array is zero.
 */
fun ByteArray.blockSize() = size / SKO_DATABLOCK_SIZE + if (size % SKO_DATABLOCK_SIZE > 0) 1 else 0
@JvmName("blockSizeOf") fun blockSize(bytes: ByteArray) = bytes.blockSize()
