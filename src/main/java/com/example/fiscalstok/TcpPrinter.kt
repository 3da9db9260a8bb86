package com.example.fiscalstok

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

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
}
