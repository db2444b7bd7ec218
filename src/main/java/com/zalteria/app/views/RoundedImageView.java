/*
 * Clips the image view's normal drawing to an oval that fills its bounds. draw paints a black oval
 * into an offscreen layer, then opens a second layer that composites with SRC_IN. The image view
 * draws into that second layer, and restoring it keeps only the pixels that fall inside the oval.
 */
package com.zalteria.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

	static final Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static final Paint clipPaint;

	static {
		ovalPaint.setColor(Color.BLACK);
		clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	final RectF viewRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// viewRect sets both the oval and the layer bounds, so it must match the current size.
		viewRect.set(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.saveLayer(viewRect, null, Canvas.ALL_SAVE_FLAG);

		canvas.drawOval(viewRect, ovalPaint);
		canvas.saveLayer(viewRect, clipPaint, Canvas.ALL_SAVE_FLAG);
		// Starts the inner layer fully transparent, so only the image's own pixels are masked.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		super.draw(canvas);

		// The inner restore composites the image onto the oval through SRC_IN; the outer restore
		// then puts the result onto the real canvas.
		canvas.restore();
		canvas.restore();
	}
}
