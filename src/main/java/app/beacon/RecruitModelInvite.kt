package app.beacon

import app.beacon.core.api.models.InviteRequest
import app.beacon.core.api.models.Recruitment

/** 募集にユーザーを招待する（内容鍵をその人向けに封をして渡す）。 */
internal suspend fun RecruitModel.invite(r: Recruitment, uid: String, done: () -> Unit) {
    // Throws before any request is made when there is no content key.
    val key = r.contentKey?.let { account.openKey(it) } ?: throw IllegalStateException("鍵がありません")
    api.inviteTo(r.id, InviteRequest(uid, sealForUser(key, uid)))
    done()
}
