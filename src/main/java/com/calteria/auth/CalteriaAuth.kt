/*
 * Exposes a static entry point to an auth repository that is fetched from InjectorUtil on every
 * call. The asynchronous methods launch a coroutine on a scope chosen from the context, do the
 * repository work on Dispatchers.IO and catch any Exception into a local error. They then call the
 * OnResult listener back on the main-thread scope: a non-null result means onSuccess, and a null
 * result means onFailure with the caught error. init stores the clientId and whitelabelId that
 * later calls read from the repository. login, signup and logout hand off to AuthCallbackActivity.
 */
package com.calteria.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.ui.ApiIssueDialog
import com.calteria.auth.ui.AuthCallbackActivity
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

object CalteriaAuth {

    private const val TAG = "CalteriaAuth"

    const val REQUEST_CODE_AUTH = 0x100
    const val REQUEST_CODE_LOGOUT = 0x101

    const val EXTRA_ERROR = "com.calteria.android.auth.extra.ERROR"
    const val EXTRA_USER = "com.calteria.android.auth.extra.USER"

    /**
     * Success is reported with a null payload. If repo.addDataPoints returns null without
     * throwing, onFailure receives a null error, and the same holds in every launcher below.
     */
    @Deprecated("Will be removed.")
    @JvmStatic
    fun addDataPoints(ctx: Context, dataPoints: List<DataPoint>, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            // Written inside the IO block and read only after withContext returns, so the failure
            // branch sees the exception that was caught.
            var error: Throwable? = null
            val baseStatusResp = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repo.addDataPoints(dataPoints)
                } catch (e: Exception) {
                    Log.e(TAG, "addDataPointCollection", e)
                    error = e
                    null
                }
            }
            if (baseStatusResp != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * An AppCompatActivity gets its lifecycleScope, which is cancelled when the activity is
     * destroyed, so no listener is called afterwards. Any other context gets a new main-dispatcher
     * scope that nothing here cancels.
     */
    private fun getCoroutineScope(ctx: Context): CoroutineScope {
        return if (ctx is AppCompatActivity) {
            ctx.lifecycleScope
        } else {
            CoroutineScope(Dispatchers.Main)
        }
    }

    /**
     * This is a synchronous read of the repository's stored token and makes no request. It yields
     * null when nothing is stored.
     */
    @JvmStatic
    fun getToken(ctx: Context): Token? {
        val repo = InjectorUtil.provideAuthRepository(ctx)
        return repo.token
    }

    @JvmStatic
    fun getUser(ctx: Context): User? {
        val repo = InjectorUtil.provideAuthRepository(ctx)
        return repo.user
    }

    @JvmStatic
    fun getWhitelabel(ctx: Context): Whitelabel? {
        val repo = InjectorUtil.provideAuthRepository(ctx)
        return repo.whitelabel
    }

    /**
     * Call this before any method that reads repo.clientId or repo.whitelabelId, such as
     * loginByPassword, registerUser and loadWhitelabel.
     */
    @JvmStatic
    fun init(ctx: Context, clientId: String) {
        Log.i(TAG, "v1.4.10")
        val repo = InjectorUtil.provideAuthRepository(ctx)
        repo.clientId = clientId.trim()
        // The !! throws NullPointerException straight to the caller when the manifest metadata
        // gives no whitelabel id.
        val whitelabelId = AuthUtil.getWhitelabelIdFromMeta(ctx)!!
        // If the cached whitelabel has slug "a" and the metadata says "b", local data is cleared.
        // When no whitelabel is cached, the left side is compared with null, so the data is also
        // cleared.
        if (whitelabelId != repo.whitelabel?.slug) {
            repo.clearLocalData()
        }
        repo.whitelabelId = whitelabelId
    }

    @JvmStatic
    fun loadCurrentQuest(ctx: Context, listener: OnResult<QuestData>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val questData = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repo.getCurrentQuestData()
                } catch (e: Exception) {
                    Log.e(TAG, "loadCurrentQuest", e)
                    error = e
                    null
                }
            }
            if (questData != null) {
                listener.onSuccess(questData)
            } else {
                listener.onFailure(error)
            }
        }
    }

    @JvmStatic
    fun loadPaymentInfo(ctx: Context, paymentId: String, listener: OnResult<PaymentInfo>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val paymentInfo = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repo.getPaymentInfo(paymentId)
                } catch (e: Exception) {
                    Log.e(TAG, "loadPaymentInfo", e)
                    error = e
                    null
                }
            }
            if (paymentInfo != null) {
                listener.onSuccess(paymentInfo)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * This takes two dependent steps: it exchanges the access key for a JWT, then fetches the
     * whitelabel by slug with that JWT. The loaded object is not passed to the listener, which
     * only learns success.
     */
    @JvmStatic
    fun loadWhitelabel(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val whitelabel = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                val accessKey = AuthUtil.getAccessKey(ctx)
                val slug = repo.whitelabelId
                try {
                    val jwtToken = repo.loadJwtToken(accessKey)
                    repo.loadWhitelabel(jwtToken, slug)
                } catch (e: Exception) {
                    Log.e(TAG, "loadWhitelabel", e)
                    error = e
                    null
                }
            }
            if (whitelabel != null) {
                listener.onSuccess(null)
            } else {
                // An outdated-API error shows a dialog before the listener hears of the failure.
                // Any other error goes only to the listener.
                if (error is ApiOutdatedException)
                    ApiIssueDialog.show(ctx)
                listener.onFailure(error)
            }
        }
    }

    /**
     * The locale is stored on the repository before AuthCallbackActivity starts the login flow,
     * and ENGLISH is used when none is given.
     */
    @JvmStatic // provide for access from java
    @JvmOverloads // this will generate extra overloads at compile
    fun login(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        val repo = InjectorUtil.provideAuthRepository(ctx)
        repo.locale = locale
        AuthCallbackActivity.loginAction(ctx)
    }

    /**
     * This chains JWT, whitelabel, password token and user profile, and the first exception stops
     * the chain. Success depends only on loadUser returning non-null.
     */
    @JvmStatic
    fun loginByPassword(ctx: Context, username: String?, password: String?, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val user = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                val clientId = repo.clientId
                val accessKey = AuthUtil.getAccessKey(ctx)
                val slug = repo.whitelabelId
                try {
                    val jwtToken = repo.loadJwtToken(accessKey)
                    val whitelabel = repo.loadWhitelabel(jwtToken, slug)
                    // A null username or password throws NullPointerException inside the try, so
                    // it reaches onFailure instead of crashing the coroutine. The whitelabel just
                    // loaded supplies the token and profile URLs.
                    repo.loadTokenByPassword(whitelabel.tokenUrl, clientId, username!!, password!!)
                    repo.loadUser(whitelabel.profileUrl)
                } catch (e: Exception) {
                    Log.e(TAG, "loginByPassword", e)
                    error = e
                    null
                }
            }
            if (user != null) {
                listener.onSuccess(null)
            } else {
                if (error is ApiOutdatedException)
                    ApiIssueDialog.show(ctx)
                listener.onFailure(error)
            }
        }
    }

    /**
     * webLogout defaults to false and is passed unchanged to AuthCallbackActivity.
     */
    @JvmStatic
    @JvmOverloads
    fun logout(ctx: Activity, webLogout: Boolean = false) {
        AuthCallbackActivity.logoutAction(ctx, webLogout)
    }

    /**
     * amount may be null and is passed through as is. Only paymentId is forced non-null.
     */
    @JvmStatic
    fun proceedPayment(
        ctx: Context,
        paymentId: String?,
        amount: Int?,
        listener: OnResult<Void>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val baseStatusResp = withContext(Dispatchers.IO) {
                val repo = InjectorUtil.provideAuthRepository(ctx)
                try {
                    // A null paymentId raises NullPointerException here, which is caught and
                    // reported through onFailure.
                    repo.proceedPayment(paymentId!!, amount)
                } catch (e: Exception) {
                    Log.e(TAG, "proceedPayment", e)
                    error = e
                    null
                }
            }
            if (baseStatusResp != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    @JvmStatic
    fun refreshToken(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            // Fetching the repository sits inside the try here, so a failure to provide it is also
            // reported to the listener.
            val token = withContext(Dispatchers.IO) {
                try {
                    val repo = InjectorUtil.provideAuthRepository(ctx)
                    repo.refreshToken()
                } catch (e: Exception) {
                    Log.e(TAG, "refreshToken", e)
                    error = e
                    null
                }
            }
            if (token != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * clientSecret is given by the caller, but clientId comes from the value stored by init.
     */
    @JvmStatic
    fun registerUser(
        ctx: Context,
        clientSecret: String,
        username: String?,
        password: String?,
        email: String?,
        checkTermsOfUse: Boolean,
        listener: OnResult<Void>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val registerUserResp = withContext(Dispatchers.IO) {
                // This read runs outside the try, unlike the repository call below, so an
                // exception thrown here is not turned into onFailure.
                val clientId = InjectorUtil.provideAuthRepository(ctx).clientId
                try {
                    val repo = InjectorUtil.provideAuthRepository(ctx)
                    repo.registerUser(clientId, clientSecret, username!!, password!!, email!!, checkTermsOfUse)
                } catch (e: Exception) {
                    Log.e(TAG, "registerUser", e)
                    error = e
                    null
                }
            }
            // A response that arrives but fails isValid() goes to onFailure with a null error,
            // because nothing was thrown.
            if (registerUserResp?.isValid() == true) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * Success only means the repository returned a non-null user. The user itself is not passed
     * on.
     */
    @JvmStatic
    fun reloadUser(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val user = withContext(Dispatchers.IO) {
                try {
                    val repo = InjectorUtil.provideAuthRepository(ctx)
                    repo.reloadUser()
                } catch (e: Exception) {
                    Log.e(TAG, "reloadUser", e)
                    error = e
                    null
                }
            }
            if (user != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * Mirrors login: the locale is stored first, with ENGLISH as the default, and then
     * AuthCallbackActivity's signup flow starts.
     */
    @JvmStatic // provide for access from java
    @JvmOverloads // this will generate extra overloads at compile
    fun signup(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        val repo = InjectorUtil.provideAuthRepository(ctx)
        repo.locale = locale
        AuthCallbackActivity.signupAction(ctx)
    }
}
