/*
 * Declares the HTTP endpoints of the account server as Retrofit suspend functions and builds one
 * shared client for them. Calls with a fixed path resolve against the base URL read from a string
 * resource. Calls taking @Url get a full address from the caller, which replaces that base URL.
 * Authorization headers are passed in whole, so callers add any scheme prefix themselves.
 * Responses are decoded with kotlinx JSON that skips unknown keys, so server fields the models
 * lack don't break decoding.
 */
package com.calteria.auth.api

import android.content.Context
import com.calteria.auth.R
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.JwtTokenResp
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.UserResp
import com.calteria.auth.model.WhiteLabelsResp
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    /**
     * Exchanges an access key, sent as the access_key form field, for a JWT.
     */
    @FormUrlEncoded
    @POST("api/v1/jwt")
    suspend fun getJwtToken(@Field("access_key") accessKey: String): JwtTokenResp

    @GET("api/v1/whitelabels")
    suspend fun getWhitelabels(@Header("Authorization") jwtToken: String): WhiteLabelsResp

    /**
     * Authorization-code exchange; when codeVerifier is null, Retrofit leaves the code_verifier
     * field out of the form.
     */
    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String,
        @Field("code") code: String,
        @Field("grant_type") grantType: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("code_verifier") codeVerifier: String?
    ): Token

    /**
     * The grantType default applies only to Kotlin callers; Java callers must pass it explicitly.
     */
    @FormUrlEncoded
    @POST
    suspend fun getTokenByPassword(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String = "password",
        @Field("username") username: String,
        @Field("password") password: String
    ): Token

    /**
     * Trades a refresh token for a new Token; grant_type defaults to refresh_token.
     */
    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("refresh_token") refreshToken: String
    ): Token

    @GET
    suspend fun getUser(@Url url: String, @Header("Authorization") authorization: String): UserResp

    /**
     * Logout only issues a GET to the given URL, with no Authorization header attached.
     */
    @GET
    suspend fun logout(@Url url: String): String

    /**
     * Registration posts the client secret along with the account fields; check_terms_of_use is
     * form-encoded as true or false.
     */
    @FormUrlEncoded
    @POST("api/v1/users")
    suspend fun registerUser(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String,
        @Field("email") email: String,
        @Field("check_terms_of_use") checkTermsOfUse: Boolean
    ): RegisterUserResp

    @GET
    suspend fun getCurrentQuestData(@Url url: String, @Header("Authorization") authorization: String): QuestData

    /**
     * The only call with a JSON body, serialized by the same kotlinx converter, so the list goes
     * out under data_points.
     */
    @POST
    suspend fun addDataPoints(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Body dataPoints: DataPointModel
    ): BaseStatusResp

    @GET
    suspend fun getPaymentInfo(@Url url: String, @Header("Authorization") authorization: String): PaymentInfo

    /**
     * A null amount omits the amount field from the form.
     */
    @FormUrlEncoded
    @POST
    suspend fun proceedPayment(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Field("payment_id") paymentId: String,
        @Field("amount") amount: Int?
    ): BaseStatusResp

    companion object {
        /**
         * Volatile so a thread that sees a non-null INSTANCE also sees the fully built proxy.
         */
        @Volatile private var INSTANCE: ApiService? = null

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second read inside
         * synchronized stops two threads that both saw null from each building a client. The
         * context is used only on the first build, to read the base URL; later calls ignore it.
         */
        @JvmStatic
        fun getInstance(context: Context): ApiService =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Retrofit.Builder()
                    .baseUrl(context.getString(R.string.com_calteria_sdk_api_url))
                    .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
                    .build()
                    .create(ApiService::class.java)
                    .also { INSTANCE = it }
            }
    }
}
