/*
 * Draws a timeline that scrolls sideways and zooms with a pinch. Dashed blue lines mark each day
 * boundary, and each record in list A is a red dip below a baseline. Time runs right to left from
 * maxTime at the right edge, and scrollPosition, in pixels, brings older time into view. calculate
 * derives msPerPix and maxScroll from both lists, the width and chartScale. It must run after any
 * of these change, as the setters, onScale and onSizeChanged do. Touch goes to the scale detector
 * first, and to the gesture detector only when no pinch is in progress.
 */
package com.zalteria.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.zalteria.app.classes.HistoryRecord;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CompareChartView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{

	static final long MS_IN_DAY = TimeUnit.DAYS.toMillis(1);

	final GestureDetectorCompat gestureDetector;
	final Scroller scroller;
	final ScaleGestureDetector scaleDetector;

	final Paint daysDividerPaint;
	final Paint recordAPaint;
	final Paint clearPaint;

	long minTime;
	long maxTime;

	/**
	 * Pixels shifted back in time from the newest edge, kept between 0 and maxScroll.
	 */
	float scrollPosition;
	float maxScroll;

	float msPerPix;

	/**
	 * Zoom factor kept between 1 and 10; it multiplies the pixels per day.
	 */
	float chartScale = 1;

	final ArrayList<HistoryRecord> recordsA = new ArrayList<>();
	final ArrayList<HistoryRecord> recordsB = new ArrayList<>();

	public CompareChartView(Context context)
	{
		this(context, null);
	}

	public CompareChartView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CompareChartView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		gestureDetector = new GestureDetectorCompat(context, this);
		scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
		scaleDetector = new ScaleGestureDetector(context, this);

		daysDividerPaint = new Paint();
		daysDividerPaint.setColor(Color.BLUE);
		daysDividerPaint.setStrokeWidth(3);
		daysDividerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		daysDividerPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		recordAPaint = new Paint();
		recordAPaint.setColor(Color.RED);
		recordAPaint.setStrokeWidth(2);

		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Copies the list, jumps back to the newest time and recomputes the scale before redrawing.
	 */
	public void setRecordsA(ArrayList<HistoryRecord> records)
	{
		recordsA.clear();
		recordsA.addAll(records);
		scrollPosition = 0;
		calculate();
		postInvalidateOnAnimation();
	}

	public void setRecordsB(ArrayList<HistoryRecord> records)
	{
		recordsB.clear();
		recordsB.addAll(records);
		scrollPosition = 0;
		calculate();
		postInvalidateOnAnimation();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Stops a running fling so a touch halts motion; returning true lets the detector deliver
		// the later scroll and fling.
		scroller.forceFinished(true);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Dragging right gives a negative distanceX, which raises scrollPosition and shows older
		// time.
		scrollPosition = Math.max(Math.min(scrollPosition - distanceX, maxScroll), 0);
		postInvalidateOnAnimation();

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		scroller.forceFinished(true);
		// Flings only on x, within 0 to maxScroll; the zero y bounds make velocityY irrelevant.
		scroller.fling((int) scrollPosition, 0, (int) velocityX, (int) velocityY, 0, (int) maxScroll, 0, 0);

		ViewCompat.postOnAnimation(this, scrollerCallback);

		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		chartScale *= detector.getScaleFactor();

		// For example, a pinch that takes the scale to 0.5 is raised back to 1.
		chartScale = Math.max(1, Math.min(chartScale, 10.0f));

		calculate();

		// Zooming out shrinks the scroll range, so the position is kept within it.
		scrollPosition = Math.min(scrollPosition, maxScroll);

		postInvalidateOnAnimation();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = scaleDetector.onTouchEvent(event);

		return scaleDetector.isInProgress() ? ret : gestureDetector.onTouchEvent(event);
	}

	final Runnable scrollerCallback = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every frame until the scroller finishes, including when onDown forces
			// it to finish.
			if (scroller.isFinished()) return;

			if (!scroller.computeScrollOffset()) return;

			scrollPosition = scroller.getCurrX();

			postInvalidateOnAnimation();

			CompareChartView.this.postOnAnimation(this);
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// With no size constraint it uses 300 by 200; otherwise it takes the given size whether
		// the mode is exact or at-most.
		int preferredWidth = widthMode == MeasureSpec.UNSPECIFIED ? 300 : width;
		int preferredHeight = heightMode == MeasureSpec.UNSPECIFIED ? 200 : height;

		setMeasuredDimension(preferredWidth, preferredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		calculate();
	}

	void calculate()
	{
		// maxTime is the current time; minTime is the earliest start across both lists, or now if
		// both are empty.
		minTime = maxTime = System.currentTimeMillis();

		for (HistoryRecord rec : recordsA)
		{
			if (minTime > rec.start) minTime = rec.start;
		}

		for (HistoryRecord rec : recordsB)
		{
			if (minTime > rec.start) minTime = rec.start;
		}

		final float width = getWidth();

		// Despite its name, this holds pixels per day. With width 1000 and scale 1 it is 800, so
		// msPerPix is 86,400,000 / 800 = 108,000. At width 0 before layout, msPerPix is infinite
		// and maxScroll is 0 until onSizeChanged recalculates.
		float visibleTime = 0.8f * width * chartScale;
		msPerPix = MS_IN_DAY / visibleTime;

		maxScroll = millsToPix(maxTime - minTime);

		// When the span is wider than the view, maxScroll is reduced so the oldest point stops at
		// the left edge; for example, a 3000 px span at width 1000 gives 2000.
		if (maxScroll > width) maxScroll -= width;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		final float width = getWidth();
		final float height = getHeight();

		// The left edge maps to the older time.
		long leftTime = xToMillsFromMax(scrollPosition + width);

		long rightTime = xToMillsFromMax(scrollPosition);

		// Day numbers count from the epoch, so dividers fall on UTC midnights from the left day
		// through the right day.
		final long leftDay = TimeUnit.MILLISECONDS.toDays(leftTime);
		final long rightDay = TimeUnit.MILLISECONDS.toDays(rightTime);

		long day = leftDay;

		while (day <= rightDay)
		{
			final float x = width - millsFromMaxToX(TimeUnit.DAYS.toMillis(day)) + scrollPosition;

			if (x >= 0 && x <= width) canvas.drawLine(x, 0, x, height, daysDividerPaint);

			++day;
		}

		final float baselineY = height * 0.2f;
		final float dropY = height / 2;

		// The separate layer lets the clear paint erase only the baseline and earlier dips, so the
		// day dividers already on the canvas show through.
		canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

		canvas.drawLine(0, baselineY, width, baselineY, recordAPaint);

		// Records are drawn from last to first, and each clear rectangle wipes any lines already
		// drawn in its span.
		for (int i = recordsA.size() - 1; i >= 0; --i)
		{
			HistoryRecord rec = recordsA.get(i);

			float startX = width - millsFromMaxToX(rec.start) + scrollPosition;
			float endX = width - millsFromMaxToX(rec.end) + scrollPosition;

			// A start later than the right edge, or an end earlier than the left edge, means the
			// record is off screen.
			if (startX > width || endX < 0) continue;

			canvas.drawRect(startX, 0, endX, height, clearPaint);

			canvas.drawLine(startX, baselineY, startX, dropY, recordAPaint);
			canvas.drawLine(endX, baselineY, endX, dropY, recordAPaint);
			canvas.drawLine(startX, dropY, endX, dropY, recordAPaint);
		}

		canvas.restore();
	}

	long xToMillsFromMax(float x)
	{
		return (long) (maxTime - x * msPerPix);
	}

	float millsFromMaxToX(long time)
	{
		return millsToPix(maxTime - time);
	}

	float millsToPix(long time)
	{
		return (float) time / msPerPix;
	}
}
