/*
 * Draws the sign-in flow for a LoginModel: its stage picks the two-step code pages, and otherwise
 * its entry picks the welcome, sign-up or log-in page. Pages change by setting model fields such
 * as entry and recoveryCodes, not through a navigator. Form input lives in saveable local state
 * and is handed to a model method on submit, with m.busy passed to each submit button and m.error
 * shown under the form.
 */
package app.beacon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import app.beacon.LoginModel
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.Stage
import app.beacon.startOAuth
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.launch

/** Signed out or half signed in: the welcome, sign-up, log-in and second-step screens. */
@Composable
fun LoginScreens(m: LoginModel) {
    // Back on the sign-up or log-in page returns to the welcome page; an error stays with its page.
    BackHandler(m.state == null && m.entry != null) { m.entry = null }
    // Keyed on entry, so switching between welcome, sign-up and log-in clears the previous page's
    // error; it also clears any error when these screens first appear.
    LaunchedEffect(m.entry) { m.error = null }
    // The stage takes priority: TOTP_SETUP and TOTP show their pages whatever entry is, and any
    // other stage, null included, falls through to entry.
    when (m.state) {
        Stage.TOTP_SETUP -> TotpSetupPage(m)
        Stage.TOTP -> TotpPage(m)
        else -> when (m.entry) {
            null -> Welcome(m)
            LoginModel.Entry.CREATE -> SignUp(m)
            LoginModel.Entry.LOGIN -> LogIn(m)
        }
    }
}

@Composable
private fun Welcome(m: LoginModel) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WelcomeTour(Modifier.fillMaxWidth().weight(1f))
        Column(Modifier.fillMaxWidth().padding(Space.s6), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            PrimaryButton(BeaconIcons.next, "はじめる") { m.entry = LoginModel.Entry.CREATE }
            PillButton(BeaconIcons.login, "ログイン", Modifier.fillMaxWidth()) { m.entry = LoginModel.Entry.LOGIN }
        }
    }
}

@Composable
private fun OAuthButtons(m: LoginModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        // There is one equally weighted button per provider; each launches startOAuth in this
        // composable's scope, which is cancelled if the page leaves composition.
        for ((p, label) in listOf(Provider.GOOGLE to "Google", Provider.DISCORD to "Discord", Provider.LINE to "LINE")) {
            PillButton(BeaconIcons.external, label, Modifier.weight(1f)) { scope.launch { m.startOAuth(ctx, p) } }
        }
    }
}

@Composable
private fun SignUp(m: LoginModel) {
    var handle by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    // Coming back from a provider, the account is made with its token and needs no password.
    val viaProvider = m.signupToken != null
    Page(
        onBack = { m.entry = null },
        step = 1,
        bottom = {
            PrimaryButton(BeaconIcons.next, "アカウントを作る", enabled = handle.isNotBlank() && name.isNotBlank() && (viaProvider || password.isNotEmpty()), busy = m.busy) {
                // Handle, name and invite are trimmed but the password is not. A blank invite is
                // sent as null, and so is the password when signing up through a provider.
                m.register(handle.trim(), name.trim(), password.takeUnless { viaProvider }, invite.trim().ifEmpty { null })
            }
        },
    ) {
        Title(if (viaProvider) "${m.loginLabel.second}で登録" else "アカウントを作る")
        Field("ID", handle, { handle = it }, prefix = "@")
        Field("名前", name, { name = it }, ascii = false)
        Field("招待コード", invite, { invite = it })
        // The password field and provider buttons appear only when there is no provider token.
        if (!viaProvider) {
            Field("パスワード", password, { password = it }, password = true)
            OAuthButtons(m)
        }
        ErrorLine(m.error)
    }
}

@Composable
private fun LogIn(m: LoginModel) {
    val ctx = LocalContext.current
    var handle by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Page(
        onBack = { m.entry = null },
        bottom = {
            PrimaryButton(BeaconIcons.login, m.loginLabel.first, enabled = handle.isNotBlank() && password.isNotEmpty(), busy = m.busy) {
                // The handle is trimmed and the password is sent exactly as typed.
                m.login(handle.trim(), password)
            }
        },
    ) {
        Title("ログイン")
        Field("ID", handle, { handle = it }, prefix = "@")
        Field("パスワード", password, { password = it }, password = true)
        PillButton(BeaconIcons.passkey, "パスキーでログイン", Modifier.fillMaxWidth()) { m.loginPasskey(ctx) }
        OAuthButtons(m)
        ErrorLine(m.error)
    }
}

@Composable
private fun TotpSetupPage(m: LoginModel) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    // The null check keeps a secret the model already holds, so coming back to this page does not
    // request a new one.
    LaunchedEffect(Unit) { if (m.totp == null) m.setupTotp() }
    val setup = m.totp
    Page(
        onBack = null,
        step = 2,
        bottom = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Confirm is enabled only when the code is exactly 6 characters long.
                PrimaryButton(BeaconIcons.check, "確認", enabled = code.length == 6, busy = m.busy) { m.verifyTotp(code) }
                // The label lambda is a shared singleton, so this argument stays the same instance
                // across recompositions.
                TextButton({ m.skipTotp() }, Modifier.fillMaxWidth(), content = LoginScreensSingletons.laterLabel)
            }
        },
    ) {
        Title("二段階認証")
        StepRow(done = setup != null, number = 1, label = "認証アプリを用意する")
        // Step 2 is never marked done; step 1 completes once the setup arrives, and step 3
        // completes at six characters.
        StepRow(done = false, number = 2, label = "このキーを登録する")
        if (setup != null) {
            Text(setup.secret, color = Beacon.colors.ink)
            PillButton(BeaconIcons.copy, "キーをコピー") { scope.launch { copySecret(clipboard, setup) } }
        }
        StepRow(done = code.length == 6, number = 3, label = "6桁を入れる")
        CodeInput(code) { code = it }
        ErrorLine(m.error)
    }
}

@Composable
private fun TotpPage(m: LoginModel) {
    var code by rememberSaveable { mutableStateOf("") }
    var recovery by rememberSaveable { mutableStateOf<String?>(null) }
    // Back here signs out rather than changing page, while the setup page has no back action.
    Page(
        onBack = { m.signOut() },
        step = 2,
        bottom = {
            val r = recovery
            if (r == null) PrimaryButton(BeaconIcons.check, "確認", enabled = code.length == 6, busy = m.busy) { m.verifyTotp(code) }
            else PrimaryButton(BeaconIcons.key, "回復コードで入る", enabled = r.isNotBlank(), busy = m.busy) { m.recover(r) }
        },
    ) {
        Title("確認コード")
        val r = recovery
        // recovery doubles as the mode: null shows the six-digit input and its button, and any
        // string shows the recovery field and a button enabled once the text is non-blank.
        if (r == null) {
            CodeInput(code) { code = it }
            // Nothing on this page sets recovery back to null, so the switch to recovery mode is
            // one-way while the page stays composed.
            TextLink("回復コードを使う") { recovery = "" }
        } else {
            Field("回復コード", r, { recovery = it })
        }
        ErrorLine(m.error)
    }
}

/** The recovery codes, shown once after the second step is set up. */
@Composable
fun RecoveryCodes(m: LoginModel) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // A null list shows no codes.
    val codes = m.recoveryCodes.orEmpty()
    // There is no back action; pressing 控えた clears m.recoveryCodes.
    Page(
        onBack = null,
        step = 3,
        bottom = { PrimaryButton(BeaconIcons.check, "控えた") { m.recoveryCodes = null } },
    ) {
        Title("回復コード")
        Text("端末をなくしたときに使います。安全な場所に控えてください。", color = Beacon.colors.inkMuted, style = MaterialTheme.typography.bodyMedium)
        codes.forEach { Text(it, color = Beacon.colors.ink) }
        // Codes are copied one per line, in a coroutine tied to this page.
        PillButton(BeaconIcons.copy, "コピー") { scope.launch { copyRecoveryText(clipboard, codes.joinToString("\n")) } }
    }
}
