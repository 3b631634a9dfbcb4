/*
 * Stand-in for AndroidX Activity's back-press dispatch, which no registry reachable here serves.
 * The newest enabled callback takes a back press; with none, the fallback (the activity's own
 * back) runs.
 */
package androidx.activity

import android.app.Activity

abstract class OnBackPressedCallback(val isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    @Suppress("UNUSED_PARAMETER")
    fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
        callbacks.add(callback)
    }

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback()
    }
}
