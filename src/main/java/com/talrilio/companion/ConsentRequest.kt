/*
 * Request body that pairs a device id with its consent choices.
 */
package com.talrilio.companion

data class ConsentRequest(
    val deviceId: String,
    val consent: Consent,
)
