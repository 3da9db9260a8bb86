/*
 * Holds the app's editable settings: server base URL, default printer address, settings password
 * and per-name printer mappings.
 */
package com.example.fiscalstok

data class AppSettings(
    val baseUrl: String = AppSettingsStore.DEFAULT_BASE_URL,
    val defaultPrinterIp: String = "",
    val defaultPrinterPort: Int = 9100,
    val settingsPassword: String = AppSettingsStore.DEFAULT_SETTINGS_PASSWORD,
    val printerMappings: List<PrinterMapping> = emptyList()
)
