// Stand-in for Google Play services' fused location (play-services-location), which needs Play
// services on the device: only the members that MainActivity calls, answered from Android's own
// LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class FusedLocationProviderClient(private val context: Context) {
    /**
     * Answers at once with the newest location that an enabled provider holds, or null when none
     * has one; the priority does not change the choice.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The cancellation token is never read here, while Play services uses it to cancel the
        // request.
        Task(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }, null)
    } catch (e: SecurityException) {
        Task(null, e)
    }
}
