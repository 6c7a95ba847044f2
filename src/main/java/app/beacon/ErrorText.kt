/*
 * Turns the api's error codes into the Japanese text shown to the user, and holds the pattern a
 * handle must match. Lookup is a plain map read, so any code not listed here falls back to one
 * generic failure message.
 */
package app.beacon

/** apiのエラーコード → 表示用の日本語。未知のコードは「失敗しました」 */
private val ERRORS = mapOf(
    "handle_taken" to "このIDは使われています",
    "invalid_credentials" to "IDかパスワードが違います",
    "invalid_code" to "コードが違います",
    "password_pwned" to "漏洩したことのあるパスワードです",
    "password_too_short" to "パスワードは8文字以上にしてください",
    "handle" to "IDは英数字と_で3〜20文字にしてください",
    "rate_limited" to "しばらく待ってからお試しください",
    "invalid_challenge" to "やり直してください",
    "not_found" to "見つかりません",
    "has_friends" to "友達のいるアカウントでは申し込めません",
    "already_applied" to "申し込み済みです",
    "official" to "公式アカウントとは友達になれません",
    "full" to "定員に達しています",
    "closed" to "受付を終えています",
    "bad_code" to "このQRは使えません",
    "not_open" to "開催時間外です",
    "not_joined" to "参加してから読み取ってください",
    "wrong_place" to "会場の近くで読み取ってください",
    "suspended" to "このアカウントは停止中です",
    "cannot_appeal" to "申し立てできません",
    "not_official" to "公式アカウントだけが作れます",
    "last_login_method" to "ログインの手段が1つだけのときは消せません",
    "invalid_invite" to "招待コードが使えません",
    "invite_limit" to "招待の残りがありません",
    "internal" to "サーバーで問題が起きました。しばらくしてからお試しください",
)

/** The rule of a handle that "handle" above names; sign-up and the profile edit both check it. */
val HANDLE_RULE = Regex("^[A-Za-z0-9_]{3,20}$")

/**
 * Matching is exact and case-sensitive, so "Full" or " full" gets the generic text rather than the
 * one for "full".
 */
fun errorText(code: String): String = ERRORS[code] ?: "失敗しました"
