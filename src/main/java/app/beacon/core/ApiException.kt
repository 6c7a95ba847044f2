/*
 * Pairs a numeric status with a code string, and the code also becomes the exception's message.
 */
package app.beacon.core

class ApiException(val status: Int, val code: String) : Exception(code)
