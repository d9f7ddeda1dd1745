/*
 * Turns device and server data into decisions and JSON without any network, storage or crypto
 * calls. A setup step is chosen from permission and credential flags, and provisioning extras are
 * normalized across alternate key names. Enrollment request bodies are built and enrollment
 * responses parsed. Server commands are mapped to CommandStateUpdate values for the caller to
 * apply, and outgoing result payloads are assembled from a sealed location envelope and telemetry.
 * The object holds no state, so calls may come in any order.
 */
package com.privinix.bikeagent

import com.privinix.bikeagent.crypto.LocationCrypto
import org.json.JSONObject

/**
 * Pure protocol logic: body construction, response parsing, payload building, and command resolution.
 * No network/crypto side effects.
 */
object CommandProtocol {

    // =========================================================================
    // Conversion FSM step
    // =========================================================================

    enum class ConversionStep {
        /**
         * Declaration order differs from check order: AWAIT_ENROLLMENT_CODE is declared before
         * REDEEM_ENROLLMENT_AND_GO_HEADLESS, but determineNextConversionStep returns it only after
         * both credential checks fail.
         */
        REQUEST_FOREGROUND_LOCATION,
        REQUEST_BACKGROUND_LOCATION,
        REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        REQUEST_DEVICE_ADMIN,
        AWAIT_ENROLLMENT_CODE,
        REDEEM_ENROLLMENT_AND_GO_HEADLESS,
        HEADLESS_ACTIVE,
    }

    /**
     * Determines the next step in the conversion FSM based on
     * the current permission and credential state.
     */
    fun determineNextConversionStep(
        isDeviceOwner: Boolean,
        deviceAdminActive: Boolean,
        fineLocationGranted: Boolean,
        backgroundLocationGranted: Boolean,
        batteryOptimizationIgnored: Boolean,
        hasEnrollmentCode: Boolean,
        hasDeviceToken: Boolean,
    ): ConversionStep {
        // A device owner skips all four permission checks. Otherwise the first missing permission
        // wins; for example fine granted and background missing gives REQUEST_BACKGROUND_LOCATION
        // whatever the battery and admin flags say.
        if (!isDeviceOwner && !fineLocationGranted) return ConversionStep.REQUEST_FOREGROUND_LOCATION
        if (!isDeviceOwner && !backgroundLocationGranted) return ConversionStep.REQUEST_BACKGROUND_LOCATION
        if (!isDeviceOwner && !batteryOptimizationIgnored) return ConversionStep.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        if (!isDeviceOwner && !deviceAdminActive) return ConversionStep.REQUEST_DEVICE_ADMIN
        // A pending enrollment code takes precedence over an existing token, so holding both gives
        // REDEEM_ENROLLMENT_AND_GO_HEADLESS rather than HEADLESS_ACTIVE.
        if (hasEnrollmentCode) return ConversionStep.REDEEM_ENROLLMENT_AND_GO_HEADLESS
        if (hasDeviceToken) return ConversionStep.HEADLESS_ACTIVE
        // Reached only when every required permission is satisfied and neither a code nor a token
        // is held.
        return ConversionStep.AWAIT_ENROLLMENT_CODE
    }

    // =========================================================================
    // Provisioning config extraction
    // =========================================================================

    data class ProvisioningConfig(
        val serverUrl: String? = null,
        val vehicleId: String? = null,
        val enrollmentCode: String? = null,
        val deviceToken: String? = null,
        val keyEpoch: Int? = null,
        val epochPublicKeyB64: String? = null,
    )

    /**
     * Extracts server configuration from provisioning extras.
     */
    fun extractProvisioningConfig(raw: Map<String, String>): ProvisioningConfig {
        /**
         * Each field takes the first alias key that is present, even if its value is blank; a
         * blank value then becomes null without trying the next alias. For example serverUrl "  "
         * with apiBaseUrl set yields null. trimEnd removes every trailing slash, and a non-numeric
         * keyEpoch becomes null.
         */
        return ProvisioningConfig(
            serverUrl = (raw["serverUrl"] ?: raw["apiBaseUrl"] ?: raw["server"])?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() },
            vehicleId = (raw["vehicleId"] ?: raw["vehicle"])?.trim()?.takeIf { it.isNotEmpty() },
            enrollmentCode = (raw["enrollmentCode"] ?: raw["code"])?.trim()?.takeIf { it.isNotEmpty() },
            deviceToken = (raw["deviceToken"] ?: raw["token"])?.trim()?.takeIf { it.isNotEmpty() },
            keyEpoch = (raw["keyEpoch"] ?: raw["currentKeyEpoch"])?.trim()?.toIntOrNull(),
            epochPublicKeyB64 = (raw["epochPublicKeyB64"] ?: raw["bikeHpkePubKeyB64"])?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    // =========================================================================
    // Enrollment: build request / parse response
    // =========================================================================

    /**
     * Builds the JSON body for the enrollment request.
     */
    fun buildEnrollmentRequest(
        vehicleId: String,
        enrollmentCode: String,
        serialNumber: String? = null,
        fcmToken: String? = null,
    ): JSONObject {
        return JSONObject().apply {
            put("vehicleId", vehicleId)
            put("enrollmentCode", enrollmentCode)
            // Optional fields are left out entirely when null or blank rather than sent as empty
            // strings.
            if (!serialNumber.isNullOrBlank()) put("serialNumber", serialNumber)
            if (!fcmToken.isNullOrBlank()) put("fcmToken", fcmToken)
        }
    }

    /**
     * The first four fields are always filled; the settings fields are null when the response has
     * no settings object or lacks that key.
     */
    data class EnrollmentResult(
        val vehicleId: String,
        val deviceToken: String,
        val keyEpoch: Int,
        val epochPublicKeyB64: String,
        val locateDeadlineSeconds: Int? = null,
        val maxAccuracyMeters: Float? = null,
        val recoveryIntervalSeconds: Int? = null,
        val lowBatteryThresholdPct: Int? = null,
        val healthCheckIntervalSeconds: Int? = null,
    )

    /**
     * Parses the enrollment response from the server.
     * Accepts alternate field names for the key epoch and public key.
     * Throws JSONException if required fields are missing.
     */
    fun parseEnrollmentResponse(responseJson: String): EnrollmentResult {
        val json = JSONObject(responseJson)
        val vehicleId = json.getString("vehicleId")
        val deviceToken = json.getString("deviceToken")
        /**
         * currentKeyEpoch is preferred, and getInt throws if it is present but not numeric.
         * Otherwise keyEpoch is used, and 1 if that is absent.
         */
        val keyEpoch = when {
            json.has("currentKeyEpoch") -> json.getInt("currentKeyEpoch")
            else -> json.optInt("keyEpoch", 1)
        }
        /**
         * bikeHpkePubKeyB64 is preferred, and a blank value falls through to epochPublicKeyB64. If
         * neither key has a value the result is an empty string rather than an exception.
         */
        val epochPublicKeyB64 = json.optString("bikeHpkePubKeyB64", "").ifBlank {
            json.optString("epochPublicKeyB64", "")
        }
        // Extract settings if present
        val settings = json.optJSONObject("settings")
        /**
         * Each has() guard makes an absent key null instead of optInt's default of 0. A key that
         * is present with a non-numeric value still yields 0, or NaN for maxAccuracyMeters. The
         * response key lowBatteryThresholdPercent feeds the lowBatteryThresholdPct field.
         */
        return EnrollmentResult(
            vehicleId = vehicleId,
            deviceToken = deviceToken,
            keyEpoch = keyEpoch,
            epochPublicKeyB64 = epochPublicKeyB64,
            locateDeadlineSeconds = settings?.takeIf { it.has("locateDeadlineSeconds") }?.optInt("locateDeadlineSeconds"),
            maxAccuracyMeters = settings?.takeIf { it.has("maxAccuracyMeters") }?.optDouble("maxAccuracyMeters")?.toFloat(),
            recoveryIntervalSeconds = settings?.takeIf { it.has("recoveryIntervalSeconds") }?.optInt("recoveryIntervalSeconds"),
            lowBatteryThresholdPct = settings?.takeIf { it.has("lowBatteryThresholdPercent") }?.optInt("lowBatteryThresholdPercent"),
            healthCheckIntervalSeconds = settings?.takeIf { it.has("healthCheckIntervalSeconds") }?.optInt("healthCheckIntervalSeconds"),
        )
    }

    // =========================================================================
    // Command resolution: compute state updates from a command
    // =========================================================================

    data class CommandStateUpdate(
        val newDeviceToken: String? = null,
        val newKeyEpoch: Int? = null,
        val newEpochPublicKeyB64: String? = null,
        val locateDeadlineSeconds: Int? = null,
        val maxAccuracyMeters: Float? = null,
        val recoveryIntervalSeconds: Int? = null,
        val lowBatteryThresholdPct: Int? = null,
        val healthCheckIntervalSeconds: Int? = null,
        val resultJson: JSONObject = JSONObject(),
    )

    /**
     * Resolves a command into state updates and result JSON.
     * Does NOT execute any action — only computes what changes.
     */
    fun resolveCommandStateUpdate(
        commandType: String,
        payload: JSONObject,
        currentEpoch: Int,
    ): CommandStateUpdate {
        /**
         * An unrecognized command type yields an update with every field null and an empty
         * resultJson.
         */
        return when (commandType) {
            "rotate_credentials" -> {
                // A missing or blank newDeviceToken gives a null token and reports tokenRotated as
                // false.
                val newToken = payload.optString("newDeviceToken", "").takeIf { it.isNotBlank() }
                CommandStateUpdate(
                    newDeviceToken = newToken,
                    resultJson = JSONObject().put("tokenRotated", newToken != null),
                )
            }

            "rotate_e2ee_key" -> {
                // When keyEpoch is absent or not numeric, the epoch advances by one, so a
                // currentEpoch of 3 becomes 4. The key lookup uses the same preference order as
                // parseEnrollmentResponse, and newPubKey is null when neither key has a value.
                val newEpoch = payload.optInt("keyEpoch", currentEpoch + 1)
                val newPubKey = payload.optString("bikeHpkePubKeyB64", "")
                    .ifBlank { payload.optString("epochPublicKeyB64", "") }
                    .takeIf { it.isNotBlank() }
                CommandStateUpdate(
                    newKeyEpoch = newEpoch,
                    newEpochPublicKeyB64 = newPubKey,
                    resultJson = JSONObject().put("rotatedToEpoch", newEpoch),
                )
            }

            "configure" -> {
                // Settings may come nested under "settings" or directly at the top level of the
                // payload. Only keys that are present produce non-null fields, using the same
                // has() guards as enrollment parsing.
                val cfg = payload.optJSONObject("settings") ?: payload
                CommandStateUpdate(
                    locateDeadlineSeconds = cfg.takeIf { it.has("locateDeadlineSeconds") }?.optInt("locateDeadlineSeconds"),
                    maxAccuracyMeters = cfg.takeIf { it.has("maxAccuracyMeters") }?.optDouble("maxAccuracyMeters")?.toFloat(),
                    recoveryIntervalSeconds = cfg.takeIf { it.has("recoveryIntervalSeconds") }?.optInt("recoveryIntervalSeconds"),
                    lowBatteryThresholdPct = cfg.takeIf { it.has("lowBatteryThresholdPercent") }?.optInt("lowBatteryThresholdPercent"),
                    healthCheckIntervalSeconds = cfg.takeIf { it.has("healthCheckIntervalSeconds") }?.optInt("healthCheckIntervalSeconds"),
                    resultJson = JSONObject().put("configured", true),
                )
            }

            else -> CommandStateUpdate()
        }
    }

    // =========================================================================
    // Result payload building
    // =========================================================================

    /**
     * Builds the JSON result payload sent back to the server.
     */
    fun buildResultPayload(
        commandId: String?,
        commandStatus: String?,
        batteryPct: Int,
        isPlugged: Boolean,
        networkType: String,
        sealedFix: LocationCrypto.HpkeEnvelope? = null,
        fixType: String = "fresh_accurate",
        fixTimeMs: Long = System.currentTimeMillis(),
        commandResult: JSONObject? = null,
    ): JSONObject {
        // commandId, commandStatus and commandResult are added only when given, so one builder
        // serves both command replies and plain reports; telemetry is always added.
        return JSONObject().apply {
            if (!commandId.isNullOrBlank()) put("commandId", commandId)
            if (!commandStatus.isNullOrBlank()) put("commandStatus", commandStatus)
            if (commandResult != null) put("commandResult", commandResult)
            // The location object is added only when an envelope is given. fixTimeMs defaults to
            // the time of the call, and Instant.toString renders it as ISO-8601 in UTC.
            if (sealedFix != null) {
                put("locationFix", JSONObject().apply {
                    put("keyEpoch", sealedFix.keyEpoch)
                    put("hpkeEncB64", sealedFix.encB64)
                    put("hpkeCiphertextB64", sealedFix.ciphertextB64)
                    put("fixType", fixType)
                    put("fixTimeIso", java.time.Instant.ofEpochMilli(fixTimeMs).toString())
                })
            }
            put("telemetry", JSONObject().apply {
                // appVersion is a fixed literal here, not read from the installed package.
                put("appVersion", "1.0.0")
                put("batteryPercent", batteryPct)
                put("isPlugged", isPlugged)
                put("networkType", networkType)
            })
        }
    }
}
