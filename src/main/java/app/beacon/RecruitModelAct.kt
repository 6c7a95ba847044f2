package app.beacon

import app.beacon.core.api.models.Recruitment

/** 操作を実行し、詳細を取り直してから同期・再検索する共通形。 */
internal suspend fun RecruitModel.act(block: suspend (Recruitment) -> Unit, r: Recruitment) {
    block(r)
    // Re-fetch after the action so that syncing and refreshing use the server's current state.
    detail = api.recruitment(r.id)
    syncRoom()
    refresh()
}
