/*
 * Makes a LinearLayout whose background is a white rounded rectangle with a drop shadow around it.
 * Every constructor calls initBackground, which passes resource ids to
 * generateBackgroundWithShadow. That method builds a ShapeDrawable with a shadow layer on its
 * paint and pads it. It then wraps the shape in a LayerDrawable inset by the elevation, so the
 * shadow has room inside the view's bounds. Building the background also switches the view to a
 * software layer.
 */
package com.brilelin.android.ui.common.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.brilelin.android.R

class ShadowRoundLayout : LinearLayout {

    constructor(context: Context?) : super(context) {
        initBackground()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initBackground()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initBackground()
    }

    private fun initBackground() {
        // Gravity.CENTER is always passed here, so the shadow is even on all sides with no
        // vertical offset.
        background = generateBackgroundWithShadow(
                android.R.color.white,
                R.dimen.corner_radius,
                R.color.colorShadow,
                R.dimen.corner_elevation,
                Gravity.CENTER)
    }

    private fun generateBackgroundWithShadow(
            @ColorRes backgroundColorResId: Int,
            @DimenRes cornerRadiusResId: Int,
            @ColorRes shadowColorResId: Int,
            @DimenRes elevationResId: Int,
            shadowGravity: Int): Drawable {
        val backgroundColor = ContextCompat.getColor(context, backgroundColorResId)
        val cornerRadius = context.resources.getDimension(cornerRadiusResId)
        val shadowColor = ContextCompat.getColor(context, shadowColorResId)
        // Elevation is truncated to whole pixels because Rect padding and layer insets take ints;
        // for example, 4.7px becomes 4.
        val elevation = context.resources.getDimension(elevationResId).toInt()

        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values round every corner alike.
        val outerRadius = floatArrayOf(
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius)

        val backgroundPaint = Paint()
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.setShadowLayer(cornerRadius, 0f, 0f, 0)

        val shapeDrawablePadding = Rect()
        shapeDrawablePadding.left = elevation
        shapeDrawablePadding.right = elevation
        val dy: Int
        // Worked example with elevation 6. CENTER pads 6 on top and bottom with dy 0. TOP pads 12
        // on top and 6 below with dy -2, which moves the shadow up. BOTTOM and any other gravity
        // pad 6 on top and 12 below with dy 2.
        when (shadowGravity) {
            Gravity.CENTER -> {
                shapeDrawablePadding.top = elevation
                shapeDrawablePadding.bottom = elevation
                dy = 0
            }
            Gravity.TOP -> {
                shapeDrawablePadding.top = elevation * 2
                shapeDrawablePadding.bottom = elevation
                dy = -1 * elevation / 3
            }
            Gravity.BOTTOM -> {
                shapeDrawablePadding.top = elevation // bottom shadow
                shapeDrawablePadding.bottom = elevation * 2
                dy = elevation / 3
            }
            else -> {
                shapeDrawablePadding.top = elevation // bottom shadow
                shapeDrawablePadding.bottom = elevation * 2
                dy = elevation / 3
            }
        }

        val shapeDrawable = ShapeDrawable()
        shapeDrawable.setPadding(shapeDrawablePadding)
        shapeDrawable.paint.color = backgroundColor
        // The shadow's blur radius is a third of the corner radius, and its only offset is the
        // vertical dy.
        shapeDrawable.paint.setShadowLayer(cornerRadius / 3, 0f, dy.toFloat(), shadowColor)

        // Shadow layers on shapes are not drawn under hardware acceleration on older Android
        // versions, so the view draws in software. That also applies to the layout's children.
        setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.paint)

        shapeDrawable.shape = RoundRectShape(outerRadius, null, null)

        val drawable = LayerDrawable(arrayOf<Drawable>(shapeDrawable))
        // The insets are the elevation on the left and right and twice the elevation on top and
        // bottom, whatever the gravity; with elevation 6 they are 6, 12, 6, 12.
        drawable.setLayerInset(0, elevation, elevation * 2, elevation, elevation * 2)

        return drawable
    }
}
