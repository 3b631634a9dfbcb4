/*
 * The app's start: Robolectric stands in for the phone. Starts the stand-in server, points the app
 * at it, launches the manifest's launcher activity, prints the texts on screen and saves a
 * screenshot as target/screenshot.png. Run through Maven (see README); surefire's default test
 * patterns leave it out of the test run.
 */
package com.evdara.agent.standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.evdara.agent.views
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val server = StandInServer().begin()
        System.setProperty("com.evdara.agent.server", server.base)
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        screen.views().filter { it is TextView && it.isShown && it.text.isNotEmpty() }.forEach { println((it as TextView).text) }
        val shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png; stand-in server: ${server.base}")
        server.end()
    }
}
