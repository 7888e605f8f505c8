/*
 * Draws a three-by-three grid of dots and turns one touch gesture into an ordered list of distinct
 * cells. Touch events feed addCellAt, which hit-tests each point against the dots and appends new
 * cells to the shared pattern list. onDraw reads that list, the display mode and the last touch
 * point to colour the dots and draw the connecting lines. On finger lift the listener gets a copy
 * of the list, so later changes in the view don't reach it. setPattern and clearPattern replace
 * the list from code and redraw through setDisplayMode.
 */
package bratania.android.lockpattern.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import bratania.android.lockpattern.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. A touch draws a pattern through the dots it passes, cell by cell; lifting
 * the finger reports the pattern.
 */
public class LockPatternView extends View {

    /**
     * One of the nine cells, numbered 0 to 8 row by row.
     */
    public static class Cell {

        /**
         * Nine shared instances, built once behind a private constructor, so each index has
         * exactly one Cell; pattern.contains and equality rely on object identity, since Cell
         * doesn't override equals.
         */
        private static final Cell[] CELLS = new Cell[9];

        static {
            for (int i = 0; i < CELLS.length; i++)
                CELLS[i] = new Cell(i);
        }

        private final int index;

        private Cell(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * @param index 0 to 8.
         * @return the cell of that index.
         */
        public static Cell of(int index) {
            // An index outside 0 to 8 throws ArrayIndexOutOfBoundsException rather than returning
            // null.
            return CELLS[index];
        }
    }

    /**
     * How the pattern is shown.
     */
    public enum DisplayMode {
        /**
         * Being drawn, or accepted.
         */
        Correct,
        /**
         * Shown for the user to redraw (the captcha).
         */
        Animate,
        /**
         * Rejected.
         */
        Wrong
    }

    public interface OnPatternListener {

        /**
         * The finger was lifted after drawing at least one cell.
         *
         * @param pattern the cells drawn, in order.
         */
        void onPatternDetected(List<Cell> pattern);
    }

    private static final int DOT_COLOR = Color.GRAY;
    /**
     * Path colours for the Wrong and Animate modes; Correct uses the theme accent read in the
     * constructor.
     */
    private static final int WRONG_COLOR = Color.rgb(0xe5, 0x39, 0x35);
    private static final int ANIMATE_COLOR = Color.rgb(0x43, 0xa0, 0x47);

    /**
     * Cells in drawing order; built by touch it holds no repeats, but setPattern copies the given
     * list as it is.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int correctColor;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    /**
     * True from ACTION_DOWN until ACTION_UP or a clear; while false, MOVE and UP events are
     * ignored and onDraw draws no trailing line to the finger.
     */
    private boolean drawing;
    /**
     * Last touch point, used by onDraw for the line from the last cell to the finger.
     */
    private float touchX, touchY;
    private OnPatternListener onPatternListener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads colorAccent from the theme, falling back to blue if unset; the TypedArray is
        // recycled once the colour is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        correctColor = a.getColor(0, Color.BLUE);
        a.recycle();
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * @param inStealthMode true to hide the path while it is drawn.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Shows a given pattern.
     */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        // Copies the caller's list instead of keeping it, so the caller's later changes don't
        // reach the view.
        this.pattern.clear();
        this.pattern.addAll(pattern);
        setDisplayMode(displayMode);
    }

    /**
     * @return a copy of the pattern shown.
     */
    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        setDisplayMode(DisplayMode.Correct);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified dimension takes the other's size so the view stays square; e.g. width
        // exactly 300 and height unspecified gives 300 by 300.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = width;
        int size = Math.min(width, height);
        // If both sizes come out zero, falls back to 240 dp, e.g. 720 px at density 3.
        if (size <= 0)
            size = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    /**
     * The area inside the padding is split into three equal columns; e.g. width 330 with 15 px
     * padding each side gives 100 px cells, and centerX(1) = 15 + 1.5 × 100 = 165.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /**
     * @return the cell whose dot area holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // The hit radius is 35% of the smaller cell side (35 px for 100 px cells), far larger than
        // the drawn dot; as centres are one cell apart, the circles never overlap.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int i = 0; i < 9; i++) {
            // Index i maps to column i % 3 and row i / 3, e.g. 5 is column 2, row 1.
            float dx = x - centerX(i % 3), dy = y - centerY(i / 3);
            if (dx * dx + dy * dy <= radius * radius)
                return Cell.of(i);
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = hitCell(x, y);
        // A cell already in the pattern is skipped, so passing back over it changes nothing.
        if (cell != null && !pattern.contains(cell))
            pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view doesn't consume touches.
        if (!isEnabled())
            return false;

        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from an empty pattern in Correct mode, dropping any result
                // shown.
                clearPattern();
                drawing = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing)
                    return false;
                // Points batched into this MOVE are checked first, in order, so a fast swipe still
                // hits cells the samples passed through.
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing)
                    return false;
                addCellAt(touchX, touchY);
                drawing = false;
                // A lift with no cell hit reports nothing.
                if (!pattern.isEmpty() && onPatternListener != null)
                    onPatternListener.onPatternDetected(getPattern());
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dotRadius = Math.min(cellWidth(), cellHeight()) * 0.08f;
        int pathColor = displayMode == DisplayMode.Wrong ? WRONG_COLOR
                : displayMode == DisplayMode.Animate ? ANIMATE_COLOR : correctColor;
        // Stealth mode hides the path and highlighted dots, but Animate mode shows them
        // regardless.
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Animate;

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            paint.setColor(showPath && pattern.contains(Cell.of(i)) ? pathColor : DOT_COLOR);
            canvas.drawCircle(centerX(i % 3), centerY(i / 3), dotRadius, paint);
        }

        if (!showPath || pattern.isEmpty())
            return;
        paint.setColor(pathColor);
        // The stroke is as wide as the dot radius, half the dot's diameter.
        paint.setStrokeWidth(dotRadius);
        // Segments join consecutive cells, so a one-cell pattern draws no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.getIndex() % 3), centerY(from.getIndex() / 3),
                    centerX(to.getIndex() % 3), centerY(to.getIndex() / 3), paint);
        }
        if (drawing) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getIndex() % 3), centerY(last.getIndex() / 3), touchX, touchY,
                    paint);
        }
    }

}
