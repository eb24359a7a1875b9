package com.talrilio.companion

/**
 * Telemetry sent every second while sharing; ram and storage are already formatted for display.
 */
data class HeartbeatRequest(
    val deviceId: String,
    val batteryPercent: Int,
    val ram: String,
    val storage: String,
    val network: String,
)
