/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry reachable here serves: a
 * plain platform Activity with the members the app calls. supportActionBar is the platform action
 * bar of the manifest's theme, and back presses go to the callbacks in onBackPressedDispatcher
 * before the activity's own back.
 */
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import androidx.activity.OnBackPressedDispatcher

open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar? get() = actionBar

    @Suppress("DEPRECATION")
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    @Deprecated("Back presses go through onBackPressedDispatcher")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}
