/*
 * On first use of service, builds a Retrofit ApiService for BuildConfig.API_URL. Its OkHttp client
 * adds a JSON Accept header to every request. It also adds a Bearer Authorization header whenever
 * the SessionStore currently holds a non-blank token.
 */
package com.rentatec.loja.data

import com.rentatec.loja.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(
    private val sessionStore: SessionStore
) {
    /**
     * Lazy, so the OkHttp client and Retrofit instance are built once per ApiClient, on first
     * access.
     */
    val service: ApiService by lazy {
        val logger = HttpLoggingInterceptor().apply {
            // With level NONE the logging interceptor writes nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val okHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                // Reads the current session token synchronously for each request
                val token = runBlocking {
                    // Takes only the first emitted session state, so a new token takes effect from
                    // the next request.
                    sessionStore.state.first().token
                }

                val builder = chain.request().newBuilder()
                    .header("Accept", "application/json")

                // A null or blank token sends the request without an Authorization header.
                if (!token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer $token")
                }

                chain.proceed(builder.build())
            }
            .addInterceptor(logger)
            .build()

        Retrofit.Builder()
            .baseUrl(BuildConfig.API_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
