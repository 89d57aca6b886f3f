/*
 * Draws a basketball court image with a marker for each charted shot placed around a fixed court
 * point. setShots stores the shots and optional team and player filters, then asks for a redraw.
 * onMeasure sizes the view to the court drawable's aspect ratio, stores the pixel scale and builds
 * the marker paints. onSizeChanged sets the draw rectangle and marker radius and may reload the
 * court bitmap. onDraw relies on the paints and scale from onMeasure, because it uses them for
 * every marker.
 */
package com.belsanex.basketball.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.game.shared.util.CourtPoint;
import app.util.DebugFlags;
import app.geometry.PolarVector;

import com.belsanex.basketball.R;
import com.belsanex.basketball.data.Shot;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.App;
import com.belsanex.shared.util.Guid;

import java.util.List;
import java.util.Random;

public class ShotChartView extends View {
    public Drawable courtDrawable;
    public Bitmap courtBitmap;
    public Rect courtRect;

    /**
     * Set in onMeasure as 600 divided by the measured width in whole pixels, and passed to
     * PolarVector.project to turn court inches into pixels.
     */
    public double scale;
    public float markerRadius = 8; // starting point, will adjust based on size of view inflated
    /**
     * Zero means the paints have never been built; otherwise it holds the Configuration
     * orientation they were built under.
     */
    public int lastOrientation = 0;
    public Paint missRedPaint, missBlackPaint, madeFillPaint, madeOutlinePaint;
    public Shot[] shots;
    public Guid teamGuid;
    public Guid playerGuid;

    public ShotChartView(Context context,
                         @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        courtDrawable = ContextCompat.getDrawable(context, R.drawable.basketball_court_5on5);
    }

    public ShotChartView(Context context,
                         @Nullable AttributeSet attrs) {
        super(context, attrs);

        courtDrawable = ContextCompat.getDrawable(context, R.drawable.basketball_court_5on5);
    }

    public ShotChartView(Context context) {
        super(context);

        courtDrawable = ContextCompat.getDrawable(context, R.drawable.basketball_court_5on5);
    }

    /**
     * Null team or player GUIDs turn that filter off. A null list clears the shots, so outside
     * edit mode only the court is drawn.
     */
    public void setShots(@Nullable List<Shot> shots, Guid teamGuid, Guid playerGuid) {
        this.teamGuid = teamGuid;
        this.playerGuid = playerGuid;

        Shot[] arr = null;
        if (shots != null) {
            arr = new Shot[shots.size()];
            // The list's contents are copied into a fresh array, so later changes to the list
            // itself do not show in the chart until setShots is called again.
            arr = shots.toArray(arr);
        }

        this.shots = arr;

        // redraw shot markers
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Covers a bitmap that was never loaded, or that failed with OutOfMemoryError. In that
        // case the load is retried on every draw.
        if (courtBitmap == null) {
            loadCourtBitmap(getResources(), getWidth(), getHeight());
        }

        if (courtBitmap != null) {
            canvas.drawBitmap(courtBitmap, null, courtRect, null);
        }

        if (shots == null) {
            // Only the layout preview reaches this branch. The generated set is kept in the shots
            // field, so it is built once and not on every draw.
            if (isInEditMode()) {
                // simulate some randomly placed shots to at least check the view visuals
                Random r = new Random();
                Shot[] shots = new Shot[27];
                for (int i = 0; i < shots.length; i++) {
                    if (i % 3 == 0) {
                        // Every third shot is a three-pointer with a second value from 18 to 26.
                        // The rest are two-pointers from 0 to 18. The first value spans -5 to 185
                        // in all cases.
                        shots[i] = new Shot(190 * r.nextFloat() - 5, 8 * r.nextFloat() + 18, r.nextBoolean() ? BasketballEventType.THREE_PT_MISSED : BasketballEventType.THREE_PT_MADE, null, null);
                    } else {
                        shots[i] = new Shot(190 * r.nextFloat() - 5, 18 * r.nextFloat(), r.nextBoolean() ? BasketballEventType.TWO_PT_MISSED : BasketballEventType.TWO_PT_MADE, null, null);
                    }
                }

                this.shots = shots;
            } else {
                super.onDraw(canvas);
                return;
            }
        }

        for (final Shot shot : this.shots) {
            // Shots with no position cannot be placed, so they are skipped and not treated as
            // errors.
            if (shot == null || shot.angle == null || shot.distance == null)
                continue;

            // free throws are not charted
            if (BasketballEventType.FT_MADE.equals(shot.eventType) || BasketballEventType.FT_MISSED.equals(shot.eventType)) continue;

            // skip if caller is specifying player/team creator GUIDs and the given shot's creator doesn't match
            if (this.playerGuid != null && (shot.playerCreatorGuid == null || !shot.playerCreatorGuid.equals(playerGuid))) continue;
            // Both filters can be active at once, and then a shot must match both. A shot with no
            // creator GUID is dropped whenever its filter is set.
            if (this.teamGuid != null && (shot.teamCreatorGuid == null || !shot.teamCreatorGuid.equals(teamGuid))) continue;

            // For example, a distance of 15 becomes 180. With scale 2.0 from a 300-pixel-wide
            // view, project works on that length in court units.
            PolarVector arc = new PolarVector(shot.angle, shot.distance * 12); // need inches
            CourtPoint shotPt = arc.project(Court.defaultPoint, scale);

            if (shot.isMade()) {
                // The black circle is drawn first at full radius, and the green one 2 pixels
                // smaller on top. This leaves a black ring around the fill.
                canvas.drawCircle(shotPt.x, shotPt.y, markerRadius, madeOutlinePaint);
                canvas.drawCircle(shotPt.x, shotPt.y, markerRadius - 2, madeFillPaint);
            } else {
                // The cast truncates the value. A radius of 8.7 gives len 6, so each stroke of the
                // X runs 6 pixels from the centre along both axes.
                int len = (int) (markerRadius - 2);

                // draw an X for the marker, but give black background
                canvas.drawLine(shotPt.x - len, shotPt.y - len, shotPt.x + len, shotPt.y + len, missBlackPaint);
                // The black strokes are wider than the red ones drawn next with the same
                // endpoints, so the black shows as an outline around the red X.
                canvas.drawLine(shotPt.x - len, shotPt.y + len, shotPt.x + len, shotPt.y - len, missBlackPaint);

                canvas.drawLine(shotPt.x - len, shotPt.y - len, shotPt.x + len, shotPt.y + len, missRedPaint);
                canvas.drawLine(shotPt.x - len, shotPt.y + len, shotPt.x + len, shotPt.y - len, missRedPaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int orientation = getResources().getConfiguration().orientation;

        double w = 1;
        double h = 1;

        // When a dimension is exact, the other one follows the drawable's ratio. For example, if
        // the drawable were twice as wide as tall, a width of 900 gives a height of 450. If the
        // limit was 300, that is clamped to 300 and the width is recomputed as 600.
        if (widthMode == MeasureSpec.EXACTLY) {
            // determine h from drawable's aspect ratio
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = w * courtDrawable.getIntrinsicHeight() / courtDrawable.getIntrinsicWidth();

            // resize again, if h exceeds mode size
            if (h > MeasureSpec.getSize(heightMeasureSpec) && heightMode != MeasureSpec.UNSPECIFIED) {
                h = MeasureSpec.getSize(heightMeasureSpec);
                w = h * courtDrawable.getIntrinsicWidth() / courtDrawable.getIntrinsicHeight();
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {
            h = MeasureSpec.getSize(heightMeasureSpec);
            w = h * courtDrawable.getIntrinsicWidth() / courtDrawable.getIntrinsicHeight();

            if (w > MeasureSpec.getSize(widthMeasureSpec) && widthMode != MeasureSpec.UNSPECIFIED) {
                w = MeasureSpec.getSize(widthMeasureSpec);
                h = w * courtDrawable.getIntrinsicHeight() / courtDrawable.getIntrinsicWidth();
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // match height, w comes from the drawable's aspect ratio
            h = MeasureSpec.getSize(heightMeasureSpec);
            w = h * courtDrawable.getIntrinsicWidth() / courtDrawable.getIntrinsicHeight();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // match width, h comes from the drawable's aspect ratio
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = w * courtDrawable.getIntrinsicHeight() / courtDrawable.getIntrinsicWidth();
        }

        // store scale factor for use with arc point calculations and when drawing full chart
        this.scale = 600.0 / (int) Math.floor(w);

        setMeasuredDimension((int) Math.floor(w), (int) Math.floor(h));

        // paints are only rebuilt when missing or when the orientation changed
        if (missRedPaint == null || lastOrientation == 0 || lastOrientation != orientation) {
            Resources resources = getContext().getResources();

            float missRedStrokeWidth = 2;
            try { missRedStrokeWidth = resources.getDimension(R.dimen.shotChart_missedMarkerRedStrokeWidth); }
            catch (NullPointerException e) {}

            // the black "border" surrounds the red stroke
            float missBlackStrokeWidth = 6;
            // The black width is the red width plus the resource value, so the black stroke is
            // always wider than the red one it surrounds.
            try { missBlackStrokeWidth = missRedStrokeWidth + resources.getDimension(R.dimen.shotChart_missedMarkerBlackStrokeWidth); }
            catch (NullPointerException e) {}

            madeFillPaint = new Paint();
            madeFillPaint.setColor(Color.GREEN);
            madeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            madeFillPaint.setStrokeWidth(1);
            madeFillPaint.setAntiAlias(true);

            madeOutlinePaint = new Paint();
            madeOutlinePaint.setColor(Color.BLACK);
            madeOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            madeOutlinePaint.setStrokeWidth(2);
            madeOutlinePaint.setAntiAlias(true);

            missBlackPaint = new Paint();
            missBlackPaint.setColor(Color.BLACK);
            missBlackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            missBlackPaint.setStrokeWidth(missBlackStrokeWidth);
            missBlackPaint.setAntiAlias(true);

            missRedPaint = new Paint();
            missRedPaint.setColor(Color.RED);
            missRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            missRedPaint.setStrokeWidth(missRedStrokeWidth);
            missRedPaint.setAntiAlias(true);

            // Recording the orientation lets later measure passes skip the rebuild until the
            // device rotates.
            lastOrientation = orientation;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The court bitmap is stretched into this full-view rectangle whatever its decoded size.
        courtRect = new Rect(0, 0, w, h);

        try {
            markerRadius = getResources().getDimension(R.dimen.shotChart_shotMarkerRadius);
        } catch (NullPointerException e) {
            // fall back to the default marker radius
            markerRadius = 8;
        }

        // reload the bitmap when the view grows
        if (w > oldw || h > oldh) {
            loadCourtBitmap(getResources(), w, h);
        }

    }

    /**
     * Callable from outside the view. The requested size is passed to the decoder as the target
     * for the decoded bitmap.
     */
    public final void loadCourtBitmap(@NonNull final Resources res, final int reqWidth, final int reqHeight) {
        try {
            // If decoding fails, the assignment never happens, so courtBitmap keeps its earlier
            // value, which may be null.
            courtBitmap = App.DecodeSampledBitmapFromResource(res,
                                                              R.drawable.basketball_court_5on5,
                                                              reqWidth,
                                                              reqHeight);
        } catch (OutOfMemoryError e) {
            // without the bitmap only the shot markers are drawn
            if (!DebugFlags.loggingDisabled) Log.e("ds.bb.ShotChartView", "Could not load basketball court background image due to memory limit; skipping", e);
        }
    }
}
