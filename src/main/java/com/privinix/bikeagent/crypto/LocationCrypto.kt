package com.privinix.bikeagent.crypto

import org.bouncycastle.crypto.hpke.HPKE
import java.util.Base64

/**
 * Seals location fixes with HPKE (RFC 9180) base mode, DHKEM(X25519, HKDF-SHA256), HKDF-SHA256,
 * AES-128-GCM, empty info and aad, to the backend's raw 32-byte X25519 key of an epoch.
 */
object LocationCrypto {

    data class HpkeEnvelope(val keyEpoch: Int, val encB64: String, val ciphertextB64: String)

    fun sealFix(keyEpoch: Int, epochPublicKeyB64: String, plaintext: ByteArray): HpkeEnvelope {
        val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128)
        val publicKey = hpke.deserializePublicKey(Base64.getDecoder().decode(epochPublicKeyB64))
        val (ciphertext, enc) = hpke.seal(publicKey, ByteArray(0), ByteArray(0), plaintext, null, null, null)
        val b64 = Base64.getEncoder()
        return HpkeEnvelope(keyEpoch, b64.encodeToString(enc), b64.encodeToString(ciphertext))
    }
}
