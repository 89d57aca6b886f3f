/*
 * Draws a player label as a button-like view: a centered, ellipsized text line and a row of up to
 * ten filled foul circles along the bottom, packed from the right. The constructor reads the text,
 * text color and size from XML attributes. setText, setNumberOfFouls, addFoul and removeFoul
 * change state and call postInvalidate, and onDraw reads that state on each pass. While activated,
 * both text and circles use the activated color; in the layout editor, placeholder text and three
 * fouls are shown.
 */
package com.belsanex.basketball.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsanex.basketball.R;

import roboguice.util.Strings;

public class PlayerButton extends View
{

	public int activatedColor;

	public String text;

	public TextPaint textPaint;

	public final Rect textBounds = new Rect();

	public Paint foulPaint;

	public float foulRadius;

	public float foulInset;

	public float foulSpacing;

	public int numberOfFouls;

	public ColorStateList textColors;

	public PlayerButton(@NonNull Context context)
	{
		this(context, null, 0);
	}

	public PlayerButton(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PlayerButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		Resources r = context.getResources();
		foulRadius = r.getDimension(R.dimen.bb_foul_size);
		foulInset = r.getDimension(R.dimen.bb_foul_inset);
		// The gap between neighbouring circle centers is one diameter plus twice the inset, so
		// radius 5 and inset 1 give 12.
		foulSpacing = 2 * (foulRadius + foulInset);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);

		foulPaint = new Paint();
		foulPaint.setAntiAlias(true);
		foulPaint.setStyle(Paint.Style.FILL);

		// Without attributes, text stays unset; without a text color, the text is black.
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerButton, defStyleAttr, 0);
			final String text = a.getString(R.styleable.PlayerButton_bb_text);
			setPrivateText(text);
			a.recycle();

			// A second attribute pass reads text appearance; with no size set, the text size falls
			// back to 24 pixels.
			TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.TextAppearance, defStyleAttr, 0);
			textColors = b.getColorStateList(R.styleable.TextAppearance_android_textColor);
			float textSize = b.getDimension(R.styleable.TextAppearance_android_textSize, 24);
			textPaint.setTextSize(textSize);
			b.recycle();
		}
		if (textColors == null)
		{
			textColors = ColorStateList.valueOf(Color.BLACK);
		}
		activatedColor = ContextCompat.getColor(context, android.R.color.white);
	}

	/**
	 * Null becomes an empty string, so onDraw always has a string to measure.
	 */
	private void setPrivateText(@Nullable String text)
	{
		if (text == null)
		{
			this.text = "";
		}
		else
		{
			this.text = text.trim();
		}
	}

	/**
	 * There is no lower bound; a zero or negative count makes the onDraw loop draw no circles.
	 */
	public void removeFoul()
    {
        numberOfFouls--;
        postInvalidate();
    }

    public void addFoul()
    {
        numberOfFouls++;
        postInvalidate();
    }

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float y;
		float foulLeftLimit;

		final float foulCircleBottomInset;

		foulCircleBottomInset = getPaddingBottom();

		// Padding less the inset bounds both the space given to the text and how far left the foul
		// row may reach.
		foulLeftLimit = getPaddingLeft() - foulInset;

		final float foulRightOffset = getPaddingRight() - foulInset;

		final float w = getWidth();
		final float h = getHeight();

		// Circle centers sit one bottom padding above the bottom edge.
		y = h - foulCircleBottomInset;

		if (isActivated())
		{
			textPaint.setColor(activatedColor);
			foulPaint.setColor(activatedColor);
		}
		else
		{
			// Only the state list's default color is used, whatever the view's state.
			textPaint.setColor(textColors.getDefaultColor());
			foulPaint.setColor(textColors.getDefaultColor());
		}

		String string = "";

		if (isInEditMode() && Strings.isEmpty(text))
		{
			string = "12 Smith";
		}
		else
		{
			if (text != null)
			{
				string = text;
			}
		}

		float maxWidth = w - foulLeftLimit - foulRightOffset;

		// Text wider than the space between the limits is cut at the end with an ellipsis.
		string = TextUtils.ellipsize(string, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
		textPaint.getTextBounds(string, 0, string.length(), textBounds);

		// Offsetting by the bounds' center centers the glyphs; with w 200 and a center x of 40,
		// drawing starts at x 60.
		canvas.drawText(string, w / 2 - textBounds.exactCenterX(), h / 2 - textBounds.exactCenterY(), textPaint);

		int numFouls = isInEditMode() ? 3 : numberOfFouls;

		// Draw up to 10 foul circles from the right, stopping once they would pass the left bound.
		for (int i = 0; i < numFouls && i < 10; ++i)
		{
			// With w 200, foulRightOffset 10 and spacing 12, centers fall at 190, 178, 166 and so
			// on.
			float x = w - foulRightOffset - i * foulSpacing;

			// The first circle at or past the left limit ends the row, so a narrow view shows
			// fewer fouls.
			if (x > foulLeftLimit)
			{
				canvas.drawCircle(x, y, foulRadius, foulPaint);
			}
			else
			{
				break;
			}
		}
	}

	public void setNumberOfFouls(int numberOfFouls)
	{
		this.numberOfFouls = numberOfFouls;
		postInvalidate();
	}

	public void setText(@Nullable String text)
	{
		setPrivateText(text);
		postInvalidate();
	}
}
