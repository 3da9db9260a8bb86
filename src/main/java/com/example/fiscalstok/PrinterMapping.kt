package com.example.fiscalstok

/**
 * Impressora identificada por `name`, com endereço `ip` e `port`
 * (9100 por padrão).
 */
data class PrinterMapping(
    val name: String,
    val ip: String,
    val port: Int = 9100,
)
