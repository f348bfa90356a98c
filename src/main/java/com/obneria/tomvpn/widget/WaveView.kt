/*
 * A self-driving animation. start posts addCircle, which records a start time every speed ms for
 * as long as running holds. onDraw ages each recorded circle, drops the expired ones and schedules
 * another frame while any remain. Both radii default to 0, so the circles stay invisible until
 * maxRadius is set.
 */
package com.obneria.tomvpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Ripple view: a new circle every [setSpeed] ms grows from the initial to the max radius over
 * [setDuration] ms and fades out, drawn at the centre.
 */
class WaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var color = Color.BLUE
    private var duration = 2000L
    private var initialRadius = 0f
    private var maxRadius = 0f
    private var speed = 500
    private var running = false
    // start times of the circles still growing
    private val circles = ArrayList<Long>()

    private val addCircle = object : Runnable {
        override fun run() {
            if (!running) return
            circles.add(SystemClock.uptimeMillis())
            invalidate()
            // The runnable reposts itself, so setSpeed applies from the next tick.
            postDelayed(this, speed.toLong())
        }
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun setDuration(ms: Long) { duration = ms }
    fun setInitialRadius(r: Float) { initialRadius = r }
    fun setMaxRadius(r: Float) { maxRadius = r }
    fun setSpeed(ms: Int) { speed = ms }

    fun start() {
        // Without this guard, a second call would post a second chain of callbacks and double the
        // rate.
        if (running) return
        running = true
        post(addCircle)
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // This runs before the division below, so a duration of 0 removes every circle and nothing
        // divides by zero.
        circles.removeAll { now - it >= duration }
        for (startTime in circles) {
            // Example: with a duration of 2000 and a circle 500 ms old, t is 0.25 and alpha is
            // 191. The radius is a quarter of the way from the initial radius to the max.
            val t = (now - startTime).toFloat() / duration
            // the colour at full alpha, fading to transparent as the circle grows
            paint.color = color
            paint.alpha = (255 * (1 - t)).toInt()
            canvas.drawCircle(width / 2f, height / 2f, initialRadius + (maxRadius - initialRadius) * t, paint)
        }
        // Redraws about 60 times a second while circles live. Drawing stops when the list is
        // empty, until addCircle invalidates again.
        if (circles.isNotEmpty()) postInvalidateDelayed(16)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        running = false
        removeCallbacks(addCircle)
    }
}
