/*
 * Hex encoding and time-unit constants, in seconds as Doubles, used by Utils for SHA-1 output and
 * getTimeAgo.
 */
@file:JvmName("UtilsKt")

package com.garnedex.whatscap2.common

private val HEX_CHARS = "0123456789abcdef".toCharArray()

private val SECOND = 1

val MINUTE = SECOND * 60.toDouble()

val HOUR = MINUTE * 60

val DAY = HOUR * 24

val MONTH = DAY * 30

val YEAR = MONTH * 12

fun toHex(bytes: ByteArray): String {
    val result = StringBuffer()
    bytes.forEach {
        val octet = it.toInt()
        // Masking drops the sign extension: byte -1 becomes int -1, giving indexes 15 and 15, so
        // "ff".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }
    return result.toString()
}
