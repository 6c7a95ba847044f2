/*
 * Carries the name of the failing Crypto operation as its message.
 */
package app.beacon.core

class CryptoException(message: String) : Exception(message)
