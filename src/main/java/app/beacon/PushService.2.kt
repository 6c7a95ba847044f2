package app.beacon

// Tray text per push type: %1$s is the sender, %2$s the title.
private val NOTICES = mapOf(
    "recruitment" to "%1\$sさんが%2\$sを募集しています",
    "invited" to "%1\$sさんから%2\$sに誘われました",
    "joined" to "%1\$sさんが%2\$sに参加しました",
    "left" to "%1\$sさんが%2\$sをやめました",
    "approved" to "%2\$sへの参加が決まりました",
    "rejected" to "%2\$sは見送りになりました",
    "removed" to "%2\$sから外れました",
    "cancelled" to "%2\$sが取り下げられました",
    "expired" to "%2\$sは不成立になりました",
    "starting" to "%2\$sがまもなく始まります",
    "where" to "%1\$sさんから「今どこ？」が届きました",
    "pickup" to "%1\$sさんが迎えに出発しました",
    "friend_request" to "%1\$sさんから友達申請が届きました",
    "friend_accepted" to "%1\$sさんと友達になりました",
    "device_added" to "新しい端末が追加されました",
    "official_event" to "%1\$sが%2\$sを公開しました",
    "official_announcement" to "%2\$sのお知らせが届きました",
    "official_cancelled" to "%2\$sが取り下げられました",
    "official_post" to "%1\$sからメッセージが届きました",
    "report_actioned" to "通報について対応しました",
    "report_dismissed" to "通報を確認しました",
    "suspension_lifted" to "アカウントの停止を解除しました",
    "released" to "順番が来ました",
)

/// Formats the tray text for a push type; null for an unknown type.
fun noticeText(type: String, who: String, title: String): String? =
    NOTICES[type]?.let { String.format(it, who, title) }
