package com.school.calteria

import android.app.Activity
import android.app.Dialog
import android.widget.TextView

/**
 * The window shown over the game while it loads, with the step the start has reached.
 */
class WelcomeWin(activity: Activity) : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
    private val stepView: TextView

    init {
        setContentView(R.layout.welcome_win)
        setCancelable(false)
        stepView = findViewById(R.id.tv_welcome_step)
    }

    fun dorender(step: Int) {
        stepView.text = "Loading… $step%"
    }
}
