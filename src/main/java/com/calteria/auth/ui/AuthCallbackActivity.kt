/*
 * Runs a browser-based sign-in, sign-up or logout flow and turns its outcome into an activity
 * result for the caller. The companion helpers start it with an action; for login or signup it
 * loads the whitelabel config and then opens the auth URL in the browser, and for logout it asks
 * the view model to log out. The browser returns by deep link, either to onCreate or to
 * onNewIntent, and a code parameter goes to the view model, whose onAuth stream then finishes the
 * activity. startAuth and authCode decide in onResume whether a return to this screen means the
 * user gave up.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.R
import com.calteria.auth.model.Result
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.Utils
import com.calteria.auth.util.getLocalizedString

internal class AuthCallbackActivity : AppCompatActivity() {

    /**
     * The factory lambda runs when viewModel is first accessed, which is in onCreate, so the
     * repository, access key, code verifier and redirect URI are all read at that moment.
     */
    private val viewModel: AuthCallbackViewModel by viewModels {
        InjectorUtil.provideAuthRepository(this).let { repository ->
            AuthUtil.getAccessKey(this).let { accessKey ->
                Pkce.getCodeVerifier().let { verifier ->
                    AuthUtil.buildRedirectUri(this).let { redirectUri ->
                        AuthCallbackViewModelFactory(
                            repository,
                            accessKey,
                            verifier,
                            redirectUri
                        )
                    }
                }
            }
        }
    }

    private lateinit var actionTextView: TextView

    /**
     * Set only from a deep link's code parameter; onResume treats a non-empty value as a flow
     * still in progress.
     */
    private var authCode: String? = null
    /**
     * True only from onCreate until the first onResume, so that first resume is not mistaken for
     * the user coming back.
     */
    private var startAuth: Boolean = false
    private var targetAction: String? = DEFAULT_ACTION

    private fun finishResultOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A logout parameter wins over a code parameter; its presence alone counts, so "?logout="
     * finishes too, while "?code=abc" passes "abc" on. A URI with neither, or an intent without
     * data, changes nothing.
     */
    private fun handleDeepLinks(intent: Intent) {
        intent.data?.let { uri ->
            Log.d(TAG, "Deep link: $uri")

            val logoutParam = uri.getQueryParameter(LOGOUT_PARAM)

            if (logoutParam != null) {
                // Logout redirect: return to the SDK's caller
                finishResultOk()
                return
            }

            authCode = uri.getQueryParameter(CODE_PARAM)

            authCode?.let { code ->
                viewModel.setCode(code)
            }
        }
    }

    /**
     * Loading is ignored; every other result closes the screen, with the user extra on success or
     * the error message on failure. A null error message becomes the text "null".
     */
    private fun onAuth(result: Result<Unit?>) {
        if (result !is Result.Loading) {
            if (result is Result.Success) {
                val response = Intent().apply {
                    putExtra(
                        CalteriaAuth.EXTRA_USER,
                        CalteriaAuth.getUser(this@AuthCallbackActivity)
                    )
                }

                setResult(Activity.RESULT_OK, response)
            } else if (result is Result.Error) {
                setErrorResult(result.error?.message.toString())
            }
        }

        if (result !is Result.Loading) {
            finish()
        }
    }

    /**
     * Without web logout, or without a loaded whitelabel, only local data is cleared. Otherwise
     * the logout URL is built before local data is cleared, and the browser is opened without
     * finishing; a later redirect carrying a logout parameter finishes the activity in
     * handleDeepLinks.
     */
    private fun onLogout(result: Result<Boolean?>) {
        if (result is Result.Loading) return

        if (result is Result.Success) {
            val webLogout = intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)

            if (!webLogout) {
                viewModel.clearLocalData()
                finishResultOk()

                return
            }

            // If Whitelabel was not loaded before
            // we don't have the URL stored
            if (viewModel.whitelabel == null) {
                viewModel.clearLocalData()
                finishResultOk()

                return
            }

            val callback: String? = viewModel.buildWebLogoutUrl()
            viewModel.clearLocalData()

            if (callback == null) {
                finishResultOk()
            } else {
                // Open the web logout page in the browser
                Utils.launchUrl(this, callback)
            }
        } else if (result is Result.Error) {
            setErrorResult(result.error?.message.toString())
            finish()
        }
    }

    /**
     * On success the activity stays open while the browser shows the auth page and waits for the
     * redirect. On error the result is set first, so an ApiOutdatedException keeps the screen open
     * behind the dialog instead of finishing.
     */
    private fun onWhitelabel(result: Result<Whitelabel?>) {
        if (result !is Result.Loading) {
            if (result is Result.Success) {
                val isSignup = intent.action == ACTION_SIGNUP

                val authUrl = viewModel.buildAuthUrl(isSignup)

                Utils.launchUrl(this, authUrl)
            } else if (result is Result.Error) {
                Log.e(TAG, "onWhitelabel", result.error)

                setErrorResult(result.error?.message.toString())

                if (result.error is ApiOutdatedException) {
                    ApiIssueDialog.show(this, true)
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Errors still use RESULT_OK, so the caller tells failure apart by the error extra.
     */
    private fun setErrorResult(errMessage: String) {
        val response = Intent().apply {
            putExtra(CalteriaAuth.EXTRA_ERROR, errMessage)
        }

        setResult(Activity.RESULT_OK, response)
    }

    /**
     * targetAction is null or another action for deep-link launches, which selects the
     * empty-string label.
     */
    private fun updateUI() {
        @StringRes
        val resourceId = when (targetAction) {
            ACTION_SIGNUP -> R.string.com_calteria_sdk_signingup
            ACTION_LOGIN -> R.string.com_calteria_sdk_loggingin
            ACTION_LOGOUT -> R.string.com_calteria_sdk_signingout
            else -> R.string.com_calteria_sdk_empty_str
        }

        actionTextView.text = getLocalizedString(
            resourceId,
            viewModel.locale
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_callback)

        actionTextView = findViewById(R.id.auth_callback_action)

        // Observers are registered before logout or loadWhitelabel is called, so no result is
        // emitted before anyone listens.
        viewModel.onAuth.observe(this) { result -> onAuth(result) }
        viewModel.onLogout.observe(this) { result -> onLogout(result) }
        viewModel.onWhitelabel.observe(this) { result -> onWhitelabel(result) }

        targetAction = intent.action

        updateUI()

        when (intent.action) {
            ACTION_LOGOUT -> {
                // Reflects user's initial intent to trigger the logout action, do not just return the response.
                startAuth = true

                viewModel.logout()
            }
            ACTION_SIGNUP -> {
                // Reflects user's initial intent to trigger login/signup action, do not just return the response.
                startAuth = true

                viewModel.loadWhitelabel()
            }
            ACTION_LOGIN -> {
                // Reflects user's initial intent to trigger login/signup action, do not just return the response.
                startAuth = true

                viewModel.loadWhitelabel()
            }
            else -> {
                // A fresh instance started by the browser redirect has no SDK action and goes
                // straight to deep-link handling.
                handleDeepLinks(intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleDeepLinks(intent)
    }

    /**
     * Example: login sets startAuth in onCreate, and the first onResume clears it. If the user
     * backs out of the browser, the next onResume sees false with no code and finishes. A redirect
     * delivered through onNewIntent sets authCode before onResume runs, so the screen stays open.
     */
    override fun onResume() {
        super.onResume()

        // User might've just closed the Activity w/o doing anything
        if (!startAuth && TextUtils.isEmpty(authCode)) {
            finish()
        }

        startAuth = false
    }

    internal companion object {
        private const val TAG = "AuthCallbackActivity"

        private const val CODE_PARAM = "code"
        private const val LOGOUT_PARAM = "logout"

        private const val ACTION_LOGIN = "com.calteria.android.auth.action.LOGIN"
        private const val ACTION_SIGNUP = "com.calteria.android.auth.action.SIGNUP"
        private const val ACTION_LOGOUT = "com.calteria.android.auth.action.API_LOGOUT"

        /**
         * Only an initial value; onCreate overwrites targetAction with the intent action.
         */
        private const val DEFAULT_ACTION = ACTION_LOGIN

        /**
         * The outcome reaches the caller's onActivityResult under REQUEST_CODE_AUTH, as does
         * signupAction.
         */
        fun loginAction(ctx: Activity) {
            Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGIN
            }.let { intent ->
                ctx.startActivityForResult(
                    intent,
                    CalteriaAuth.REQUEST_CODE_AUTH
                )
            }
        }

        fun signupAction(ctx: Activity) {
            Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_SIGNUP
            }.let { intent ->
                ctx.startActivityForResult(
                    intent,
                    CalteriaAuth.REQUEST_CODE_AUTH
                )
            }
        }

        private const val EXTRA_WEB_LOGOUT = "web_logout"

        /**
         * webLogout is read back in onLogout to choose between a local-only logout and opening the
         * web logout page.
         */
        fun logoutAction(ctx: Activity, webLogout: Boolean) {
            Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGOUT
                putExtra(EXTRA_WEB_LOGOUT, webLogout)
            }.let { intent ->
                ctx.startActivityForResult(
                    intent,
                    CalteriaAuth.REQUEST_CODE_LOGOUT
                )
            }
        }
    }
}
