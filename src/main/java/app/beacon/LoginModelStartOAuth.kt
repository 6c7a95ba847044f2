/*
 * Asks the account for the provider's sign-in url and opens it in a Custom Tab, inside guarded.
 */
package app.beacon

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.beacon.core.api.models.Provider

/**
 * OAuth開始：アカウントから受け取ったurlをCustomTabsで開く。
 */
suspend fun LoginModel.startOAuth(context: Context, provider: Provider) {
    guarded {
        // If this call throws, no tab is opened.
        val url = account.oauthStart(provider)
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
