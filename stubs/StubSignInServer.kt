// Stand-in for the shop's sign-in server, for tests and StartApp: serves POST /api/auth/login on
// 127.0.0.1 as AuthApi calls it and checks the JSON username and password against the users that
// its caller gives it.
package com.example.fiscalstok.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubSignInServer(private val users: List<User>) : AutoCloseable {
    data class User(val username: String, val password: String, val name: String, val role: String)

    /** Each login request as (username, password), in the order received. */
    val logins = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What AppSettings.baseUrl is set to so that the app signs in here. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/auth/login") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val username = body.optString("username")
            val password = body.optString("password")
            logins += username to password
            val user = users.firstOrNull { it.username == username && it.password == password }
            val reply = if (user == null) {
                JSONObject().put("ok", false).put("msg", "İstifadəçi adı və ya şifrə yanlışdır.")
            } else {
                val userJson = JSONObject().put("username", user.username).put("name", user.name).put("role", user.role)
                JSONObject().put("ok", true).put("data", JSONObject().put("token", UUID.randomUUID().toString()).put("user", userJson))
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (user == null) 401 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
