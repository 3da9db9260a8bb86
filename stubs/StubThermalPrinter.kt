// Stand-in for a network thermal printer, for tests and StartApp: a TCP server on 127.0.0.1 that
// keeps the bytes of each connection and turns its GS v 0 raster bands into one image, saved as PNG
// in target/printed/ so that a person can look at what was printed.
package com.example.fiscalstok.stubs

import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class StubThermalPrinter : AutoCloseable {
    class Job(val bytes: ByteArray, val image: BufferedImage?)

    private val pngDir = File("target/printed")
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<Job>()
    private var count = 0

    val port get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val bytes = runCatching { server.accept().use { it.getInputStream().readBytes() } }.getOrNull() ?: continue
                val image = raster(bytes)
                if (image != null) {
                    pngDir.mkdirs()
                    ImageIO.write(image, "png", File(pngDir, "job-$port-${++count}.png"))
                }
                jobs.add(Job(bytes, image))
            }
        }
    }

    /** The next connection's job, or null when none came within the timeout. */
    fun nextJob(timeoutMs: Long = 10_000): Job? = jobs.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()

    /** Stacks the GS v 0 bands (GS v 0 m xL xH yL yH, then rows of packed bits) into one image. */
    private fun raster(data: ByteArray): BufferedImage? {
        val bands = mutableListOf<Triple<Int, Int, Int>>() // offset of the bits, bytes per row, rows
        var i = 0
        while (i + 8 <= data.size) {
            if (data[i] == 0x1D.toByte() && data[i + 1] == 0x76.toByte() && data[i + 2] == 0x30.toByte()) {
                val rowBytes = u(data[i + 4]) or (u(data[i + 5]) shl 8)
                val rows = u(data[i + 6]) or (u(data[i + 7]) shl 8)
                bands += Triple(i + 8, rowBytes, rows)
                i += 8 + rowBytes * rows
            } else {
                i++
            }
        }
        if (bands.isEmpty()) return null
        val image = BufferedImage(bands.maxOf { it.second } * 8, bands.sumOf { it.third }, BufferedImage.TYPE_INT_RGB)
        var top = 0
        for ((offset, rowBytes, rows) in bands) {
            for (y in 0 until rows) for (x in 0 until rowBytes * 8) {
                val byte = data.getOrElse(offset + y * rowBytes + x / 8) { 0 }.toInt()
                val black = byte and (0x80 shr (x % 8)) != 0
                image.setRGB(x, top + y, if (black) 0x000000 else 0xFFFFFF)
            }
            top += rows
        }
        return image
    }

    private fun u(b: Byte) = b.toInt() and 0xFF
}
