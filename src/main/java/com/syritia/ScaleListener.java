package com.syritia;

import android.view.ScaleGestureDetector;

/**
 * Follows a pinch: the scale factor starts at 0.75 and is multiplied by each step of the gesture.
 */
public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	protected float scaleFactor = 0.75f;

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		scaleFactor *= detector.getScaleFactor();
		return true;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}
}
