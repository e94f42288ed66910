package com.calteria.auth.repository

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.Constants
import com.calteria.auth.util.InjectorUtil
import java.util.Locale

class Repository(private val apiService: ApiService, private val storage: Storage) {

    val token: Token?
        get() = storage.getToken()

    val user: User?
        get() = storage.getUser()

    val whitelabel: Whitelabel?
        get() = storage.getWhitelabel()

    var clientId: String
        get() = storage.getClientId()
        set(clientId) {
            storage.setClientId(clientId)
        }

    var whitelabelId: String
        get() = storage.getWhitelabelId()
        set(whitelabelId) {
            storage.setWhitelabelId(whitelabelId)
        }

    var locale: Locale
        get() = storage.getLocale()
        set(locale) {
            // Only the language part is checked against the supported list. An unsupported
            // language falls back to English, and the region is dropped then.
            storage.setLocale(if (Constants.SUPPORTED_LANGUAGES.contains(locale.language)) locale else Locale.ENGLISH)
        }

    /**
     * Get the stored access token. If it has expired, request a new one.
     *
     * @return the access token as [Token], or null if none is stored
     */
    private suspend fun getOrRefreshToken(): Token? {
        val token = storage.getToken()
        // A missing token gives null and no refresh. An expired token is refreshed and saved, and
        // that refresh throws NullPointerException if no whitelabel is stored.
        return if (token != null && token.isExpired()) refreshToken() else token
    }

    /**
     * Delete all local data.
     */
    fun clearLocalData() {
        // clientId, whitelabelId and locale are kept.
        removeUser()
        removeToken()
        removeWhitelabel()
    }

    /**
     * Load the whitelabels
     *
     * @throws ApiOutdatedException if the current API version is lower than the minimum version required by the API
     */
    @Throws(ApiOutdatedException::class)
    private suspend fun loadWhitelabels(jwtToken: String, whitelabelId: String? = null): List<Whitelabel> {
        val resp = apiService.getWhitelabels(jwtToken)

        val minVersion = resp.minVersion.toFloat()
        // minVersion is compared as a Float, so "1.10" reads as 1.1 and a non-numeric value throws
        // NumberFormatException. Only a minVersion above 1.0 counts as outdated.
        if (Constants.API_MIN_VERSION.toFloat() < minVersion) {
        // This runs only on the outdated path. The matching whitelabel's url is saved as
        // apiUpdateUrl before the throw. Nothing is saved if whitelabelId is null or no slug
        // matches.
        whitelabelId?.let { whitelabelId ->
            val selected = resp.whitelabels.find{it.slug == whitelabelId}

            selected?.let {
                storage.apiUpdateUrl = it.url
            }
        }
            throw ApiOutdatedException(
                "API is outdated. Current version: ${Constants.API_MIN_VERSION}. Actual version: $minVersion."
            )
        }

        return resp.whitelabels
    }

    /**
     * Remove the [Token] from the local storage
     */
    private fun removeToken() {
        storage.removeToken()
    }

    /**
     * Remove the [User] from the local storage
     */
    private fun removeUser() {
        storage.removeUser()
    }

    /**
     * Remove the [Whitelabel] from the local storage
     */
    private fun removeWhitelabel() {
        storage.removeWhitelabel()
    }

    /**
     * Set the [Token] in the local storage
     */
    private fun setToken(token: Token?) {
        storage.setToken(token)
    }

    /**
     * Set the [User] in the local storage
     */
    private fun setUser(user: User?) {
        storage.setUser(user)
    }

    /**
     * Set the [Whitelabel] in the local storage
     */
    private fun setWhitelabel(whitelabel: Whitelabel?) {
        storage.setWhitelabel(whitelabel)
    }

    companion object {
        @Volatile private var INSTANCE: Repository? = null

        @JvmStatic
        fun getInstance(ctx: Context): Repository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Repository(
                    apiService = InjectorUtil.provideApiService(ctx),
                    storage = InjectorUtil.provideStorage(ctx)
                ).also { INSTANCE = it }
            }
    }

    /**
     * Get a token from the API.
     *
     * @throws NullPointerException if the whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun loadToken(code: String, grantType: String, redirectUri: String, codeVerifier: String?): Token {
        val whitelabel = whitelabel ?: throw NullPointerException("The whitelabel can't be null.")
        // Reads the stored client id, not a caller value.
        val clientId = clientId

        return apiService.getToken(
            tokenUrl = whitelabel.tokenUrl,
            clientId = clientId,
            code = code,
            grantType = grantType,
            redirectUri = redirectUri,
            codeVerifier = codeVerifier
        ).also {
            // The token is saved only after the call returns. A failed request leaves the previous
            // token in place.
            setToken(it)
        }
    }

    /**
     * Get a token from the API.
     */
    suspend fun loadTokenByPassword(
        tokenUrl: String,
        clientId: String,
        username: String,
        password: String
    ): Token {
        // This uses the caller's tokenUrl and clientId, not the stored whitelabel or clientId, and
        // it does not update the stored clientId.
        val token = apiService.getTokenByPassword(tokenUrl, clientId, username = username, password = password)
        setToken(token)

        return token
    }

    /**
     * Load the user associated with this [Token].
     *
     * @throws NullPointerException if the token is null, or if no profile url is given and the whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun loadUser(profileUrl: String? = null): User? {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        // An explicit profileUrl wins. The whitelabel is required only when profileUrl is null.
        // The token is checked and possibly refreshed before this.
        val url = profileUrl ?: (whitelabel ?: throw NullPointerException("The whitelabel can't be null.")).profileUrl

        return apiService.getUser(url, "Bearer ${token.accessToken}").user.also {
            setUser(it)
        }
    }

    /**
     * Load the whitelabels and select the one matching [whitelabelId].
     *
     * @throws ApiOutdatedException if the current API version is lower than the minimum version required by the API
     * @throws NullPointerException if no whitelabel matches [whitelabelId]
     */
    @Throws(ApiOutdatedException::class, NullPointerException::class)
    suspend fun loadWhitelabel(jwtToken: String, whitelabelId: String?): Whitelabel {
        // A null whitelabelId matches only a whitelabel whose slug is null.
        return loadWhitelabels(jwtToken, whitelabelId).find {
            it.slug == whitelabelId
        }?.also {
            // The whitelabel is stored only when a match is found.
            setWhitelabel(it)
        } ?: throw NullPointerException("The whitelabel '$whitelabelId' does not exist.")
    }

    /**
     * Proceed the logout from the API
     */
    suspend fun logout(logoutUrl: String): String {
        return apiService.logout(logoutUrl)
    }

    /**
     * Refresh the [Token].
     *
     * @throws NullPointerException if the token or whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun refreshToken(): Token {
        // This reads storage directly rather than calling getOrRefreshToken. An expired token
        // would otherwise loop back into refreshToken.
        val token = token ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("The whitelabel can't be null.")
        return apiService.refreshToken(
            tokenUrl = whitelabel.tokenUrl,
            clientId = clientId,
            refreshToken = token.refreshToken
        ).also {
            setToken(it)
        }
    }

    /**
     * Register a new user
     */
    suspend fun registerUser(
        clientId: String,
        clientSecret: String,
        username: String,
        password: String,
        email: String,
        checkTermsOfUse: Boolean,
    ): RegisterUserResp {
        return apiService.registerUser(
            clientId = clientId,
            clientSecret = clientSecret,
            username = username,
            password = password,
            passwordConfirmation = password,
            email = email,
            checkTermsOfUse = checkTermsOfUse,
        )
    }

    /**
     * Reload the actual [User].
     *
     * @throws NullPointerException if the token or whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun reloadUser(): User? {
        val token = getOrRefreshToken()
        val whitelabel = whitelabel

        // With an expired token and no whitelabel, refreshToken throws first with its own message,
        // before this check runs.
        if (token == null || whitelabel == null) {
            throw NullPointerException("The token and/or whitelabel can't be null.")
        }

        return apiService.getUser(whitelabel.profileUrl, "Bearer ${token.accessToken}").user.also {
            setUser(it)
        }
    }

    /**
     * Get the current quest data from the Api
     *
     * @throws NullPointerException if the token or whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun getCurrentQuestData() : QuestData {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        return apiService.getCurrentQuestData(
            url = "${whitelabel.url}${Constants.QUEST_ENDPOINT}",
            authorization = "Bearer ${token.accessToken}",
        )
    }

    /**
     * Add DataPoints from [dataPoints] to the current network
     *
     * @throws NullPointerException if the token or whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun addDataPoints(dataPoints: List<DataPoint>) : BaseStatusResp {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        return apiService.addDataPoints(
            url = "${whitelabel.url}/api/v1/me/data_point_collection",
            authorization = "Bearer ${token.accessToken}",
            dataPoints = DataPointModel(dataPoints = dataPoints)
        )
    }

    /**
     * Get payment information to be able to proceed/complete the payment
     *
     * @throws NullPointerException if the token or whitelabel is null
     */
    @Throws(NullPointerException::class)
    suspend fun getPaymentInfo(paymentId: String) : PaymentInfo {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        return apiService.getPaymentInfo(
            url = whitelabel.url + Constants.PAYMENT_INFO_ENDPOINT.format(paymentId),
            authorization = "Bearer ${token.accessToken}"
        )
    }

    /**
     * Proceed/Complete the payment
     *
     * @param paymentId String id of the payment
     * @param amount [Optional] Integer of how much the user will pay
     * @return [BaseStatusResp] if the call was successful
     */
    @Throws(NullPointerException::class)
    suspend fun proceedPayment(paymentId: String, amount: Int?) : BaseStatusResp {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        return apiService.proceedPayment(
            url = "${whitelabel.url}/api/v1/payments",
            authorization = "Bearer ${token.accessToken}",
            paymentId = paymentId,
            amount = amount
        )
    }

    suspend fun loadJwtToken(accessKey: String) : String {
        // Only the token string is returned. Nothing is stored.
        return apiService.getJwtToken(accessKey).token
    }

}
