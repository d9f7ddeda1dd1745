package com.privinix.bikeagent

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.privinix.bikeagent.admin.BikeDeviceAdminReceiver
import com.privinix.bikeagent.admin.PolicyEnforcer

class MainActivity : Activity() {
    private lateinit var store: DeviceProtectedStore
    private lateinit var statusView: TextView

    companion object {
        private const val REQ_FOREGROUND_PERMS = 101
        private const val REQ_BACKGROUND_PERMS = 102
        private const val REQ_BATTERY_OPT = 103
        private const val REQ_DEVICE_ADMIN = 104
    }

    // True while a permission or settings request started by the sequence is pending, or was declined and waits for a tap
    private var autoSequenceInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = DeviceProtectedStore(this)

        // ── AUTO-INGEST DEEP LINK OR INTENT CONFIGURATION ──
        ingestIntentConfig(intent)

        // ── REFRESH DEVICE OWNER POLICIES ON LAUNCH ──
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(packageName)) {
            PolicyEnforcer.applyAllPolicies(this)
        }
        
        // Schedule the periodic health check worker
        HealthCheckWorker.schedule(this, store.healthCheckIntervalSeconds.toLong())

        // Build minimal appliance GUI
        val scroll = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 64)
        }
        scroll.addView(layout)

        statusView = TextView(this).apply { textSize = 14f }
        layout.addView(statusView)

        val urlInput = EditText(this).apply {
            hint = "Server URL (https://api.bike.example)"
            setText(store.serverUrl)
        }
        layout.addView(urlInput)

        val vehicleInput = EditText(this).apply {
            hint = "Vehicle Slug (e.g. tern-gsd-gen3)"
            setText(store.vehicleId)
        }
        layout.addView(vehicleInput)

        val codeInput = EditText(this).apply {
            hint = "One-Time Enrollment Code (from Web Dashboard)"
            setText(store.enrollmentCode)
        }
        layout.addView(codeInput)

        val convertBtn = Button(this).apply {
            text = "1. Convert Device to Tracker (Auto-Configure Permissions & Doze)"
            setOnClickListener { autoSequenceInFlight = false; advanceConversionSequence(userTapped = true) }
        }
        layout.addView(convertBtn)

        val enrollBtn = Button(this).apply {
            text = "2. Enroll Appliance & Start Headless Agent"
            setOnClickListener {
                store.serverUrl = urlInput.text.toString().trim().ifBlank { "https://api.bike.example" }
                store.vehicleId = vehicleInput.text.toString().trim().ifBlank { "tern-gsd-gen3" }
                val codeText = codeInput.text.toString().trim()
                if (codeText.isNotBlank()) {
                    store.enrollmentCode = codeText
                }
                autoSequenceInFlight = false
                advanceConversionSequence(userTapped = true)
            }
        }
        layout.addView(enrollBtn)

        val syncBtn = Button(this).apply {
            text = "Poll Commands & Send Encrypted Fix Now"
            setOnClickListener {
                refreshStatus()
                val intent = Intent(this@MainActivity, CommandExecutionService::class.java)
                intent.putExtra("forceLocate", true)
                this@MainActivity.startForegroundService(intent)
            }
        }
        layout.addView(syncBtn)

        setContentView(scroll)
        refreshStatus()
        
        // Fire the provisioning/conversion flow automatically on first open
        advanceConversionSequence(userTapped = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        ingestIntentConfig(intent)
        autoSequenceInFlight = false
        refreshStatus()
        advanceConversionSequence(userTapped = true)
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
        // Re-fire the sequence when the user returns from any settings page, unless a declined one waits for a tap
        if (!autoSequenceInFlight) {
            advanceConversionSequence(userTapped = true)
        }
    }

    private fun ingestIntentConfig(incoming: Intent?) {
        // Any app or web link can send this intent: once enrolled, only this screen's fields change the settings
        if (incoming == null || store.deviceToken.isNotBlank()) return
        val map = mutableMapOf<String, String>()

        // Extract from Bundle extras (if passed programmatically)
        incoming.extras?.keySet()?.forEach { key ->
            incoming.extras?.get(key)?.let { value ->
                map[key] = value.toString()
            }
        }

        // Extract from query parameters in the URI
        incoming.data?.let { uri ->
            uri.queryParameterNames.forEach { key ->
                map[key] = uri.getQueryParameter(key) ?: ""
            }
        }

        // Apply the collected settings
        val config = CommandProtocol.extractProvisioningConfig(map)
        store.applyProvisioningConfig(config)
    }

    private fun evaluateCurrentStep(): CommandProtocol.ConversionStep {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val pm  = getSystemService(Context.POWER_SERVICE) as PowerManager
        val admin = BikeDeviceAdminReceiver.getComponentName(this)

        val isDeviceOwner = dpm.isDeviceOwnerApp(packageName)
        
        // Reapply all Device Owner policies whenever the state is evaluated
        if (isDeviceOwner) {
            PolicyEnforcer.applyAllPolicies(this)
        }

        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasBg = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val isIgnoringBatteryOpt = pm.isIgnoringBatteryOptimizations(packageName)
        val isAdminActive = dpm.isAdminActive(admin)
        val hasCode = store.enrollmentCode.isNotBlank()
        val hasToken = store.deviceToken.isNotBlank()

        return CommandProtocol.determineNextConversionStep(
            isDeviceOwner = isDeviceOwner,
            deviceAdminActive = isAdminActive,
            fineLocationGranted = hasFine,
            backgroundLocationGranted = hasBg,
            batteryOptimizationIgnored = isIgnoringBatteryOpt,
            hasEnrollmentCode = hasCode,
            hasDeviceToken = hasToken,
        )
    }

    private fun refreshStatus() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val pm  = getSystemService(Context.POWER_SERVICE) as PowerManager
        val admin = BikeDeviceAdminReceiver.getComponentName(this)
        
        val isDeviceOwner = dpm.isDeviceOwnerApp(packageName)
        val isAdminActive = dpm.isAdminActive(admin)
        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasBg = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val isIgnoringBatteryOpt = pm.isIgnoringBatteryOptimizations(packageName)
        
        val currentStep = evaluateCurrentStep()

        val lines = buildString {
            appendLine("BIKE AGENT APPLIANCE (v1.0.0)")
            appendLine("Current Conversion State: $currentStep")
            appendLine("--------------------------------------------")
            appendLine("[${ if (hasFine) "OK" else "PENDING" }] 1. Fine GNSS Location Permission")
            appendLine("[${ if (hasBg) "OK" else "PENDING" }] 2. Background Location ('Allow all the time')")
            appendLine("[${ if (isIgnoringBatteryOpt) "OK" else "PENDING" }] 3. Unrestricted Battery / Doze Exemption")
            appendLine("[${ if (isAdminActive || isDeviceOwner) "OK" else "PENDING" }] 4. Device Admin / Policy Receiver Active")
            appendLine("[${ if (isDeviceOwner) "OK" else "OPTIONAL" }] 5. Full Device Owner LTE Lockdown")
            appendLine("[${ if (store.deviceToken.isNotBlank()) "OK" else "PENDING" }] 6. E2EE Vehicle Enrolled (${store.vehicleId}, Epoch #${store.keyEpoch})")
            appendLine("--------------------------------------------")
            appendLine("Server: ${store.serverUrl}")
        }
        statusView.text = lines
    }

    private fun advanceConversionSequence(userTapped: Boolean) {
        val step = evaluateCurrentStep()
        refreshStatus()
        if (!userTapped) return

        when (step) {
            CommandProtocol.ConversionStep.REQUEST_FOREGROUND_LOCATION -> {
                autoSequenceInFlight = true
                val perms = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                requestPermissions(perms.toTypedArray(), REQ_FOREGROUND_PERMS)
            }
            CommandProtocol.ConversionStep.REQUEST_BACKGROUND_LOCATION -> {
                autoSequenceInFlight = true
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQ_BACKGROUND_PERMS
                )
            }
            CommandProtocol.ConversionStep.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> {
                autoSequenceInFlight = true
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivityForResult(intent, REQ_BATTERY_OPT)
            }
            CommandProtocol.ConversionStep.REQUEST_DEVICE_ADMIN -> {
                autoSequenceInFlight = true
                val admin = BikeDeviceAdminReceiver.getComponentName(this)
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                intent.putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Enables headless BikeAgent appliance lockdown and power management."
                )
                startActivityForResult(intent, REQ_DEVICE_ADMIN)
            }
            CommandProtocol.ConversionStep.REDEEM_ENROLLMENT_AND_GO_HEADLESS,
            CommandProtocol.ConversionStep.HEADLESS_ACTIVE -> {
                autoSequenceInFlight = false
                // Start the headless wake-up chain and run the service right away
                CommandExecutionService.scheduleNextHeadlessWakeup(this, 30)
                val intent = Intent(this, CommandExecutionService::class.java)
                intent.putExtra("forceLocate", true)
                startForegroundService(intent)
                
                if (step == CommandProtocol.ConversionStep.REDEEM_ENROLLMENT_AND_GO_HEADLESS) {
                    moveTaskToBack(true) // appliance goes headless
                }
            }
            CommandProtocol.ConversionStep.AWAIT_ENROLLMENT_CODE -> {
                autoSequenceInFlight = false
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty arrays: a request made while another was pending was cancelled; asking again here would recurse
        if (permissions.isEmpty()) return
        // A denied location permission waits for a tap: asking again at once would loop where the denial is permanent
        val locationDenied = permissions.indices.any {
            permissions[it] != Manifest.permission.POST_NOTIFICATIONS && grantResults[it] != PackageManager.PERMISSION_GRANTED
        }
        if (locationDenied) return
        autoSequenceInFlight = false
        advanceConversionSequence(userTapped = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined settings page waits for a tap: opening it again at once would trap the user
        if (resultCode != RESULT_OK) return
        autoSequenceInFlight = false
        advanceConversionSequence(userTapped = true)
    }
}
