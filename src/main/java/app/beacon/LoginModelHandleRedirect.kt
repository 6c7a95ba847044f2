/*
 * Completes the OAuth callback through guarded, so a failure shows as error text and busy is
 * cleared.
 */
package app.beacon

import app.beacon.core.api.models.Provider

/**
 * OAuthのredirectから戻ったときの処理。
 * callbackの返り値をsignup_tokenとして持ち、あれば新規作成のエントリーへ進める。
 */
suspend fun LoginModel.handleRedirect(provider: Provider, code: String, state: String) {
    guarded {
        val token = account.oauthCallback(provider, code, state)
        signupToken = token
        // Without a token the entry stays as it was; only a token moves on to CREATE.
        if (signupToken != null) {
            entry = LoginModel.Entry.CREATE
        }
        // プロバイダ名は先頭だけ大文字にして表示する
        loginLabel = "ログイン" to provider.name.lowercase().replaceFirstChar { it.uppercase() }
    }
}
