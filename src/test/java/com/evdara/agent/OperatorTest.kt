/*
 * Robolectric tests of OperatorActivity against StandInServer, whose base address the activity
 * reads from a system property. Each test opens the workspace from the home screen, signs in, and
 * connects to a device. Network answers arrive on other threads, so until polls the main looper.
 * Inputs are checked as the lines the server's device printed, either a decoded RemoteInput or
 * "raw" hex for packets decodeRemoteInput refuses.
 */
package com.evdara.agent

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.EditText
import com.evdara.agent.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OperatorTest {
    /**
     * A fresh server per test instance, because JUnit creates a new instance for each test; stop
     * ends it after the test.
     */
    private val server = StandInServer().begin()

    @Before fun pointAtStandIn() { System.setProperty("com.evdara.agent.server", server.base) }

    @After fun stop() = server.end()

    /** Idles the main looper until check holds, for at most ten seconds. */
    private fun until(what: String, check: () -> Boolean) {
        // A ten-second limit, so a missed answer fails with the name of what was awaited instead
        // of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            // Idling runs posted UI work, and the sleep leaves time for the socket threads to
            // deliver.
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
    }

    private fun Activity.await(text: String) = until(text) { window.decorView.findText(text) != null }

    /** The workspace as the home screen opens it. */
    private fun operator(): Activity {
        // Goes through the home screen so the operator activity gets the same intent a user's
        // click would give it.
        val home = Robolectric.buildActivity(RemoteHomeActivity::class.java).setup().get()
        home.click("Open operator workspace →")
        return Robolectric.buildActivity(OperatorActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun Activity.signIn(code: String = "246810") {
        // Fills only the second and third EditText, in the order the sign-in screen adds them, and
        // leaves the first as the screen sets it.
        val fields = window.decorView.views().filterIsInstance<EditText>()
        fields[1].setText("Wartung-2026"); fields[2].setText(code)
        click("Sign in securely →")
    }

    private fun Activity.connected(): RemoteDesktopView {
        // The device name appears once the node list has arrived after a good sign-in; only then
        // is Connect tapped.
        signIn(); await("Empfang-PC")
        click("Connect →")
        await("● Live · pinch to zoom")
        return window.decorView.views().filterIsInstance<RemoteDesktopView>().single()
    }

    private fun awaitInputs(vararg lines: String) = until(lines.joinToString()) { server.inputs.containsAll(lines.toList()) }

    @Test fun signInNeedsAllFieldsAndReportsRejectionAndFailure() {
        val activity = operator()
        activity.click("Sign in securely →")
        activity.await("Enter your credentials and 2FA code.")
        activity.signIn(code = "111111")
        activity.await("Sign-in rejected. Check credentials and 2FA.")
        activity.await("Your support space.")
        // Points the activity at a port whose server has been started and ended already, so the
        // connection fails instead of being refused by the server.
        System.setProperty("com.evdara.agent.server", StandInServer().begin().let { gone -> gone.base.also { gone.end() } })
        activity.signIn()
        activity.await("Sign-in failed. Check credentials and 2FA.")
    }

    @Test fun deviceListGroupsRefreshesAndSignsOut() {
        val activity = operator()
        activity.signIn()
        listOf("Praxis Nord", "Empfang-PC", "Labor-Tablet", "Familie", "Wohnzimmer-Laptop", "○ Offline").forEach { activity.await(it) }
        // Keeps only views that are themselves the Connect button. There are three, and the middle
        // one, the offline device, must be disabled.
        val connects = activity.window.decorView.views().filter { it.findText("Connect →") === it }
        assertEquals(listOf(true, false, true), connects.map { it.isEnabled })
        // The server reads data on every request, so an empty nodes object makes the next refresh
        // show an empty list.
        server.data.put("nodes", JSONObject())
        activity.click("Refresh")
        activity.await("No devices available yet.")
        activity.click("Sign out")
        activity.await("Your support space.")
    }

    @Test fun connectPaintsTheDesktop() {
        val view = operator().connected()
        until("a laid out view") { view.width > 0 }
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The centre pixel is the light window the server draws in the middle of its 640 x 400
        // desktop, so the desktop is drawn without being shifted.
        assertEquals(0xFFE8ECEF.toInt(), shot.getPixel(view.width / 2, view.height / 2))
    }

    /** Sends one finger or several at view height / 2; a pointer's action takes its index. */
    private fun RemoteDesktopView.touch(action: Int, vararg xs: Float) {
        // Pointer ids equal their index, and every finger sits at half the view's height.
        val properties = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = height / 2f } }
        MotionEvent.obtain(0, 0, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0).also { onTouchEvent(it) }.recycle()
    }

    /** Taps at x and returns the remote x of its move, the only one-finger move, as it reaches the device. */
    private fun RemoteDesktopView.tap(x: Float): Int {
        // Mouse lines whose flags start with 0; at one finger these are the only such packets.
        val moves = { server.inputs.filter { it.startsWith("Mouse(flags=0") } }
        val before = moves().size
        touch(MotionEvent.ACTION_DOWN, x); touch(MotionEvent.ACTION_MOVE, x); touch(MotionEvent.ACTION_UP, x)
        until("a tap") { moves().size > before }
        // Reads x from the last move, which is expected at remote y 200, the middle of the
        // 400-pixel desktop.
        return Regex("x=(\\d+), y=200").find(moves().last())!!.groupValues[1].toInt()
    }

    @Test fun touchDrivesTheMouseAndTwoFingersZoomAndPan() {
        val view = operator().connected()
        until("a laid out view") { view.width > 0 }
        val centre = view.width / 2f
        view.tap(centre)
        // A tap at the view centre reaches the remote centre, 320 x 200, as packets with flags 2,
        // 0 and 4.
        awaitInputs("Mouse(flags=2, x=320, y=200, wheel=0)", "Mouse(flags=0, x=320, y=200, wheel=0)", "Mouse(flags=4, x=320, y=200, wheel=0)")
        // offset is how many remote pixels 40 view pixels cover at the fitted zoom; 20, for
        // example.
        val offset = view.tap(centre + 40) - 320
        // Spreading the fingers from 300 to 1650 px would zoom 5.5 times; zoom stops at 4.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        view.touch(MotionEvent.ACTION_DOWN, centre - 150)
        view.touch(second, centre - 150, centre + 150)
        view.touch(MotionEvent.ACTION_MOVE, centre - 150, centre + 200)
        view.touch(MotionEvent.ACTION_MOVE, centre - 150, centre + 1500)
        view.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), centre - 150, centre + 1500)
        view.touch(MotionEvent.ACTION_UP, centre - 150)
        // At four times the zoom, the same 40 view pixels cover a quarter of that, so 20 becomes
        // 5, give or take 1.
        assertEquals(offset / 4.0, (view.tap(centre + 40) - 320).toDouble(), 1.0)
        view.touch(MotionEvent.ACTION_DOWN, centre)
        view.touch(second, centre, centre + 200)
        // Both fingers move 60 px right without spreading, which pans the picture to the right, so
        // the view centre now hits a remote x below 320.
        view.touch(MotionEvent.ACTION_MOVE, centre + 60, centre + 260)
        view.touch(MotionEvent.ACTION_UP, centre + 60)
        assertTrue(view.tap(centre) < 320)
        (view.context as Activity).click("Fit")
        // Fit undoes zoom and pan, so the view centre again maps to the remote centre.
        assertEquals(320, view.tap(centre))
    }

    @Test fun typedTextReachesTheDevice() {
        val activity = operator(); activity.connected()
        activity.click("Type")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.window!!.decorView.views().filterIsInstance<EditText>().single().setText("Hi")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each character is expected twice: once in a packet with byte 4 set to zero, which
        // decodes, and once with byte 4 set to 1, which decodeRemoteInput refuses and prints raw.
        awaitInputs("Unicode(character=H)", "raw 00 55 00 07 01 00 48", "Unicode(character=i)", "raw 00 55 00 07 01 00 69")
    }

    @Test fun specialKeysReachTheDevice() {
        val activity = operator(); activity.connected()
        activity.click("Keys"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        activity.click("Keys"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        activity.click("Keys"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        // Items 0 and 3 each send a key packet in both forms, like typed text; item 4 is expected
        // to send the four-byte type-10 packet.
        awaitInputs("Key(code=13)", "raw 00 01 00 06 01 0d", "Key(code=9)", "raw 00 01 00 06 01 09", "raw 00 0a 00 04")
    }

    @Test fun browserDisconnectAndBack() {
        val activity = operator(); activity.connected()
        activity.click("More tools in browser ↗")
        // Opens the same node in the system browser through the server's base address.
        assertEquals("https://remote.helpdesk.example/steuerung/?legacy=1&gotonode=empfang01", shadowOf(activity).nextStartedActivity.dataString)
        activity.click("Disconnect")
        activity.await("Your devices.")
        activity.click("Connect →")
        activity.await("● Live · pinch to zoom")
        // The first back goes from the live view to the device list, and the second finishes the
        // activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        activity.await("Your devices.")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
