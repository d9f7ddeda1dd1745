package com.privinix.bikeagent

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import com.privinix.bikeagent.admin.BikeDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceProtectedStore(app)

    @Test
    fun setupScreenOpensAndAsksForLocationFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.statusText()
        assertTrue(status, status.startsWith("BIKE AGENT APPLIANCE (v1.0.0)\nCurrent Conversion State: REQUEST_FOREGROUND_LOCATION"))
        assertTrue(status, status.contains("[PENDING] 1. Fine GNSS Location Permission"))
        assertTrue(status, status.contains("[OPTIONAL] 5. Full Device Owner LTE Lockdown"))
        assertTrue(status, status.contains("Server: https://api.example"))
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun provisioningFromDeepLinkAndFromNewIntentExtras() {
        val link = Uri.parse("bikeagent://provision?serverUrl=http://127.0.0.1:9000/&vehicleId=%20cargo-1%20&code=AB12")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        assertEquals(listOf("http://127.0.0.1:9000", "cargo-1", "AB12"), listOf(store.serverUrl, store.vehicleId, store.enrollmentCode))
        assertTrue(controller.get().statusText().contains("Server: http://127.0.0.1:9000"))

        controller.newIntent(Intent().putExtra("apiBaseUrl", "https://fleet.example").putExtra("vehicle", "cargo-2").putExtra("keyEpoch", 4))
        assertEquals(listOf("https://fleet.example", "cargo-2", "AB12"), listOf(store.serverUrl, store.vehicleId, store.enrollmentCode))
        val status = controller.get().statusText()
        assertTrue(status, status.contains("(cargo-2, Epoch #4)") && status.contains("Server: https://fleet.example"))

        store.deviceToken = "enrolled"
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bikeagent://provision?serverUrl=https://other.example&code=ZZ")))
        assertEquals(listOf("https://fleet.example", "AB12"), listOf(store.serverUrl, store.enrollmentCode))
    }

    @Test
    fun aDeclinedRequestWaitsForATapInsteadOfAskingAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screen = shadowOf(activity)
        val permissions = screen.nextStartedActivityForResult.intent
        val names = permissions.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        screen.receiveResult(permissions, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        controller.pause().resume()
        assertNull(screen.nextStartedActivityForResult)

        activity.screenView(4).performClick()
        val again = screen.nextStartedActivityForResult.intent
        assertEquals(names.toList(), again.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        screen.receiveResult(again, Activity.RESULT_OK, acceptPrompt(activity, again))
        val background = screen.nextStartedActivityForResult.intent
        screen.receiveResult(background, Activity.RESULT_OK, acceptPrompt(activity, background))
        val battery = screen.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        screen.receiveResult(battery, Activity.RESULT_CANCELED, null)
        controller.pause().resume()
        assertNull(screen.nextStartedActivityForResult)
    }

    @Test
    fun eachGrantedRequestLeadsToTheNextUntilEnrollment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = shadowOf(activity)
        val expected = listOf<(Intent) -> Boolean>(
            { it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.contains(Manifest.permission.POST_NOTIFICATIONS) },
            { it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList() == listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) },
            { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS && it.dataString == "package:com.privinix.bikeagent" },
            {
                it.action == DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN && it.getParcelableExtra(
                    DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java,
                )!!.className == BikeDeviceAdminReceiver::class.java.name
            },
        )
        for ((index, matches) in expected.withIndex()) {
            val prompt = screen.nextStartedActivityForResult.intent
            assertTrue("request ${index + 1}: $prompt", matches(prompt))
            screen.receiveResult(prompt, Activity.RESULT_OK, acceptPrompt(activity, prompt))
        }
        assertTrue(activity.statusText().contains("Current Conversion State: AWAIT_ENROLLMENT_CODE"))
        assertNull(screen.nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun healthCheckStartsTheServiceEveryIntervalWithFifteenMinutesAsFloor() {
        store.healthCheckIntervalSeconds = 600
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMinutes(14))
        assertNull(shadowOf(app).nextStartedService)
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(CommandExecutionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        HealthCheckWorker.schedule(app, 1800)
        looper.idleFor(Duration.ofMinutes(29))
        assertNull(shadowOf(app).nextStartedService)
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(CommandExecutionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun deviceOwnerLaunchAppliesPoliciesAndSkipsThePermissionSteps() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = BikeDeviceAdminReceiver.getComponentName(app)
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        for (permission in listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)) {
            assertEquals(permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, app.packageName, permission))
        }
        val users = app.getSystemService(Context.USER_SERVICE) as UserManager
        for (restriction in listOf(UserManager.DISALLOW_AIRPLANE_MODE, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, UserManager.DISALLOW_FACTORY_RESET)) {
            assertTrue(restriction, users.hasUserRestriction(restriction))
        }
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        val status = activity.statusText()
        assertTrue(status, status.contains("Current Conversion State: AWAIT_ENROLLMENT_CODE") && status.contains("[OK] 5. Full Device Owner LTE Lockdown"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
