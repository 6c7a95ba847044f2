package app.beacon.core

import android.content.Context

/** アプリ専用領域に置く秘密（トークン、端末ID、鍵）。同じContextの全インスタンスが同じ中身を見る。 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = prefs.getString(key, null)

    /** Written at once (commit), so a value is on disk before the call returns; null removes it. */
    operator fun set(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
