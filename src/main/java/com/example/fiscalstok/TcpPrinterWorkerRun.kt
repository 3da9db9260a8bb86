package com.example.fiscalstok

/**
 * q must be non-null; a null makes !! throw before the worker loop starts.
 */
internal suspend fun runWorker(ip: String, port: Int, q: TcpPrinter.PrinterQueue?) {
    TcpPrinter.workerLoop(ip, port, q!!)
}
