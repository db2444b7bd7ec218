/*
 * Puts a CompareChartView of 300 by 200 px into a Robolectric activity and gives it one record,
 * then checks its behaviour in two ways. One test draws the chart into a bitmap and probes single
 * pixels. The other drives scroll, fling and pinch through the chart's gesture callbacks and
 * checks scrollPosition, maxScroll and chartScale against their limits. x() turns a time into a
 * bitmap column using the chart's own millsFromMaxToX and scrollPosition, so the pixel checks hold
 * wherever the scroll ends.
 */
package com.zalteria.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.zalteria.app.classes.HistoryRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompareChartViewTest {

    Activity activity;
    CompareChartView chart;
    HistoryRecord record = new HistoryRecord();

    /** A 300 by 200 px chart on screen, one day to 240 px at zoom 1. */
    @Before
    public void showRecord() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        chart = new CompareChartView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(chart, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(frame);
        // Running the main looper's pending work lets the chart be laid out before maxTime is read
        // and the record is set.
        shadowOf(Looper.getMainLooper()).idle();
        // The chart's own clock: the record is 20 to 16 hours before its now.
        record.start = chart.maxTime - TimeUnit.HOURS.toMillis(20);
        record.end = chart.maxTime - TimeUnit.HOURS.toMillis(16);
        ArrayList<HistoryRecord> records = new ArrayList<>();
        records.add(record);
        chart.setRecordsA(records);
    }

    /**
     * Measures the time's distance in px from the right edge and shifts it by the current scroll,
     * rounding to a pixel column.
     */
    int x(long time) {
        return Math.round(300 - chart.millsFromMaxToX(time) + chart.scrollPosition);
    }

    /**
     * A pixel counts as the colour when it is more than half opaque and its RGB matches. The OR
     * forces alpha to full, so 0x90FF0000 becomes 0xFFFF0000 and equals Color.RED.
     */
    static boolean is(int color, int pixel) {
        return Color.alpha(pixel) > 0x80 && (pixel | 0xFF000000) == color;
    }

    /**
     * Overrides getScaleFactor so that onScale receives exactly the given factor.
     */
    ScaleGestureDetector pinch(float factor) {
        return new ScaleGestureDetector(activity, chart) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        };
    }

    @Test
    public void drawsTheRecordAsADropUnderTheBaseLineAndDayDividers() {
        chart.onScroll(null, null, -100, 0);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int middle = (x(record.start) + x(record.end)) / 2;
        // Red at y 40 just after the record, but none over its middle. The line therefore leaves
        // the base at the record and runs at y 100 under it, with red sides at both ends (y 70).
        assertTrue(is(Color.RED, bitmap.getPixel(x(record.end) + 20, 40)));
        assertEquals(0, bitmap.getPixel(middle, 40));
        assertTrue(is(Color.RED, bitmap.getPixel(middle, 100)));
        assertTrue(is(Color.RED, bitmap.getPixel(x(record.start), 70)));
        assertTrue(is(Color.RED, bitmap.getPixel(x(record.end), 70)));
        // Takes the time at the left edge, counted back from maxTime, rounds it down to whole days
        // and adds one. That gives the first whole-day mark inside the view.
        long midnight = TimeUnit.DAYS.toMillis(TimeUnit.MILLISECONDS.toDays(chart.xToMillsFromMax(chart.scrollPosition + 300)) + 1);
        assertTrue(is(Color.BLUE, bitmap.getPixel(x(midnight), 5)));
        // The divider shows blue at y 5 but nothing at y 15.
        assertEquals(0, bitmap.getPixel(x(midnight), 15));
    }

    @Test
    public void scrollFlingAndZoomStayWithinBounds() {
        // A huge scroll in either direction must stop at maxScroll or 0.
        chart.onScroll(null, null, -1e7f, 0);
        assertEquals(chart.maxScroll, chart.scrollPosition, 0);
        chart.onScroll(null, null, 1e7f, 0);
        assertEquals(0, chart.scrollPosition, 0);
        // A strong fling, left to run for 5 s of looper time, must come to rest at maxScroll
        // within 1 px.
        chart.onFling(null, null, 1e6f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(chart.maxScroll, chart.scrollPosition, 1);
        float unzoomedMaxScroll = chart.maxScroll;
        // A 100x pinch stops at a scale of 10 and widens the scroll range. A 0.001x pinch stops at
        // 1, and a scroll made at the wider range must be pulled back within the new maxScroll.
        chart.onScale(pinch(100));
        assertEquals(10, chart.chartScale, 0);
        assertTrue(chart.maxScroll > unzoomedMaxScroll);
        chart.onScroll(null, null, -1e7f, 0);
        chart.onScale(pinch(0.001f));
        assertEquals(1, chart.chartScale, 0);
        assertTrue(chart.scrollPosition <= chart.maxScroll);
    }
}
