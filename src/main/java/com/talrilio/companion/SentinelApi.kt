/*
 * Declares the Retrofit HTTP endpoints a device uses to register, send heartbeats, consent changes
 * and location, and read its own record; each method returns an unsent Call that the caller must
 * execute or enqueue.
 */
package com.talrilio.companion

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface SentinelApi {
    /**
     * This is the only call that sends no Authorization header, and its response body is left
     * untyped as Any.
     */
    @POST("v1/devices/register")
    fun register(@Body body: RegisterRequest): Call<Any>

    @POST("v1/devices/heartbeat")
    fun heartbeat(@Header("Authorization") authorization: String, @Body body: HeartbeatRequest): Call<Any>

    @POST("v1/devices/consent")
    fun updateConsent(@Header("Authorization") authorization: String, @Body body: ConsentRequest): Call<Any>

    @POST("v1/devices/location")
    fun location(@Header("Authorization") authorization: String, @Body body: LocationRequest): Call<Any>

    /**
     * The deviceId argument fills the {deviceId} path segment, and the JSON reply is read as a
     * generic string-keyed map.
     */
    @GET("v1/devices/{deviceId}")
    fun getDevice(@Header("Authorization") authorization: String, @Path("deviceId") deviceId: String): Call<Map<String, Any>>
}
