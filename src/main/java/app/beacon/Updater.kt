/*
 * Downloads an app update into a PackageInstaller session, checks its SHA-256 against the
 * version's sha256, and commits it. install runs on the IO dispatcher and hashes the stream while
 * copying it into the session, so the digest is ready when copying ends. The commit reports its
 * status through an intent to MainActivity carrying ACTION, and onResult reads such an intent.
 */
package app.beacon

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Parcelable

import app.beacon.core.api.models.AppVersion

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Updater {
    const val ACTION = "app.beacon.UPDATE"

    /** APK を落としてハッシュを照合し、インストールを確定する。失敗したらセッションを捨てる */
    suspend fun install(context: Context, v: AppVersion) = withContext(Dispatchers.IO) {
        val pi = context.packageManager.packageInstaller
        val session = pi.openSession(
            pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)),
        )
        try {
            // The fixed absolute path replaces any path in v.url, so only its scheme, host and
            // port are used.
            val c = (URL(URL(v.url), "/app/beacon-creator.apk").openConnection() as HttpURLConnection)
            val md = MessageDigest.getInstance("SHA-256")
            try {
                // A non-200 status throws here and is caught below, so the session is abandoned.
                if (c.responseCode != 200) throw IOException("download ${c.responseCode}")
                // DigestInputStream updates md as copyTo reads; fsync flushes the written bytes
                // before the stream closes and the session is committed.
                c.inputStream.let { DigestInputStream(it, md) }.use { input ->
                    session.openWrite("beacon.apk", 0, c.contentLengthLong).use { out ->
                        input.copyTo(out); session.fsync(out)
                    }
                }
            } finally {
                c.disconnect()
            }
            // Lowercase hex, two digits per byte, so v.sha256 must be lowercase to match.
            val sum = md.digest().joinToString("") { "%02x".format(it) }
            if (sum != v.sha256) throw IOException("sha256")
            val confirm = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).setAction(ACTION),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            session.commit(confirm.intentSender)
            session.close()
        } catch (e: IOException) {
            session.abandon()
            throw e
        }
    }

    /** ユーザーの確認が要るときはシステムの確認画面を開く */
    fun onResult(context: Context, intent: Intent) {
        // A missing status counts as failure; only pending user action opens the system prompt,
        // with a new-task flag because context may not be an activity.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) ==
            PackageInstaller.STATUS_PENDING_USER_ACTION
        ) {
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(context::startActivity)
        }
    }
}
