/*
 * Decodes a raw input packet into a RemoteInput, or null if it is malformed. The type is a
 * big-endian value at offset 0, the length at offset 2 must equal the array size, and byte 4 must
 * be zero.
 */
package com.evdara.agent

private fun ByteArray.readU(offset: Int) = this[offset].toInt() and 0xff

private fun ByteArray.readShort(offset: Int) = (readU(offset) shl 8) or readU(offset + 1)

fun decodeRemoteInput(b: ByteArray): RemoteInput? {
    if (b.size < 4 || b.readShort(2) != b.size) return null
    return when (b.readShort(0)) {
        1 ->
            if (b.size == 6 && b.readU(4) == 0) RemoteInput.Key(b.readU(5)) else null

        2 ->
            if ((b.size == 10 || b.size == 12) && b.readU(4) == 0)
                // The optional wheel value in 12-byte packets is sign-extended through Short, so
                // 0xFFFF becomes -1.
                RemoteInput.Mouse(
                    b.readU(5),
                    b.readShort(6),
                    b.readShort(8),
                    if (b.size == 12) b.readShort(10).toShort().toInt() else 0
                )
            else null

        85 ->
            if (b.size == 7 && b.readU(4) == 0) RemoteInput.Unicode(b.readShort(5).toChar()) else null

        else -> null
    }
}
