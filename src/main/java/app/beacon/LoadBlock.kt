/*
 * Runs a suspending block and drops any thrown error, cancellation included.
 */
package app.beacon

internal suspend fun loadBlock(block: suspend () -> Unit) {
    runCatching { block() }
}
