package com.example.fiscalstok

import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/** Uma fila e um worker por ip:port; os trabalhos saem na ordem em que entraram. */
object TcpPrinter {
    class PrinterQueue {
        val jobs = Channel<Pair<ByteArray, CompletableDeferred<Boolean>>>(Channel.UNLIMITED)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queues = ConcurrentHashMap<String, PrinterQueue>()

    /** Enfileira os bytes e devolve se chegaram à impressora. */
    suspend fun print(ip: String, port: Int, data: ByteArray): Boolean {
        val queue = queues.computeIfAbsent("$ip:$port") { PrinterQueue().also { scope.launch { runWorker(ip, port, it) } } }
        val result = CompletableDeferred<Boolean>()
        queue.jobs.send(data to result)
        return result.await()
    }

    internal suspend fun workerLoop(ip: String, port: Int, q: PrinterQueue) {
        for ((data, result) in q.jobs) result.complete(trySend(ip, port, data))
    }

    internal suspend fun runWorker(ip: String, port: Int, q: PrinterQueue) {
        workerLoop(ip, port, q)
    }

    /**
     * The blocking send runs interruptibly, so the limit cuts off a printer that stops reading.
     * Any exception, including the timeout's cancellation, yields false instead of propagating.
     */
    internal suspend fun trySend(ip: String, port: Int, data: ByteArray): Boolean {
        return try {
            withTimeout(4000L) {
                runInterruptible { writeToSocket(ip, port, data) }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The connect attempt gives up after 4000 ms; use closes the socket whether or not writing
     * succeeds. The socket is a channel's, so interrupting the thread aborts a blocked connect or write.
     */
    internal fun writeToSocket(ip: String, port: Int, data: ByteArray): OutputStream =
        SocketChannel.open().socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), 4000)
            socket.getOutputStream().apply { write(data); flush() }
        }
}
