/*
 * Makes one NTP request per call and returns the corrected server time together with the round
 * trip delay.
 */
package com.miberen.mapapp

import org.apache.commons.net.ntp.NTPUDPClient
import java.net.InetAddress

/**
 * Asks a time server for its time over NTP (commons-net's client, 3.6: its later versions need
 * java.time, which Android has from API 26 only).
 */
class NtpClient {

    /**
     * @return [0] the server's time in ms, corrected by the measured offset, [1] the round trip in
     * ms.
     */
    fun requestTime(host: String, sendTimeout: Int, readTimeout: Int): LongArray {
        val client = NTPUDPClient()
        client.setDefaultTimeout(sendTimeout)
        // The UDP socket exists only after open, so the read timeout is set after this call. The
        // finally block closes the client even when the host lookup or the request throws.
        client.open()
        try {
            client.soTimeout = readTimeout
            val info = client.getTime(InetAddress.getByName(host))
            info.computeDetails()
            // A missing offset adds nothing to the return time, and a missing delay is reported as
            // -1.
            return longArrayOf(info.returnTime + (info.offset ?: 0L), info.delay ?: -1L)
        } finally {
            client.close()
        }
    }
}
