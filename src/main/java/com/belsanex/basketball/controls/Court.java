package com.belsanex.basketball.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.util.DebugFlags;
import app.game.shared.util.CourtPoint;

import com.belsanex.basketball.R;
import com.belsanex.shared.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the court bitmap scaled to the surface and an optional ball. The ball position is kept in
 * inches on a court 600 units wide, so it survives size changes; touch input arrives in pixels and
 * is converted with courtScale.
 */
public class Court extends SurfaceView implements SurfaceHolder.Callback
{
	public static final CourtPoint defaultPoint = new CourtPoint(300, 46);

	/**
	 * The bitmap of the court, drawn onto the SurfaceHolder's canvas.
	 */
	public Bitmap courtBitmap;

	/**
	 * The scale of the court. The court will be drawn with a width of 600 "units", and scaled accordingly.
	 */
	public double courtScale;

	/**
	 * The drawable of the court.
	 */
	@Nullable
	public Drawable courtDrawable;

	/**
	 * The paint for the ball.
	 */
	public Paint ballPaint;

	/**
	 * The paint for the outline of the ball.
	 */
	public Paint outlinePaint;

	/**
	 * The radius of the ball.
	 */
	public float ballRadius;

	/**
	 * The SurfaceHolder for this view.
	 */
	public SurfaceHolder surfaceHolder;

	/**
	 * The list of tap listeners.
	 */
	public List<ICourtTapped> tapListeners;

	/**
	 * The initial location, consumed on the next surface change.
	 */
	public CourtPoint initialLocation;

	/**
	 * The current location of the ball, in inches.
	 */
	public CourtPoint ballLocation;

	/**
	 * Class constructor.
	 * <p>
	 * @param context the context to create the view from.
	 */
	public Court(@NonNull Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Common initialization.
	 * <p>
	 * @param context the context to create the resources from.
	 */
	public final void init(@NonNull Context context)
	{

		try
		{
			courtDrawable = ContextCompat.getDrawable(context, R.drawable.basketball_court_plain);
		}
		catch (OutOfMemoryError e)
		{
			if (!DebugFlags.loggingDisabled)
			{
				Log.e("ds.bb.Court", "Not enough available memory to load the basketball court floor drawable", e);
			}
		}
		ballPaint = new Paint();
		ballPaint.setColor(Color.GREEN);
		ballPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ballPaint.setStrokeWidth(1.0f);
		ballPaint.setAntiAlias(true);
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		outlinePaint.setStrokeWidth(1.0f);
		outlinePaint.setAntiAlias(true);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		ballRadius = 8.0f;
	}

	/**
	 * Places the ball at the specified location on the court, or removes it if the location is null.
	 * <p>
	 * @param location the location in inches to draw the ball.
	 */
	public void placeBallAtInches(CourtPoint location)
	{
		if (location == null)
		{
			drawBallAtPoint(null);
		}
		else
		{
			drawBallAtPoint(inchesToPixels(location));
		}
	}

	/**
	 * Given an X,Y location in inches, returns the same location in pixels.
	 * <p>
	 * @param inchLocation the X,Y location in inches.
	 * <p>
	 * @return the pixel location.
	 */
	public CourtPoint inchesToPixels(CourtPoint inchLocation)
	{

		// courtScale must already be set by loadCourtImage. While it is still 0, the double
		// division gives infinity, which the int cast clamps to Integer.MAX_VALUE. Results are
		// truncated toward zero.
		CourtPoint pixelLocation = new CourtPoint((int) (inchLocation.x / courtScale), (int) (inchLocation.y / courtScale));
		return (pixelLocation);
	}

	/**
	 * Given an X,Y location in pixels, returns the same location in inches.
	 * <p>
	 * @param pixelLocation the X,Y location in pixels.
	 * <p>
	 * @return the inch location.
	 */
	public CourtPoint pixelsToInches(CourtPoint pixelLocation)
	{

		// Truncation means a round trip can lose a unit. With scale 0.5, pixel 401 becomes 200
		// inches, which maps back to pixel 400.
		CourtPoint inchLocation = new CourtPoint((int) (pixelLocation.x * courtScale), (int) (pixelLocation.y * courtScale));
		return (inchLocation);
	}

	/**
	 * Returns the scale of the court. The court will be drawn with a width of 600 "units", and scaled accordingly.
	 * <p>
	 * @return the scale of the court.
	 */
	public double getCourtScale()
	{

		return (this.courtScale);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		double x = 1;
		double y = 1;
		int orientation;

		orientation = this.getResources().getConfiguration().orientation;
		
		if (courtDrawable != null) {

			if (MeasureSpec.EXACTLY == widthMode) {

				x = MeasureSpec.getSize(widthMeasureSpec);
				// Keep the drawable's aspect ratio. If the height is bounded and the result would
				// exceed it, fit to the height instead.
				y = x * this.courtDrawable.getIntrinsicHeight() / this.courtDrawable.getIntrinsicWidth();
				if (y > MeasureSpec.getSize(heightMeasureSpec) && heightMode != MeasureSpec.UNSPECIFIED) {

					y = MeasureSpec.getSize(heightMeasureSpec);
					x = y * this.courtDrawable.getIntrinsicWidth() / this.courtDrawable.getIntrinsicHeight();
				}
			}
			else if (MeasureSpec.EXACTLY == heightMode) {

				y = MeasureSpec.getSize(heightMeasureSpec);
				x = y * this.courtDrawable.getIntrinsicWidth() / this.courtDrawable.getIntrinsicHeight();
				if (x > MeasureSpec.getSize(widthMeasureSpec) && widthMode != MeasureSpec.UNSPECIFIED) {

					x = MeasureSpec.getSize(widthMeasureSpec);
					y = x * this.courtDrawable.getIntrinsicHeight() / this.courtDrawable.getIntrinsicWidth();
				}
			}
			else if (Configuration.ORIENTATION_PORTRAIT == orientation) {

				x = MeasureSpec.getSize(widthMeasureSpec);
				y = x * this.courtDrawable.getIntrinsicHeight() / this.courtDrawable.getIntrinsicWidth();
			}
			else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {

				y = MeasureSpec.getSize(heightMeasureSpec);
				x = y * this.courtDrawable.getIntrinsicWidth() / this.courtDrawable.getIntrinsicHeight();
			}
		}
		// Stays 1 x 1 when the drawable failed to load or the orientation is neither portrait nor
		// landscape.
		setMeasuredDimension((int) Math.round(x), (int) Math.round(y));

	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{

		super.onSizeChanged(w, h, oldw, oldh);
		try
		{
			// Falls back to the same 8 px radius that init sets.
			ballRadius = getResources().getDimension(R.dimen.bb_base_margin);
		}
		catch (NullPointerException e)
		{
			ballRadius = 8.0f;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		CourtPoint location = null;

		if (event != null)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();
			location = new CourtPoint(x, y);
		}

		// Redraw the court with a ball in the location the user tapped.
		drawBallAtPoint(location);

		// Make the new location available.
		if (tapListeners != null && location != null)
		{
			for (ICourtTapped listener : tapListeners)
			{
				if (listener != null)
				{
					// Listeners get inches, while drawing uses the raw pixel location.
					listener.onCourtTapped(pixelsToInches(location));
				}
			}
		}

		// Returning true keeps the rest of the gesture coming to this view.
		return (true);
	}

	/**
	 * Sets the listener.
	 * <p>
	 * @param listener the listener.
	 */
	public void setCourtTappedListener(ICourtTapped listener)
	{

		if (tapListeners == null)
		{
			tapListeners = new ArrayList<>();
		}
		// Replaces every registered listener with this single one.
		tapListeners.clear();
		tapListeners.add(listener);
	}

	/**
	 * Adds a listener to this court.
	 * <p>
	 * @param listener the listener to add.
	 */
	public void addCourtTappedListener(ICourtTapped listener)
	{

		if (tapListeners == null)
		{
			tapListeners = new ArrayList<>();
		}
		tapListeners.add(listener);
	}

	/**
	 * Sets the initial location of the ball.
	 * <p>
	 * @param location the inch location of the initial ball.
	 */
	public void setInitialLocation(CourtPoint location)
	{

		initialLocation = location;
	}

	/**
	 * Loads the court bitmap from the file at the requested dimensions.
	 * <p>
	 * @param width the width of the court.
	 * @param height the height of the court.
	 */
	public final void loadCourtImage(int width, int height)
	{

		// Calculate the scale the court will be drawn on.
		double scale = 600.0 / width;

		// If the scale changed or the court bitmap hasn't been created, do so.
		if (scale != this.courtScale || courtBitmap == null)
		{
			try
			{
				courtBitmap = App.DecodeSampledBitmapFromResource(this.getResources(), R.drawable.basketball_court_plain, width, height);
			}
			catch (OutOfMemoryError e)
			{
				if (!DebugFlags.loggingDisabled)
				{
					Log.e("ds.bb.Court", "court image could not be loaded due to insufficient memory; skipping");
				}
			}
		}
		// The scale is updated even when decoding ran out of memory, so courtBitmap can still be
		// null afterwards.
		this.courtScale = scale;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// A bitmap at least as large as the surface is reused and scaled into the destination
		// rectangle; the scale follows the new width either way.
		if (courtBitmap == null || courtBitmap.getWidth() < width || courtBitmap.getHeight() < height)
		{
			loadCourtImage(width, height);
		}
		else
		{
			this.courtScale = 600.0 / width;
		}

		// Set the initial location, if any.
		if (this.initialLocation != null)
		{
			if (this.ballLocation == null)
			{
				// The initial location applies only when no ball is placed yet. It is cleared
				// either way, so it is used at most once.
				this.ballLocation = this.initialLocation;
			}
			this.initialLocation = null;
		}

		CourtPoint location = this.ballLocation;

		// If there is no ball location, just draw the bitmap with no ball (if the bitmap exists).
		if (location == null)
		{
			if (courtBitmap != null)
			{
				Canvas canvas = surfaceHolder.lockCanvas();
				canvas.drawBitmap(courtBitmap, null, new Rect(0, 0, width, height), null);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

		// Otherwise place the ball at its location.
		else
		{
			// Converts with the scale just computed for this surface size.
			placeBallAtInches(location);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{

		// Dropping the bitmap makes the next surfaceChanged decode one for the new size.
		courtBitmap = null;
	}

	/**
	 * Draws the ball, pass in null to only draw the court.
	 * <p>
	 * @param location the location of the ball.
	 */
	public void drawBallAtPoint(CourtPoint location)
	{

		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null)
		{
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			Rect dest = new Rect(0, 0, width, height);

			// Load the court bitmap if it doesn't exist.
			if (courtBitmap == null)
			{
				loadCourtImage(width, height);
			}
			if (courtBitmap != null)
			{
				canvas.drawBitmap(courtBitmap, null, dest, null);
			}

			// Draw the ball.
			if (location != null)
			{
				// Stored in inches so a later surfaceChanged can redraw it at a different scale.
				this.ballLocation = pixelsToInches(location);
				canvas.drawCircle(location.x, location.y, ballRadius, outlinePaint);
				// Black disc first, then a green one 2 px smaller on top, leaving a 2 px black
				// ring.
				canvas.drawCircle(location.x, location.y, ballRadius - 2, ballPaint);
			}
			// Every successful lockCanvas must be paired with this post, or the surface stays
			// locked.
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
		else
		{
			if (!DebugFlags.loggingDisabled)
			{
				Log.e("ds.bb.Court", "lockCanvas should not have returned null");
			}
		}
	}

	/**
	 * Removes the ball from this court.
	 */
	public void reset()
	{
		this.initialLocation = null;
		this.ballLocation = null;
		// Both locations are cleared first, so the redraw shows only the court and nothing
		// reappears on the next surface change. No listener is called.
		this.onTouchEvent(null);
	}

	/**
	 * Class constructor.
	 * <p>
	 * @param context the context to create the view from.
	 * @param attrs the attrs to create the view from.
	 */
	public Court(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Class constructor.
	 * <p>
	 * @param context the context to create the view from.
	 * @param attrs the attrs to create the view from.
	 * @param defStyle the default style to create the view with.
	 */
	public Court(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
}
