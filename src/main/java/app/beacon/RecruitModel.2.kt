package app.beacon

import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.Recruitment.Kind.GATHERING
import app.beacon.core.api.models.Recruitment.My.APPROVED
import app.beacon.core.api.models.Recruitment.My.HOST
import app.beacon.core.api.models.Recruitment.Status.ACTIVE
import app.beacon.core.api.models.Recruitment.Status.DONE
import app.beacon.core.api.models.Recruitment.Status.MATCHED

private const val DAY = 86400L

const val UNNAMED_PLACE = "場所"

/** 主催者と承認済みの参加者にだけチャットと位置を開く規則。終わった募集のチャットは1日だけ開いておく */

fun chatOpen(r: Recruitment): Boolean =
    (r.my == HOST || r.my == APPROVED) && when (r.status) {
        MATCHED, ACTIVE -> true
        // Times are epoch seconds; a missing endedAt counts as zero, which closes the chat.
        DONE -> (r.endedAt ?: 0L) + DAY > System.currentTimeMillis() / 1000
        else -> false
    }

/**
 * Matched recruitments share location only for gatherings; other kinds wait until active.
 */
fun locOpen(r: Recruitment) =
    (r.my == HOST || r.my == APPROVED) &&
        (r.status == ACTIVE || (r.status == MATCHED && r.kind == GATHERING))
