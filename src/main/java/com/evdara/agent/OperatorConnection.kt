/*
 * Signs an operator in to a remote server over a control WebSocket, keeps its mesh and node lists
 * refreshed, and opens a second relay WebSocket that streams one node's desktop. login must run
 * first. connect asks for an auth cookie, and the control listener's reply then drives openRelay.
 * Binary relay frames go to desktop, and input, unicode and key write raw frames back. The closed
 * and authenticated flags, shared by both sockets' listeners, decide whether failures are reported
 * and whether refresh sends anything.
 */
package com.evdara.agent

import android.util.Base64
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject

/**
 * When the system property is unset, base falls back to the built-in URL. It must end with a slash
 * because endpoint names are appended directly. Every parsed control message reaches event,
 * user-facing text reaches status, and relay binary frames reach desktop.
 */
class OperatorConnection(
    private val client: OkHttpClient = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build(),
    private val base: String = System.getProperty("com.evdara.agent.server") ?: "https://mesh.example/steuerung/",
    val event: (JSONObject) -> Unit,
    val status: (String) -> Unit,
    val desktop: (ByteArray) -> Unit,
) {
    private var control: WebSocket? = null
    private var relay: WebSocket? = null
    /**
     * Holds the node passed to connect until the next authcookie reply arrives; the listener
     * clears it whether or not a relay was opened.
     */
    private var pendingNode: String? = null
    /**
     * Becomes true only on a userinfo message and false only in disconnect; refresh sends nothing
     * while it is false.
     */
    @Volatile var authenticated = false
        private set
    /**
     * Set before shutdown so the onClosed and onFailure callbacks triggered by closing the sockets
     * report nothing further.
     */
    @Volatile private var closed = false
    private fun enc(s: String) = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    private fun q(s: String) = URLEncoder.encode(s, "UTF-8")

    fun login(user: String, password: String, token: String) {
        closed = false
        // Each part is Base64 of its UTF-8 bytes, joined by commas, so user "a", password "b" and
        // a blank token give "YQ==,Yg==".
        val auth = enc(user) + "," + enc(password) + if (token.isBlank()) "" else "," + enc(token)
        // Only the first "https:" becomes "wss:", so an http base keeps its scheme.
        control = client.newWebSocket(
            request = Request.Builder().url(base.replaceFirst("https:", "wss:") + "control.ashx").header("x-meshauth", auth).build(),
            listener = object : WebSocketListener() {
                override fun onMessage(ws: WebSocket, text: String) {
                    try {
                        val msg = JSONObject(text)
                        when (msg.optString("action")) {
                            "authcookie" -> pendingNode?.let { openRelay(it, msg) }.also { pendingNode = null }
                            "userinfo" -> { authenticated = true; refresh() }
                            "close" -> { status(msg.optString("msg", words("Anmeldung abgelehnt. Passwort und 2FA prüfen.", "Sign-in rejected. Check password and 2FA."))); disconnect() }
                            "event" -> refresh()
                        }
                        // Runs after the action switch for every parsed message, including a close
                        // that has just called disconnect.
                        event(msg)
                    } catch (_: JSONException) { status(words("Ungültige Serverantwort", "Invalid server response")) }
                }
                override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                    // After a failure before userinfo, the sign-in message is shown; after it, the
                    // lost-connection message is shown.
                    if (!closed) {
                        status(
                            if (authenticated) words("Verbindung unterbrochen. Bitte erneut anmelden.", "Connection lost. Please sign in again.")
                            else words("Anmeldung fehlgeschlagen. Zugang und 2FA prüfen.", "Sign-in failed. Check credentials and 2FA.")
                        )
                        disconnect()
                    }
                }
                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (!closed) {
                        status(words("Sitzung beendet. Bitte erneut anmelden.", "Session ended. Please sign in again."))
                        disconnect()
                    }
                }
            },
        )
    }

    private fun send(data: JSONObject) { control?.send(data.toString()) }
    fun refresh() { if (authenticated) { send(JSONObject().put("action", "meshes")); send(JSONObject().put("action", "nodes")) } }
    fun connect(node: String) { stopDesktop(); pendingNode = node; send(JSONObject().put("action", "authcookie")) }

    private fun openRelay(node: String, cookie: JSONObject) {
        if (closed) return
        // The same 32-character id goes into the tunnel request sent over the control socket (with
        // rcookie) and into the relay URL (with cookie), pairing both ends. A missing cookie field
        // makes getString throw JSONException, which the control listener reports as an invalid
        // response.
        val sid = UUID.randomUUID().toString().replace("-", "")
        send(JSONObject().put("action", "msg").put("nodeid", node).put("type", "tunnel").put("usage", 2).put("value", "*/meshrelay.ashx?p=2&nodeid=" + q(node) + "&id=" + sid + "&rauth=" + q(cookie.getString("rcookie"))))
        relay = client.newWebSocket(
            request = Request.Builder().url(base.replaceFirst("https:", "wss:") + "meshrelay.ashx?browser=1&p=2&nodeid=" + q(node) + "&id=" + sid + "&auth=" + q(cookie.getString("cookie"))).build(),
            listener = object : WebSocketListener() {
                override fun onMessage(ws: WebSocket, text: String) {
                    // Answers a "c" or "cr" text frame with "2" and then an empty binary frame.
                    if (text == "c" || text == "cr") { ws.send("2"); ws.send(ByteString.of()); status(words("Verbunden · wartet auf Bild/Freigabe", "Connected · waiting for screen/approval")) }
                    else if (text.startsWith("{")) {
                        // Other JSON text frames whose msg is present and not null become status
                        // text; malformed ones are ignored.
                        try { val m = JSONObject(text); if (m.has("msg") && !m.isNull("msg")) status(m.getString("msg")) } catch (_: Exception) {}
                    }
                }
                override fun onMessage(ws: WebSocket, bytes: ByteString) = desktop(bytes.toByteArray())
                override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) { if (!closed) status(words("Desktopverbindung unterbrochen", "Desktop connection interrupted")) }
                override fun onClosed(ws: WebSocket, code: Int, reason: String) { if (!closed) status(words("Desktopverbindung beendet", "Desktop connection ended")) }
            },
        )
    }

    /**
     * Does nothing when no relay is open.
     */
    fun input(bytes: ByteArray) { relay?.send(ByteString.of(*bytes)) }
    // Sends a key-down and a key-up message for each character
    fun unicode(text: String) = text.forEach { input(byteArrayOf(0, 85, 0, 7, 0, (it.code shr 8).toByte(), it.code.toByte())); input(byteArrayOf(0, 85, 0, 7, 1, (it.code shr 8).toByte(), it.code.toByte())) }
    /**
     * The code is cut to its low byte, so 300 is sent as 44. Two frames go out that differ only in
     * their fifth byte, 0 and then 1.
     */
    fun key(code: Int) { val c = code.toByte(); input(byteArrayOf(0, 1, 0, 6, 0, c)); input(byteArrayOf(0, 1, 0, 6, 1, c)) }
    /**
     * Clearing pendingNode stops a late authcookie reply from opening a relay.
     */
    fun stopDesktop() { pendingNode = null; relay?.close(1000, "Operator disconnected"); relay = null }
    fun disconnect() { closed = true; authenticated = false; stopDesktop(); control?.close(1000, "Sign out"); control = null }
}
