package com.example.fiscalstok

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The connect attempt gives up after 4000 ms; use closes the socket whether or not writing
 * succeeds.
 */
internal fun writeToSocket(ip: String, port: Int, data: ByteArray): OutputStream =
    Socket().use { socket ->
        socket.connect(InetSocketAddress(ip, port), 4000)
        socket.getOutputStream().apply { write(data); flush() }
    }
