/*
 * Keeps named usage counters in a private SharedPreferences file and posts them as JSON together
 * with a persistent device id. inc and verdict increase counters, but only for keys listed in
 * FIELDS. sendIfDue throttles itself to once per SEND_EVERY_MS unless forced, records the send
 * time before posting, and stores any city the server returns. askCity asks for the city
 * separately and falls back to the stored value.
 */
package ru.mf3.reader

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/** Счётчики и периодическая отправка (раз в 30 мин или принудительно). device_id хранится постоянно. */
object Stats {
    /**
     * 30 minutes in milliseconds, which is 1,800,000.
     */
    private const val SEND_EVERY_MS = 30 * 60_000L

    /**
     * The verdict names are stored without the prefix; inc and verdict add "v_" to reach the
     * matching FIELDS key.
     */
    const val V_SIMPLE = "simple"
    const val V_LOCKED = "locked"
    const val V_OP7 = "op7"
    const val V_UFANET = "ufanet"
    const val V_UNKNOWN = "unknown"
    const val V_BANK = "bank"
    const val V_125 = "125"
    const val V_MANUAL = "manual"
    /**
     * This list is both the whitelist for inc and the exact set of keys that sendIfDue sends, each
     * as an int.
     */
    private val FIELDS = listOf(
        "v_simple", "v_locked", "v_op7", "v_ufanet", "v_unknown", "v_bank", "v_125", "v_manual",
        "copies", "verify_ok", "verify_bad",
        "nfc_absent", "nfc_off", "reads",
        "invite_shown", "invite_tap",
        "act_tap", "act_open", "act_browser", "act_fill_ok", "act_fill_no", "act_offline", "act_retry",
        "photo_rt_yes", "photo_rt_no",
        "whose_open", "help_open", "help_site", "more_options",
        "ufanet_act",
        "help_print"
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)

    /** Внутренний пользователь — помечается флагом internal в отправляемой статистике. */
    fun isInternal(ctx: Context) = prefs(ctx).getBoolean("internal", false)
    fun setInternal(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("internal", on).apply()

    fun deviceId(ctx: Context): String {
        // A blank stored value counts as missing, so a new UUID is generated and saved, and later
        // calls return that same value.
        val pr = prefs(ctx); val cur = pr.getString("device", "").orEmpty()
        if (cur.isNotBlank()) return cur
        val n = UUID.randomUUID().toString(); pr.edit().putString("device", n).apply(); return n
    }

    fun city(ctx: Context): String? = prefs(ctx).getString("city_ip", null)

    fun setCity(ctx: Context, city: String?) {
        // Null or blank values are ignored, so an empty answer never overwrites a known city.
        if (city.isNullOrBlank()) return
        prefs(ctx).edit().putString("city_ip", city).apply()
    }

    // поле могло иногда быть записано как boolean — читаем безопасно, чтобы не падало
    private fun safeInt(pr: SharedPreferences, key: String): Int =
        try { pr.getInt(key, 0) }
        catch (_: ClassCastException) {
            // If the key holds a boolean, true maps to 1 and false to 0; if it holds any other
            // type, the result is 0.
            val v = try { if (pr.getBoolean(key, false)) 1 else 0 } catch (_: ClassCastException) { 0 }
            // The key is rewritten as an int so that later getInt calls succeed without taking
            // this path again.
            try { pr.edit().remove(key).putInt(key, v).apply() } catch (_: Exception) {}
            v
        }

    fun inc(ctx: Context, field: String, by: Int = 1) {
        // Если передали "simple" — пишем в "v_simple" (реальный ключ).
        // Если уже "v_simple" — пишем как есть. Имена не из списка — игнор.
        val key = when {
            // For example, "simple" becomes "v_simple", "copies" stays "copies", and "v_foo" is
            // kept as is and then dropped by the check below.
            field.startsWith("v_") -> field
            FIELDS.contains("v_$field") -> "v_$field"   // V_SIMPLE = "simple" → "v_simple"
            else -> field                                // copies, act_fill_ok и т.п.
        }
        if (!FIELDS.contains(key)) return
        // Adds by to the current value; for example, a stored 3 with by=1 becomes 4.
        val pr = prefs(ctx); pr.edit().putInt(key, safeInt(pr, key) + by).apply()
    }

    /**
     * verdict(ctx, V_SIMPLE) passes "v_simple", which inc takes through its first branch.
     */
    fun verdict(ctx: Context, v: String) = inc(ctx, "v_$v")   // → ключ v_<вид>

    /**
     * Reads any key, not only keys in FIELDS; a missing key reads as 0.
     */
    fun get(ctx: Context, field: String): Int = safeInt(prefs(ctx), field)

    /** Отправить счётчики, не чаще SEND_EVERY_MS (или принудительно). Тихо. */
    fun sendIfDue(ctx: Context, force: Boolean = false, onCity: ((String) -> Unit)? = null) {
        val pr = prefs(ctx); val now = System.currentTimeMillis()
        val last = pr.getLong("last_send", 0L)
        // last defaults to 0, so the first call always passes the throttle; a send made 10 minutes
        // earlier blocks this one unless force is set.
        if (!force && now - last < SEND_EVERY_MS) return
        if (!Net.online(ctx)) return
        // The time is saved before posting, so a failed post still waits a full period before the
        // next try.
        pr.edit().putLong("last_send", now).apply()
        val body = JSONObject().apply {
            put("device", deviceId(ctx)); put("ver", appVersion(ctx))
            put("internal", if (isInternal(ctx)) 1 else 0)
            // Current totals are sent, and nothing is reset after sending.
            FIELDS.forEach { put(it, safeInt(pr, it)) }
        }
        Net.bg {
            // With no response, the city is left untouched and onCity is not called.
            val r = Net.postJson("https://stats.example/stat2.php", body) ?: return@bg
            val city = r.optString("city", "")
            if (city.isNotBlank() && city != "null") { setCity(ctx, city); onCity?.invoke(city) }
        }
    }

    /** Спросить город по IP (whoami); без сети или без ответа — сохранённый. */
    fun askCity(ctx: Context, onCity: (String?) -> Unit) {
        if (!Net.online(ctx)) { onCity(city(ctx)); return }
        Net.bg {
            val r = Net.getJson("https://stats.example/stat2.php?whoami=1")
            val c = r?.optString("city", "").orEmpty()
            if (c.isNotBlank() && c != "null") setCity(ctx, c)
            // The callback receives the new city if it is valid, otherwise the stored one, which
            // may be null.
            onCity(if (c.isNotBlank() && c != "null") c else city(ctx))
        }
    }

    private fun appVersion(ctx: Context): String = try {
        // The same fallback is returned when versionName is null and when the lookup throws.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.2"
    } catch (_: Exception) { "1.2" }
}
