/*
 * Passes id, version and fetch straight to the model's cached lookup.
 */
package app.beacon

internal suspend fun FriendsModel.imageBytes(id: String, version: String, fetch: suspend (String) -> ByteArray): ByteArray =
    cached(id, version, fetch)
