/*
 * Models a report notification; kind is read and written as its SerialName string, and all three
 * fields are required.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationReport(
  val kind: Kind,
  val targetName: String,
  val createdAt: Long,
) {
  @Serializable
  enum class Kind(val value: String) {
    /**
     * Value matches the SerialName.
     */
    @SerialName("user") USER("user"),
    @SerialName("message") MESSAGE("message"),
    @SerialName("recruitment") RECRUITMENT("recruitment"),
  }
}
