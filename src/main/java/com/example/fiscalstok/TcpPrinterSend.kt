package com.example.fiscalstok

import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/**
 * The connect attempt gives up after 4000 ms; use closes the socket whether or not writing
 * succeeds. The socket is a channel's, so interrupting the thread aborts a blocked connect or write.
 */
internal fun writeToSocket(ip: String, port: Int, data: ByteArray): OutputStream =
    SocketChannel.open().socket().use { socket ->
        socket.connect(InetSocketAddress(ip, port), 4000)
        socket.getOutputStream().apply { write(data); flush() }
    }
