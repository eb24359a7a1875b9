/*
 * Request body sent when registering this device with a pairing code.
 */
package com.talrilio.companion

data class RegisterRequest(
    val deviceId: String,
    val pairingCode: String,
    val name: String,
    val model: String,
    val androidVersion: String,
    val consent: Consent,
)
