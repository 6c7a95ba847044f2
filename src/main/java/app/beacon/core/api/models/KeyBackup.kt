/*
 * Serializable wrapper holding a list of KeyBackupEntry items under the backups field.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class KeyBackup(
    val backups: List<KeyBackupEntry>
)
