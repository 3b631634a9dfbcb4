/*
 * Builds the landing page in code with RemoteUi helpers. It holds a workspace card that opens
 * OperatorActivity, a device card that opens MainActivity or a permissions dialog, an about
 * dialog, and a stop-sharing button while sharing runs. render() constructs the whole view tree
 * from scratch and is called from onCreate, onResume and after state changes, so the page follows
 * the current state. Sharing counts as active when runningCaptureService is non-null. Remote
 * input follows InputAuthorization.allowed, which this screen both reads and writes.
 */
package com.evdara.agent

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Returns the German text on German-language devices and the English text otherwise.
 */
fun words(de: String, en: String): String =
    if (Locale.getDefault().language == "de") de else en

/**
 * Landing screen with entry points to the operator workspace and to support for this device.
 */
class RemoteHomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        render()
    }

    /**
     * Rebuilding on resume picks up sharing or authorization changes made while the user was away,
     * for example in settings.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Builds a new view tree on every call and hands it to ui.install at the end; nothing from a
     * previous render is reused.
     */
    private fun render() {
        val ui = RemoteUi(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
        }
        val page = ui.column()
        scroll.addView(page)
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        page.addView(ui.label("KESTREL  /  REMOTE", 12, ui.muted, bold = true))
        ui.gap(page, 24)
        page.addView(ui.label(words("Nähe.\nÜberall.", "Closer.\nAnywhere."), 42, bold = true))
        ui.gap(page, 12)
        page.addView(ui.label(
            words("Persönlicher Support.\nUnter deiner Kontrolle.", "Personal support.\nUnder your control."),
            18, ui.muted
        ))
        ui.gap(page, 28)

        page.addView(ui.card().apply {
            addView(ui.label(words("DEIN ARBEITSPLATZ", "YOUR WORKSPACE"), 11, ui.muted, bold = true))
            ui.gap(this, 10)
            addView(ui.label(words("Geräte betreuen", "Support your devices"), 23, bold = true))
            ui.gap(this, 10)
            addView(ui.label(
                words(
                    "Deine Geräte, eine sichere Verbindung. Mit deinem Konto und Zwei-Faktor-Anmeldung.",
                    "Your devices, one secure connection. Protected by your account and two-factor authentication."
                ), 15, ui.muted
            ))
            ui.gap(this, 20)
            // Opens OperatorActivity without finishing this screen, so back returns here.
            addView(ui.button(words("Betreiberbereich öffnen →", "Open operator workspace →")) {
                startActivity(Intent(this@RemoteHomeActivity, OperatorActivity::class.java))
            })
        })
        ui.gap(page, 18)
        page.addView(ui.card().apply {
            addView(ui.label(words("AUF DIESEM GERÄT", "ON THIS DEVICE"), 11, ui.muted, bold = true))
            ui.gap(this, 10)
            addView(ui.label(words("Hilfe erhalten", "Get support"), 23, bold = true))
            ui.gap(this, 10)
            // The status text depends only on whether runningCaptureService is non-null at render
            // time.
            addView(ui.label(
                if (runningCaptureService != null) {
                    words("● Bildschirmfreigabe aktiv", "● Screen sharing active")
                } else words(
                    "Dein Bildschirm bleibt privat, bis du ihn freigibst.",
                    "Your screen stays private until you share it."
                ),
                15,
                ui.muted
            ))
            ui.gap(this, 18)
            addView(ui.button(words("Gerät einrichten", "Set up this device"), primary = false) {
                startActivity(Intent(this@RemoteHomeActivity, MainActivity::class.java))
            })
            ui.gap(this, 10)
            addView(ui.button(words("Freigaben verwalten", "Manage permissions"), primary = false) {
                permissions()
            })
        })
        // This button is shown only while that reference is non-null.
        if (runningCaptureService != null) {
            ui.gap(page, 16)
            page.addView(ui.button(words("Bildschirmfreigabe beenden", "Stop screen sharing")) {
                // Authorization is cleared before the stop intent is sent. The service stops
                // later, so the reference is cleared here for render() to rebuild the page without
                // sharing.
                InputAuthorization.allowed = false
                startService(ScreenCaptureService.getStopIntent(this))
                runningCaptureService = null
                render()
            })
        }
        ui.gap(page, 24)
        page.addView(ui.label(words("Dein Server. Deine Verbindung.", "Your server. Your connection."), 14, ui.muted, bold = true))
        ui.gap(page, 8)
        page.addView(ui.label("remote.kestrel.example · Preview 0.2", 12, ui.muted))
        ui.gap(page, 12)
        page.addView(ui.button(words("Über Remote & Datenschutz", "About Remote & privacy"), primary = false) {
            // The dialog has only an OK button, which just dismisses it.
            AlertDialog.Builder(this)
                .setTitle("Kestrel Remote")
                .setMessage(
                    words(
                        "Native Android-App auf Basis des EvdaRa Android Agent (Apache 2.0). Bildschirm und Eingaben benötigen deine Freigabe. Sperrbildschirm und geschützte Inhalte werden nicht umgangen. Keine Firebase-Push-Integration. Testversion; nicht alle Geräte und Funktionen sind abgenommen.",
                        "Native Android app based on EvdaRa Android Agent (Apache 2.0). Sharing and input require your permission. Lock screens and protected content are not bypassed. No Firebase push integration. Preview; not all devices and functions are validated."
                    )
                )
                .setPositiveButton(android.R.string.ok, null).show()
        })
        ui.install(this, root)
    }

    /**
     * allowed is read once when the dialog opens, so the shown state does not change while the
     * dialog is open. Cancel changes nothing. Blocking clears the flag and redraws. Allowing sets
     * the flag and opens the system accessibility settings.
     */
    private fun permissions() {
        val enabled = InputAuthorization.allowed
        AlertDialog.Builder(this)
            .setTitle(words("Deine Freigaben", "Your permissions"))
            .setMessage(
                words(
                    "Fernbedienung: ${if (enabled) "freigegeben" else "gesperrt"}\n\nWährend deiner bestätigten Bildschirmübertragung kann Kestrel Remote über die Android-Bedienungshilfe tippen, wischen und Text in normale Eingabefelder schreiben. Passwortfelder und Sperrbildschirm bleiben geschützt. Die Eingabefreigabe endet mit der Übertragung.",
                    "Remote input: ${if (enabled) "allowed" else "blocked"}\n\nDuring screen sharing you approve, Kestrel Remote uses Android Accessibility to tap, swipe and enter text in ordinary fields. Password fields and lock screens remain protected. Input authorization ends with sharing."
                )
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(words("Eingaben sperren", "Block input")) { _, _ ->
                InputAuthorization.allowed = false
                render()
            }
            .setPositiveButton(words("Freigeben & Einstellungen", "Allow & open settings")) { _, _ ->
                InputAuthorization.allowed = true
                // No render() call follows here, because onResume rebuilds the page on returning
                // from settings.
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }
}
