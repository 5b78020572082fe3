package com.miberen.mapapp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Plain SNTP client (RFC 4330): asks a time server on UDP port 123 for its time.
 */
class NtpClient {

    /**
     * @return [0] the server's time in ms (its transmit time plus half the round trip), [1] the
     * round trip in ms.
     */
    fun requestTime(host: String, sendTimeout: Int, readTimeout: Int): LongArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = sendTimeout
            val buffer = ByteArray(48)
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1b
            val request = DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), 123)
            val sent = System.currentTimeMillis()
            socket.send(request)

            socket.soTimeout = readTimeout
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val roundTrip = System.currentTimeMillis() - sent

            return longArrayOf(readTimestamp(buffer, 40) + roundTrip / 2, roundTrip)
        }
    }

    /** An NTP timestamp (seconds since 1900 and a 32-bit fraction) as ms since 1970. */
    private fun readTimestamp(b: ByteArray, off: Int): Long {
        var seconds = 0L
        var fraction = 0L
        for (i in 0..3) {
            seconds = (seconds shl 8) or (b[off + i].toLong() and 0xff)
            fraction = (fraction shl 8) or (b[off + 4 + i].toLong() and 0xff)
        }
        return (seconds - 2208988800L) * 1000 + fraction * 1000 / 0x100000000L
    }
}
