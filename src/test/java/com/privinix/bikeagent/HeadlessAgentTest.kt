package com.privinix.bikeagent

import android.Manifest
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import backend.StandInBackend
import com.privinix.bikeagent.admin.BikeDeviceAdminReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadlessAgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceProtectedStore(app)
    private val backend = StandInBackend()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.89; accuracy = 8f; time = 1_000L }

    @Before
    fun convertedDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .setActiveAdmin(BikeDeviceAdminReceiver.getComponentName(app))
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        store.serverUrl = "http://127.0.0.1:${backend.port}"
    }

    @After
    fun stopBackend() = backend.stop()

    private fun enroll() {
        store.enrollmentCode = backend.mintCode("tern-gsd-gen3")
        app.startForegroundService(Intent(app, CommandExecutionService::class.java))
        assertEquals(1, runStartedServices())
    }

    private fun wakeUpDelayMs() = alarms.peekNextScheduledAlarm()!!.triggerAtTime - SystemClock.elapsedRealtime()

    @Test
    fun enrollButtonRedeemsTheCodeAndGoesHeadless() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.statusText().contains("AWAIT_ENROLLMENT_CODE"))

        (activity.screenView(3) as EditText).setText("not-a-code")
        (activity.screenView(5) as Button).performClick()
        runStartedServices()
        assertEquals("not-a-code", store.enrollmentCode)
        assertEquals("", store.deviceToken)

        (activity.screenView(3) as EditText).setText(backend.mintCode("tern-gsd-gen3"))
        (activity.screenView(5) as Button).performClick()
        runStartedServices { gps.simulateLocation(fix) }
        assertEquals("", store.enrollmentCode)
        assertTrue(store.deviceToken.isNotEmpty())
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.nextScheduledAlarm!!.type)
        controller.pause().resume()
        assertTrue(activity.statusText().contains("[OK] 6. E2EE Vehicle Enrolled (tern-gsd-gen3, Epoch #1)"))
    }

    @Test
    fun syncRunsEachCommandAndSendsTheFixSealedToTheNewEpoch() {
        enroll()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runStartedServices { gps.simulateLocation(fix) } // the launch's own run in HEADLESS_ACTIVE
        val firstToken = store.deviceToken
        val ids = listOf(
            backend.queueCommand("configure", JSONObject().put("settings", JSONObject().put("healthCheckIntervalSeconds", 1800))),
            backend.queueCommand("rotate_e2ee_key"),
            backend.queueCommand("locate"),
            backend.queueCommand("rotate_credentials"),
            backend.queueCommand("start_recovery", JSONObject().put("durationSeconds", 600)),
        )
        (activity.screenView(6) as Button).performClick()
        runStartedServices { gps.simulateLocation(fix) }
        assertEquals(listOf(1800, 2), listOf(store.healthCheckIntervalSeconds, store.keyEpoch))
        assertNotEquals(firstToken, store.deviceToken)
        assertTrue(store.recoveryUntilEpochMs > System.currentTimeMillis())

        val reports = backend.reports()
        val byCommand = (0 until reports.length()).map { reports.getJSONObject(it) }.filter { it.has("commandId") }
        assertEquals(ids, byCommand.map { it.getString("commandId") })
        assertTrue(byCommand.all { it.getString("commandStatus") == "completed" })
        val located = byCommand[2].getJSONObject("locationFix")
        assertEquals(2, located.getInt("keyEpoch"))
        assertEquals("fresh_accurate", located.getString("fixType"))
        assertEquals(52.37, located.getJSONObject("decrypted").getDouble("latitude"), 1e-9)
        assertEquals(4.89, located.getJSONObject("decrypted").getDouble("longitude"), 1e-9)

        backend.queueCommand("reboot")
        (activity.screenView(6) as Button).performClick()
        runStartedServices { gps.simulateLocation(fix) }
        val after = backend.reports()
        assertEquals("failed", after.getJSONObject(reports.length()).getString("commandStatus"))
        assertEquals(2, after.getJSONObject(after.length() - 1).getJSONObject("locationFix").getInt("keyEpoch"))
    }

    @Test
    fun eachRunRearmsTheWakeUpThatStartsItAgain() {
        enroll()
        assertEquals(store.healthCheckIntervalSeconds * 1000L, wakeUpDelayMs())
        store.recoveryUntilEpochMs = System.currentTimeMillis() + 600_000
        store.locateDeadlineSeconds = 1
        alarms.nextScheduledAlarm!!.operation!!.send()
        assertEquals(1, runStartedServices())
        assertEquals(store.recoveryIntervalSeconds * 1000L, wakeUpDelayMs())
    }

    @Test
    fun lowBatteryUnpluggedSendsTheLastKnownFixWithoutWaitingForGps() {
        enroll()
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5)
        store.locateDeadlineSeconds = 3600
        gps.simulateLocation(fix)
        backend.queueCommand("locate")
        app.startForegroundService(Intent(app, CommandExecutionService::class.java))
        runStartedServices()
        val reports = backend.reports()
        val located = reports.getJSONObject(reports.length() - 1).getJSONObject("locationFix")
        assertEquals("last_known", located.getString("fixType"))
        assertEquals(52.37, located.getJSONObject("decrypted").getDouble("latitude"), 1e-9)
    }
}
