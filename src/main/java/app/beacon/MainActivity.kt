/*
 * Creates the models once per activity creation on lifecycleScope and shows App with them and the
 * shared Nav. Each incoming intent, at launch and later through onNewIntent, is sent to one of
 * four handlers. The activity also tells Shared whether the app is in the foreground, between
 * onStart and onStop.
 */
package app.beacon

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.beacon.core.api.models.Provider
import app.beacon.ui.App
import app.beacon.ui.Models
import app.beacon.ui.Nav
import app.beacon.ui.Screen
import app.beacon.ui.open
import app.beacon.ui.theme.BeaconTheme
import kotlinx.coroutines.launch

/** The app's one activity: shows the app root and routes the intents it is started with. */
class MainActivity : ComponentActivity() {
    val nav = Nav()
    lateinit var models: Models
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The models get applicationContext, not this activity.
        models = Models(Shared.account(this), lifecycleScope, applicationContext)
        setContent { BeaconTheme { App(models, nav) } }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        Shared.foreground = true
    }

    override fun onStop() {
        Shared.foreground = false
        super.onStop()
    }

    private fun handle(intent: Intent?) {
        intent ?: return
        val data = intent.data
        // Branches are tried in order: the updater's result action, a share, the OAuth redirect,
        // and otherwise a screen named by a push's OPEN extra.
        when {
            intent.action == Updater.ACTION -> Updater.onResult(this, intent)
            intent.action == Intent.ACTION_SEND -> {
                // A share without text is ignored. The subject is optional, and the callback opens
                // the Create screen.
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                models.recruit.fromShare(text, intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()) { nav.go(Screen.Create) }
            }
            // The sign-in provider's redirect: beacon://oauth/<provider>?code=…&state=…
            data?.scheme == "beacon" && data.host == "oauth" -> {
                // A missing provider, code or state drops the redirect.
                val provider = Provider.decode(data.lastPathSegment) ?: return
                val code = data.getQueryParameter("code") ?: return
                val state = data.getQueryParameter("state") ?: return
                lifecycleScope.launch { models.login.handleRedirect(provider, code, state) }
            }
            else -> intent.getStringExtra(PushService.OPEN)?.let(nav::open)
        }
    }
}
