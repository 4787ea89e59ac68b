/*
 * Accumulates bytes in an array that at least doubles when it runs out of room; toByteArray copies
 * out only the first size bytes.
 */
package cat.xoriguer.lectura.formats

internal class ByteArrayBuilder(capacitat: Int = 1024) {
    private var buf = ByteArray(maxOf(16, capacitat)); var size = 0; private set
    fun add(v: Int) { if (size == buf.size) buf = buf.copyOf(buf.size * 2); buf[size] = v.toByte(); size++ }
    /**
     * Masking reads the byte unsigned, so 0xFF gives 255 rather than -1.
     */
    operator fun get(i: Int) = buf[i].toInt() and 0xFF
    fun append(x: ByteArray) {
        if (size + x.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + x.size))
        x.copyInto(buf, size); size += x.size
    }
    fun toByteArray() = buf.copyOf(size)
}
