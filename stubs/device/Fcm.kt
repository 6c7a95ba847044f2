// Stand-in for Firebase Cloud Messaging's token source (no Google Play services here): one token per install.
package beacon.device

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    companion object {
        @JvmStatic @Implementation fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)

        /** This install's token, kept in the app's data like the real one. */
        val token: String get() = RuntimeEnvironment.getApplication().getSharedPreferences("fcm-stand-in", 0).let { p ->
            p.getString("token", null) ?: "fcm-${UUID.randomUUID()}".also { p.edit().putString("token", it).commit() }
        }
    }

    @Implementation fun getToken(): Task<String> = Tasks.forResult(token)
}
