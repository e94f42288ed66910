/*
 * Opens a URL in a Custom Tab styled with the SDK toolbar colour, with sharing turned off and fade
 * animations. launchUrl applies the styling to the builder before calling build, because the
 * settings only reach the intent built after them.
 */
package com.calteria.auth.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.calteria.auth.R

/**
 * The private constructor means this class is used only through companion calls such as
 * Utils.launchUrl(ctx, url).
 */
class Utils private constructor() {

    companion object {
        private const val TAG = "Utils"

        private fun addSomeBeautyToCustomTab(ctx: Context, builder: CustomTabsIntent.Builder) {
            val defaultColorParams =
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(
                        ctx,
                        R.color.com_calteria_sdk_color_toolbar
                    ))
                    .build()

            builder.run {
                setDefaultColorSchemeParams(defaultColorParams)
                setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                // The start animations play as the tab opens, and the exit animations play when
                // the user leaves it.
                setStartAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
                setExitAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        fun launchUrl(ctx: Context, url: String) {
            Log.d(TAG, "Launch URL: $url")
            val builder = CustomTabsIntent.Builder()
            addSomeBeautyToCustomTab(ctx, builder)
            with(builder.build()) {
                // This resolves to CustomTabsIntent.launchUrl, which takes a Uri, not to the
                // companion's String version.
                launchUrl(ctx, Uri.parse(url))
            }
        }
    }
}
