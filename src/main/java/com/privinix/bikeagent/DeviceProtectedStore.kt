package com.privinix.bikeagent

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-protected persistent store for enrollment state and runtime config.
 *
 * This store lives in createDeviceProtectedStorageContext() and is accessible
 * before the first user unlock after boot.
 */
class DeviceProtectedStore(context: Context) {

    /**
     * Preferences are opened through this context, so any other reader of the same values must use
     * a device-protected context to see them.
     */
    private val dpsContext: Context = context.createDeviceProtectedStorageContext()
    private val prefs: SharedPreferences =
        dpsContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── server / enrollment info ─────────────────────────────────────────────

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(v) = prefs.edit().putString(KEY_SERVER_URL, v.trimEnd('/')).apply()

    var vehicleId: String
        get() = prefs.getString(KEY_VEHICLE_ID, DEFAULT_VEHICLE_ID) ?: DEFAULT_VEHICLE_ID
        set(v) = prefs.edit().putString(KEY_VEHICLE_ID, v).apply()

    /** Stored while awaiting enrollment; cleared after success (single-use semantics). */
    var enrollmentCode: String
        get() = prefs.getString(KEY_ENROLLMENT_CODE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ENROLLMENT_CODE, v).apply()

    /**
     * Returns an empty string when no token has been stored; the elvis fallback means callers
     * never see null.
     */
    var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_DEVICE_TOKEN, v).apply()

    // ── epoch / key rotation ──────────────────────────────────────────────────

    var keyEpoch: Int
        get() = prefs.getInt(KEY_KEY_EPOCH, 1)
        set(v) = prefs.edit().putInt(KEY_KEY_EPOCH, v).apply()

    /**
     * Kept as Base64 text exactly as received; nothing here decodes or validates it.
     */
    var epochPublicKeyB64: String
        get() = prefs.getString(KEY_EPOCH_PUB, "") ?: ""
        set(v) = prefs.edit().putString(KEY_EPOCH_PUB, v).apply()

    // ── locate tuning ────────────────────────────────────────────────────────

    var locateDeadlineSeconds: Int
        get() = prefs.getInt(KEY_LOCATE_DEADLINE_SEC, 45)
        set(v) = prefs.edit().putInt(KEY_LOCATE_DEADLINE_SEC, v).apply()

    /**
     * Defaults to 35 meters. Because it is read with getFloat, the entry must have been written as
     * a float, or SharedPreferences throws on the type mismatch.
     */
    var maxAccuracyMeters: Float
        get() = prefs.getFloat(KEY_MAX_ACCURACY_M, 35f)
        set(v) = prefs.edit().putFloat(KEY_MAX_ACCURACY_M, v).apply()

    /**
     * A wall-clock time in milliseconds that defaults to 0. None of the three apply methods below
     * set it.
     */
    var recoveryUntilEpochMs: Long
        get() = prefs.getLong(KEY_RECOVERY_UNTIL_MS, 0L)
        set(v) = prefs.edit().putLong(KEY_RECOVERY_UNTIL_MS, v).apply()

    /**
     * Defaults to 30 seconds and is replaced only when an enrollment result or command update
     * carries a non-null value.
     */
    var recoveryIntervalSeconds: Int
        get() = prefs.getInt(KEY_RECOVERY_INTERVAL_SEC, 30)
        set(v) = prefs.edit().putInt(KEY_RECOVERY_INTERVAL_SEC, v).apply()

    var lowBatteryThresholdPct: Int
        get() = prefs.getInt(KEY_LOW_BATT_THRESH_PCT, 15)
        set(v) = prefs.edit().putInt(KEY_LOW_BATT_THRESH_PCT, v).apply()

    /**
     * Defaults to 21600 seconds, which is 6 hours.
     */
    var healthCheckIntervalSeconds: Int
        get() = prefs.getInt(KEY_HEALTH_CHECK_INTERVAL_SEC, 21600)
        set(v) = prefs.edit().putInt(KEY_HEALTH_CHECK_INTERVAL_SEC, v).apply()

    // ── bulk config apply ────────────────────────────────────────────────────

    fun applyProvisioningConfig(cfg: CommandProtocol.ProvisioningConfig) {
        // A field is written only when it is non-null, so a partial config leaves every other
        // stored value as it was.
        cfg.serverUrl?.let { serverUrl = it }
        cfg.vehicleId?.let { vehicleId = it }
        cfg.enrollmentCode?.let { enrollmentCode = it }
        cfg.deviceToken?.let { deviceToken = it }
        cfg.keyEpoch?.let { keyEpoch = it }
        cfg.epochPublicKeyB64?.let { epochPublicKeyB64 = it }
    }

    /**
     * The identity fields here are written unconditionally, so a result with keyEpoch 3 replaces a
     * stored epoch 1 outright.
     */
    fun applyEnrollmentResult(res: CommandProtocol.EnrollmentResult) {
        vehicleId = res.vehicleId
        deviceToken = res.deviceToken
        keyEpoch = res.keyEpoch
        // A blank key is skipped, so the previously stored key survives instead of being wiped to
        // empty.
        if (res.epochPublicKeyB64.isNotBlank()) epochPublicKeyB64 = res.epochPublicKeyB64
        // Single-use semantics: clear enrollment code after success
        enrollmentCode = ""
        // The tuning values are optional: null keeps the current stored or default setting.
        res.locateDeadlineSeconds?.let { locateDeadlineSeconds = it }
        res.maxAccuracyMeters?.let { maxAccuracyMeters = it }
        res.recoveryIntervalSeconds?.let { recoveryIntervalSeconds = it }
        res.lowBatteryThresholdPct?.let { lowBatteryThresholdPct = it }
        res.healthCheckIntervalSeconds?.let { healthCheckIntervalSeconds = it }
    }

    /**
     * Never touches serverUrl, vehicleId or enrollmentCode. Each field is applied on its own, so
     * an update carrying only newKeyEpoch changes the epoch but keeps the stored public key.
     */
    fun applyCommandStateUpdate(update: CommandProtocol.CommandStateUpdate) {
        update.newDeviceToken?.let { deviceToken = it }
        update.newKeyEpoch?.let { keyEpoch = it }
        update.newEpochPublicKeyB64?.let { epochPublicKeyB64 = it }
        update.locateDeadlineSeconds?.let { locateDeadlineSeconds = it }
        update.maxAccuracyMeters?.let { maxAccuracyMeters = it }
        update.recoveryIntervalSeconds?.let { recoveryIntervalSeconds = it }
        update.lowBatteryThresholdPct?.let { lowBatteryThresholdPct = it }
        update.healthCheckIntervalSeconds?.let { healthCheckIntervalSeconds = it }
    }

    companion object {
        private const val PREFS_NAME = "bike_agent_dps_prefs"

        private const val DEFAULT_SERVER_URL = "https://api.example"
        private const val DEFAULT_VEHICLE_ID = "tern-gsd-gen3"

        /**
         * These strings name entries in the stored file; renaming one makes existing installs fall
         * back to that property's default.
         */
        private const val KEY_SERVER_URL               = "server_url"
        private const val KEY_VEHICLE_ID               = "vehicle_id"
        private const val KEY_ENROLLMENT_CODE          = "enrollment_code"
        private const val KEY_DEVICE_TOKEN             = "device_token"
        private const val KEY_KEY_EPOCH                = "key_epoch"
        private const val KEY_EPOCH_PUB                = "epoch_public_key_b64"
        private const val KEY_LOCATE_DEADLINE_SEC      = "locate_deadline_sec"
        private const val KEY_MAX_ACCURACY_M           = "max_accuracy_m"
        private const val KEY_RECOVERY_UNTIL_MS        = "recovery_until_ms"
        private const val KEY_RECOVERY_INTERVAL_SEC    = "recovery_interval_sec"
        private const val KEY_LOW_BATT_THRESH_PCT      = "low_battery_threshold_pct"
        private const val KEY_HEALTH_CHECK_INTERVAL_SEC = "health_check_interval_sec"
    }
}
