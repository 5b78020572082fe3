/*
 * Draws a palette of colors as a grid of square cells and lets the user pick one by tapping. When
 * the view is taller than wide there are three cells per row, otherwise three per column. The
 * palette comes from a resource named in the layout attributes or set later. onSizeChanged derives
 * the grid shape, cell size and centering offsets that onDraw and onTouchEvent both use. The
 * selection is kept as a column and row, converted to and from a palette index through colorAt and
 * setSelectedColorFromIndex. A selection made before the first size change is parked until the
 * grid is known, and SavedState carries it across recreation together with its orientation.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

public class ColorPaletteView extends View {

    /**
     * Receives the palette color when the user taps a cell, and again when a saved selection is
     * restored.
     */
    public interface ColorSelectListener {
        public void onColorSelected(int color);
    }

    /**
     * Saves the selected column and row and the orientation they belong to.
     */
    private static class SavedState extends BaseSavedState {

        /**
         * -1 in either field means no cell was selected; orientation holds the view's landscape
         * flag, 1 for wider than tall and 0 otherwise.
         */
        int selectedCol = -1;
        int selectedRow = -1;

        int orientation = -1;

        private SavedState(Parcel in) {
            super(in);

            // Fields are read in the same order writeToParcel writes them after the superclass
            // state.
            selectedCol = in.readInt();
            selectedRow = in.readInt();
            orientation = in.readInt();
        }

        private SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.selectedCol);
            out.writeInt(this.selectedRow);
            out.writeInt(this.orientation);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private int[] colors;
    /**
     * Gap in pixels between cells; the size calculations reserve two extra gaps along each axis as
     * margin.
     */
    private int cellSpacing = 8;
    private int columns;
    private int rows;

    private int selectedCol = -1;
    private int selectedRow = -1;

    /**
     * Palette index waiting for the first size change while rows and columns are still zero; -1
     * means none.
     */
    private int pendingIndex = -1;

    private int viewWidth;
    private int viewHeight;

    private int cellSize;
    private int gridX, gridY;
    private RectF cellRect;

    private ColorSelectListener colorSelectListener;

    /**
     * 1 when the view is wider than tall, 0 otherwise; set in onSizeChanged and chooses the index
     * order in colorAt.
     */
    private int landscape;

    private final Paint fillPaint;
    private final Paint strokePaint;

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        cellRect = new RectF();

        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(0xccFFFFFF);
        this.strokePaint.setStrokeWidth(3f);

        // The palette is loaded here because onMeasure and onSizeChanged both read colors.length.
        readPaletteAttribute(attrs);
    }

    /**
     * Indices run in groups of three along the short axis: in portrait, row 2, column 1 is index
     * 7; in landscape, column 2, row 1 is also 7, so a color keeps its palette position when the
     * grid turns. Positions outside the array give -1.
     */
    private int colorAt(int row, int col) {
        int idx = (landscape == 0 ? (row * 3 + col) : (col * 3 + row));
        return idx >= 0 && idx < colors.length ? colors[idx] : -1;
    }

    private void readPaletteAttribute(AttributeSet attrs) {
        try {
            // Falls back to the default palette resource when the attribute is absent; any failure
            // is logged and leaves colors unset.
            int resID = attrs.getAttributeResourceValue("http://miberen.com", "colorpalette", R.array.colorpalette_default);
            colors = getResources().getIntArray(resID);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setSelectedColorFromIndex(int idx) {
        // Until onSizeChanged has set the grid, the index is stored as is, including -1.
        if (columns == 0 || rows == 0) {
            pendingIndex = idx;
        } else if (idx != -1) {
            if (landscape == 0) {
                // Portrait with three columns: index 7 gives column 1, row 2. Landscape with three
                // rows: index 7 gives column 2, row 1. The min calls clamp indices that fall past
                // the last row or column.
                selectedCol = Math.min(idx % columns, columns - 1);
                selectedRow = Math.min(idx / columns, rows - 1);
            } else {
                selectedCol = Math.min(idx / rows, columns - 1);
                selectedRow = Math.min(idx % rows, rows - 1);
            }
            postInvalidate();
        }
    }

    /**
     * Returns -1 when nothing is selected, the same int as opaque white.
     */
    public int getSelectedColor() {
        return selectedCol == -1 || selectedRow == -1 ? -1 : colorAt(selectedRow, selectedCol);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int numColors = colors.length;
        int col, row;
        col = row = 0;
        int left, top;
        // Positions advance across the columns and then down a row; colorAt maps each position
        // back to its palette entry for the current orientation.
        for (int i = 0; i < numColors; i++) {
            left = gridX + col * cellSize + col * cellSpacing;
            top = gridY + row * cellSize + row * cellSpacing;
            cellRect.left = left;
            cellRect.top = top;
            cellRect.right = left + cellSize;
            cellRect.bottom = top + cellSize;

            fillPaint.setColor(colorAt(row, col));
            canvas.drawRect(cellRect, fillPaint);

            // The selected cell gets a translucent white outline over its fill.
            if (selectedCol == col && selectedRow == row) {
                canvas.drawRect(cellRect, strokePaint);
            }

            col++;
            if (col >= columns) {
                col = 0;
                row++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Orientation here follows the offered size, which can differ from the final size that
        // onSizeChanged receives.
        boolean isLandscape = widthSize > heightSize;

        int rowCount;
        int colCount;
        if (isLandscape) {
            rowCount = 3;
            colCount = colors.length / 3;
        } else {
            rowCount = colors.length / 3;
            colCount = 3;
        }

        // Example: width exactly 300, height at most 1000, 12 colors gives 3 columns and 4 rows.
        // cellSize is (300 - 5*8)/3 = 86 and height is 4*86 + 4*8 = 376, so the view measures 300
        // by 376. If that height does not fit, the default measurement below is used.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            int w = widthSize;
            int cellSize = (w - (colCount + 2) * cellSpacing) / colCount;
            int h = (rowCount * cellSize) + rowCount * cellSpacing;
            if (h < heightSize) {
                this.setMeasuredDimension(w, h);
                return;
            }
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // When colCount times the width exceeds rowCount times the height, 75 percent of the
            // width sets the cell size and the height follows from it; otherwise 75 percent of the
            // height sets it and the width follows.
            if ((colCount * widthSize) > (rowCount * heightSize)) {
                int w = (int) (widthSize * 0.75f);
                int cellSize = (w - (colCount + 2) * cellSpacing) / colCount;
                int h = (rowCount * cellSize) + rowCount * cellSpacing;
                this.setMeasuredDimension(w, h);
                return;
            } else {
                int h = (int) (heightSize * 0.75f);
                int cellSize = (h - (rowCount + 2) * cellSpacing) / rowCount;
                int w = (colCount * cellSize) + colCount * cellSpacing;
                this.setMeasuredDimension(w, h);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Foreign state goes to super unchanged. The saved cell is turned back into its palette index
     * by the orientation it was saved in; setSelectedColorFromIndex parks it until onSizeChanged
     * knows this layout's orientation. The listener then gets the restored color.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        if (savedState.selectedCol != -1 && savedState.selectedRow != -1) {
            // Rebuilt with the saved orientation, matching colorAt at save time, so the same color
            // is reselected even if the new layout turns the grid.
            int idx = savedState.orientation == 1 ? savedState.selectedCol * 3 + savedState.selectedRow
                    : savedState.selectedRow * 3 + savedState.selectedCol;
            setSelectedColorFromIndex(idx);
            if (colorSelectListener != null && idx < colors.length) {
                colorSelectListener.onColorSelected(colors[idx]);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Without a selection only the superclass state is returned, so restoring finds no
        // SavedState and selects nothing.
        if (selectedCol != -1 && selectedRow != -1) {
            SavedState savedState = new SavedState(superState);
            savedState.selectedCol = this.selectedCol;
            savedState.selectedRow = this.selectedRow;
            savedState.orientation = this.landscape;
            return savedState;
        } else {
            return superState;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Example: 300 by 400 with 12 colors is portrait, 3 columns and 4 rows. cellW is
        // (300-40)/3 = 86 and cellH is (400-48)/4 = 88, so cellSize is 86. gridX is (300-282)/2 =
        // 9 and gridY is (400-376)/2 = 12, which centers the grid.
        landscape = viewWidth > viewHeight ? 1 : 0;
        if (landscape == 0) {
            columns = 3;
            rows = colors.length / columns;
        } else {
            rows = 3;
            columns = colors.length / rows;
        }
        int cellW = (w - (columns + 2) * cellSpacing) / columns;
        int cellH = (h - (rows + 2) * cellSpacing) / rows;
        cellSize = Math.min(cellW, cellH);
        gridX = (w - (columns * cellSize + columns * cellSpacing)) / 2;
        gridY = (h - (rows * cellSize + rows * cellSpacing)) / 2;

        // Applied only now because setSelectedColorFromIndex needs rows and columns; clearing it
        // afterwards keeps later size changes from reapplying it.
        if (pendingIndex != -1) {
            setSelectedColorFromIndex(pendingIndex);
            pendingIndex = -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            float touchX = event.getX();
            float touchY = event.getY();

            // Each cell plus its trailing gap is one step, so a touch in a gap picks the cell
            // before it. The int cast truncates toward zero, so a touch less than one step left of
            // or above the grid still lands in column or row 0.
            int col = (int) ((touchX - gridX) / (cellSize + cellSpacing));
            int row = (int) ((touchY - gridY) / (cellSize + cellSpacing));

            // The bounds check decides whether a cell was hit, since opaque white is -1 as well.
            int color = colorAt(row, col);
            if (col >= 0 && col < columns && row >= 0 && row < rows) {
                selectedCol = col;
                selectedRow = row;

                invalidate();

                if (colorSelectListener != null) {
                    colorSelectListener.onColorSelected(color);
                }
            }
        }

        // Returning true for every event keeps the gesture directed to this view, so its ACTION_UP
        // arrives here.
        return true;
    }

    public void setColorPalette(int colorPaletteResID) {
        // Rows, columns and cell size are derived from the array only in onSizeChanged, so a new
        // palette's shape applies after the next size change.
        this.colors = getResources().getIntArray(colorPaletteResID);
    }

    public void setColorSelectListener(ColorSelectListener listener) {
        this.colorSelectListener = listener;
    }

    public void setSelectedColor(int color) {
        int idx = -1;
        // The first matching entry wins; an unknown color gives -1, which keeps the current
        // selection once the grid exists.
        for (int i = 0, l = colors.length; i < l; i++) {
            if (colors[i] == color) {
                idx = i;
                break;
            }
        }
        setSelectedColorFromIndex(idx);
    }
}
