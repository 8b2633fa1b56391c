/*
 * Draws a looping scan animation made of a pulsing ring, three expanding and fading waves, a
 * rounded phone body, and a fob that travels around a rectangle centred on the view. Every phase
 * is computed from milliseconds elapsed since t0, which start() sets. Each onDraw requests the
 * next frame only while running and isShown, so the animation continues only as long as it keeps
 * redrawing. Attaching the view starts it, and detaching only clears the flag, so the next frame
 * is simply never requested.
 */
package ru.mf3.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/**
 * Анимация сканирования: телефон с пульсирующим кольцом и волнами,
 * вокруг которого по КВАДРАТУ обходит брелок.
 */
class ScanAnimView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(ctx, attrs, defStyleAttr) {

    private val ACCENT = 0xFF4C8DFF.toInt()  // синий под тёмную тему
    private val PHONE  = 0x33FFFFFF
    private val FOB    = 0xFF4C8DFF.toInt()

    /**
     * start() returns early while this is set, so repeated attaches keep the existing t0 and the
     * animation does not jump back to its beginning.
     */
    private var running = false
    private var t0 = 0L

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ACCENT }
    private val wave = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ACCENT }
    private val phone = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = PHONE }
    private val fob   = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = FOB }
    private val fobRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFB0BEC5.toInt() }

    private val WAVE_MS = 3000f   // период волн
    private val FOB_MS = 8000f    // полный обход по квадрату
    private val PULSE_MS = 2000f

    /**
     * Truncates to whole pixels; for example, at density 2.75, dp(6) = 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * A single posted invalidate is enough to start the loop, because onDraw then keeps requesting
     * frames itself.
     */
    fun start() { if (running) return; running = true; t0 = System.currentTimeMillis(); postInvalidateOnAnimation() }
    fun stop() { running = false }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); start() }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // onDraw stops requesting frames while the view is not shown, so the loop has to be
        // restarted here when it becomes visible again.
        if (visibility == VISIBLE && running) postInvalidateOnAnimation()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Height is the width capped at 160dp; for example, width 1080px at density 3 gives
        // min(1080, 480) = 480.
        setMeasuredDimension(w, minOf(w, dp(160)))
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Every shape is scaled from base, which is half the shorter side minus a 6dp margin; zero
        // or less means there is no room to draw.
        val base = minOf(width, height) / 2f - dp(6)
        if (base <= 0f) return
        val t = (System.currentTimeMillis() - t0).toFloat()

        // пульс кольца
        val pulse = 0.95f + 0.1f * sin((t % PULSE_MS) * 2.0 * PI / PULSE_MS).toFloat()
        ring.strokeWidth = dp(4).toFloat()
        ring.alpha = 255
        // pulse swings between 0.95 and 1.05 over PULSE_MS, so the radius moves between 0.589 and
        // 0.651 of base.
        c.drawCircle(cx, cy, base * 0.62f * pulse, ring)

        // волны распространения
        wave.strokeWidth = dp(3).toFloat()
        for (i in 0..2) {
            // The waves are offset by 1000 ms, a third of WAVE_MS, so they stay evenly spaced; at
            // t=2500 their phases are 0.833, 0.167 and 0.5.
            val p = (((i * 1000f) + t) % WAVE_MS) / WAVE_MS
            val r = base * (0.5f + p * 0.5f)
            // As p goes from 0 to 1, the radius grows from 0.5 to 1.0 of base and alpha falls from
            // 178 to 0; p=0.5 gives radius 0.75·base and alpha 89.
            wave.alpha = (255 * (1f - p) * 0.7f).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, r, wave)
        }

        // телефон
        val pw = base * 0.52f; val ph = base * 0.92f
        c.drawRoundRect(RectF(cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f), dp(14).toFloat(), dp(14).toFloat(), phone)

        // брелок обходит по квадрату
        val q = (t % FOB_MS) / FOB_MS           // 0..1 — полный оборот по квадрату
        // These are the half-width and half-height of the fob's path, measured as offsets from the
        // centre.
        val ax = base * 0.30f; val ay = base * 0.42f
        val (fx, fy) = squarePath(q, ax, ay)
        val bw = dp(20).toFloat(); val bh = dp(30).toFloat()
        c.drawRoundRect(RectF(cx + fx - bw / 2, cy + fy - bh / 2, cx + fx + bw / 2, cy + fy + bh / 2), dp(7).toFloat(), dp(7).toFloat(), fob)
        fobRing.strokeWidth = dp(3).toFloat()
        // The small ring sits 6dp above the top edge of the fob body.
        c.drawCircle(cx + fx, cy + fy - bh / 2 - dp(6), dp(6).toFloat(), fobRing)

        // Requesting the next frame here is what keeps the animation running.
        if (running && isShown) postInvalidateOnAnimation()
    }

    /** точка на квадрате по периметру; q 0..1 */
    private fun squarePath(q: Float, ax: Float, ay: Float): Pair<Float, Float> {
        // p runs from 0 to 4 and selects a side in order: top from left to right, right side
        // downwards, bottom from right to left, then left side upwards (canvas y grows downwards).
        // For example, q=0.375 gives p=1.5 and the point (ax, 0). Because q comes from t % FOB_MS,
        // it never reaches 1.
        val p = q * 4f
        return when {
            p < 1f -> Pair(-ax + 2f * ax * p, -ay)
            p < 2f -> Pair(ax, -ay + 2f * ay * (p - 1f))
            p < 3f -> Pair(ax - 2f * ax * (p - 2f), ay)
            else -> Pair(-ax, ay - 2f * ay * (p - 3f))
        }
    }
}
