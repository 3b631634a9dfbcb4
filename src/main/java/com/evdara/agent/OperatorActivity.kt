/*
 * Runs an operator's remote-support session as three screens rebuilt in place: sign-in, device
 * list and live desktop. Each sign-in press creates one OperatorConnection. Its events are posted
 * to the UI thread and routed through onEvent, which switches screens. Its frame data goes
 * straight to whatever RemoteDesktopView screen holds. The fields currentNode, screen and loggedIn
 * record which screen is active and are cleared on back, disconnect and sign-out. Every screen
 * replaces the children of one root layout, so no view from a previous screen survives.
 */
package com.evdara.agent

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class OperatorActivity : AppCompatActivity() {
    /**
     * Replaced on every sign-in press and null before the first one, so every use goes through a
     * safe call.
     */
    private var connection: OperatorConnection? = null
    private lateinit var ui: RemoteUi
    private lateinit var root: LinearLayout
    private var status: TextView? = null
    /**
     * Maps a mesh id to its display name and is rebuilt from scratch on each "meshes" event.
     */
    private var groups = JSONObject()
    /**
     * Holds the "nodes" payload as received: keys are mesh ids and each value is an array of node
     * objects.
     */
    private var devices = JSONObject()
    /**
     * Id of the node whose desktop is open; it is non-null only while the desktop screen is shown,
     * which both back handling and onEvent test.
     */
    private var currentNode: String? = null
    private var loggedIn = false

    /**
     * Written on the UI thread but read by the frames callback, which is not posted to the UI
     * thread; while it is null, incoming frames are dropped.
     */
    @Volatile private var screen: RemoteDesktopView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        ui = RemoteUi(this)
        showLogin()
        // On the desktop screen, back stops the stream and returns to the device list instead of
        // leaving; on any other screen it closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentNode != null) {
                    connection?.stopDesktop(); currentNode = null; screen = null; showDevices()
                } else finish()
            }
        })
    }

    /**
     * Creates and installs the root layout only on the first call; later calls just clear it, so
     * every screen reuses one container.
     */
    private fun resetRoot() {
        if (::root.isInitialized) root.removeAllViews() else {
            root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            ui.install(this, root)
        }
    }

    /**
     * Clears root and adds a header column with label, title and tagline; callers then append
     * their own content to root below it.
     */
    private fun page(title: String, tagline: String): LinearLayout {
        resetRoot()
        val page = ui.column()
        page.addView(ui.label("HELPDESK  /  REMOTE", 12, ui.muted, true))
        ui.gap(page, 12)
        page.addView(ui.label(title, 32, bold = true))
        ui.gap(page, 8)
        page.addView(ui.label(tagline, 15, ui.muted))
        root.addView(page)
        return page
    }

    /**
     * Clearing loggedIn and currentNode first means late "meshes" or "nodes" events cannot redraw
     * the device list over the sign-in form.
     */
    private fun showLogin() {
        loggedIn = false; currentNode = null; screen = null
        page(
            words("Dein Supportplatz.", "Your support space."),
            words(
                "Sicher anmelden. Geräte betreuen.",
                "Sign in securely. Support your devices."
            )
        )
        val form = ui.column()
        val scrollView = ScrollView(this).apply { addView(form) }
        // A height of 0 with weight 1 lets the scrolling form fill all the space left under the
        // header.
        root.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val username = ui.field(words("Benutzername", "Username"), InputType.TYPE_CLASS_TEXT).apply { setText("betreiber"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setAutofillHints(View.AUTOFILL_HINT_USERNAME) }
        val password = ui.field(words("Passwort", "Password"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setAutofillHints(View.AUTOFILL_HINT_PASSWORD) }
        val code = ui.field(words("Authenticator-Code", "Authenticator code"), InputType.TYPE_CLASS_NUMBER).apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO) }
        form.addView(username); ui.gap(form, 12); form.addView(password); ui.gap(form, 12); form.addView(code)
        ui.gap(form, 20)
        status = ui.label("", 14, ui.muted)
        form.addView(ui.button(words("Sicher anmelden →", "Sign in securely →")) {
            // All three fields are required; if any is blank, only the status text changes and
            // nothing is sent.
            if (username.text.isBlank() || password.text.isBlank() || code.text.isBlank()) { status?.text = words("Bitte Zugang und 2FA-Code eingeben.", "Enter your credentials and 2FA code."); return@button }
            // Any earlier connection is closed before the new one replaces it, so only one
            // connection feeds events into the activity.
            connection?.disconnect(); status?.text = words("Anmeldung wird geprüft …", "Checking sign-in …")
            // Events and log text are posted to the UI thread, while frames go to the current
            // screen on whatever thread delivers them.
            val newConnection = OperatorConnection(event = { event -> runOnUiThread { onEvent(event) } }, desktop = { data -> screen?.receive(data) }, status = { text -> runOnUiThread { status?.text = text } })
            connection = newConnection
            newConnection.login(username.text.toString().trim(), password.text.toString(), code.text.toString().trim())
            // The password and code fields are emptied right after login is called, so neither
            // stays in the form.
            password.text.clear(); code.text.clear()
        })
        ui.gap(form, 16); form.addView(status)
        ui.gap(form, 20)
        form.addView(ui.label(words("remote.helpdesk.example · HTTPS\nDeine Rechte und Zwei-Faktor-Anmeldung werden auf dem Server geprüft. Das Passwort wird nicht gespeichert.", "remote.helpdesk.example · HTTPS\nPermissions and two-factor authentication are verified by the server. Your password is not saved."), 13, ui.muted))
        form.addView(ui.button(words("Zurück", "Back")) { finish() })
    }

    /**
     * "userinfo" marks sign-in as done, and "close" returns to the sign-in screen with a rejection
     * note. "meshes" and "nodes" replace their data, redrawing the list only when signed in with
     * no desktop open. Unknown actions are ignored.
     */
    private fun onEvent(data: JSONObject) {
        when (data.optString("action")) {
            "userinfo" -> { loggedIn = true; showDevices() }
            "close" -> { showLogin(); status?.text = words("Anmeldung abgelehnt. Zugang und 2FA prüfen.", "Sign-in rejected. Check credentials and 2FA.") }
            "meshes" -> { groups = JSONObject(); data.optJSONArray("meshes")?.let { array -> for (i in 0 until array.length()) { val mesh = array.getJSONObject(i); groups.put(mesh.getString("_id"), mesh.optString("name")) } }; if (currentNode == null && loggedIn) showDevices() }
            "nodes" -> { devices = data.optJSONObject("nodes") ?: JSONObject(); if (currentNode == null && loggedIn) showDevices() }
        }
    }

    /**
     * Groups are listed in devices key order, and a key whose value is not an array is skipped. A
     * missing group name falls back to a generic label. count totals nodes across all groups, so
     * the empty message appears only when no group held any.
     */
    private fun showDevices() {
        page(words("Deine Geräte.", "Your devices."), words("Ein Ort für deine Verbindungen.", "All your connections in one place."))
        val actions = LinearLayout(this).apply { setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(12)) }
        actions.addView(ui.button(words("Aktualisieren", "Refresh")) { connection?.refresh() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        actions.addView(Space(this), LinearLayout.LayoutParams(ui.dp(8), 1))
        actions.addView(ui.button(words("Abmelden", "Sign out")) { connection?.disconnect(); showLogin() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(actions)
        val scrollView = ScrollView(this); val list = ui.column(); scrollView.addView(list); root.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        status = ui.label(words("Nur Geräte mit deinen Zugriffsrechten.", "Only devices you are allowed to access."), 13, ui.muted); list.addView(status); ui.gap(list)
        var count = 0
        val meshIds = devices.keys()
        while (meshIds.hasNext()) {
            val meshId = meshIds.next(); val meshNodes = devices.optJSONArray(meshId) ?: continue
            list.addView(ui.label(groups.optString(meshId, words("Gerätegruppe", "Device group")), 13, ui.muted, true)); ui.gap(list, 12)
            for (i in 0 until meshNodes.length()) {
                val node = meshNodes.getJSONObject(i); count++
                // Bit 0 of "conn" marks the device as online
                val online = node.optInt("conn") and 1 != 0
                val card = ui.card()
                card.addView(ui.label(node.optString("name", words("Gerät", "Device")), 20, bold = true)); ui.gap(card, 8)
                card.addView(ui.label(if (online) words("● Online · bereit", "● Online · ready") else words("○ Offline", "○ Offline"), 13, ui.muted)); ui.gap(card, 16)
                val open = ui.button(words("Verbinden →", "Connect →")) { showDesktop(node) }
                // An offline device still gets a card, but its connect button is disabled and
                // drawn at 45% opacity; for example, conn 3 shows as online and conn 2 as offline.
                open.isEnabled = online; open.alpha = if (online) 1f else .45f; card.addView(open); list.addView(card); ui.gap(list, 14)
            }
        }
        if (count == 0) list.addView(ui.label(words("Noch keine Geräte verfügbar.", "No devices available yet."), 18))
    }

    /**
     * currentNode is set before anything is built, so back handling and onEvent treat the desktop
     * as active from the start.
     */
    private fun showDesktop(node: JSONObject) {
        currentNode = node.getString("_id"); resetRoot()
        val header = ui.column(16)
        header.addView(ui.label(node.optString("name"), 20, bold = true))
        status = ui.label(words("Verbindung wird aufgebaut …", "Connecting …"), 12, ui.muted); header.addView(status); root.addView(header)
        // Touch and pointer input produced by the view is passed unchanged to connection.input.
        val view = RemoteDesktopView(this) { input -> connection?.input(input) }
        screen = view
        // The status line switches to the live text once the view reports a frame.
        view.onFrame = { status?.text = words("● Live · Zwei Finger zum Zoomen", "● Live · pinch to zoom") }
        root.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val actions = LinearLayout(this).apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) }
        actions.addActionButton(words("Tippen", "Type")) {
            val input = ui.field(words("Text senden", "Send text"), InputType.TYPE_CLASS_TEXT)
            AlertDialog.Builder(this)
                .setTitle(words("Tastatureingabe", "Keyboard input"))
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(words("Senden", "Send")) { _, _ ->
                    connection?.unicode(input.text.toString())
                    input.text.clear()
                }
                .show()
        }
        actions.addActionButton(words("Tasten", "Keys")) {
            val labels = arrayOf<CharSequence>("Enter", "Backspace", "Escape", "Tab", "Ctrl + Alt + Del")
            // which indexes labels: positions 0 to 3 pick the code at the same position in the int
            // array, and position 4 takes the raw input path.
            AlertDialog.Builder(this)
                .setTitle(words("Sondertasten", "Special keys"))
                .setItems(labels) { _, which ->
                    // Ctrl + Alt + Del goes out as a raw input command, the rest as key codes
                    if (which == 4) connection?.input(byteArrayOf(0, 10, 0, 4))
                    else connection?.key(intArrayOf(13, 8, 27, 9)[which])
                }
                .show()
        }
        actions.addActionButton(words("Ansicht", "Fit")) { view.fit() }
        root.addView(actions)
        val footer = ui.column(8)
        footer.addView(ui.button(words("Weitere Werkzeuge im Browser ↗", "More tools in browser ↗")) {
            // Only the part after the last '/' of the node id is sent, URL-encoded; "node//abc"
            // becomes "abc", and an id without '/' is sent whole.
            val nodeId = currentNode?.substringAfterLast('/').orEmpty()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://remote.helpdesk.example/steuerung/?legacy=1&gotonode=" + Uri.encode(nodeId))))
        })
        // Same teardown as the back button: stop the stream, clear the desktop markers, then
        // redraw the list.
        footer.addView(ui.button(words("Verbindung beenden", "Disconnect")) { connection?.stopDesktop(); currentNode = null; screen = null; showDevices() })
        root.addView(footer)
        // Called last, after screen holds the new view, so the first frames have a target;
        // currentNode was assigned at the start of this method.
        connection?.connect(currentNode!!)
    }

    /**
     * Each button gets width 0 with weight 1, so all buttons in the row share its width equally,
     * with 3dp margins on both sides.
     */
    private fun LinearLayout.addActionButton(label: String, action: () -> Unit) {
        addView(ui.button(label, action = action), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            setMargins(ui.dp(3), 0, ui.dp(3), 0)
        })
    }

    /**
     * Disconnecting and clearing screen before teardown stops further events and drops any frames
     * that still arrive.
     */
    override fun onDestroy() { connection?.disconnect(); screen = null; super.onDestroy() }
}
