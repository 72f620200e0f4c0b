package cloud.norretec.picar

import android.content.Context

class TokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("token", null)

    fun save(token: String) = preferences.edit().putString("token", token).apply()

    fun clear() = preferences.edit().remove("token").apply()
}
