package com.talrilio.companion

/**
 * Whether the device's owner agrees to share its location.
 */
data class Consent(
    val location: Boolean,
)
