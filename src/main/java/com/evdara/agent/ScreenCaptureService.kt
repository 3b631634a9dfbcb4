/*
 * Foreground service that holds the approved MediaProjection and mirrors the screen into an
 * ImageReader through a VirtualDisplay. runningCaptureService refers to it while it runs. The
 * stop intent, or the projection's own stop, ends it; input authorization ends with it.
 */
package com.evdara.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The running capture service, or null while screen sharing is off.
 */
var runningCaptureService: ScreenCaptureService? = null

class ScreenCaptureService : Service() {
    /**
     * Non-null only while a capture runs; a second start checks it and does nothing.
     */
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop intent is handled before anything else, so it also ends a service that never
        // got a projection.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while sharing runs leaves the running projection as it is.
        if (projection != null) return START_NOT_STICKY
        // Goes foreground before getMediaProjection, because recent Android versions only hand out
        // a projection to a service already in the foreground with the media projection type.
        startForeground()
        @Suppress("DEPRECATION")
        val consent = intent?.getParcelableExtra<Intent>(EXTRA_CONSENT)
        // A missing consent extra gives null here without calling the manager, and the next check
        // stops the service.
        val approved = consent?.let {
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(intent.getIntExtra(EXTRA_RESULT, 0), it)
        }
        // With no projection, the service stops right away, so the notification does not stay and
        // runningCaptureService remains null.
        if (approved == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        projection = approved
        // If the system or the user ends the projection, the service stops itself, and onDestroy
        // then clears the shared state and the input permission.
        approved.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, Handler(Looper.getMainLooper()))
        val metrics = resources.displayMetrics
        // Sized in full display pixels; the reader buffers at most 2 images at a time.
        val images = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        reader = images
        // AUTO_MIRROR makes the virtual display show what the default display shows, drawn into
        // the reader's surface.
        display = approved.createVirtualDisplay(
            "ScreenCapture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, images.surface, null, null
        )
        // Published only after the display exists, so a non-null runningCaptureService means the
        // whole capture chain is in place.
        runningCaptureService = this
        return START_NOT_STICKY
    }

    private fun startForeground() {
        val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android O on; on older versions the builder takes no
        // channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, words("Bildschirmfreigabe", "Screen sharing"), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle(words("● Bildschirmfreigabe aktiv", "● Screen sharing active"))
            .setOngoing(true)
            .build()
        // From Android Q, startForeground takes a service type, which must match the type the
        // manifest declares for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else startForeground(NOTIFICATION, notification)
    }

    /**
     * Shared state is cleared first. The virtual display is released before the reader whose
     * surface it draws into is closed, and the projection is stopped last.
     */
    override fun onDestroy() {
        runningCaptureService = null
        InputAuthorization.allowed = false
        display?.release()
        reader?.close()
        projection?.stop()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.evdara.agent.STOP_SCREEN_CAPTURE"
        private const val EXTRA_RESULT = "result"
        private const val EXTRA_CONSENT = "consent"
        private const val CHANNEL = "screen_capture"
        private const val NOTIFICATION = 1

        /**
         * Carries the consent's result code and data intent; onStartCommand reads both back under
         * the same extra keys.
         */
        fun getStartIntent(context: Context, resultCode: Int, consent: Intent): Intent =
            Intent(context, ScreenCaptureService::class.java).putExtra(EXTRA_RESULT, resultCode).putExtra(EXTRA_CONSENT, consent)

        /**
         * Only the action matters here; onStartCommand checks it before any other step.
         */
        fun getStopIntent(context: Context): Intent =
            Intent(context, ScreenCaptureService::class.java).setAction(ACTION_STOP)
    }
}
