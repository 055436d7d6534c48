/*
 * Turns touch events into an ordered list of cells. A press clears the grid and starts a draw, and
 * each move adds the unused cell whose circle is under the finger. Release hands a copy of the
 * list to the listener. mPatternDrawLookup mirrors mPattern so hit tests can skip used cells in
 * constant time, and onDraw paints from that table and the display mode. Owners change the look
 * through setDisplayMode, clearPattern and the stealth flag.
 */
package com.renmeza.seallibrary.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.renmeza.seallibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn by touch: each dot the finger passes is added
 * once, and lifting the finger ends the pattern.
 */
public class LockPatternView extends View {

	/**
	 * One dot of the grid.
	 */
	public static class Cell {
		private final int mRow;
		private final int mColumn;

		/**
		 * Nine shared instances, so every Cell for one row and column is the same object and can
		 * be compared by identity.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					sCells[row][column] = new Cell(row, column);
				}
			}
		}

		private Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}

		/**
		 * Row and column must each be 0 to 2, or the array access throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Cell of(int row, int column) {
			return sCells[row][column];
		}
	}

	/**
	 * How the drawn pattern is shown.
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	/**
	 * Told of the pattern as it is drawn.
	 */
	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Cells in draw order; at most nine, since detectCell never returns a used cell.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * True for each cell already in mPattern; clearPattern resets it together with the list.
	 */
	private final boolean[][] mPatternDrawLookup = new boolean[3][3];
	private OnPatternListener mOnPatternListener;
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	/**
	 * When true, touched cells are not highlighted unless the display mode is Wrong.
	 */
	private boolean mInStealthMode = false;
	private boolean mEnableHapticFeedback = true;
	/**
	 * True from a press until its release or cancel, so only moves during a draw add cells.
	 */
	private boolean mPatternInProgress = false;

	private final Bitmap mBitmapBtnDefault;
	private final Bitmap mBitmapBtnTouched;
	private final Bitmap mBitmapCircleGreen;
	private final Bitmap mBitmapCircleRed;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mDst = new Rect();

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mBitmapBtnDefault = BitmapFactory.decodeResource(getResources(), R.drawable.btn_code_lock_default);
		mBitmapBtnTouched = BitmapFactory.decodeResource(getResources(), R.drawable.btn_code_lock_touched);
		mBitmapCircleGreen = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_code_lock_point_area_green);
		mBitmapCircleRed = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_code_lock_point_area_red);
	}

	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (boolean[] row : mPatternDrawLookup) {
			java.util.Arrays.fill(row, false);
		}
		// Clearing also resets the mode to Correct, so a red grid returns to normal when the next
		// press starts.
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	/**
	 * The grid fills the padded area: a width of 330 with 15 padding on each side gives columns
	 * 100 wide.
	 */
	private float cellSize(boolean width) {
		return width ? (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f
				: (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	/**
	 * @return The cell whose inner circle (two thirds of its square) holds the point, or null.
	 */
	private Cell detectCell(float x, float y) {
		float width = cellSize(true);
		float height = cellSize(false);
		int column = (int) ((x - getPaddingLeft()) / width);
		int row = (int) ((y - getPaddingTop()) / height);
		// The bounds test is needed because the int cast truncates toward zero. A point 10 pixels
		// into the left padding of 100-wide cells gives (int)(-0.1) = 0, and only x <
		// getPaddingLeft() rejects it.
		if (x < getPaddingLeft() || y < getPaddingTop() || column > 2 || row > 2) {
			return null;
		}
		float dx = x - (getPaddingLeft() + (column + 0.5f) * width);
		float dy = y - (getPaddingTop() + (row + 0.5f) * height);
		// With 100 by 120 cells the radius is 33.3, so a touch counts only within that distance of
		// a centre.
		float radius = Math.min(width, height) / 3f;
		// Used cells return null, which is what keeps any cell from being added twice.
		if (dx * dx + dy * dy > radius * radius || mPatternDrawLookup[row][column]) {
			return null;
		}
		return Cell.of(row, column);
	}

	private void addCell(Cell cell) {
		mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mEnableHapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (mOnPatternListener != null) {
			// Listeners get a copy of the list, so a list they keep does not change as more cells
			// are added.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while input is off leaves the event unhandled by this view.
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			mPatternInProgress = true;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
			// fall through: the first cell may be under the finger
		case MotionEvent.ACTION_MOVE:
			Cell hit = detectCell(event.getX(), event.getY());
			// A move between circles adds nothing, so a path may cross a cell without adding it; a
			// swipe from cell 1 to cell 3 adds 2 only if the finger passes within its circle.
			if (mPatternInProgress && hit != null) {
				addCell(hit);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A release with no cells drawn reports nothing, so a tap outside every circle is
			// ignored.
			if (mPatternInProgress && !mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
				invalidate();
			}
			return true;
		// Ends the draw and clears it without calling onPatternDetected.
		case MotionEvent.ACTION_CANCEL:
			mPatternInProgress = false;
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = cellSize(true);
		float height = cellSize(false);
		// Dots are drawn at the size of the hit circle: with 100-pixel cells, each bitmap fills a
		// 66-pixel square around the centre.
		int size = (int) (Math.min(width, height) * 2 / 3);
		boolean showPath = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				int centerX = (int) (getPaddingLeft() + (column + 0.5f) * width);
				int centerY = (int) (getPaddingTop() + (row + 0.5f) * height);
				mDst.set(centerX - size / 2, centerY - size / 2, centerX + size / 2, centerY + size / 2);
				// Touched cells are highlighted only when showPath is true. The red or green ring
				// follows the display mode.
				boolean selected = mPatternDrawLookup[row][column] && showPath;
				canvas.drawBitmap(selected ? mBitmapBtnTouched : mBitmapBtnDefault, null, mDst, mPaint);
				if (selected) {
					canvas.drawBitmap(mPatternDisplayMode == DisplayMode.Wrong ? mBitmapCircleRed : mBitmapCircleGreen,
							null, mDst, mPaint);
				}
			}
		}
	}
}
