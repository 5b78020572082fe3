/*
 * Draws a horizontal bar that either fills the share progress / max of its width or, when
 * indeterminate, scrolls repeating stripes. A ValueAnimator cycles animOffset from 0 to
 * animDivisor and redraws on each update. drawIndeterminate turns that value into a shift of up to
 * one stripe-plus-gap period, so each cycle loops without a jump. buildPath shapes one stripe from
 * the size cached in onSizeChanged. Visibility changes, detachment and setIndeterminate start or
 * cancel the animator.
 */
package com.miberen.mapapp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.miberen.mapapp.R;

/**
 * Simple progress bar view.
 */
public class AProgressbar extends View {

	private int progress;
	private int max;

	private int barColor = 0xff3297e9;
	private int backgroundColor = Color.WHITE;

	private Paint paint = new Paint();

	private ValueAnimator animator;
	/**
	 * Steps per animation cycle; indetStep = (barSize + emptySize) / animDivisor, so a full
	 * 0..animDivisor run moves the stripes by exactly one period.
	 */
	private int animDivisor = 12;
	private float animOffset;
	private Path barPath = new Path();

	private boolean indeterminate;

	private boolean indetSheared = false;
	private float barSize;
	private float emptySize;
	private float indetStep;

	private RectF progressRect = new RectF();
	private int viewWidth;
	private int viewHeight;

	public AProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources resources = context.getResources();
		barSize = resources.getDimension(R.dimen.dp16);
		emptySize = resources.getDimension(R.dimen.dp16);

		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AProgressbar);

			if (ta.hasValue(R.styleable.AProgressbar_backgroundColor))
				backgroundColor = ta.getColor(R.styleable.AProgressbar_backgroundColor, backgroundColor);

			if (ta.hasValue(R.styleable.AProgressbar_barColor))
				barColor = ta.getColor(R.styleable.AProgressbar_barColor, barColor);

			if (ta.hasValue(R.styleable.AProgressbar_max))
				max = ta.getInteger(R.styleable.AProgressbar_max, 100);

			if (ta.hasValue(R.styleable.AProgressbar_progress))
				progress = ta.getInteger(R.styleable.AProgressbar_progress, 0);

			if (ta.hasValue(R.styleable.AProgressbar_indeterminate)) {
				indeterminate = ta.getBoolean(R.styleable.AProgressbar_indeterminate, false);
				// The animator starts here only when the view is already visible; otherwise
				// setVisibility starts it later.
				if (indeterminate) {
					initAnimator();
					if (getVisibility() == VISIBLE)
						animator.start();
				}
			}

			if (ta.hasValue(R.styleable.AProgressbar_indetSheared))
				indetSheared = ta.getBoolean(R.styleable.AProgressbar_indetSheared, true);

			if (ta.hasValue(R.styleable.AProgressbar_indetBarSize))
				barSize = ta.getDimension(R.styleable.AProgressbar_indetBarSize, barSize);

			if (ta.hasValue(R.styleable.AProgressbar_indetEmptySize))
				emptySize = ta.getDimension(R.styleable.AProgressbar_indetEmptySize, emptySize);

			ta.recycle();
		}

		indetStep = (barSize + emptySize) / animDivisor;

		paint.setColor(barColor);
		paint.setStyle(Paint.Style.FILL);
	}

	private void buildPath() {
		barPath.reset();
		// Sheared stripes are parallelograms leaning left: the top edge spans barSize to 2 *
		// barSize and the bottom edge spans 0 to barSize.
		if (indetSheared) {
			barPath.moveTo(barSize, 0);
			barPath.lineTo(barSize * 2, 0);

			barPath.lineTo(barSize, viewHeight);
			barPath.lineTo(0, viewHeight);
		} else {
			barPath.moveTo(0, 0);
			barPath.lineTo(barSize, 0);

			barPath.lineTo(barSize, viewHeight);
			barPath.lineTo(0, viewHeight);
		}
		barPath.close();
	}

	private void drawIndeterminate(Canvas canvas) {
		canvas.drawColor(backgroundColor);

		// Save and restore bracket the translations below so they don't carry over to later
		// drawing.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		float barAndSpaceSize = barSize + emptySize;
		// Example: viewWidth 100 with barSize and emptySize of 16 gives ceil(100 / 32) = 4 bars;
		// starting one period to the left at i = -1 adds a fifth, so the left edge stays covered
		// while the pattern shifts right.
		int bars = (int) Math.ceil(viewWidth / barAndSpaceSize);
		float phaseOffset = indetStep * animOffset;

		canvas.translate(phaseOffset, 0);
		canvas.translate(-barAndSpaceSize, 0);

		for (int i = -1; i < bars; i++) {
			canvas.drawPath(barPath, paint);
			canvas.translate(barAndSpaceSize, 0);
		}

		canvas.restore();
	}

	private void initAnimator() {
		if (animator == null) {
			// One run covers 0 to animDivisor linearly in 300 ms and repeats forever; each update
			// stores the value and redraws.
			animator = ValueAnimator.ofFloat(0f, animDivisor);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					animOffset = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null)
			animator.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!indeterminate) {
			canvas.drawColor(backgroundColor);

			// Example: progress 30 of max 100 on a 200 px wide view fills 60 px from the left.
			float p = ((float) progress / (float) max) * viewWidth;
			progressRect.set(0, 0, p, viewHeight);
			canvas.drawRect(progressRect, paint);
		} else {
			drawIndeterminate(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cached for onDraw and buildPath, which therefore depend on a size change having happened
		// first.
		viewWidth = w;
		viewHeight = h;

		buildPath();
	}

	@Override
	public void setBackgroundColor(int color) {
		// Only the field read by onDraw changes; View's own background is left as it was.
		backgroundColor = color;
	}

	public void setIndeterminate(boolean indeterminate) {
		if (indeterminate) {
			initAnimator();
			if (getVisibility() == VISIBLE)
				animator.start();
		} else {
			if (animator != null)
				animator.cancel();
		}
		this.indeterminate = indeterminate;
	}

	public void setIndeterminateBarSheared(boolean sheared) {
		indetSheared = sheared;
		// Before the first size change the path is left alone, since onSizeChanged builds it.
		if (viewWidth > 0 || viewHeight > 0)
			buildPath();
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setProgressbarColor(int color) {
		barColor = color;
		paint.setColor(color);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding cancels the animator; showing restarts it only in indeterminate mode.
		if (visibility == GONE || visibility == INVISIBLE) {
			if (animator != null)
				animator.cancel();
		} else if (visibility == VISIBLE) {
			if (indeterminate && animator != null)
				animator.start();
		}
	}
}
