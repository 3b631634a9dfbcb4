/*
 * Robolectric tests of the input packet decoder and of RemoteDesktopView's handling of received
 * size and image packets. The view is given a lambda that collects what it sends, so a tap shows
 * whether the view accepted a size and how it maps touch to remote pixels. Images are real PNGs
 * drawn on a Canvas, and onFrame counts how many the view drew.
 */
package com.evdara.agent

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProtocolTest {
    /**
     * Takes ints so values such as 0xFF can be written as they are; toByte keeps the low 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test fun decodeRemoteInputReadsPacketsAndRefusesMalformedOnes() {
        assertEquals(RemoteInput.Key(13), decodeRemoteInput(bytes(0, 1, 0, 6, 0, 13)))
        // Bytes 1, 44 read big-endian as 300 and 1, 2 as 258.
        assertEquals(RemoteInput.Mouse(2, 300, 258), decodeRemoteInput(bytes(0, 2, 0, 10, 0, 2, 1, 44, 1, 2)))
        // The 12-byte form adds a wheel value; 0xFF, 0xFF reads as -1 through the Short sign
        // extension.
        assertEquals(RemoteInput.Mouse(0, 1, 2, -1), decodeRemoteInput(bytes(0, 2, 0, 12, 0, 0, 0, 1, 0, 2, 0xFF, 0xFF)))
        assertEquals(RemoteInput.Unicode('é'), decodeRemoteInput(bytes(0, 85, 0, 7, 0, 0, 0xE9)))
        listOf(
            bytes(0, 1, 0), // shorter than a header
            bytes(0, 1, 0, 7, 0, 13), // length field is not the size
            bytes(0, 1, 0, 6, 1, 13), // byte 4 is not zero
            bytes(0, 2, 0, 11, 0, 0, 0, 1, 0, 2, 0), // a mouse packet of 11 bytes
            bytes(0, 85, 0, 6, 0, 0), // a unicode packet without its second byte
            bytes(0, 10, 0, 4), // an unknown type
        ).forEach { assertNull(it.joinToString(), decodeRemoteInput(it)) }
    }

    @Test fun desktopViewRefusesBadSizesAndReadsThe1BForm() {
        val sent = ArrayList<ByteArray>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every packet the view sends is collected in sent.
        val view = RemoteDesktopView(activity) { sent += it }
        activity.setContentView(view, ViewGroup.LayoutParams(640, 400))
        view.layout(0, 0, 640, 400)
        fun tap() {
            // Idles first, so that earlier received packets have been handled before the tap.
            sent.clear(); ShadowLooper.idleMainLooper()
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320f, 200f, 0))
        }
        // Zero sides, sides of 8193 or more, and 5000 x 5000 must all be refused: after each one,
        // a tap sends nothing.
        for ((w, h) in listOf(0 to 10, 10 to 0, 8193 to 10, 10 to 8193, 5000 to 5000)) {
            view.receive(bytes(0, 7, 0, 8, w shr 8, w, h shr 8, h))
            tap()
            assertTrue("$w x $h", sent.isEmpty())
        }
        // A 16-byte 0x1B packet whose bytes 8 to 15 are a type-7 size packet for 1280 x 800. The
        // centre of the 640 x 400 view must then map to the remote centre, 640 x 400.
        view.receive(bytes(0, 0x1B, 0, 16, 0, 0, 0, 0, 0, 7, 0, 8, 1280 shr 8, 1280, 800 shr 8, 800))
        tap()
        assertEquals(RemoteInput.Mouse(2, 640, 400), decodeRemoteInput(sent.single()))

        val red = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        var frames = 0
        view.onFrame = { frames++ }
        // An image inside a 0x1B packet: bytes 8 to 15 hold a type-3 header and the PNG follows.
        view.receive(bytes(0, 0x1B, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0) + png)
        ShadowLooper.idleMainLooper()
        val shot = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        assertEquals(1, frames)
        // The red frame fills the view, so its centre is red and exactly one frame was reported.
        assertEquals(Color.RED, shot.getPixel(320, 200))

        // Detaching frees the bitmap; the same size sent again after reattaching makes a new one.
        activity.setContentView(View(activity))
        activity.setContentView(view, ViewGroup.LayoutParams(640, 400))
        view.receive(bytes(0, 7, 0, 8, 1280 shr 8, 1280, 800 shr 8, 800))
        view.receive(bytes(0, 3, 0, 0, 0, 0, 0, 0) + png)
        ShadowLooper.idleMainLooper()
        view.draw(Canvas(shot.apply { eraseColor(Color.BLACK) }))
        assertEquals(2, frames)
        assertEquals(Color.RED, shot.getPixel(320, 200))
    }
}
