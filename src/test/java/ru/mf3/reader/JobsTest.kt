package ru.mf3.reader

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics make draw() paint real pixels, which the animation test compares with a blank
 * bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("mf3reader", Context.MODE_PRIVATE)
    private val pending get() = File(ctx.filesDir, "pending_report.json")
    /**
     * Captured before any start() installs the report handler, and restored after each test so
     * handlers don't chain across tests.
     */
    private val oldHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Every request goes to the local stand, and each test begins as a fresh process.
     */
    @Before fun setUp() { System.setProperty("mf3.server", Stand.url); newProcess() }
    @After fun tearDown() { Thread.setDefaultUncaughtExceptionHandler(oldHandler) }

    // новый процесс: состояние объекта Report в памяти начинается заново
    private fun newProcess() {
        // These names must match the fields in Report; a rename fails here by reflection.
        for ((name, v) in listOf("installed" to false, "loaded" to false)) Report::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, v)
        (Report::class.java.getDeclaredField("steps").apply { isAccessible = true }.get(null) as ArrayList<*>).clear()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    private val cm get() = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var net: NetworkInfo? = null
    /**
     * Keeps the current network so backOnline() can restore it.
     */
    private fun offline() { net = cm.activeNetworkInfo; shadowOf(cm).setActiveNetworkInfo(null) }
    private fun backOnline() = shadowOf(cm).setActiveNetworkInfo(net)
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun press(button: Int) { latestDialog()!!.getButton(button).performClick(); settle() }
    private fun trace() = prefs.getString("trace", "")!!

    @Test fun startShowsScreenAndHooksReportsAndStats() {
        val act = start()
        assertNotNull(act.findViewById<ScanAnimView>(R.id.scanAnim))
        assertEquals("Что-то пошло не так", act.findViewById<TextView>(R.id.btnReport).text)
        assertNotSame(oldHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertTrue(trace().endsWith("запуск"))
        assertEquals(act.findViewById<TextView>(R.id.tvStatus).text, Report.screenState!!())
        assertEquals(Stats.deviceId(ctx), Stand.stats(Stats.deviceId(ctx)).getString("device"))
    }

    @Test fun scanAnimationMeasuresDrawsAndStopsWhenDetached() {
        val anim = start().findViewById<ScanAnimView>(R.id.scanAnim)
        // Default height is 160 dp, and width exceeds it.
        assertEquals((160 * ctx.resources.displayMetrics.density).toInt(), anim.height)
        assertTrue(anim.width > anim.height)
        anim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(100, anim.measuredHeight)
        val frame = Bitmap.createBitmap(anim.width, anim.height, Bitmap.Config.ARGB_8888)
        anim.draw(Canvas(frame))
        // A drawn frame must differ from an empty bitmap of the same size.
        assertFalse(frame.sameAs(Bitmap.createBitmap(anim.width, anim.height, Bitmap.Config.ARGB_8888)))
        val running = ScanAnimView::class.java.getDeclaredField("running").apply { isAccessible = true }
        assertTrue(running.getBoolean(anim))
        (anim.parent as ViewGroup).removeView(anim)
        // Removing the view from its parent stops the animation loop.
        assertFalse(running.getBoolean(anim))
    }

    @Test fun crashIsWrittenOfferedSentAndNotOfferedAgain() {
        var handedOn: Throwable? = null
        // The report handler must still hand the crash to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        start()
        val crash = IllegalStateException("ключ 04:A1:B2:C3:D4:E5:F6 не прочитан")
        fun die() = Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        die()
        assertSame(crash, handedOn)
        val written = File(ctx.filesDir, "crash_report.json").readText()
        // The key number is masked before the crash is written to disk.
        assertTrue(written.contains("‹номер›") && !written.contains("D4:E5"))
        newProcess(); start()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("crash", Stand.reports().last().getString("kind"))
        val sent = Stand.reports().size
        // After this crash has been sent, the same crash again is neither stored nor offered, and
        // nothing more reaches the server.
        die(); ShadowAlertDialog.reset()
        newProcess(); start()
        assertNull(latestDialog())
        assertFalse(File(ctx.filesDir, "crash_report.json").exists())
        assertEquals(sent, Stand.reports().size)
    }

    @Test fun crashReportDeclinedIsDroppedAndNotOfferedAgain() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        start()
        val crash = RuntimeException("сбой")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        newProcess(); start()
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(File(ctx.filesDir, "crash_report.json").exists())
        // After a refusal, the same crash is not offered again.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        ShadowAlertDialog.reset(); newProcess(); start()
        assertNull(latestDialog())
    }

    @Test fun userReportCarriesCommentToServer() {
        val act = start()
        act.findViewById<View>(R.id.btnReport).performClick()
        val dialog = latestDialog()!!
        val comment = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as EditText
        // Leading spaces are dropped, the key is masked and the note is cut to 500 characters.
        comment.setText("  Не читается ключ 04 A1 B2 C3 D4  " + "x".repeat(600))
        press(AlertDialog.BUTTON_POSITIVE)
        val r = Stand.reports().last()
        assertEquals("user", r.getString("kind"))
        assertEquals(act.findViewById<TextView>(R.id.tvStatus).text, r.getString("context"))
        assertEquals(500, r.getString("note").length)
        assertTrue(r.getString("note").startsWith("Не читается ключ ‹номер›"))
        assertEquals("Отчёт отправлен. Спасибо!", ShadowToast.getTextOfLatestToast())
        // A delivered report leaves no pending file.
        assertFalse(pending.exists())
    }

    @Test fun reportKeptOfflineAndSentOnNextStart() {
        val act = start()
        offline()
        act.findViewById<View>(R.id.btnReport).performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(pending.exists())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет интернета"))
        newProcess(); start()
        // Still offline, so the pending report stays.
        assertTrue(pending.exists())
        val sent = Stand.reports().size
        // An answer of ok:false counts as failure and keeps the pending file.
        System.setProperty("mf3.server", Stand.url + "/nowhere")   // сервер отвечает {"ok":false}
        backOnline(); newProcess(); start()
        assertTrue(pending.exists())
        System.setProperty("mf3.server", Stand.url)
        newProcess(); start()
        assertFalse(pending.exists())
        assertEquals(sent + 1, Stand.reports().size)
        assertEquals("user", Stand.reports().last().getString("kind"))
    }

    @Test fun tapsAreTracedAndTraceSurvivesNewProcess() {
        val act = start()
        val button = act.findViewById<View>(R.id.btnReport)
        val t = SystemClock.uptimeMillis()
        // Real touch events, not performClick, so the tap goes through the tracing on the root
        // view.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(trace().endsWith("нажал: Что-то пошло не так"))
        assertNotNull(latestDialog())
        repeat(100) { Report.step(act, "шаг $it") }
        // The trace keeps at most 80 lines.
        assertEquals(80, trace().lines().size)
        newProcess(); start()
        val restored = trace().lines()
        // A new process keeps the last 40 lines, then adds the restart marker and "запуск": 40 + 2
        // = 42.
        assertEquals(42, restored.size)
        assertTrue(restored[39].endsWith("шаг 99") && restored[40] == "— новый запуск —")
    }

    @Test fun countersKeepOnlyKnownFields() {
        // V_SIMPLE and "v_simple" are one counter, and verdict(V_125) counts into v_125.
        Stats.inc(ctx, Stats.V_SIMPLE); Stats.inc(ctx, "v_simple"); Stats.verdict(ctx, Stats.V_125)
        Stats.inc(ctx, "copies", 3); Stats.inc(ctx, "nonsense")
        assertEquals(2, Stats.get(ctx, "v_simple"))
        assertEquals(1, Stats.get(ctx, "v_125"))
        assertEquals(3, Stats.get(ctx, "copies"))
        assertFalse(prefs.contains("nonsense") || prefs.contains("v_nonsense"))
        // A boolean true stored under a counter key counts as 1, so one increment gives 2.
        prefs.edit().putBoolean("reads", true).commit()
        Stats.inc(ctx, "reads")
        assertEquals(2, Stats.get(ctx, "reads"))
        val id = Stats.deviceId(ctx)
        assertEquals(id, Stats.deviceId(ctx))
        Stats.setInternal(ctx, true)
        assertTrue(Stats.isInternal(ctx))
    }

    @Test fun statsSentAtMostEvery30MinutesAndCityLearned() {
        Stats.inc(ctx, "copies"); Stats.setInternal(ctx, true)
        var city: String? = null
        // force skips the 30-minute gate; the callback receives the city from the server.
        Stats.sendIfDue(ctx, force = true) { city = it }
        settle()
        val sent = Stand.stats(Stats.deviceId(ctx))
        // Counters never incremented are sent as 0.
        assertEquals(1, sent.getInt("copies")); assertEquals(1, sent.getInt("internal")); assertEquals(0, sent.getInt("help_print"))
        assertEquals("Уфа", city); assertEquals("Уфа", Stats.city(ctx))
        Stats.inc(ctx, "copies")
        // Within 30 minutes nothing is sent, so the server still holds copies = 1.
        Stats.sendIfDue(ctx)
        settle()
        assertEquals(1, Stand.stats(Stats.deviceId(ctx)).getInt("copies"))
        prefs.edit().putString("city_ip", "Казань").commit()
        offline()
        // Offline, the cached city_ip is answered at once.
        Stats.askCity(ctx) { city = it }
        assertEquals("Казань", city)
        backOnline()
        Stats.askCity(ctx) { city = it }
        settle()
        assertEquals("Уфа", city); assertEquals("Уфа", Stats.city(ctx))
    }

    @Test fun scrubMasksKeyNumbersOnly() {
        // Runs of four or more hex bytes are masked; three bytes and plain numbers stay.
        assertEquals("ключ ‹номер›", Report.scrub("ключ 04 A1 B2 C3"))
        assertEquals("‹номер› ok", Report.scrub("04-a1-b2-c3-d4 ok"))
        assertEquals("uid=‹номер›", Report.scrub("uid=04A1B2C3D4E5F6"))
        assertEquals("A1 B2 C3, код 123, 2024", Report.scrub("A1 B2 C3, код 123, 2024"))
    }
}
