/*
 * Persists AppSettings in a private SharedPreferences file and reads them back, turning the
 * printer mappings into and out of a JSON array string. load fills blank or missing values from
 * defaults and save trims text before writing, so a round trip normalizes whitespace.
 * resolvePrinter then picks a printer for a name from loaded settings: a matching mapping first,
 * otherwise the default printer.
 */
package com.example.fiscalstok

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AppSettingsStore(context: Context) {
    /**
     * load and save use this same preferences file, so values written by save are what the next
     * load reads.
     */
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): AppSettings {
        // A stored blank URL becomes the default on load, since save writes it trimmed without a
        // fallback.
        val baseUrl = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty().ifBlank { DEFAULT_BASE_URL }
        val defaultPrinterIp = preferences.getString(KEY_DEFAULT_PRINTER_IP, "").orEmpty().trim()
        val defaultPrinterPort = preferences.getInt(KEY_DEFAULT_PRINTER_PORT, 9100)
        // The password gets the default both here and in save, so it is never empty after a load.
        val settingsPassword = preferences.getString(KEY_SETTINGS_PASSWORD, DEFAULT_SETTINGS_PASSWORD).orEmpty().ifBlank { DEFAULT_SETTINGS_PASSWORD }
        // A missing key yields an empty array, which parseMappings turns into an empty list.
        val rawMappings = preferences.getString(KEY_PRINTER_MAPPINGS, "[]").orEmpty()
        return AppSettings(
            baseUrl = baseUrl,
            defaultPrinterIp = defaultPrinterIp,
            defaultPrinterPort = defaultPrinterPort,
            settingsPassword = settingsPassword,
            printerMappings = parseMappings(rawMappings)
        )
    }

    fun save(settings: AppSettings) {
        preferences.edit()
            .putString(KEY_BASE_URL, settings.baseUrl.trim())
            .putString(KEY_DEFAULT_PRINTER_IP, settings.defaultPrinterIp.trim())
            .putInt(KEY_DEFAULT_PRINTER_PORT, settings.defaultPrinterPort)
            .putString(KEY_SETTINGS_PASSWORD, settings.settingsPassword.trim().ifBlank { DEFAULT_SETTINGS_PASSWORD })
            .putString(KEY_PRINTER_MAPPINGS, serializeMappings(settings.printerMappings))
            .apply()
    }

    /**
     * Matching trims the requested name and ignores case, and the first mapping in list order
     * wins, so later duplicates are never used. For example, a request for " kitchen " matches a
     * mapping named "Kitchen" and returns "Kitchen" with that mapping's ip and port.
     */
    fun resolvePrinter(printerName: String, settings: AppSettings): ResolvedPrinter {
        val matched = settings.printerMappings.firstOrNull { it.name.equals(printerName.trim(), ignoreCase = true) }
        if (matched != null) {
            return ResolvedPrinter(
                name = matched.name,
                ip = matched.ip,
                port = matched.port
            )
        }

        // No mapping for this name: fall back to the default printer
        val fallbackIp = settings.defaultPrinterIp.trim()
        // With no mapping and no default IP there is nowhere to print, so this throws instead of
        // returning an empty address.
        if (fallbackIp.isBlank()) {
            throw IllegalStateException("Printer '$printerName' is not configured and no default printer is set.")
        }

        // The fallback keeps the caller's name as given, untrimmed, but uses the default IP and
        // port.
        return ResolvedPrinter(
            name = printerName,
            ip = fallbackIp,
            port = settings.defaultPrinterPort
        )
    }

    /**
     * Malformed JSON makes runCatching return an empty list instead of throwing.
     */
    internal fun parseMappings(rawJson: String): List<PrinterMapping> {
        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val name = item.optString("name").trim()
                    val ip = item.optString("ip").trim()
                    // An entry with a name and ip but no usable port gets port 9100, and an entry
                    // missing either name or ip is dropped.
                    val port = item.optInt("port", 9100)
                    if (name.isNotBlank() && ip.isNotBlank()) {
                        add(PrinterMapping(name = name, ip = ip, port = port))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Entries are written even when blank, so blank ones vanish on the next parseMappings.
     */
    private fun serializeMappings(mappings: List<PrinterMapping>): String {
        val array = JSONArray()
        mappings.forEach { mapping ->
            array.put(
                JSONObject()
                    .put("name", mapping.name.trim())
                    .put("ip", mapping.ip.trim())
                    .put("port", mapping.port)
            )
        }
        return array.toString()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://inventory.sample-shop.example/"
        const val DEFAULT_SETTINGS_PASSWORD = "0010"
        private const val PREFS_NAME = "fiscal_stok_settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_DEFAULT_PRINTER_IP = "default_printer_ip"
        private const val KEY_DEFAULT_PRINTER_PORT = "default_printer_port"
        private const val KEY_SETTINGS_PASSWORD = "settings_password"
        private const val KEY_PRINTER_MAPPINGS = "printer_mappings"
    }
}
