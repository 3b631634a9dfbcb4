/*
 * Stand-in for the remote-support server, its relay and the devices behind it, which can't be had
 * here. It listens on 127.0.0.1 at a free port and serves, under base:
 * - control.ashx: checks the x-meshauth header against the account in stubs/standin.json, answers
 *   "meshes", "nodes" and "authcookie", and on a "tunnel" message lets the online device of that
 *   node join the relay;
 * - meshrelay.ashx: pairs the browser end (auth cookie) with the device end (rauth cookie) by id,
 *   sends "c" to both, then passes messages between them.
 * A stand-in device answers "2" with a size message and an image message of a desktop picture it
 * draws, and prints each input packet it receives; the lines are kept in inputs.
 */
package com.evdara.agent.standin

import android.net.Uri
import com.evdara.agent.decodeRemoteInput
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class StandInServer(val data: JSONObject = JSONObject(File("stubs/standin.json").readText())) :
    WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val started = CountDownLatch(1)
    private val cookies = ConcurrentHashMap.newKeySet<String>()
    private val waiting = ConcurrentHashMap<String, WebSocket>()
    private val peers = ConcurrentHashMap<WebSocket, WebSocket>()
    private val devices = CopyOnWriteArrayList<WebSocketClient>()
    /** Each input packet a device received, as it printed it. */
    val inputs = CopyOnWriteArrayList<String>()
    val base get() = "http://127.0.0.1:$port/steuerung/"

    fun begin() = apply { isReuseAddr = true; start(); started.await() }

    fun end() { devices.forEach { it.close() }; stop(1000) }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val uri = Uri.parse(handshake.resourceDescriptor)
        when (uri.lastPathSegment) {
            "control.ashx" -> {
                val account = data.getJSONObject("account")
                val given = handshake.getFieldValue("x-meshauth").split(",").map { runCatching { String(Base64.getDecoder().decode(it)) }.getOrDefault("") }
                if (given == listOf(account.getString("user"), account.getString("password"), account.getString("code"))) {
                    conn.send(JSONObject().put("action", "userinfo").put("userinfo", JSONObject().put("name", given[0])).toString())
                } else {
                    conn.send(JSONObject().put("action", "close").put("cause", "noauth").toString())
                    conn.close(4001, "noauth")
                }
            }
            "meshrelay.ashx" -> {
                val cookie = uri.getQueryParameter(if (uri.getQueryParameter("browser") == "1") "auth" else "rauth")
                val id = uri.getQueryParameter("id")
                if (cookie == null || id == null || !cookies.remove(cookie)) return conn.close(4003, "unknown cookie")
                // Ends may open at once on two worker threads: the first one in waits for the other.
                val other = waiting.putIfAbsent(id, conn) ?: return
                waiting.remove(id)
                peers[conn] = other; peers[other] = conn
                conn.send("c"); other.send("c")
            }
            else -> conn.close(4004, "not found")
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        peers[conn]?.let { return it.send(message) }
        val request = JSONObject(message)
        when (request.optString("action")) {
            "meshes" -> conn.send(JSONObject().put("action", "meshes").put("meshes", data.getJSONArray("meshes")).toString())
            "nodes" -> conn.send(JSONObject().put("action", "nodes").put("nodes", data.getJSONObject("nodes")).toString())
            "authcookie" -> {
                val cookie = UUID.randomUUID().toString(); val rcookie = UUID.randomUUID().toString()
                cookies += cookie; cookies += rcookie
                conn.send(JSONObject().put("action", "authcookie").put("cookie", cookie).put("rcookie", rcookie).toString())
            }
            "msg" -> if (request.optString("type") == "tunnel" && node(request.getString("nodeid"))?.optInt("conn")?.and(1) == 1) {
                join(request.getString("value").replaceFirst("*", "ws://127.0.0.1:$port/steuerung"))
            }
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) { peers[conn]?.send(message) }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        waiting.values.remove(conn)
        peers.remove(conn)?.let { peers.remove(it); it.close(1000, "peer left") }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = println("stand-in server: $ex")

    private fun node(id: String): JSONObject? {
        val nodes = data.getJSONObject("nodes")
        for (mesh in nodes.keys()) {
            val list = nodes.optJSONArray(mesh) ?: continue
            for (i in 0 until list.length()) if (list.getJSONObject(i).getString("_id") == id) return list.getJSONObject(i)
        }
        return null
    }

    /** The stand-in device of a node: joins the relay and answers the browser end. */
    private fun join(relay: String) = devices.add(object : WebSocketClient(URI(relay)) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { if (message == "2") { send(sizeMessage()); send(imageMessage()) } }
        override fun onMessage(bytes: ByteBuffer) {
            val packet = ByteArray(bytes.remaining()).also { bytes.get(it) }
            if (packet.isEmpty()) return
            val line = decodeRemoteInput(packet)?.toString() ?: packet.joinToString(" ", "raw ") { "%02x".format(it) }
            println("stand-in device input: $line")
            inputs += line
        }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) = println("stand-in device: $ex")
    }.apply { connect() })

    private fun sizeMessage() = byteArrayOf(0, 7, 0, 8, (WIDTH shr 8).toByte(), WIDTH.toByte(), (HEIGHT shr 8).toByte(), HEIGHT.toByte())

    /** A desktop: blue background, a light window in the middle and a dark task bar. */
    private fun imageMessage(): ByteArray {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(DESKTOP); fillRect(0, 0, WIDTH, HEIGHT)
            color = Color(0xE8ECEF); fillRect(WIDTH / 4, HEIGHT / 4, WIDTH / 2, HEIGHT / 2)
            color = Color(0x1B1F24); fillRect(0, HEIGHT - 32, WIDTH, 32)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val size = png.size + 8
        return byteArrayOf(0, 3, (size shr 8).toByte(), size.toByte(), 0, 0, 0, 0) + png
    }

    companion object {
        const val WIDTH = 640
        const val HEIGHT = 400
        const val DESKTOP = 0x2D6CDF
    }
}
