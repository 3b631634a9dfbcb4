/*
 * "Set up this device": asks the system's screen-capture consent and, once given, starts
 * ScreenCaptureService with the consent result. Either way it then returns to the home screen.
 */
package com.evdara.agent

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows no layout of its own: it only requests screen-capture consent and passes the result on to
 * ScreenCaptureService.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // Only on first creation: after a recreation the consent request is already outstanding,
        // and asking again would open a second prompt.
        if (savedInstanceState == null) {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            @Suppress("DEPRECATION")
            startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_REQUEST)
        }
    }

    @Deprecated("Platform activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CAPTURE_REQUEST) return
        // RESULT_OK alone is not enough, because the data intent carries the consent that
        // getMediaProjection needs later.
        if (resultCode == RESULT_OK && data != null) {
            val start = ScreenCaptureService.getStartIntent(this, resultCode, data)
            // From Android O, a service started from here must be started as a foreground service;
            // ScreenCaptureService calls startForeground as the first step of a real start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(start) else startService(start)
        }
        finish()
    }

    private companion object {
        const val CAPTURE_REQUEST = 1
    }
}
