package com.garnedex.whatscap2.activity

import android.content.Context
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferFactory
import com.facebook.common.memory.PooledByteBufferOutputStream
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * For the host's sake: Fresco keeps fetched bytes in native memory chunks, whose library the JVM
 * can't load, so under Robolectric its pipeline is set up again (as App sets it up) with byte
 * buffers on the Java heap.
 */
object FrescoOnHeap {
    fun initialize(context: Context) {
        Fresco.shutDown()
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setDownsampleEnabled(true).setPoolFactory(Pools()).build())
    }

    private class Pools : PoolFactory(PoolConfig.newBuilder().build()) {
        override fun getPooledByteBufferFactory(): PooledByteBufferFactory = object : PooledByteBufferFactory {
            override fun newByteBuffer(size: Int) = Buffer(ByteArray(size))
            override fun newByteBuffer(input: InputStream) = Buffer(input.readBytes())
            override fun newByteBuffer(bytes: ByteArray) = Buffer(bytes.copyOf())
            override fun newByteBuffer(input: InputStream, size: Int) = Buffer(input.readBytes())
            override fun newOutputStream() = Output()
            override fun newOutputStream(size: Int) = Output()
        }
    }

    private class Buffer(private val bytes: ByteArray) : PooledByteBuffer {
        private var closed = false
        override fun size() = bytes.size
        override fun read(offset: Int) = bytes[offset]
        override fun read(offset: Int, buffer: ByteArray, bufferOffset: Int, length: Int): Int {
            val n = minOf(length, bytes.size - offset)
            System.arraycopy(bytes, offset, buffer, bufferOffset, n)
            return n
        }
        override fun getNativePtr(): Long = throw UnsupportedOperationException("on the Java heap")
        override fun close() { closed = true }
        override fun isClosed() = closed
    }

    private class Output : PooledByteBufferOutputStream() {
        private val out = ByteArrayOutputStream()
        override fun write(b: Int) = out.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun toByteBuffer(): PooledByteBuffer = Buffer(out.toByteArray())
        override fun size() = out.size()
    }
}
