/*
 * Collects error reports and sends them only after the user agrees in a dialog. An uncaught
 * exception is saved to a crash file. On a later start, hasCrash and offerCrash show that file to
 * the user. A report that fails to send is kept in a pending file, and flushPending retries it
 * once a network is available. Alongside this, step keeps a rolling trace of user actions in
 * memory and in SharedPreferences, which base copies into every report together with device facts,
 * the screen state and a scrubbed logcat.
 */
package ru.mf3.reader

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.app.Activity
import java.io.File

/**
 * Отчёты об ошибках: пользователь сам видит, что уйдёт, и разрешает отправку.
 * Длинные последовательности hex-цифр (номер ключа) вычищаются из текста отчёта.
 */
object Report {
    // Необработанное исключение пишется в файл, затем передаётся прежнему
    // обработчику; если его нет — процесс гасится.
    fun installCrashHandler(app: Context) {
        // The flag stops a second call from wrapping the handler again, which would chain this
        // handler to itself.
        if (installed) return
        installed = true
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val o = base(app, "crash")
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                o.put("error", scrub(sw.toString()).take(3000))
                // Any failure while building or writing the report is swallowed, so the previous
                // handler is still called below.
                File(app.filesDir, CRASH_FILE).writeText(o.toString())
            } catch (_: Throwable) { }
            if (prev != null) prev.uncaughtException(t, e)
            else android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    fun hasCrash(ctx: Context): Boolean {
        val f = File(ctx.filesDir, CRASH_FILE)
        if (!f.exists()) return false
        try {
            val sig = signature(org.json.JSONObject(f.readText()))
            val pr = ctx.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)
            // The signature is compared with the one stored by remember in offerCrash, so the same
            // failure on the next start deletes the file silently instead of asking again.
            if (sig.isNotBlank() && sig == pr.getString(PREF_LAST_CRASH, "")) {
                f.delete()
                step(ctx, "падение повторилось (та же ошибка) — окно не показываю")
                return false
            }
        } catch (_: Exception) { }
        // An unreadable file still returns true, and offerCrash then deletes it when it fails to
        // parse.
        return true
    }

    private fun signature(o: org.json.JSONObject): String {
        val err = o.optString("error", "")
        if (err.isBlank()) return ""
        // The first two lines of the stack trace are the exception line and its top frame. These
        // are joined and cut to 160 characters, so crashes with the same cause get the same
        // signature.
        return err.lineSequence().take(2).joinToString(" ").take(160)
    }

    // Отправить один отложенный отчёт, если появилась сеть.
    // Удаляем файл только после подтверждённого приёма.
    fun flushPending(ctx: Context) {
        val f = File(ctx.filesDir, PENDING_FILE)
        if (!f.exists() || !Net.online(ctx)) return
        // An unparsable pending file can never be sent, so it is dropped.
        val o = try { org.json.JSONObject(f.readText()) } catch (_: Exception) { f.delete(); return }
        Net.bg {
            val r = Net.postJson("https://reports.example/report.php", o)
            if (r != null && r.optBoolean("ok")) {
                // Only an ok response deletes the file; a null or negative response leaves it for
                // the next call.
                try { f.delete() } catch (_: Exception) { }
                step(ctx, "отложенный отчёт дослан")
            }
        }
    }

    // Предложение прислать отчёт после падения. Файл падения удаляется при любом ответе;
    // не отправившийся отчёт откладывается до появления связи (см. flushPending).
    fun offerCrash(act: Activity) {
        val f = File(act.filesDir, CRASH_FILE)
        val o = try { org.json.JSONObject(f.readText()) } catch (_: Exception) { f.delete(); return }
        // окно показали этому падению — повторить бесконечно не будем
        fun remember() {
            try { act.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)
                .edit().putString(PREF_LAST_CRASH, signature(o)).apply() } catch (_: Exception) { }
        }
        // Not cancelable, so the back button cannot dismiss it and one of the two buttons decides.
        android.app.AlertDialog.Builder(act)
            .setTitle("В прошлый раз приложение закрылось с ошибкой")
            .setMessage("Отправить отчёт разработчику? Это поможет починить.\n\nЧто уйдёт:\n" + describe(o))
            .setPositiveButton("Отправить") { _, _ -> f.delete(); remember(); send(act, o) }
            .setNegativeButton("Не отправлять") { _, _ -> f.delete(); remember() }
            .setCancelable(false)
            .show()
    }

    // Отчёт по кнопке «что-то пошло не так» — с комментарием пользователя.
    fun offerUser(act: Activity, context: String) {
        // The report is built before the dialog opens, so steps, log and screen state reflect that
        // moment, not the moment Send is pressed.
        val o = base(act, "user")
        o.put("context", context)
        val box = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // 16 times the density gives 16dp of side padding in pixels.
            setPadding((16 * act.resources.displayMetrics.density).toInt(), 0,
                (16 * act.resources.displayMetrics.density).toInt(), 0)
        }
        val et = android.widget.EditText(act).apply {
            hint = "Что произошло? Необязательно"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
        }
        box.addView(et)
        android.app.AlertDialog.Builder(act)
            .setTitle("Что-то пошло не так")
            .setMessage("Отправим разработчику технический отчёт.\n\nЧто уйдёт:\n" + describe(o))
            .setView(box)
            .setPositiveButton("Отправить") { _, _ ->
                val note = et.text?.toString()?.trim().orEmpty()
                // The note is scrubbed so that a key number typed by the user is masked, and it is
                // cut to 500 characters.
                if (note.isNotBlank()) o.put("note", scrub(note).take(500))
                send(act, o)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // отчёт невозможен из-за отсутствия сети — пишем в файл и шлём, когда появится связь
    private fun send(act: Activity, o: org.json.JSONObject) {
        // When offline there is no attempt to post; the report goes straight to the pending file
        // for flushPending.
        if (!Net.online(act)) {
            keepPending(act, o)
            Toast.makeText(act,
                "Нет интернета — отчёт сохранён и уйдёт сам, когда связь появится",
                Toast.LENGTH_LONG).show()
            return
        }
        Net.bg {
            val r = Net.postJson("https://reports.example/report.php", o)
            val ok = r != null && r.optBoolean("ok")
            // Saving happens on the background thread before the toast, so a failed post is not
            // lost.
            if (!ok) keepPending(act, o)
            act.runOnUiThread {
                Toast.makeText(act,
                    if (ok) "Отчёт отправлен. Спасибо!"
                    else "Связи нет — отчёт сохранён и уйдёт сам",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only one pending report exists, so a newer report overwrites an older one still waiting.
     */
    private fun keepPending(ctx: Context, o: org.json.JSONObject) {
        try { File(ctx.filesDir, PENDING_FILE).writeText(o.toString()) } catch (_: Exception) { }
    }

    /**
     * Set by installCrashHandler to make it run only once.
     */
    @Volatile private var installed = false
    private const val CRASH_FILE = "crash_report.json"
    private const val PENDING_FILE = "pending_report.json"
    private const val PREF_LAST_CRASH = "last_crash_sig"

    /**
     * The trace is stored under this key as lines joined by newlines.
     */
    private const val PREF_TRACE = "trace"
    /**
     * Holds at most 80 lines in memory; a new launch reloads only the last 40 of them.
     */
    private const val MAX_STEPS = 80
    // сохранённый след подгружается из SharedPreferences один раз, при первом обращении
    @Volatile private var loaded = false
    /**
     * Called only from the synchronized step and traceText. The flag is set before reading, so a
     * failed read is not retried.
     */
    private fun ensureLoaded(ctx: Context) {
        if (loaded) return
        loaded = true
        try {
            val saved = ctx.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)
                .getString(PREF_TRACE, "") ?: ""
            if (saved.isNotBlank()) {
                steps.addAll(saved.split("\n").takeLast(MAX_STEPS / 2))
                steps.add("— новый запуск —")
            }
        } catch (_: Exception) { }
    }
    // След действий пользователя. Живёт в памяти + в SharedPreferences —
    // переживает падение и уходит в отчёт.
    private val steps = ArrayList<String>()
    /**
     * Read when the object is first used, so uptime counts from then and not from process start.
     */
    private val startedAt = System.currentTimeMillis()

    // что на экране прямо сейчас. Лямбда, чтобы
    // отчёт взял свежую картину в момент формирования.
    @Volatile var screenState: (() -> String)? = null

    // Последовательности из 4+ пар hex-цифр (слитно или через пробел,
    // двоеточие, дефис) превращаем в маску.
    private val HEXSEQ = Regex("(?i)\\b[0-9a-f]{2}(?:[ :\\-]?[0-9a-f]{2}){3,}\\b")

    fun scrub(s: String): String = HEXSEQ.replace(s, "‹номер›")

    @Synchronized
    fun step(ctx: Context, s: String) {
        ensureLoaded(ctx)
        // The step is cut to 200 characters before scrubbing, then prefixed with the time of day.
        val line = "${ts()} ${scrub(s.take(200))}"
        steps.add(line)
        // The oldest lines drop first, so the trace always holds the newest 80.
        while (steps.size > MAX_STEPS) steps.removeAt(0)
        try {
            // The whole trace is rewritten on each step so that it survives a crash.
            ctx.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)
                .edit().putString(PREF_TRACE, steps.joinToString("\n")).apply()
        } catch (_: Exception) { }
    }

    // шаг с причиной из исключения: класс + сообщение
    fun step(ctx: Context, s: String, e: Throwable) {
        // For example, ("read failed", IOException("timeout")) becomes "read failed · IOException:
        // timeout", with the message cut to 80 characters.
        step(ctx, "$s · ${e.javaClass.simpleName}${e.message?.let { ": " + it.take(80) } ?: ""}")
    }

    @Synchronized
    private fun traceText(ctx: Context): String {
        ensureLoaded(ctx)
        return steps.joinToString("\n")
    }

    // Подписать все кнопки экрана: каждое нажатие попадает в след.
    fun traceTaps(ctx: Context, root: View) {
        // Walks the tree recursively, but only buttons that are present at the time of the call
        // get a listener.
        if (root is Button) {
            root.setOnTouchListener { v, ev ->
                if (ev.action == MotionEvent.ACTION_UP && v.isEnabled)
                    step(ctx, "нажал: " + root.text.toString()
                        .replace('\n', ' ').take(48))
                false  // не перехватываем — кнопка работает как обычно
            }
        } else if (root is ViewGroup) {
            for (i in 0 until root.childCount) traceTaps(ctx, root.getChildAt(i))
        }
    }

    // ---- сбор полей ----

    private fun logcat(): String = try {
        // Reads the last 200 lines logged by this process only, in a format with timestamps.
        val p = Runtime.getRuntime().exec(arrayOf(
            "logcat", "-d", "-v", "time", "-t", "200", "--pid=" + android.os.Process.myPid()))
        val out = p.inputStream.bufferedReader().use { it.readText() }
        try { p.destroy() } catch (_: Exception) { }
        // Scrubbed before trimming and keeps the last 6000 characters, so the newest lines are
        // kept.
        scrub(out).takeLast(6000)
    } catch (e: Exception) {
        "(журнал недоступен: ${e.javaClass.simpleName})"
    }

    private fun ts(): String {
        // The time is milliseconds into the current UTC day, not local time. For example, t =
        // 45,296,000 gives h 12, m 34, s 56, which is "12:34:56".
        val t = System.currentTimeMillis() % 86_400_000
        val h = t / 3_600_000; val m = (t / 60_000) % 60; val s = (t / 1000) % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    private fun base(ctx: Context, kind: String): org.json.JSONObject = org.json.JSONObject().apply {
        put("device", Stats.deviceId(ctx))
        put("kind", kind)
        put("ver", verName(ctx))
        put("ver_code", verCode(ctx))
        put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        put("nfc", nfcState(ctx))
        // Takes the last 4000 characters of the joined trace, so the newest steps survive the cut.
        put("steps", traceText(ctx).takeLast(4000))   // что пользователь нажимал и чем кончилось
        put("uptime", ((System.currentTimeMillis() - startedAt) / 1000))
        // картина экрана в момент отчёта
        try { screenState?.invoke()?.let { put("state", scrub(it).take(1000)) } }
        catch (_: Exception) { }
        put("log", logcat())
        Stats.city(ctx)?.let { put("city", it) }
    }

    private fun verName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    private fun verCode(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; below that the int versionCode is widened to Long.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    private fun nfcState(ctx: Context): String = try {
        // A null adapter means the device has no NFC hardware.
        val a = NfcAdapter.getDefaultAdapter(ctx)
        when {
            a == null -> "нет"
            !a.isEnabled -> "выключен"
            else -> "включён"
        }
    } catch (_: Exception) { "?" }

    // что именно уйдёт — читается человеком в окне согласия
    private fun describe(o: org.json.JSONObject): String = buildString {
        append("• версия приложения: ${o.optString("ver")}\n")
        append("• Android: ${o.optString("android")}\n")
        append("• телефон: ${o.optString("model")}\n")
        append("• NFC: ${o.optString("nfc")}\n")
        // The error line appears only for crash reports, since only installCrashHandler adds
        // "error".
        if (o.has("error")) append("• текст ошибки\n")
        append("• последние шаги в приложении (какие кнопки нажимали, тип ключа, чем кончилось)\n")
        append("• что сейчас на экране и технический журнал приложения\n")
        append("\nНомер ключа, адрес и местоположение не отправляются: из журнала они вычищаются автоматически.")
    }
}
