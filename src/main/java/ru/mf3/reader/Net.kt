package ru.mf3.reader

import android.content.Context
import android.net.ConnectivityManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Сеть: есть ли связь, работа в фоне, JSON-запросы к серверам отчётов и статистики. */
object Net {
    /**
     * Any exception while asking for connectivity counts as offline.
     */
    @Suppress("DEPRECATION")
    fun online(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    } catch (_: Exception) { false }

    /**
     * Unnamed threads get the default "Thread-N" name, which settle() in the tests waits for.
     */
    fun bg(block: () -> Unit) { Thread(block).start() }

    fun postJson(url: String, o: JSONObject): JSONObject? = call(url) {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Kotlin's toByteArray() encodes UTF-8, matching the declared charset.
        outputStream.use { it.write(o.toString().toByteArray()) }
    }

    fun getJson(url: String): JSONObject? = call(url) { }

    // ответ сервера как JSON; null при любой ошибке или коде не 2xx
    private fun call(url: String, send: HttpURLConnection.() -> Unit): JSONObject? = try {
        val c = URL(target(url)).openConnection() as HttpURLConnection
        try {
            // Timeouts bound a hung server to about 25 seconds; the caller then gets null.
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.send()
            if (c.responseCode !in 200..299) null
            else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    // свойство mf3.server (например http://127.0.0.1:8090) заменяет схему и хост адреса из кода
    private fun target(url: String): String {
        // Only the path survives: the scheme and host are cut off and the property value, minus
        // trailing slashes, goes in front.
        val s = System.getProperty("mf3.server")?.trimEnd('/') ?: return url
        return s + url.replace(Regex("^\\w+://[^/]*"), "")
    }
}
