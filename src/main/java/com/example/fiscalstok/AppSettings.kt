package com.example.fiscalstok

/**
 * Defaults mirror the fallbacks AppSettingsStore.load uses for absent keys.
 */
data class AppSettings(
    val baseUrl: String = "https://inventory.sample-shop.example/",
    val defaultPrinterIp: String = "",
    val defaultPrinterPort: Int = 9100,
    val settingsPassword: String = "0010",
    val printerMappings: List<PrinterMapping> = emptyList()
)
