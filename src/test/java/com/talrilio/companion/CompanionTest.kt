/*
 * Drives MainActivity under Robolectric against a MockWebServer, checking the requests it sends
 * and the status, toasts and views it shows. Before each test a dispatcher records every request
 * and answers by exact path from responses, or with an empty JSON object, and the server URL
 * becomes sentinel.baseUrl for ApiClient.create. open launches the activity, registered first
 * saves a token, and take consumes recorded requests oldest first, so each assertion matches a
 * distinct request. waitFor advances the main looper's clock, which is where Retrofit callbacks
 * and timed heartbeats run.
 */
package com.talrilio.companion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import com.talrilio.companion.databinding.ActivityMainBinding
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own server, response map and
     * record of requests.
     */
    private val server = MockWebServer()
    /**
     * Keyed by the request path, which includes any query string.
     */
    private val responses = mutableMapOf<String, MockResponse>()
    /**
     * Written from MockWebServer's thread inside dispatch and read from the test thread, so it is
     * a copy-on-write list.
     */
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by each open call and used by tests that pause, stop or destroy the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                // Every path gets an answer, and an unmapped one gets status 200 with the body {}.
                return responses[request.path] ?: MockResponse().setBody("{}")
            }
        }
        server.start()
        // This must be set before any ApiClient.create call in the test, and url("/") ends with
        // the slash that Retrofit's baseUrl requires.
        System.setProperty("sentinel.baseUrl", server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    private fun open(): MainActivity {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup runs create, start, postCreate, resume and visible, so the views exist once it
        // returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(launcher)).setup()
        return controller.get()
    }

    private fun registered(): MainActivity {
        // Written before the activity is created, so it starts already registered with tok-1,
        // which later assertions expect as Bearer tok-1.
        context.getSharedPreferences("sentinel_companion", Context.MODE_PRIVATE).edit()
            .putBoolean("registered", true).putString("device_token", "tok-1").apply()
        return open()
    }

    private fun sharingWithLocationConsent() = registered().also {
        // The box is checked before the click, so the consent sent on start carries location true.
        it.views().locationConsent.isChecked = true
        it.views().startSharingButton.performClick()
    }

    /** Lets the main looper and its clock run until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 500 rounds of 100 ms of looper time, so 50 s in all. The real sleep gives
        // OkHttp's threads time to deliver responses that are then posted to the main looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The oldest request to the path that no earlier call took, once it has arrived. */
    private fun take(path: String): RecordedRequest {
        waitFor { received.any { it.path == path } }
        // Removing the match means a second take of the same path waits for a new request.
        return received.first { it.path == path }.also { received.remove(it) }
    }

    /**
     * Counts without consuming, so the heartbeats stay available to take.
     */
    private fun heartbeats() = received.count { it.path == "/v1/devices/heartbeat" }

    /** The views on screen, found through the app's own binding. */
    private fun MainActivity.views() = ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    private fun MainActivity.status() = views().statusText.text.toString()

    @Test
    fun launcherOpensMainActivityWithItsViews() {
        val activity = open()
        assertEquals("Status: not registered", activity.status())
        assertEquals("", activity.views().pairingCodeInput.text.toString())
        assertEquals("Register", activity.views().registerButton.text)
        assertFalse(activity.views().locationConsent.isChecked)
        assertEquals("Start sharing", activity.views().startSharingButton.text)
        assertEquals("Stop sharing", activity.views().stopSharingButton.text)
    }

    @Test
    fun registeringSavesTheTokenAndSendsAHeartbeat() {
        responses["/v1/devices/register"] = MockResponse().setBody("""{"deviceToken":"tok-9"}""")
        val activity = open()
        // The padding and lower case show that the code is trimmed and upper-cased before it is
        // sent, as the next assertion checks.
        activity.views().pairingCodeInput.setText("  ab12cd ")
        activity.views().registerButton.performClick()

        val register = take("/v1/devices/register").body.readUtf8()
        assertTrue(register, register.contains(""""pairingCode":"AB12CD""""))
        assertTrue(register, register.contains(""""consent":{"location":false}"""))
        // The response reaches the activity through the main looper, hence the wait.
        waitFor { activity.status() == "Status: registered" }
        assertEquals("", activity.views().pairingCodeInput.text.toString())
        assertEquals("Registered successfully", ShadowToast.getTextOfLatestToast())
        val heartbeat = take("/v1/devices/heartbeat")
        // The heartbeat carries the token from the register response, not a saved one.
        assertEquals("Bearer tok-9", heartbeat.getHeader("Authorization"))
        assertTrue(heartbeat.body.readUtf8().contains("batteryPercent"))
    }

    @Test
    fun registrationErrorsShowTheirStatus() {
        val activity = open()
        val input = activity.views().pairingCodeInput
        // Blank input is refused before any request, which the request count of 1 below confirms.
        input.setText("   ")
        activity.views().registerButton.performClick()
        assertEquals("Enter the one-time pairing code from the admin", ShadowToast.getTextOfLatestToast())

        responses["/v1/devices/register"] = MockResponse().setResponseCode(403)
        input.setText("WRONG")
        activity.views().registerButton.performClick()
        waitFor { activity.status() == "Status: registration failed (403)" }
        assertEquals(1, server.requestCount)
        // Cuts the generated device id out of the JSON text to compare it with the next attempt.
        val deviceId = take("/v1/devices/register").body.readUtf8().substringAfter("deviceId\":\"").substringBefore('"')

        // An empty object has no deviceToken, which the app reports as an invalid response.
        responses["/v1/devices/register"] = MockResponse().setBody("{}")
        activity.views().registerButton.performClick()
        waitFor { activity.status() == "Status: registration response invalid" }
        // The device id is made once and sent again with every registration.
        assertTrue(take("/v1/devices/register").body.readUtf8().contains(deviceId))

        // With the server down the call fails to connect, which the app shows as network
        // unavailable.
        server.shutdown()
        activity.views().registerButton.performClick()
        waitFor { activity.status() == "Status: network unavailable" }
    }

    @Test
    fun sharingNeedsRegistrationThenSendsConsentAndHeartbeats() {
        // Without a saved registration nothing is sent. The activity is destroyed before
        // registered() opens a second one and reassigns controller.
        open().views().startSharingButton.performClick()
        assertEquals("Register this device first", ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
        assertEquals(0, server.requestCount)

        val activity = registered()
        activity.views().startSharingButton.performClick()
        // The status changes synchronously on click, without waiting for the server.
        assertEquals("Status: sharing started", activity.status())
        val consent = take("/v1/devices/consent")
        assertEquals("Bearer tok-1", consent.getHeader("Authorization"))
        assertTrue(consent.body.readUtf8().contains(""""consent":{"location":false}"""))
        // waitFor lets the clock run, and a heartbeat goes every second.
        waitFor { heartbeats() >= 3 }
        // take returns the oldest of the recorded heartbeats.
        assertEquals("Bearer tok-1", take("/v1/devices/heartbeat").getHeader("Authorization"))
    }

    @Test
    fun stoppingWithdrawsConsentByButtonAndWhenLeavingTheForeground() {
        val activity = sharingWithLocationConsent()
        // Consumes the consent sent on start, so the next take gets the one sent by stop.
        take("/v1/devices/consent")
        activity.views().stopSharingButton.performClick()
        assertEquals("Status: sharing stopped", activity.status())
        assertFalse(activity.views().locationConsent.isChecked)
        assertTrue(take("/v1/devices/consent").body.readUtf8().contains(""""location":false"""))
        // The real sleeps let any heartbeat already in flight arrive; at one per second, five
        // seconds of looper time would add about five if the timer still ran.
        Thread.sleep(300)
        val sent = heartbeats()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        assertEquals(sent, heartbeats())

        activity.views().startSharingButton.performClick()
        take("/v1/devices/consent")
        // Pausing and stopping the activity, without the button, withdraws consent the same way.
        controller.pause().stop()
        assertEquals("Status: sharing stopped", activity.status())
        assertTrue(take("/v1/devices/consent").body.readUtf8().contains(""""location":false"""))
    }

    @Test
    fun grantedLocationIsSentAfterTheConsent() {
        // Granted before the activity opens, so the app can read a location right away.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5
            longitude = 13.4
            accuracy = 12f
            time = System.currentTimeMillis()
        }
        // Robolectric's LocationManager keeps this as the last known GPS location, which the stub
        // client returns.
        shadowOf(context.getSystemService(LocationManager::class.java)!!).simulateLocation(location)
        sharingWithLocationConsent()

        assertTrue(take("/v1/devices/consent").body.readUtf8().contains(""""location":true"""))
        val sent = take("/v1/devices/location")
        assertEquals("Bearer tok-1", sent.getHeader("Authorization"))
        // Gson writes the Float accuracy 12f as 12.0.
        assertTrue(sent.body.readUtf8().contains(""""location":{"latitude":52.5,"longitude":13.4,"accuracy":12.0}"""))
    }

    @Suppress("DEPRECATION")
    @Test
    fun locationPermissionIsAskedThenDenialWithdrawsConsent() {
        val activity = sharingWithLocationConsent()
        take("/v1/devices/consent")
        // The permission request arrives through the main looper, so the test waits until
        // Robolectric records it.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)

        // Coarse alone is enough; no location is known yet.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Called directly, since Robolectric shows no dialog. With no simulated location the stub
        // answers null, so the status reports none.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Status: current location unavailable", activity.status())

        // Denying fine location alone is enough to clear the box and send consent false, even
        // though coarse was granted.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(activity.views().locationConsent.isChecked)
        assertTrue(take("/v1/devices/consent").body.readUtf8().contains(""""location":false"""))
    }

    @Test
    fun getDeviceSendsTheTokenToTheDevicePath() {
        responses["/v1/devices/dev-1"] = MockResponse().setBody("""{"deviceId":"dev-1"}""")
        // execute runs the call synchronously on this thread, so no waiting is needed.
        val device = ApiClient.create().getDevice("Bearer tok-1", "dev-1").execute()
        // The body is read as a map keyed by JSON field name.
        assertEquals("dev-1", device.body()!!["deviceId"])
        val request = take("/v1/devices/dev-1")
        assertEquals("GET", request.method)
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
    }
}
