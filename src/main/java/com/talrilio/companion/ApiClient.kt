/*
 * Builds the Retrofit client for SentinelApi: Gson decodes the JSON, and every callback is handed
 * to the main looper. Each call to create makes a new client.
 */
package com.talrilio.companion

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The base URL comes from the system property sentinel.baseUrl, so runs and tests point the app
     * at a server on this machine; it must end with a slash.
     */
    fun create(): SentinelApi {
        // The Handler is bound to the main looper no matter which thread calls create.
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(System.getProperty("sentinel.baseUrl", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, where MainActivity touches its views.
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(SentinelApi::class.java)
    }
}
