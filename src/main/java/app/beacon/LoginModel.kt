/*
 * Keeps the state of the flow before and around sign-in (entry choice, sign-up, login, second
 * factor, recovery, passkeys, suspension and waitlist) and owns the FriendsModel used once the
 * user is signed in. Each action goes through go, which drops calls while busy, clears error and
 * runs the block through guarded on the shared scope. When the stage afterwards is FULL, go
 * refreshes friends and registers for push. Account does the signing in and keeps the stage. An
 * API failure of "suspended" moves state to SUSPENDED from any call.
 */
package app.beacon

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import app.beacon.core.Account
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.Stage
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.Waitlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ログイン・登録・二段階目・待機列の状態。stateがnullならサインアウト中。
 */
class LoginModel(
    internal val account: Account,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /** 入口：ログインか新規作成か。nullは最初の案内 */
    enum class Entry { LOGIN, CREATE }

    /**
     * Replaced with a fresh model on sign-out, so nothing loaded for the previous account stays on
     * screen.
     */
    var friends by mutableStateOf(FriendsModel(account, scope, context))
        private set
    /**
     * Starts from the stage that Account has stored.
     */
    var state by mutableStateOf(account.state)
        internal set
    var entry by mutableStateOf<Entry?>(null)
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
    /** 鍵を復元できた知らせ。画面が見せたらfalseに戻す */
    var restored by mutableStateOf(false)
    var signupToken by mutableStateOf<String?>(null)
        internal set
    var loginLabel by mutableStateOf("ログイン" to "")
        internal set
    var totp by mutableStateOf<TotpSetup?>(null)
        private set
    /** 見せるべき回復コード。控えたらnullに戻す */
    var recoveryCodes by mutableStateOf<List<String>?>(null)
    var waitlist by mutableStateOf<Waitlist?>(null)
        private set

    private fun go(block: suspend () -> Unit) {
        // A call made while busy is dropped.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            guarded(block)
            // Checked after the block returns, so any action that leaves the stage at FULL, not
            // only login, triggers a refresh and push registration.
            if (state == Stage.FULL) {
                friends.refresh()
                PushService.register(context)
            }
        }
    }

    init {
        // Fills the signed-in screens at start when the stored stage is already FULL. go does this
        // only after an action.
        if (state == Stage.FULL) friends.refresh()
    }

    /** 新規作成。IDが使えるかを先に確かめる。OAuthから来たときはsignupTokenで作る */
    fun register(handle: String, displayName: String, password: String?, invite: String? = null) = go {
        // For example, "ab" is not available and breaks the rule, so the rule's message is shown.
        // A taken "alice" gives handle_taken.
        if (!account.api.idAvailable(handle).available) {
            // A handle that breaks the rule is not called taken.
            error = errorText(if (handle.matches(HANDLE_RULE)) "handle_taken" else "handle")
            return@go
        }
        // The code as shown (ABCD-1234) or the shared link (…/s/<code>) both name the invite.
        val code = invite?.substringAfterLast('/')?.replace("-", "")
        // Both forms come out as ABCD1234. A code is checked only when one was given.
        if (code != null && !account.api.checkSignupInvite(code).valid) {
            error = errorText("invalid_invite")
            return@go
        }
        account.register(RegisterRequest(handle, displayName, password, signupToken, code))
        // Cleared once registration returns, so a later registration does not reuse the OAuth
        // token.
        signupToken = null
    }

    fun login(handle: String, password: String) = go { account.login(handle, password) }

    fun setupTotp() = go { totp = account.totpSetup() }

    fun verifyTotp(code: String) = go { recoveryCodes = account.totpVerify(code) }

    fun skipTotp() = go { recoveryCodes = account.totpSkip() }

    fun recover(code: String) = go { account.recover(code) }

    fun loginPasskey(activity: Context) = go {
        val option = GetPublicKeyCredentialOption(account.passkeyOptions())
        val r = CredentialManager.create(activity).getCredential(activity, GetCredentialRequest(listOf(option)))
        account.loginPasskey((r.credential as PublicKeyCredential).authenticationResponseJson)
    }

    fun registerPasskey(activity: Context) = go { friends.createPasskey(activity) }

    /** 停止中なら、その中身（いつから・いつまで申し立てできるか・申し立てたか） */
    var suspension by mutableStateOf<Suspension?>(null)
        private set

    /**
     * Assigns the single failed handler on this account's Api, replacing any handler set earlier.
     */
    init {
        // 停止中と断られたら、どの呼び出しからでも停止の画面へ移る。
        account.api.failed = { if (it == "suspended") { account.suspended(); state = Stage.SUSPENDED } }
    }

    /** 停止を読み直す。解除されていればホームへ戻る */
    fun loadSuspension() = go { suspension = account.suspension() }

    fun appeal(text: String) = go { account.api.appeal(text); suspension = account.suspension() }

    fun loadWaitlist() {
        // Runs outside go, so busy stays unchanged and a failure leaves waitlist as it was.
        scope.launch { runCatching { waitlist = account.api.waitlist() } }
    }

    /** 順番が来たら（positionがnull）先へ進む */
    fun waitlistDone() {
        // Proceeds only when a waitlist has been loaded and its position is null.
        if (waitlist == null || waitlist?.position != null) return
        go { account.admitted() }
    }

    fun signOut() = go {
        account.signOut()
        Shared.signedOut(context)
        friends = FriendsModel(account, scope, context)
        entry = null; signupToken = null; totp = null; recoveryCodes = null; waitlist = null
    }
}
