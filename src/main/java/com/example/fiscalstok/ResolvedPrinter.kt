package com.example.fiscalstok

/** Printer parametrləri. */
data class ResolvedPrinter(val name: String, val ip: String, val port: Int)
