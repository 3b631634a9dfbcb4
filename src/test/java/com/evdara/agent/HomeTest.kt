/*
 * Robolectric tests that drive RemoteHomeActivity by the labels it shows: language choice, opening
 * the operator workspace, starting and stopping screen sharing, and the input permission dialog.
 * The tests click views found by exact text, follow the intents each click queues, and build the
 * next activity or service from them by hand. InputAuthorization.allowed and runningCaptureService
 * are process-wide, so each test resets them afterwards.
 */
package com.evdara.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** This view and all views under it. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

/** Finds the view showing exactly this text, or null. */
fun View.findText(text: String) = views().firstOrNull { it is TextView && it.text.toString() == text } as TextView?

fun Activity.click(text: String) = assertTrue(text, window.decorView.findText(text)!!.performClick())

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // Runs after every test, because the locale, the input flag and the running service all
    // outlive a single test.
    @After fun reset() { Locale.setDefault(Locale.ENGLISH); InputAuthorization.allowed = false; runningCaptureService = null }

    private fun home() = Robolectric.buildActivity(RemoteHomeActivity::class.java).setup()

    // The landing text depends on the default locale when the activity is created, so each
    // language needs a new activity.
    @Test fun landingFollowsLanguageAndShowsAbout() {
        Locale.setDefault(Locale.GERMAN)
        assertNotNull(home().get().window.decorView.findText("Nähe.\nÜberall."))
        Locale.setDefault(Locale.ENGLISH)
        val activity = home().get()
        assertNotNull(activity.window.decorView.findText("Closer.\nAnywhere."))
        activity.click("About Remote & privacy")
        assertEquals("Kestrel Remote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    // Back on the operator screen finishes only that activity and leaves the home screen running
    // under it.
    @Test fun workspaceOpensOperatorAndBackReturns() {
        val home = home().get()
        home.click("Open operator workspace →")
        val started = shadowOf(home).nextStartedActivity
        assertEquals(OperatorActivity::class.java.name, started.component!!.className)
        val operator = Robolectric.buildActivity(OperatorActivity::class.java, started).setup().get()
        @Suppress("DEPRECATION") operator.onBackPressed()
        assertTrue(operator.isFinishing)
        assertFalse(home.isFinishing)
    }

    @Test fun consentStartsSharingAndStopEndsIt() {
        val controller = home()
        val home = controller.get()
        home.click("Set up this device")
        // Builds MainActivity from the intent the home click queued; its onCreate then queues the
        // consent request, which is read on the next line.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val consent = shadowOf(main).nextStartedActivityForResult
        // The system's consent result carries its projection as a binder.
        val projection = object : IMediaProjection.Stub(), IMediaProjection by IMediaProjection.Default() {
            override fun asBinder() = this
        }
        val result = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection) })
        // Delivers a granted consent. MainActivity should queue a start of ScreenCaptureService
        // and finish.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, result)
        assertTrue(main.isFinishing)
        // Robolectric does not run a started service by itself, so the test builds it from the
        // queued intent and calls onStartCommand once.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(home.application).nextStartedService).create().startCommand(0, 1)
        assertNotNull(runningCaptureService)
        // The home screen only shows the sharing state after a pause and resume.
        controller.pause().resume()
        assertNotNull(home.window.decorView.findText("● Screen sharing active"))

        InputAuthorization.allowed = true
        // Stopping has to clear the input permission at once, before the service has handled the
        // stop intent queued here.
        home.click("Stop screen sharing")
        assertFalse(InputAuthorization.allowed)
        // Hands the stop intent to the same service instance; onStartCommand stops it, and only
        // destroy clears runningCaptureService.
        service.withIntent(shadowOf(home.application).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertNull(runningCaptureService)
        controller.pause().resume()
        assertNull(home.window.decorView.findText("Stop screen sharing"))
    }

    @Test fun refusedOrEmptyConsentDoesNotShare() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A refused consent without data starts nothing, yet the activity still finishes.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
        assertNull(shadowOf(main.application).nextStartedService)
        val consent = Intent(main, ScreenCaptureService::class.java)
        // A consent intent with no projection in it must not start sharing: onStartCommand gets no
        // projection and stops itself.
        Robolectric.buildService(ScreenCaptureService::class.java, ScreenCaptureService.getStartIntent(main, Activity.RESULT_OK, consent)).create().startCommand(0, 1)
        assertNull(runningCaptureService)
    }

    @Test fun permissionsBlockAndAllow() {
        val home = home().get()
        home.click("Manage permissions")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.startsWith("Remote input: blocked"))
        InputAuthorization.allowed = true
        val before = home.window.decorView.findText("Manage permissions")
        // The dialog's button handler runs through the main looper, so each click is followed by
        // an idle before checking.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(InputAuthorization.allowed)
        // After a change, the home screen builds its views again, so the button found earlier is a
        // different instance.
        assertTrue(before !== home.window.decorView.findText("Manage permissions"))
        home.click("Manage permissions")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(InputAuthorization.allowed)
        // Allowing also sends the user to the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }
}
