package com.privinix.bikeagent

import com.privinix.bikeagent.CommandProtocol.ConversionStep
import com.privinix.bikeagent.crypto.LocationCrypto
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CommandProtocolTest {

    private fun step(
        owner: Boolean = false, admin: Boolean = true, fine: Boolean = true, background: Boolean = true,
        battery: Boolean = true, code: Boolean = false, token: Boolean = false,
    ) = CommandProtocol.determineNextConversionStep(owner, admin, fine, background, battery, code, token)

    @Test
    fun stepsComeInOrderAndDeviceOwnerSkipsThePermissionSteps() {
        assertEquals(ConversionStep.REQUEST_FOREGROUND_LOCATION, step(fine = false, background = false, admin = false))
        assertEquals(ConversionStep.REQUEST_BACKGROUND_LOCATION, step(background = false, battery = false))
        assertEquals(ConversionStep.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, step(battery = false, admin = false))
        assertEquals(ConversionStep.REQUEST_DEVICE_ADMIN, step(admin = false, code = true))
        assertEquals(ConversionStep.AWAIT_ENROLLMENT_CODE, step(owner = true, admin = false, fine = false))
        assertEquals(ConversionStep.REDEEM_ENROLLMENT_AND_GO_HEADLESS, step(code = true, token = true))
        assertEquals(ConversionStep.HEADLESS_ACTIVE, step(token = true))
    }

    @Test
    fun provisioningConfigTakesAliasesTrimsAndDropsBlanks() {
        val cfg = CommandProtocol.extractProvisioningConfig(
            mapOf("server" to " https://fleet.example/ ", "vehicle" to "  ", "code" to " AB12 ",
                "token" to "t", "currentKeyEpoch" to "x7", "bikeHpkePubKeyB64" to "k"),
        )
        assertEquals(CommandProtocol.ProvisioningConfig("https://fleet.example", null, "AB12", "t", null, "k"), cfg)
        assertEquals(3, CommandProtocol.extractProvisioningConfig(mapOf("keyEpoch" to " 3 ")).keyEpoch)
    }

    @Test
    fun enrollmentResponseFallsBackForEpochAndKey() {
        val full = CommandProtocol.parseEnrollmentResponse(
            """{"vehicleId":"v","deviceToken":"t","currentKeyEpoch":5,"keyEpoch":2,"bikeHpkePubKeyB64":"",
               "epochPublicKeyB64":"k2","settings":{"lowBatteryThresholdPercent":9,"maxAccuracyMeters":20.5}}""",
        )
        assertEquals(5, full.keyEpoch)
        assertEquals("k2", full.epochPublicKeyB64)
        assertEquals(9, full.lowBatteryThresholdPct)
        assertEquals(20.5f, full.maxAccuracyMeters)
        assertNull(full.healthCheckIntervalSeconds)
        assertEquals(2, CommandProtocol.parseEnrollmentResponse("""{"vehicleId":"v","deviceToken":"t","keyEpoch":2}""").keyEpoch)
        val bare = CommandProtocol.parseEnrollmentResponse("""{"vehicleId":"v","deviceToken":"t"}""")
        assertEquals(1, bare.keyEpoch)
        assertEquals("", bare.epochPublicKeyB64)
        assertThrows(JSONException::class.java) { CommandProtocol.parseEnrollmentResponse("""{"vehicleId":"v"}""") }
    }

    @Test
    fun eachCommandTypeResolvesItsOwnUpdate() {
        val blankToken = CommandProtocol.resolveCommandStateUpdate("rotate_credentials", JSONObject().put("newDeviceToken", " "), 1)
        assertNull(blankToken.newDeviceToken)
        assertFalse(blankToken.resultJson.getBoolean("tokenRotated"))

        val key = CommandProtocol.resolveCommandStateUpdate("rotate_e2ee_key", JSONObject().put("epochPublicKeyB64", "k"), 3)
        assertEquals(4, key.newKeyEpoch)
        assertEquals("k", key.newEpochPublicKeyB64)
        assertEquals(4, key.resultJson.getInt("rotatedToEpoch"))

        val flat = CommandProtocol.resolveCommandStateUpdate("configure", JSONObject().put("healthCheckIntervalSeconds", 900), 1)
        assertEquals(900, flat.healthCheckIntervalSeconds)
        val nested = CommandProtocol.resolveCommandStateUpdate(
            "configure", JSONObject().put("settings", JSONObject().put("recoveryIntervalSeconds", 60)).put("healthCheckIntervalSeconds", 900), 1,
        )
        assertEquals(60, nested.recoveryIntervalSeconds)
        assertNull(nested.healthCheckIntervalSeconds)

        assertEquals(CommandProtocol.CommandStateUpdate().toString(), CommandProtocol.resolveCommandStateUpdate("reboot", JSONObject(), 1).toString())
    }

    @Test
    fun resultPayloadCarriesOnlyWhatIsGiven() {
        val telemetryOnly = CommandProtocol.buildResultPayload(" ", null, 50, true, "wifi")
        assertEquals(setOf("telemetry"), telemetryOnly.keySet())
        assertEquals("wifi", telemetryOnly.getJSONObject("telemetry").getString("networkType"))

        val withFix = CommandProtocol.buildResultPayload(
            "c1", "completed", 50, false, "cellular", LocationCrypto.HpkeEnvelope(2, "e", "c"), "last_known", 0L, JSONObject(),
        )
        assertEquals(setOf("commandId", "commandStatus", "commandResult", "locationFix", "telemetry"), withFix.keySet())
        val fix = withFix.getJSONObject("locationFix")
        assertEquals("""{"keyEpoch":2,"hpkeEncB64":"e","hpkeCiphertextB64":"c","fixType":"last_known","fixTimeIso":"1970-01-01T00:00:00Z"}""",
            fix.toString())
    }
}
