package com.talrilio.companion

/**
 * Accuracy is the radius in metres, as Location reports it.
 */
data class LocationValue(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
)
