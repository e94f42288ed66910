/*
 * Drives the auth callback screen by building the authorize and web logout URLs from the
 * repository's whitelabel and token, and by exposing LiveData streams for loading the whitelabel,
 * exchanging an authorization code and logging out. Each stream is a switchMap over a
 * SingleLiveEvent trigger, so calling loadWhitelabel, setCode or logout starts a fresh coroutine
 * on the IO dispatcher. That coroutine emits Loading and then Success or Error. The work runs only
 * while the returned LiveData is observed, and it ends with viewModelScope.
 */
package com.calteria.auth.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.calteria.auth.model.Result
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.repository.Repository
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.SingleLiveEvent
import java.util.Locale
import kotlinx.coroutines.Dispatchers

internal class AuthCallbackViewModel(
    internal val repository: Repository,
    internal val accessKey: String,
    private val codeVerifier: String,
    internal val redirectUri: String
) : ViewModel() {

    /**
     * Sent with every code exchange in onAuth, together with the constructor's code verifier and
     * redirectUri.
     */
    private val grantType = "authorization_code"

    val locale: Locale
        get() = repository.locale

    val whitelabel: Whitelabel?
        get() = repository.whitelabel

    fun buildAuthUrl(forceRegistration: Boolean): String {
        // The non-null assertion throws when the repository holds no whitelabel, so a whitelabel
        // must be present before this is called.
        return AuthUtil.buildAuthUrl(
            authorizeUrl = repository.whitelabel?.authorizeUrl!!,
            codeChallenge = Pkce.generateCodeChallenge(Pkce.getCodeVerifier()),
            redirectUri = redirectUri,
            clientId = repository.clientId,
            locale = repository.locale,
            forceRegistration = forceRegistration.toString()
        )
    }

    fun loadWhitelabel() {
        _loadWhitelabel.call()
    }

    private val _loadWhitelabel = SingleLiveEvent<Unit>()
    val onWhitelabel: LiveData<Result<Whitelabel>> = _loadWhitelabel.switchMap {
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())
            try {
                // The JWT obtained from accessKey is fetched first because the whitelabel request
                // takes it as an argument.
                val jwtToken = repository.loadJwtToken(accessKey)
                val result = repository.loadWhitelabel(jwtToken, repository.whitelabelId)
                emit(Result.Success(result))
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }

    private val code = SingleLiveEvent<String>()
    val onAuth: LiveData<Result<Unit>> = code.switchMap {
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())
            try {
                // A null code fails the assertion inside the try and is emitted as Error; loadUser
                // runs only after loadToken returns.
                repository.loadToken(it!!, grantType, redirectUri, codeVerifier)
                repository.loadUser()
                emit(Result.Success())
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }

    fun setCode(code: String) {
        // postValue accepts a code from any thread; if two codes are posted before the main thread
        // dispatches, only the last one is delivered.
        this.code.postValue(code)
    }

    fun buildWebLogoutUrl(): String? {
        val whitelabel = whitelabel
        val accessToken = repository.token?.accessToken
        // Returns null unless both a whitelabel and an access token are present.
        return if (whitelabel == null || accessToken == null) null
        else AuthUtil.buildWebLogoutUrl(
            baseUrl = whitelabel.url,
            token = accessToken,
            redirectUri = redirectUri
        )
    }

    fun clearLocalData() {
        repository.clearLocalData()
    }

    private val _onLogout = SingleLiveEvent<String>()
    val onLogout: LiveData<Result<Boolean>> = _onLogout.switchMap { apiLogoutUrl ->
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())
            // A null URL skips the network call and reports success straight away.
            if (apiLogoutUrl == null) {
                emit(Result.Success(true))
                return@liveData
            }
            try {
                repository.logout(apiLogoutUrl)
                emit(Result.Success(true))
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }

    fun logout() {
        // setValue must be called on the main thread, and the null value takes the branch that
        // makes no request.
        _onLogout.value = null
    }
}
