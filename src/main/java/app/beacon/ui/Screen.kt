/*
 * lists the app's destinations as one sealed set, so a `when` over a Screen can be exhaustive
 * without an else branch. Argument-free destinations are data objects with a single instance each,
 * while the others are data classes whose equality and hash come from their constructor values.
 */
package app.beacon.ui

// every destination the app can navigate to
sealed interface Screen {
    /**
     * two Detail values with the same id are equal, so they compare and hash as the same
     * destination.
     */
    data class Detail(val id: String) : Screen
    data object Create : Screen
    data object GroupChatCreate : Screen
    data class Invite(val userId: String) : Screen
    data object ProfileEdit : Screen
    /**
     * the id is nullable, so GroupEdit(null) is a separate, valid destination alongside any
     * GroupEdit that carries an id.
     */
    data class GroupEdit(val id: String?) : Screen
    data class SettingsDetail(val kind: SettingsKind) : Screen
    data class GroupChatInfo(val id: String) : Screen
    data object Groups : Screen
    data object Settings : Screen
    data object Badges : Screen
    data object Invites : Screen
    data object Requests : Screen
    data object Dms : Screen
    data object Passkeys : Screen
    data object TotpSetup : Screen
    data object CarEdit : Screen
    data object OfficialCreate : Screen
    data object Officials : Screen
    data class PickPlace(val dest: Boolean) : Screen
    data class DmChat(val id: String) : Screen
    data class GroupChat(val id: String) : Screen
    data class GroupChatAdd(val id: String) : Screen
    data class CheckIn(val id: String) : Screen
    data class Venue(val id: String) : Screen
    data class OfficialEvent(val id: String) : Screen
    data class OfficialPosts(val id: String) : Screen
    data class Qr(val scan: Boolean) : Screen
    data class Chat(val recId: String) : Screen
    data class InviteFriends(val recId: String) : Screen
    data class Profile(val id: String) : Screen
    data class Safety(val id: String) : Screen
    /**
     * this and the next three also implement ReportStep, so code can handle them as that type as
     * well as a Screen; equality here includes the names map by content.
     */
    data class ReportMessages(val room: String, val uid: String, val names: Map<String, String>) : Screen, ReportStep
    data class ReportPost(val recId: String) : Screen, ReportStep
    data object ReportReason : Screen, ReportStep
    data class ReportDone(val userId: String, val name: String) : Screen, ReportStep
    /**
     * unlike the report screens above this is not a ReportStep, and since at is part of equality,
     * results differing only in at are unequal.
     */
    data class ReportResult(val done: Boolean, val what: String, val at: Long) : Screen
}
