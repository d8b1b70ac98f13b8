/*
 * Draws a half-disc gauge that shows config.value as a share of config.maximum. It paints a
 * background sector, a coloured sector swept up to the needle, a cleared inner band, a needle from
 * the bottom centre, end labels and a percentage label. Drawing goes into an offscreen bitmap that
 * is created once, wiped on every pass and then copied onto the view's canvas. Setting config
 * triggers a redraw, and onMeasure keeps the height at half the width so the upper half of the
 * width-sized circle fills the view.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.util.Utils
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PGGaugeView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    companion object {
        /**
         * Angles are measured clockwise from the positive x axis with y pointing down, so 270 is
         * straight up and the 120 degrees from 210 to 330 form the upper wedge.
         */
        private const val maxAngle = 330f
        private const val minAngle = 210f
    }

    private val p = Paint()
    private var bitmap: Bitmap? = null
    private var drawingCanvas: Canvas? = null
    private val transparentPaint: Paint
    private val gaugePaint: Paint
    private val activeGaugePaint: Paint
    private val needlePaint: Paint
    private val minorValuesPaint: Paint
    private val percentagePaint: Paint

    /**
     * For example, value 3 and maximum 12 give 3f / 12 * 100 = 25.0, and a value above the maximum
     * gives more than 100.
     */
    private val percentage: Double
        get() = config.value.toFloat() / config.maximum * 100.0

    /**
     * A zero maximum is stored as 100 so that percentage never divides by zero; for example (5, 0)
     * becomes (5, 100) and reads 5%.
     */
    var config: PGGaugeConfig = PGGaugeConfig(0, 1)
    set(newValue) {
        field = if (newValue.maximum == 0) {
            PGGaugeConfig(newValue.value, 100)
        } else {
            newValue
        }
        redraw()
    }

    init {

        // Initial value and maxValue come from the layout attributes, with defaults of 0 and 1.
        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.PGGaugeView,
            0, 0
        )

        try {
            val value = typedArray.getInteger(R.styleable.PGGaugeView_value, 0)
            val maxValue = typedArray.getInteger(R.styleable.PGGaugeView_maxValue, 1)
            config = PGGaugeConfig(value, maxValue)

        } finally {
            // Recycled in finally so the typed array is returned even if reading an attribute
            // throws.
            typedArray.recycle()
        }

        transparentPaint = Paint()
        transparentPaint.isAntiAlias = true
        transparentPaint.color = resources.getColor(android.R.color.transparent)
        // The CLEAR mode erases the pixels it covers instead of painting them, which is used both
        // to wipe the bitmap and to cut out the inner band.
        transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        gaugePaint = Paint()
        gaugePaint.isAntiAlias = true
        gaugePaint.color = resources.getColor(ColorPalette.UIBackground.color())

        activeGaugePaint = Paint()
        activeGaugePaint.isAntiAlias = true
        activeGaugePaint.color = resources.getColor(R.color.belizeHole)

        needlePaint = Paint()
        needlePaint.isAntiAlias = true
        needlePaint.style = Paint.Style.FILL_AND_STROKE
        // realFontSize multiplies by scaledDensity, so the stroke width and text sizes follow the
        // user's font scale.
        needlePaint.strokeWidth = realFontSize(4).toFloat()
        needlePaint.setColor(resources.getColor(R.color.black))

        minorValuesPaint = Paint()
        minorValuesPaint.color = resources.getColor(if (Utils.darkmodeActive()) R.color.clouds else R.color.midnightBlue)
        minorValuesPaint.textSize = realFontSize(12).toFloat()

        percentagePaint = Paint()
        percentagePaint.isAntiAlias = true
        percentagePaint.color = resources.getColor(R.color.clouds)
        percentagePaint.textSize = realFontSize(18).toFloat()

        this.setBackgroundColor(context.resources.getColor(R.color.transparent))
    }

    private fun redraw() {
        invalidate()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas?) {
        val drawingCanvas = resetCanvas() ?: return

        // offset is the horizontal centre, and yOffset is the bottom edge, which is the centre of
        // the width-by-width oval because the height is half the width.
        val offset = width/2f
        val yOffset = height.toFloat()
        drawingCanvas.drawArc(
            0f,
            0f,
            width.toFloat(),
            width.toFloat(),
            minAngle, //starting angle in degrees
            120f, // sweep angle in degrees
            true,
            gaugePaint
        )
        // The sweep equals needleAngle minus 210, that is 120 times percentage / 100; at 25% it is
        // 30 degrees, ending at 240.
        drawingCanvas.drawArc(
            0f,
            0f,
            width.toFloat(),
            width.toFloat(),
            minAngle,
            needleAngle().toFloat() - minAngle,
            true,
            activeGaugePaint
        )
        // The inner oval is inset by 20% of the width and widened 4 px on each side, and clearing
        // it over the whole sweep leaves only an outer band of both sectors.
        val smallerCircleOffset = (width.toFloat() * 0.2f)
        drawingCanvas.drawArc(
            smallerCircleOffset - 4,
            smallerCircleOffset,
            width - smallerCircleOffset + 4,
            width - smallerCircleOffset,
            minAngle,
            maxAngle - minAngle,
            true,
            transparentPaint
        )

        // The needle length is the outer radius; at 25% the tip lies at 240 degrees, where cos is
        // -0.5 and sin is about -0.87, which puts it up and to the left of the bottom centre.
        val radius = min(width.toFloat(), height * 2f)/2f
        drawingCanvas.drawLine(
            offset + radius * cos(Math.toRadians(needleAngle())).toFloat(),
            yOffset + radius * sin(Math.toRadians(needleAngle())).toFloat(),
            offset,
            yOffset,
            needlePaint
        )
        // Both end labels use the bottom edge as baseline and are centred on the inner band's left
        // and right edges.
        drawingCanvas.drawText("0", smallerCircleOffset - (textWidthFor("0", minorValuesPaint)/2), yOffset, minorValuesPaint)
        drawingCanvas.drawText(
            config.maximum.toString(),
            width.toFloat() - smallerCircleOffset - (textWidthFor(config.maximum.toString(), minorValuesPaint)/2),
            yOffset,
            minorValuesPaint
        )

        // Uses two decimals in the default locale, so 25.0 becomes "25.00%".
        val percentageText = "%.2f".format(percentage) + "%"

        drawingCanvas.drawText(
            percentageText,
            offset - (textWidthFor(percentageText, percentagePaint)/2),
            height.toFloat()/3f,
            percentagePaint
        )

        // Only the offscreen bitmap reaches the screen; if canvas is null, nothing is drawn.
        this.bitmap?.let {
            canvas?.drawBitmap(it, 0f, 0f, p)
        }
    }

    private fun realFontSize(size: Int): Float {
        return size * resources.displayMetrics.scaledDensity
    }

    private fun textWidthFor(text: String, paint: Paint): Float {
        val bounds = Rect()
        paint.getTextBounds(
            text,
            0,
            text.length,
            bounds
        )
        return bounds.width().toFloat()
    }

    private fun needleAngle(): Double {
        // Maps 0 to 100% linearly onto 210 to 330 degrees, so 50% gives 270, pointing straight up.
        return (minAngle + 120f * (percentage.toFloat()/100f)).toDouble()
    }

    /**
     * The bitmap is made only once, at the size the view has on its first draw. If it cannot be
     * made, null is returned and onDraw stops early.
     */
    private fun resetCanvas(): Canvas? {
        if (bitmap == null) {
            val mutableBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_4444
            )
            mutableBitmap?.let {
                drawingCanvas = Canvas(mutableBitmap)
                bitmap = mutableBitmap
            }
        }
        drawingCanvas?.let {
            // Drawing with the CLEAR paint wipes the whole previous frame before the new one is
            // drawn.
            it.drawPaint(transparentPaint)
        }

        return drawingCanvas
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored and the height is set to half the width.
        val desiredHeight = width/2
        setMeasuredDimension(width, desiredHeight)
    }

    data class PGGaugeConfig (val value: Int, val maximum: Int)
}
