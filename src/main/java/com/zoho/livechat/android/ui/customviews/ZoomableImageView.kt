package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image the visitor can pinch to zoom (from its own size up to four times). */
class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var scale = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each step multiplies the scale and clamps it to 1..4: 3 × 1.5 gives 4.
            scale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            // The image matrix below is only applied under ScaleType.MATRIX.
            scaleType = ScaleType.MATRIX
            // A new matrix each step, about the current focus; nothing from earlier steps is kept
            // but the scale.
            imageMatrix = Matrix().apply { setScale(scale, scale, detector.focusX, detector.focusY) }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        // Taking every event lets the detector see the whole gesture.
        return true
    }
}
