/*
 * Shows a remote screen in a view and turns touches into mouse packets for the send callback.
 * receive handles two kinds of message: size messages allocate a blank bitmap at the remote
 * resolution, and patch messages decode an image and paint it into that bitmap. Both kinds post
 * their bitmap work to the UI thread. rect() places the bitmap on screen using aspect-fit scale,
 * zoom and pan, and both drawing and touch mapping use it.
 */
package com.evdara.agent

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

@SuppressLint("ClickableViewAccessibility")
class RemoteDesktopView(c: Context, val send: (ByteArray) -> Unit) : View(c) {
    private var frame: Bitmap? = null
    /**
     * These stay zero until a size message arrives, which keeps rect() empty so nothing is drawn
     * or sent.
     */
    private var remoteW = 0; private var remoteH = 0
    private var zoom = 1f; private var panX = 0f; private var panY = 0f
    /**
     * pressed marks a button-down that was sent and still awaits its release. lastX and lastY feed
     * pan deltas and the releases that are sent without a new touch point.
     */
    private var pressed = false; private var lastX = 0f; private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Zoom is clamped to 1..4, so 3.0 * 1.5 = 4.5 becomes 4.
     */
    private val scale = ScaleGestureDetector(c, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoom = (zoom * d.scaleFactor).coerceIn(1f, 4f)
            invalidate()
            return true
        }
    })

    init {
        setBackgroundColor(Color.rgb(8, 14, 11))
        contentDescription = words(
            "Entfernter Bildschirm. Mit zwei Fingern zoomen und verschieben.",
            "Remote screen. Pinch to zoom and use two fingers to pan."
        )
        isFocusable = true
    }

    /**
     * Example: a 1080x1920 view with a 1920x1080 remote, zoom 1 and no pan gives scale min(0.5625,
     * 1.78) = 0.5625. That yields a 1080x607.5 image with its top at (1920 - 607.5) / 2 = 656.25.
     */
    private fun rect(): RectF {
        if (remoteW == 0 || remoteH == 0) return RectF()
        val baseScale = min(width.toFloat() / remoteW, height.toFloat() / remoteH) * zoom
        val w = remoteW * baseScale
        val h = remoteH * baseScale
        val left = (width - w) / 2f + panX
        val top = (height - h) / 2f + panY
        return RectF(left, top, left + w, top + h)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val image = frame ?: return
        c.drawBitmap(image, null, rect(), paint)
    }

    fun fit() {
        zoom = 1f
        panX = 0f
        panY = 0f
        invalidate()
    }

    /**
     * Fields are big-endian 16-bit values. Messages under 4 bytes or over 24 MiB are dropped.
     */
    fun receive(data: ByteArray) {
        if (data.size < 4 || data.size > 24 * 1024 * 1024) return
        var base = 0
        var command = readShort(data, 0)
        // Command 0x1B carries the real command after an 8-byte header.
        if (command == 0x1B) {
            if (data.size < 16) return
            command = readShort(data, 8)
            base = 8
        }
        when (command) {
            7 -> {
                if (data.size < base + 8) return
                val width = readShort(data, base + 4)
                val height = readShort(data, base + 6)
                // Sizes outside 1..8192 per side, or above 20 million pixels, are refused. The
                // pixel product is computed as a Long so it cannot overflow.
                if (width <= 0 || height <= 0 || width > 8192 || height > 8192 ||
                    width.toLong() * height > 20_000_000
                ) return
                // A repeated size keeps the current picture and zoom while the bitmap exists. A new
                // size, or any size after a detach freed the bitmap, makes a new one and resets the
                // view through fit().
                post {
                    if (width == remoteW && height == remoteH && frame != null) return@post
                    frame?.recycle()
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    remoteW = width
                    remoteH = height
                    fit()
                }
            }
            3 -> {
                if (data.size <= base + 8) return
                val x = readShort(data, base + 4)
                val y = readShort(data, base + 6)
                // A bounds-only decode reads the image header without allocating pixels, so
                // oversized images are refused before the full decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, base + 8, data.size - base - 8, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    bounds.outWidth.toLong() * bounds.outHeight > 20_000_000
                ) return
                val patch = BitmapFactory.decodeByteArray(data, base + 8, data.size - base - 8)
                if (patch == null) return
                post {
                    val target = frame
                    // Patches that are not fully inside the frame are dropped; for example, a
                    // patch 256 wide at x=1800 on a 1920-wide frame. The patch is recycled either
                    // way.
                    if (target != null && x + patch.width <= target.width && y + patch.height <= target.height) {
                        Canvas(target).drawBitmap(patch, x.toFloat(), y.toFloat(), paint)
                        onFrame?.invoke()
                        invalidate()
                    }
                    patch.recycle()
                }
            }
        }
    }

    private fun readU(data: ByteArray, offset: Int) = data[offset].toInt() and 0xff
    private fun readShort(data: ByteArray, offset: Int) =
        (readU(data, offset) shl 8) + readU(data, offset + 1)

    /**
     * Inverts rect(): with left 0, width 1080 and a remote width of 1920, a touch at x 540 maps to
     * 960. Results are clamped to the remote bounds. The 10-byte packet matches the Mouse layout
     * that decodeRemoteInput reads.
     */
    private fun mouse(flag: Int, x: Float, y: Float) {
        val r = rect()
        if (r.isEmpty) return
        val rx = ((x - r.left) * remoteW / r.width()).toInt().coerceIn(0, remoteW - 1)
        val ry = ((y - r.top) * remoteH / r.height()).toInt().coerceIn(0, remoteH - 1)
        send(byteArrayOf(
            0, 2, 0, 10, 0, flag.toByte(),
            (rx shr 8).toByte(), rx.toByte(), (ry shr 8).toByte(), ry.toByte()
        ))
    }

    /**
     * One finger drives the mouse: down sends flag 2 if the touch is inside the image, moves send
     * flag 0, and up or cancel sends flag 4. A second finger releases any press and pans instead.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        scale.onTouchEvent(e)
        if (e.pointerCount > 1) {
            if (pressed) {
                mouse(4, lastX, lastY)
                pressed = false
            }
            if (e.actionMasked == MotionEvent.ACTION_MOVE) {
                panX += e.x - lastX
                panY += e.y - lastY
                invalidate()
            }
            lastX = e.x
            lastY = e.y
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (rect().contains(e.x, e.y)) {
                pressed = true
                mouse(2, e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> if (pressed) mouse(0, e.x, e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressed) mouse(4, e.x, e.y)
                pressed = false
                performClick()
            }
        }
        lastX = e.x
        lastY = e.y
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Releases a held remote button and frees the bitmap; a later size message recreates it.
     */
    override fun onDetachedFromWindow() {
        if (pressed) mouse(4, lastX, lastY)
        pressed = false
        frame?.recycle()
        frame = null
        super.onDetachedFromWindow()
    }
    var onFrame: (() -> Unit)? = null
}
