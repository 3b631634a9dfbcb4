/*
 * Builds the screens' views in code: columns, cards, labels, fields and buttons in one dark
 * palette. Sizes are given in dp and sp and converted with the activity's display density.
 */
package com.evdara.agent

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/**
 * Every factory builds its views with this activity as the context and reads its display density,
 * so sizes follow that activity's screen.
 */
class RemoteUi(private val activity: Activity) {
    private val backdrop = Color.rgb(8, 14, 11)
    private val surface = Color.rgb(22, 34, 28)
    private val ink = Color.rgb(236, 244, 238)
    private val accent = Color.rgb(70, 196, 132)
    /**
     * The only colour callers can read, for secondary text they build outside these factories.
     */
    val muted = Color.rgb(150, 172, 160)

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(14) is 38.5 + 0.5 = 39 px.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density + .5f).toInt()

    fun install(activity: Activity, root: View) {
        root.setBackgroundColor(backdrop)
        activity.setContentView(root)
    }

    /**
     * The same dp padding on all four sides; card passes 20.
     */
    fun column(padding: Int = 24) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun card() = column(20).apply { background = rounded(surface) }

    /**
     * A 1 px wide Space whose height is in dp, so it only adds vertical room in a vertical parent.
     */
    fun gap(parent: LinearLayout, size: Int = 16) {
        parent.addView(Space(activity), LinearLayout.LayoutParams(1, dp(size)))
    }

    /**
     * size is in sp, because TextView.textSize is read in sp.
     */
    fun label(value: String, size: Int, color: Int = ink, bold: Boolean = false) = TextView(activity).apply {
        this.text = value
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun field(hint: String, inputType: Int) = EditText(activity).apply {
        this.hint = hint
        this.inputType = inputType
        setTextColor(ink)
        setHintTextColor(muted)
        background = rounded(surface)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /**
     * A primary button is accent-filled with dark text; otherwise it is surface-filled with light
     * text and a 1 dp muted outline. isAllCaps is off, so the label shows exactly as given, which
     * the tests rely on when they search for texts.
     */
    fun button(label: String, primary: Boolean = true, action: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        setTextColor(if (primary) backdrop else ink)
        background = rounded(if (primary) accent else surface).apply { if (!primary) setStroke(dp(1), muted) }
        setOnClickListener { action() }
    }

    /**
     * A new drawable on each call, so the stroke added to one secondary button does not reach
     * other views.
     */
    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }
}
