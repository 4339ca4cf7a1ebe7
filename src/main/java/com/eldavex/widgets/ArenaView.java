package com.eldavex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.eldavex.network.models.ArenaEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shot chart: a zoomable arena picture with one marker per shot event, placed at a point of
 * the source picture so it follows pan and zoom. Home shots use the home colour and away shots the
 * away colour. Glyphs: scored = filled shape, missed = cross, stopped (blocked or saved) = hollow
 * shape; the shape is a circle for basketball and a square for the other sports. A filtered-out
 * marker is hidden; the selected one is drawn larger with a ring.
 */
public class ArenaView extends SubsamplingScaleImageView {

    private static final int SPORT_BASKETBALL = 1;

    private final Map<Integer, Marker> mMarkers = new LinkedHashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private Integer mSportId;
    private int mHomeColor = Color.RED;
    private int mAwayColor = Color.BLACK;
    private Integer mSelectedEventId;

    private static class Marker {
        PointF point;
        ArenaEvent.KOIShotType shotType;
        boolean isHome;
        boolean visible = true;
    }

    public ArenaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 6 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mRadius / 3);
    }

    public void setSportId(Integer sportId) {
        mSportId = sportId;
    }

    public void setColor(int homeColor, int awayColor) {
        mHomeColor = homeColor;
        mAwayColor = awayColor;
    }

    /** A marker for a shot at {@code sourcePoint} (pixels of the source picture). */
    public void setMarker(int eventId, PointF sourcePoint, ArenaEvent.KOIShotType shotType, boolean isHome) {
        Marker marker = new Marker();
        marker.point = sourcePoint;
        marker.shotType = shotType;
        marker.isHome = isHome;
        mMarkers.put(eventId, marker);
    }

    public void setFilter(int eventId, boolean visible) {
        Marker marker = mMarkers.get(eventId);
        if (marker != null) {
            marker.visible = visible;
        }
    }

    public void selectShot(int eventId) {
        mSelectedEventId = eventId;
        invalidate();
    }

    public void deselectShot() {
        mSelectedEventId = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        boolean round = mSportId == null || mSportId == SPORT_BASKETBALL;
        for (Map.Entry<Integer, Marker> entry : mMarkers.entrySet()) {
            Marker marker = entry.getValue();
            PointF v = marker.visible ? sourceToViewCoord(marker.point.x, marker.point.y) : null;
            if (v == null) {
                continue;
            }
            boolean selected = entry.getKey().equals(mSelectedEventId);
            float r = selected ? mRadius * 1.6f : mRadius;
            mPaint.setColor(marker.isHome ? mHomeColor : mAwayColor);
            if (marker.shotType == ArenaEvent.KOIShotType.KOIShotTypeMissed) {
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(v.x - r, v.y - r, v.x + r, v.y + r, mPaint);
                canvas.drawLine(v.x - r, v.y + r, v.x + r, v.y - r, mPaint);
            } else {
                boolean scored = marker.shotType == ArenaEvent.KOIShotType.KOIShotTypeScored;
                mPaint.setStyle(scored ? Paint.Style.FILL : Paint.Style.STROKE);
                if (round) {
                    canvas.drawCircle(v.x, v.y, r, mPaint);
                } else {
                    canvas.drawRect(v.x - r, v.y - r, v.x + r, v.y + r, mPaint);
                }
            }
            if (selected) {
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(v.x, v.y, r * 1.6f, mPaint);
            }
        }
    }
}
