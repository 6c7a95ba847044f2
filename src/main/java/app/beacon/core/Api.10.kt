package app.beacon.core

import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.BadgeList
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.Vehicle
import kotlinx.serialization.json.Json

/**
 * Each call decodes the raw response body with this Json, so a body that doesn't match the model
 * throws.
 */
class Api(private val json: Json) {

    // ---- 募集・引き受け・ルーム ---------------------------------------------

    suspend fun createRecruitment(r: RecruitmentCreate): IdResult =
        json.decodeFromString(raw("POST", "/recruitments", json.encodeToString(r)))

    suspend fun cancelRecruitment(id: String): Ok =
        json.decodeFromString(raw("DELETE", "/recruitments/$id"))

    suspend fun doneRecruitment(id: String): Ok =
        json.decodeFromString(raw("POST", "/recruitments/$id/done"))

    suspend fun startRide(id: String): Ok =
        json.decodeFromString(raw("POST", "/recruitments/$id/start"))

    suspend fun vehicle(): Vehicle = json.decodeFromString(raw("GET", "/me/vehicle"))

    /** 最新配備バージョン（公式アプリは ?app=creator で別系統を見る）。 */
    suspend fun appVersion(official: Boolean): AppVersion =
        json.decodeFromString(raw("GET", "/app/version" + if (official) "?app=creator" else ""))

    suspend fun myBadges(): BadgeList = json.decodeFromString(raw("GET", "/me/badges"))

    suspend fun myOfficial(): OfficialStatus = json.decodeFromString(raw("GET", "/me/official"))

    suspend fun applyOfficial(body: OfficialApply): OfficialStatus =
        json.decodeFromString(raw("POST", "/me/official", json.encodeToString(body)))

    /** 追跡する/外す。 */
    suspend fun follow(id: String, on: Boolean): Ok =
        json.decodeFromString(raw(if (on) "PUT" else "DELETE", "/follows/$id"))

    /**
     * Any id without the "dm:" or "gc:" prefix, including an empty one, maps to /recruitments;
     * "gc:42" maps to /group-chats/42.
     */
    companion object {
        /** ルームIDからAPIの配送パスを引く。公開=/recruitments/{id}
         *  DM=/dms/{id}、合流ルーム=/group-chats/{id}。 */
        fun roomPath(id: String): String =
            if (id.startsWith("dm:")) "/dms/${id.removePrefix("dm:")}"
            else if (id.startsWith("gc:")) "/group-chats/${id.removePrefix("gc:")}"
            else "/recruitments/$id"

        // 座標を0.005度格子にスナップ
        fun grid(v: Double): Double {
            // Math.round works on the step count, so 35.6812 / 0.005 = 7136.24 rounds to 7136,
            // giving 35.68. Exact halves round up, e.g. -0.0025 becomes 0.
            val step = 0.005
            // The result is a Double product and may not be an exact decimal multiple of 0.005.
            return (Math.round(v / step) * step)
        }
    }
}
