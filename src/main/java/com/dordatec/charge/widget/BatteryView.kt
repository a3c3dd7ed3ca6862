package com.dordatec.charge.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dordatec.charge.R

/**
 *    desc   : 电池: a shell with its head on top and a level rising from the bottom; the level is a
 *             percentage of the highest level, drawn in the offline, low power or online colour.
 */
class BatteryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val gap: Float
    private val levelMaxHeight: Float
    private val levelWidth: Float
    private val levelCorner: Float = resources.getDimension(R.dimen.battery_view_level_corner)
    private val lowerPowerColor: Int
    private val offlineColor: Int
    private val onlineColor: Int
    private val shellColor: Int
    private val shellCorner: Float
    private val headCorner: Float
    private val headHeight: Float
    private val headWidth: Float
    private val shellHeight: Float
    private val shellStrokeWidth: Float
    private val shellWidth: Float

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    /** Charge level in percent, 0 to 100. */
    private var level = 0
    private var levelColor: Int

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BatteryView)
        gap = array.getDimension(R.styleable.BatteryView_BatteryGap, dimen(R.dimen.battery_view_gap))
        levelMaxHeight = array.getDimension(R.styleable.BatteryView_BatteryLevelMaxHeight, dimen(R.dimen.battery_level_max_height))
        levelWidth = array.getDimension(R.styleable.BatteryView_BatteryLevelWidth, dimen(R.dimen.battery_level_width))
        lowerPowerColor = array.getColor(R.styleable.BatteryView_BatteryLowerPowerColor, color(R.color.lowerPowerColor))
        offlineColor = array.getColor(R.styleable.BatteryView_BatteryOfflineColor, color(R.color.offlineColor))
        onlineColor = array.getColor(R.styleable.BatteryView_BatteryOnlineColor, color(R.color.onlineColor))
        shellColor = array.getColor(R.styleable.BatteryView_BatteryShellColor, color(R.color.shellColor))
        shellCorner = array.getDimension(R.styleable.BatteryView_BatteryShellCornerRadius, dimen(R.dimen.battery_view_shell_corner))
        headCorner = array.getDimension(R.styleable.BatteryView_BatteryShellHeadCornerRadius, dimen(R.dimen.battery_view_head_corner))
        headHeight = array.getDimension(R.styleable.BatteryView_BatteryShellHeadHeight, dimen(R.dimen.battery_view_head_height))
        headWidth = array.getDimension(R.styleable.BatteryView_BatteryShellHeadWidth, dimen(R.dimen.battery_view_head_width))
        shellHeight = array.getDimension(R.styleable.BatteryView_BatteryShellHeight, dimen(R.dimen.battery_view_shell_height))
        shellStrokeWidth = array.getDimension(R.styleable.BatteryView_BatteryShellStrokeWidth, dimen(R.dimen.battery_view_shell_stroke_width))
        shellWidth = array.getDimension(R.styleable.BatteryView_BatteryShellWidth, dimen(R.dimen.battery_view_shell_width))
        array.recycle()
        levelColor = offlineColor
    }

    fun setLevelHeight(level: Int) {
        this.level = level.coerceIn(0, 100)
        postInvalidate()
    }

    fun setLowerPower() {
        levelColor = lowerPowerColor
        postInvalidate()
    }

    fun setOnline() {
        levelColor = onlineColor
        postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = maxOf(shellWidth, headWidth).toInt() + paddingLeft + paddingRight
        val height = (headHeight + shellHeight).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val top = paddingTop.toFloat()
        val half = shellStrokeWidth / 2

        // Head
        paint.style = Paint.Style.FILL
        paint.color = shellColor
        rect.set(centerX - headWidth / 2, top, centerX + headWidth / 2, top + headHeight + shellCorner)
        canvas.drawRoundRect(rect, headCorner, headCorner, paint)

        // Shell: its inside in the battery background colour, then its outline
        rect.set(centerX - shellWidth / 2 + half, top + headHeight + half,
            centerX + shellWidth / 2 - half, top + headHeight + shellHeight - half)
        paint.color = color(R.color.batteryBgColor)
        canvas.drawRoundRect(rect, shellCorner, shellCorner, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = shellStrokeWidth
        paint.color = shellColor
        canvas.drawRoundRect(rect, shellCorner, shellCorner, paint)

        // Level, rising from the bottom of the shell
        if (level > 0) {
            val levelBottom = top + headHeight + shellHeight - shellStrokeWidth - gap
            paint.style = Paint.Style.FILL
            paint.color = levelColor
            rect.set(centerX - levelWidth / 2, levelBottom - levelMaxHeight * level / 100,
                centerX + levelWidth / 2, levelBottom)
            canvas.drawRoundRect(rect, levelCorner, levelCorner, paint)
        }
    }

    private fun dimen(id: Int): Float = resources.getDimension(id)

    private fun color(id: Int): Int = ContextCompat.getColor(context, id)
}
