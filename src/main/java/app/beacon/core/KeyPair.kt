package app.beacon.core

/** A key pair of raw bytes. */
class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)
