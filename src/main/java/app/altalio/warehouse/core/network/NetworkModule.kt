/*
 * Builds two independent HTTP stacks, each an OkHttp client plus a Retrofit instance, and exposes
 * them only as typed API services. The main stack targets the warehouse server, with
 * AuthHeaderInterceptor adding auth headers; the server-auth stack targets a separate host and has
 * no auth interceptor. Both share one Gson set up with a custom NomenclatureItemDto deserializer.
 * Every piece is lazy, so nothing is built until the first `create…` call.
 */
package app.altalio.warehouse.core.network

import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.nomenclature.NomenclatureItemDto
import app.altalio.warehouse.data.remote.nomenclature.NomenclatureItemDtoDeserializer
import app.altalio.warehouse.data.remote.serverauth.ServerAuthApiService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {

    /** System properties warehouse.server.url and warehouse.serverauth.url override these. */
    private val ALTALIO_BASE_URL = System.getProperty("warehouse.server.url") ?: "http://203.0.113.10:8010/"
    /**
     * Retrofit rejects a base URL that lacks a trailing slash, so any override value must end with
     * `/`.
     */
    private val SERVER_AUTH_BASE_URL = System.getProperty("warehouse.serverauth.url") ?: "https://api.auth-server.example/"

    /**
     * `serializeNulls` writes null fields into request bodies as explicit `null` instead of
     * dropping them.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(
                NomenclatureItemDto::class.java,
                NomenclatureItemDtoDeserializer()
            )
            .create()
    }

    /**
     * Application interceptors run in the order added, so the logger sees the request after
     * AuthHeaderInterceptor has changed it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor())
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // HEADERS logs request and response lines and headers but never bodies.
                    level = HttpLoggingInterceptor.Level.HEADERS
                    // The header name still appears in logs, but its value is masked.
                    redactHeader("Authorization")
                }
            )
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Без [AuthHeaderInterceptor]. */
    private val plainOkHttpClient: OkHttpClient by lazy {
        // Has its own connection pool and settings, so calls through it never share connections
        // with the main client.
        OkHttpClient.Builder()
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.HEADERS
                    redactHeader("Authorization")
                }
            )
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Both Retrofit instances use the same Gson, so the nomenclature deserializer also applies to
     * server-auth responses.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ALTALIO_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    private val serverAuthRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(SERVER_AUTH_BASE_URL)
            .client(plainOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Each call returns a new service proxy over the shared client; AppContainer calls it once and
     * caches the result.
     */
    fun createAuthApiService(): AuthApiService {
        return retrofit.create(AuthApiService::class.java)
    }

    fun createServerAuthApiService(): ServerAuthApiService {
        return serverAuthRetrofit.create(ServerAuthApiService::class.java)
    }
}
