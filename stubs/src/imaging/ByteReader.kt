// Stand-in for Glide's image header reader interface and its end-of-data error (outside code).
package imaging

import java.io.IOException

interface ByteReader {
    fun getUInt16(): Int
    fun getUInt8(): Short
    fun read(buffer: ByteArray, length: Int): Int
    fun skip(count: Long): Long
}

class EndOfDataException : IOException()
