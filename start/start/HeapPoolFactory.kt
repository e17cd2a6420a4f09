/*
 * Replaces only the pooled-byte-buffer part of Fresco's PoolFactory; every other pool comes from
 * the parent, built on a default PoolConfig. Buffers wraps plain byte arrays in Buffer. Output
 * collects writes in a ByteArrayOutputStream and turns them into a Buffer on toByteBuffer.
 */
package start

import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferFactory
import com.facebook.common.memory.PooledByteBufferOutputStream
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Stand-in for Fresco's native memory chunks, whose library can't load on the test host: encoded
 * images are held in Java byte arrays, so Fresco fetches and decodes images as on a device.
 */
class HeapPoolFactory : PoolFactory(PoolConfig.newBuilder().build()) {
    override fun getPooledByteBufferFactory(): PooledByteBufferFactory = Buffers

    private object Buffers : PooledByteBufferFactory {
        override fun newByteBuffer(size: Int): PooledByteBuffer = Buffer(ByteArray(size))
        override fun newByteBuffer(stream: InputStream): PooledByteBuffer = Buffer(stream.readBytes())
        /**
         * The array is copied, so later changes by the caller do not reach the buffer.
         */
        override fun newByteBuffer(bytes: ByteArray): PooledByteBuffer = Buffer(bytes.copyOf())
        /**
         * initialCapacity is ignored here and in newOutputStream: the stream is read to its end
         * either way.
         */
        override fun newByteBuffer(stream: InputStream, initialCapacity: Int) = newByteBuffer(stream)
        override fun newOutputStream(): PooledByteBufferOutputStream = Output()
        override fun newOutputStream(initialCapacity: Int): PooledByteBufferOutputStream = Output()
    }

    private class Buffer(private val bytes: ByteArray) : PooledByteBuffer {
        private var closed = false
        override fun size() = bytes.size
        override fun read(offset: Int) = bytes[offset]
        override fun read(offset: Int, buffer: ByteArray, bufferOffset: Int, length: Int): Int {
            // The count is clamped to what lies past offset: with 10 bytes, offset 8 and length 5,
            // two bytes are copied and 2 is returned.
            val count = maxOf(0, minOf(length, bytes.size - offset))
            System.arraycopy(bytes, offset, buffer, bufferOffset, count)
            return count
        }
        /**
         * A heap array has no native address, so any caller that asks for one gets this exception.
         */
        override fun getNativePtr(): Long = throw UnsupportedOperationException("heap buffer")
        /**
         * close only sets the flag that isClosed reports; the array itself stays.
         */
        override fun close() { closed = true }
        override fun isClosed() = closed
    }

    private class Output : PooledByteBufferOutputStream() {
        private val out = ByteArrayOutputStream()
        override fun write(b: Int) = out.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        /**
         * toByteArray takes a copy, so writes after this call do not change the returned buffer.
         */
        override fun toByteBuffer(): PooledByteBuffer = Buffer(out.toByteArray())
        override fun size() = out.size()
    }
}
