/*
 * Arranges children on a rows-by-cols grid of equal cells. onMeasure works out a cell size from
 * the available space, giving any non-exact axis a shared span. It stores whole-pixel cell sizes
 * in fields and measures each child to its span. onLayout must run after it, because it places
 * children from those stored sizes and from each child's GridLayoutParams column, row and margins.
 * Lookups by grid cell go through child index order instead, and an optional GestureDetector sees
 * touches before the children do.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miberen.mapapp.R;

/**
 * A simple GridLayout replacement.
 */
public class AGridLayout extends ViewGroup {

	/**
	 * These defaults of 2 are always overwritten in the constructor, where a missing XML attribute
	 * gives 1.
	 */
	private int rows = 2;
	private int cols = 2;
	/**
	 * Whole-pixel cell sizes set by onMeasure and reused by onLayout to place children; the float
	 * fields keep the unrounded values for the getters.
	 */
	private int colWidthFloor;
	private int rowHeightFloor;
	private float colWidth;
	private float rowHeight;

	private GestureDetector gestureDetector;

	private static final boolean distributeEven = false;

	@Keep
	public AGridLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Keep
	public AGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AGridLayout, defStyleAttr, 0);
		rows = ta.getInt(R.styleable.AGridLayout_rows, 1);
		cols = ta.getInt(R.styleable.AGridLayout_cols, 1);
		ta.recycle();
	}

	/**
	 * Index-to-grid mapping is row-major: with cols 3, index 7 gives column 7 % 3 = 1 and row 7 /
	 * 3 = 2, and getIndex(1, 2) gives 2 * 3 + 1 = 7 back.
	 */
	private int getColumn(int index) {
		return index % cols;
	}

	private int getIndex(int col, int row) {
		return row * cols + col;
	}

	private int getRow(int index) {
		return index / cols;
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false makes ViewGroup convert a child's params through
		// generateLayoutParams(LayoutParams) when it is added, since onMeasure and onLayout cast
		// every child's params to GridLayoutParams.
		return p instanceof GridLayoutParams;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees each event first; when it consumes one, neither the children nor this
		// view's own touch handling receive it.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected GridLayoutParams generateDefaultLayoutParams() {
		return new GridLayoutParams(0, 0);
	}

	@Override
	public GridLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new GridLayoutParams(getContext(), attrs);
	}

	@Override
	protected GridLayoutParams generateLayoutParams(LayoutParams p) {
		return new GridLayoutParams(p);
	}

	public float getColWidth() {
		return colWidth;
	}

	public int getCols() {
		return cols;
	}

	public float getRowHeight() {
		return rowHeight;
	}

	public int getRows() {
		return rows;
	}

	public View getView(int col, int row) {
		int index = getIndex(col, row);
		// Looks up by child index in row-major order, so the result follows insertion order rather
		// than the child's params; an index past the last child gives null.
		return index < getChildCount() ? getChildAt(index) : null;
	}

	public View getViewAt(int x, int y) {
		Rect rect = new Rect();
		View child;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);

			// Hit rects are in this layout's coordinates, so x and y must be too; where children
			// overlap, the one with the lowest index wins.
			child.getHitRect(rect);

			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	public boolean getViewPosition(View view, int[] out) {
		if (view != null) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (view.equals(getChildAt(i))) {
					out[0] = getColumn(i);
					out[1] = getRow(i);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child;
		GridLayoutParams params;
		int col, row, childL, childT, childR, childB;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			params = (GridLayoutParams) child.getLayoutParams();
			col = params.column;
			row = params.row;

			// Example: colWidthFloor 100, column 1, colSpan 1 and margins of 5 on each side give
			// left 105 and right 105 + 100 - 5 - 5 = 195.
			childL = (col * colWidthFloor) + params.leftMargin;
			childT = (row * rowHeightFloor) + params.topMargin;
			// children in the last column / row extend to the layout's edge
			childR = col < (cols - 1) ? childL + (params.colSpan * colWidthFloor) - params.leftMargin - params.rightMargin
					: getWidth() - params.rightMargin;
			childB = row < (rows - 1) ? childT + (params.rowSpan * rowHeightFloor) - params.topMargin - params.bottomMargin
					: getHeight() - params.bottomMargin;

			child.layout(childL, childT, childR, childB);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// With neither axis bounded there is no size to divide into cells, so measuring fails
		// outright.
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			throw new IllegalArgumentException("Layout must be constrained on at least one axis");
		}

		// span is the content size shared by both axes: the bounded axis alone when the other is
		// unspecified, otherwise the smaller of the two content sizes. Example: width at most 500
		// with 20 horizontal padding and height exactly 300 without padding gives min(480, 300) =
		// 300.
		int span = widthMode == MeasureSpec.UNSPECIFIED ? heightSize - vPadding
				: heightMode == MeasureSpec.UNSPECIFIED ? widthSize - hPadding : widthSize - hPadding < heightSize - vPadding ? widthSize - hPadding : heightSize - vPadding;

		// Cell sizes come from the final measured sizes, padding included, after the square
		// adjustment below.
		colWidth = (widthMode != MeasureSpec.EXACTLY ? span + hPadding : widthSize) / ((float) cols);
		rowHeight = (heightMode != MeasureSpec.EXACTLY ? span + vPadding : heightSize) / ((float) rows);

		// Flooring keeps cells on whole pixels; the last column and row in onLayout take up the
		// leftover fraction.
		colWidthFloor = (int) Math.floor(colWidth);
		rowHeightFloor = (int) Math.floor(rowHeight);

		View child;
		GridLayoutParams params;
		int childW, childH;
		int childWSpec;
		int childHSpec;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			params = (GridLayoutParams) child.getLayoutParams();
			childW = params.colSpan * colWidthFloor;
			childH = params.rowSpan * rowHeightFloor;

			childWSpec = MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY);
			childHSpec = MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY);
			measureChildWithMargins(child, childWSpec, 0, childHSpec, 0);
		}

		// Non-exact axes report the shared span plus their padding; in the example with 2 columns,
		// the width becomes 300 + 20 = 320 and colWidth 160.
		if (widthMode != MeasureSpec.EXACTLY) {
			widthSize = span + hPadding;
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			heightSize = span + vPadding;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setCols(int cols) {
        // Values below 1 are rejected because cols is a divisor in getColumn, getRow and
        // onMeasure.
        if (cols < 1) {
			throw new IllegalArgumentException("Column count must be greater 0!");
        }

		this.cols = cols;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setRows(int rows) {
		if (rows < 1) {
			throw new IllegalArgumentException("Row count must be greater 0!");
        }

		this.rows = rows;
    }

	public static class GridLayoutParams extends MarginLayoutParams {

		private int colSpan;
		private int column;
		private int rowSpan;
		private int row;

		public GridLayoutParams(int col, int row) {
			this(col, row, 1, 1);
		}

		public GridLayoutParams(int col, int row, int colSpan, int rowSpan) {
			super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			this.column = col;
			this.row = row;
			this.colSpan = colSpan;
			this.rowSpan = rowSpan;
		}

		public GridLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.AGridLayout_Item);
			this.column = ta.getInt(R.styleable.AGridLayout_Item_col, 0);
			this.row = ta.getInt(R.styleable.AGridLayout_Item_row, 0);
			ta.recycle();
			this.colSpan = 1;
			this.rowSpan = 1;
		}

		public GridLayoutParams(LayoutParams source) {
			super(source);
		}
	}
}
