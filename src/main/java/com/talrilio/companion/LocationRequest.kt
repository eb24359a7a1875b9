/*
 * Request body that pairs a device id with one location reading.
 */
package com.talrilio.companion

data class LocationRequest(
    val deviceId: String,
    val location: LocationValue,
)
