package com.cyvalia.monitorplusflutter

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reassembles PTP containers (ISO 15740 over USB) from successive IN transfers. A container is a
 * 12-byte little-endian header (uint32 length, uint16 type, uint16 code, uint32 transactionId)
 * followed by its payload; a transfer may hold part of one container, or the end of one and the
 * start of the next.
 */
class PtpPacketParser(private val listener: PacketListener) {

    interface PacketListener {
        // One complete container, header included.
        fun onPacketReceived(packet: ByteArray)

        // While a data container (type 2) is incomplete: the bytes received so far, of length.
        fun onDataProgress(transactionId: Short, receivedLength: Int, length: Int) {}
    }

    private val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    private var packet: ByteArray? = null
    private var received = 0

    @Synchronized
    fun feed(data: ByteArray, length: Int) {
        var offset = 0
        while (offset < length) {
            var current = packet
            if (current == null) {
                val n = minOf(header.remaining(), length - offset)
                header.put(data, offset, n)
                offset += n
                if (header.hasRemaining()) return
                val size = header.getInt(0)
                // A length shorter than a header is no container: those 12 bytes are dropped.
                if (size < HEADER_SIZE) {
                    header.clear()
                    continue
                }
                current = header.array().copyOf(size)
                packet = current
                received = HEADER_SIZE
            }
            val n = minOf(current.size - received, length - offset)
            System.arraycopy(data, offset, current, received, n)
            offset += n
            received += n
            if (received == current.size) {
                clear()
                listener.onPacketReceived(current)
            } else if (header.getShort(4) == TYPE_DATA) {
                listener.onDataProgress(header.getInt(8).toShort(), received, current.size)
            }
        }
    }

    /**
     * Size of the next IN transfer: while no header came, whole packets of the endpoint (a device's
     * first packet may hold more than the header); then what the container still lacks, at most
     * MAX_READ, so that a transfer ends where its container does.
     */
    @Synchronized
    fun nextReadSize(maxPacketSize: Int): Int {
        val current = packet ?: return header.remaining().let {
            if (maxPacketSize > 0) (it + maxPacketSize - 1) / maxPacketSize * maxPacketSize else it
        }
        return minOf(current.size - received, MAX_READ)
    }

    // Drops a partial container.
    @Synchronized
    fun clear() {
        header.clear()
        packet = null
        received = 0
    }

    companion object {
        private const val HEADER_SIZE = 12
        private const val TYPE_DATA: Short = 2
        private const val MAX_READ = 16384
    }
}
