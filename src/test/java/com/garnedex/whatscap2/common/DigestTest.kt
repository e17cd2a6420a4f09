package com.garnedex.whatscap2.common

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DigestTest {
    @Test
    fun nativeDigestIsSha1() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.getDigest("abc"))
        val long = "x".repeat(55) + "y".repeat(70)
        assertEquals(Utils.sha1(long), Utils.getDigest(long))
    }
}
