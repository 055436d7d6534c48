/*
 * Adds a fallback to normal touch dispatch: when no child consumes an event, the event is moved
 * into the recipient's coordinates and handed to it.
 */
package com.renmeza.seallibrary.pattern;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hands the touches none of its children takes to one view, so a pattern can
 * be started beside the pattern view.
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {

	private final Rect mTempRect = new Rect();
	private View mDefaultTouchRecepient;

	public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultTouchRecepient(View defaultTouchRecepient) {
		mDefaultTouchRecepient = defaultTouchRecepient;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns true when no recipient is set, so events no child handled are still reported as
		// consumed.
		if (super.dispatchTouchEvent(ev) || mDefaultTouchRecepient == null) {
			return true;
		}
		mTempRect.set(0, 0, 0, 0);
		// Converting an empty rect at the origin gives minus the recipient's offset. With the
		// recipient 20 pixels from the left, a touch at x 5 becomes x -15, and the event is
		// changed in place.
		offsetRectIntoDescendantCoords(mDefaultTouchRecepient, mTempRect);
		ev.setLocation(ev.getX() + mTempRect.left, ev.getY() + mTempRect.top);
		return mDefaultTouchRecepient.dispatchTouchEvent(ev);
	}
}
