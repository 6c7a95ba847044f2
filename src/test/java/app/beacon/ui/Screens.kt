/*
 * Base class for the flow tests. It starts a fresh Host and MainActivity per test and exposes the
 * server store, navigation, models and Api of the app's user. Finders match a node by text,
 * content description or click label. wait polls for up to 20 s, syncing with the UI on each poll,
 * and on timeout dumps the stack, model errors and every visible text. Other users get their own
 * Account with separate preferences and talk to the same server. post publishes through any
 * RecruitModel and returns the new id by comparing the store's keys before and after.
 */
package app.beacon.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.ContextWrapper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.beacon.Host
import app.beacon.signUp
import app.beacon.type
import app.beacon.TestNet
import app.beacon.Draft
import app.beacon.MainActivity
import app.beacon.RecruitModel
import app.beacon.Shared
import app.beacon.core.Account
import app.beacon.core.Place
import app.beacon.core.SecureStore
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.RegisterRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives MainActivity against the replacement server as a new user would. */
@Config(qualifiers = "w411dp-h891dp")
abstract class Screens {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ -> Host.fresh(); base }.around(rule)
    /**
     * These getters re-read on each access, so they always reflect the current server and
     * activity.
     */
    val store get() = Host.server.store
    val nav get() = rule.activity.nav
    val m get() = rule.activity.models
    val api get() = Shared.account(rule.activity).api

    /**
     * A node matches if its text, its content description or its click label equals the given
     * text.
     */
    fun named(text: String) = hasText(text) or hasContentDescription(text) or clickLabel(text)
    fun clickLabel(l: String) = SemanticsMatcher("click $l") { it.config.getOrNull(SemanticsActions.OnClick)?.label == l }
    fun has(text: String) = rule.onAllNodes(named(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * With gone = true, waits until no node matches instead.
     */
    fun wait(text: String, gone: Boolean = false) = wait { has(text) != gone }
    /**
     * Each poll first waits for the UI to go idle, then evaluates ok. A
     * ConcurrentModificationException counts as not ready and is retried, while any other
     * exception ends the wait.
     */
    fun wait(ok: () -> Boolean) = try { rule.waitUntil(20_000) { rule.waitForIdle(); runCatching(ok).getOrElse { if (it is ConcurrentModificationException) false else throw it } } } catch (e: Throwable) {
        // On any failure, the unmerged tree's texts and descriptions plus nav and model errors go
        // into an AssertionError that keeps the original error as its cause.
        val all = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        throw AssertionError("stack: ${nav.stack.toList()} errors: ${m.recruit.error} ${m.friends.error}\nscreen: " + all.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
            it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.joinToString(" | "), e)
    }
    /** Waits for [ok] and for the models to be idle again (a tap while they are busy is dropped). */
    fun settled(ok: () -> Boolean) = wait { ok() && !m.friends.busy && !m.recruit.busy }
    /**
     * Only nodes with a click action count, so plain labels with the same text are skipped.
     */
    fun click(text: String) = click(named(text) and hasClickAction())
    fun click(m: SemanticsMatcher): SemanticsNodeInteraction {
        // After the wait, onNode still throws if more than one node matches.
        wait { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(m).performClick()
    }
    /** Clicks [action] in the row titled [row]. */
    fun clickIn(row: String, action: String) = clickIn(row, named(action) and hasClickAction())
    fun clickIn(row: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        wait(row)
        // Finds the row by the first node with exactly that text. Its vertical bounds then limit
        // the action: for a row spanning y 100 to 160, a button centred at y 130 matches and one
        // at 200 does not.
        val r = rule.onAllNodes(hasText(row)).onFirst().fetchSemanticsNode().boundsInRoot
        return click(m and SemanticsMatcher("in $row") { it.boundsInRoot.center.y in r.top..r.bottom })
    }
    /** Confirms the open dialog with its [text] button. */
    fun confirm(text: String) = click(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** Answers the photo picker the app just opened with a picture. */
    fun pickPhoto() {
        // Waits until the app has started an activity for a result, then consumes it as the picker
        // request.
        wait { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        val uri = Uri.parse("content://photos.test/1")
        // A 90×60 PNG is what the resolver returns for the URI handed back as the picked photo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        onUi { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }
    /**
     * Idles before and after, so pending taps finish and the popped screen is composed before the
     * next step.
     */
    fun back() { rule.waitForIdle(); onUi { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    fun type(field: String, value: String) { wait { has(field) }; rule.type(field, value) }
    /**
     * Runs the block on the UI thread and waits for it.
     */
    fun onUi(block: () -> Unit) = rule.runOnUiThread(block)

    /** Signs a new user up through the app's screens (AppTest's helper); their server id. */
    fun signUp(): String = handle().let { rule.signUp(it); settled { true }; store.byHandle(it)!!.id }

    /** Another person with their own device keys, driven through core.Api. */
    inner class Other(val name: String) {
        /**
         * Each Other gets an Account whose preference files are kept apart by name.
         */
        val account = device(name)
        val api get() = account.api
        /**
         * Registers a fresh handle with the display name and a password derived from the handle,
         * skips TOTP, and reads the server id back.
         */
        val id: String = runBlocking {
            val h = handle(); account.register(RegisterRequest(h, name, "pw-$h-long")); account.totpSkip(); api.me().id
        }
        /** Asks [id] to be friends, who accepts: [by], else the app's user. */
        fun befriend(id: String, by: Other? = null) = apply {
            // Sends the request, then accepts it as by, or as the app's user when by is null. Only
            // in that last case are the app's friends refreshed.
            runBlocking { api.requestFriend(FriendRequest(id)); (by?.api ?: this@Screens.api).acceptFriend(this@Other.id) }
            if (by == null) onUi { m.friends.refresh() }
        }
    }

    /** A device of its own (its own secure store), named [name]. */
    fun device(name: String): Account {
        val ctx = object : ContextWrapper(rule.activity.applicationContext) {
            // Appends ".$name" to every preferences file name, so two devices with different names
            // never share a SecureStore.
            override fun getSharedPreferences(n: String, mode: Int) = super.getSharedPreferences("$n.$name", mode)
        }
        return Account(SecureStore(ctx), Shared.crypto, Host.server.base, name)
    }

    /**
     * A separate model with its own MainScope, acting for another user's account.
     */
    fun otherModel(o: Other) = RecruitModel(o.account, MainScope(), rule.activity.applicationContext)

    /** Publishes a recruitment at Tokyo station through [r]; its id. */
    fun post(r: RecruitModel, title: String, ride: Boolean = false, capacity: Int = 4, startsAt: Long? = null): String {
        val before = store.recs.keys.toSet()
        onUi {
            // Time mode is NOW when no start is given, otherwise AT with startsAt. A destination
            // is set only for rides.
            r.draft = Draft(ride, title, if (startsAt == null) RecruitmentCreate.TimeMode.NOW else RecruitmentCreate.TimeMode.AT, startsAt,
                place = Place("駅前", 35.681, 139.767), dest = Place("家", 35.7, 139.8).takeIf { ride }, capacity = capacity)
            r.create(emptyList()) {}
        }
        // check throws with the model's error as soon as one appears, which ends the wait.
        // Otherwise the wait lasts until a new key exists and the model is no longer busy.
        wait { check(r.error == null) { r.error!! }; (store.recs.keys - before).isNotEmpty() && !r.busy }
        // Refreshes the app's own model, since the post may have come through another user's
        // model.
        onUi { m.recruit.refresh() }
        // single throws unless exactly one recruitment was added.
        return (store.recs.keys - before).single()
    }

    fun handle() = TestNet.handle("")
}
