package com.example.fiscalstok

import org.json.JSONObject

/**
 * Resultado de um pedido de impressão. O `requestId` casa com o do pedido;
 * `error` só vai no JSON quando não está em branco.
 */
data class PrintBridgeResult(
    val resultType: String,
    val requestId: String,
    val ok: Boolean,
    val error: String? = null,
) {
    fun toJson(): String {
        val json = JSONObject()
            .put("type", resultType)
            .put("requestId", requestId)
            .put("ok", ok)
        if (!error.isNullOrBlank()) json.put("error", error)
        return json.toString()
    }
}
