/*
 * Pairs the device with a server using a one-time code, then, while the activity is in the
 * foreground and sharing is on, uploads a device-status heartbeat about once a second and, when
 * the consent box is checked, one current location. Registration saves a device token in shared
 * preferences, and every later call sends it as a bearer header alongside a persisted device id.
 * Starting sharing posts a self-repeating runnable on the main handler, and stopping or leaving
 * the foreground removes it and reports consent as off. A location is fetched only after the
 * server accepts the consent update and a location permission is granted.
 */
package com.talrilio.companion

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.talrilio.companion.databinding.ActivityMainBinding
import java.util.Locale
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val prefsName = "sentinel_companion"
    /**
     * Built on first use, so no client exists until a button triggers a request.
     */
    private val api: SentinelApi by lazy { ApiClient.create() }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by startSharing and cleared by stopSharing; the loop and the permission result both
     * check it, so clearing it halts further heartbeats and location requests.
     */
    private var sharingRequested = false
    /**
     * Skips a heartbeat while the previous one is unanswered, so a slow server never has more than
     * one outstanding instead of one queued per second.
     */
    private var heartbeatInFlight = false
    /**
     * Reschedules itself 1,000 ms after each run only while sharing is requested and the activity
     * is at least STARTED; once either fails it stops, and only a fresh post restarts it.
     */
    private val telemetryLoop = object : Runnable {
        override fun run() {
            if (sharingRequested && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                sendHeartbeat()
                handler.postDelayed(this, 1_000)
            }
        }
    }
    /**
     * Read from preferences on each access, so a token saved by registration is used by the very
     * next call.
     */
    private val auth: String
        get() = "Bearer ${getSharedPreferences(prefsName, MODE_PRIVATE).getString("device_token", "")}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.registerButton.setOnClickListener { registerDevice() }
        binding.startSharingButton.setOnClickListener { startSharing() }
        binding.stopSharingButton.setOnClickListener { stopSharing() }
    }

    private fun deviceId(): String {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // Generates a random UUID the first time and stores it, so every request reuses the same
        // id across launches until app data is cleared.
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    private fun registerDevice() {
        val hasLocationConsent = binding.locationConsent.isChecked
        val request = RegisterRequest(
            deviceId = deviceId(),
            pairingCode = binding.pairingCodeInput.text.toString().trim().uppercase(Locale.ROOT),
            name = Build.MODEL,
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE,
            consent = Consent(hasLocationConsent),
        )

        // Checked after trimming and upper-casing, so a code of only spaces is rejected before any
        // network call.
        if (request.pairingCode.isBlank()) {
            Toast.makeText(this, "Enter the one-time pairing code from the admin", Toast.LENGTH_LONG).show()
            return
        }

        api.register(request).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) {
                    @Suppress("UNCHECKED_CAST")
                    val token = (response.body() as? Map<String, Any?>)?.get("deviceToken") as? String
                    if (token.isNullOrBlank()) {
                        binding.statusText.text = "Status: registration response invalid"
                        return
                    }
                    // The flag and token are written together; startSharing and
                    // updateLocationConsent check only the flag.
                    getSharedPreferences(prefsName, MODE_PRIVATE).edit().putBoolean("registered", true).putString("device_token", token).apply()
                    binding.pairingCodeInput.text?.clear()
                    binding.statusText.text = "Status: registered"
                    // The first heartbeat goes out right after registration, even before sharing
                    // is started.
                    sendHeartbeat()
                    Toast.makeText(this@MainActivity, "Registered successfully", Toast.LENGTH_SHORT).show()
                } else {
                    binding.statusText.text = "Status: registration failed (${response.code()})"
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.statusText.text = "Status: network unavailable"
            }
        })
    }

    private fun startSharing() {
        val registered = getSharedPreferences(prefsName, MODE_PRIVATE).getBoolean("registered", false)
        if (!registered) {
            Toast.makeText(this, "Register this device first", Toast.LENGTH_LONG).show()
            return
        }
        sharingRequested = true
        if (binding.locationConsent.isChecked) {
            // Request the location only after the server accepts the consent update.
            updateLocationConsent(enabled = true) {
                // Re-checked because the user may have stopped sharing or unchecked the box while
                // the consent call was in flight.
                if (sharingRequested && binding.locationConsent.isChecked) requestLocationAndSend()
            }
        } else {
            updateLocationConsent(enabled = false)
        }
        // Removing first keeps a second tap from running two loops and doubling the heartbeat
        // rate.
        handler.removeCallbacks(telemetryLoop)
        // post runs the first heartbeat on the next main-thread pass instead of after a one-second
        // wait.
        handler.post(telemetryLoop)
        binding.statusText.text = "Status: sharing started"
    }

    private fun stopSharing() {
        sharingRequested = false
        handler.removeCallbacks(telemetryLoop)
        // Unchecking the box means the next start reports consent off unless the user checks it
        // again.
        binding.locationConsent.isChecked = false
        updateLocationConsent(enabled = false)
        binding.statusText.text = "Status: sharing stopped"
    }

    override fun onStart() {
        super.onStart()
        if (sharingRequested) handler.post(telemetryLoop)
    }

    override fun onStop() {
        handler.removeCallbacks(telemetryLoop)
        // Sharing ends whenever the activity leaves the foreground.
        if (sharingRequested) stopSharing()
        super.onStop()
    }

    private fun requestLocationAndSend() {
        val fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            // Request code 101 is matched in onRequestPermissionsResult; returning here leaves the
            // location fetch to that callback.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 101)
            return
        }
        // A single balanced-power fix with no cancellation token; a null result means no fix was
        // available and only updates the status text.
        LocationServices.getFusedLocationProviderClient(this)
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location != null) sendLocation(location)
                else binding.statusText.text = "Status: current location unavailable"
            }
            .addOnFailureListener { binding.statusText.text = "Status: current location unavailable" }
    }

    @Deprecated("Use the Activity Result API when adding more permission flows")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Either grant, fine or coarse, is enough, matching the check in requestLocationAndSend; a
        // denial unchecks the box and reports consent off.
        if (requestCode == 101 && sharingRequested && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            requestLocationAndSend()
        } else if (requestCode == 101) {
            binding.locationConsent.isChecked = false
            updateLocationConsent(enabled = false)
        }
    }

    private fun sendLocation(location: Location) {
        val payload = LocationRequest(
            deviceId = deviceId(),
            location = LocationValue(location.latitude, location.longitude, location.accuracy),
        )
        api.location(auth, payload).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!response.isSuccessful) binding.statusText.text = "Status: location update failed (${response.code()})"
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.statusText.text = "Status: location update failed"
            }
        })
    }

    private fun updateLocationConsent(enabled: Boolean, onSuccess: () -> Unit = {}) {
        // An unregistered device has no token, so the call is skipped silently and onSuccess never
        // runs.
        if (!getSharedPreferences(prefsName, MODE_PRIVATE).getBoolean("registered", false)) return
        api.updateConsent(
            auth,
            ConsentRequest(deviceId(), Consent(enabled)),
        ).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) onSuccess()
                else binding.statusText.text = "Status: consent update failed (${response.code()})"
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.statusText.text = "Status: consent update failed"
            }
        })
    }

    private fun sendHeartbeat() {
        if (heartbeatInFlight) return
        heartbeatInFlight = true
        val battery = getSystemService(BATTERY_SERVICE) as BatteryManager
        val memory = ActivityManager.MemoryInfo().also {
            (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        val storage = Environment.getDataDirectory()
        val payload = HeartbeatRequest(
            deviceId = deviceId(),
            batteryPercent = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            ram = "${memory.availMem / 1024 / 1024}MB available",
            storage = "${storage.usableSpace / 1024 / 1024}MB free",
            network = networkType(),
        )
        api.heartbeat(auth, payload).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Cleared on every response, success or not, so one failed upload cannot block all
                // later heartbeats.
                heartbeatInFlight = false
                if (!response.isSuccessful) binding.statusText.text = "Status: telemetry upload failed (${response.code()})"
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Cleared on failure too; otherwise a single network error would stop telemetry
                // for good.
                heartbeatInFlight = false
                binding.statusText.text = "Status: telemetry upload failed"
            }
        })
    }

    private fun networkType(): String {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "Offline"
        // Checked in order, so a network reporting both Wi-Fi and cellular is labeled Wi-Fi; a
        // network with none of the three is "Connected", and no active network is "Offline".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Connected"
        }
    }
}
