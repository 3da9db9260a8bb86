package com.example.fiscalstok

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

object ThermalPrinter {

    /**
     * Encoding and network errors both end up as false; no exception escapes. The socket is a
     * channel's, so interrupting the thread aborts a blocked connect or write: soTimeout bounds
     * reads only.
     */
    fun printBitmap(ip: String, port: Int, bitmap: Bitmap): Boolean {
        return try {
            val data = buildEscPos(bitmap)
            SocketChannel.open().socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = CONNECT_TIMEOUT_MS
                val out = socket.getOutputStream()
                out.write(data)
                out.flush()
            }
            true
        } catch (_: Exception) { false }
    }

    private fun buildEscPos(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()

        // ESC @ — inicializar
        out.write(intArrayOf(0x1B, 0x40).toByteArray())

        // ESC a 0 — alinhar à esquerda
        out.write(intArrayOf(0x1B, 0x61, 0x00).toByteArray())

        val w = bitmap.width
        val h = bitmap.height
        // Each row is padded to whole bytes: width 384 gives 48, width 385 gives 49.
        val rowBytes = (w + 7) / 8

        // The whole image is held as ints at once: 384x2000 is 768,000 entries.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // GS v 0 em bandas de até BAND_HEIGHT linhas
        var y = 0
        while (y < h) {
            // Height 600 splits into bands of 256, 256 and 88 rows, each with its own GS v 0
            // header.
            val bandH = minOf(BAND_HEIGHT, h - y)
            // GS v 0 m xL xH yL yH
            out.write(intArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                rowBytes and 0xFF, rowBytes shr 8,
                bandH and 0xFF, bandH shr 8
            ).toByteArray())

            val band = ByteArray(rowBytes)
            for (row in 0 until bandH) {
                // The row buffer is reused, so leftover bits must be cleared.
                band.fill(0)
                val base = (y + row) * w
                for (x in 0 until w) {
                    val pixel = pixels[base + x]
                    val a = (pixel ushr 24) and 0xFF
                    // Pixels with alpha at or below 127 stay white.
                    if (a > 127) {
                        val gray = (0.299 * ((pixel ushr 16) and 0xFF) +
                                   0.587 * ((pixel ushr 8) and 0xFF) +
                                   0.114 * (pixel and 0xFF))
                        // Bit 7 is the leftmost pixel: x=10 sets byte 1 with mask 0x20; gray 128
                        // prints black.
                        if (gray < 180) band[x / 8] = (band[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                    }
                }
                out.write(band)
            }
            y += bandH
        }

        // Avança linhas e corta papel
        out.write(intArrayOf(0x0A, 0x0A, 0x0A, 0x0A).toByteArray())
        out.write(intArrayOf(0x1D, 0x56, 0x00).toByteArray()) // GS V 0

        return out.toByteArray()
    }

    /**
     * Keeps only the low 8 bits, so the values must lie in 0..255.
     */
    private fun IntArray.toByteArray() = ByteArray(size) { this[it].toByte() }

    internal const val CONNECT_TIMEOUT_MS = 6000
    private const val BAND_HEIGHT = 256  // linhas por banda GS v 0
}
