/*
 * An ImageView whose picture can be pinch-zoomed between 1x and 4x. Touches go to a
 * ScaleGestureDetector whose listener keeps currentZoom and matrix in step. At 1x the view uses
 * its layout scale type; above 1x it switches to MATRIX, starting from the fitted image matrix.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4.0f;

	private Matrix matrix = new Matrix();
	private float currentZoom = 1.0f;
	private ScaleType fitType;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		fitType = getScaleType();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped between 1 and 4: at 3x a scale factor of 2 gives 4, not 6.
				float zoom = Math.max(1.0f, Math.min(currentZoom * detector.getScaleFactor(), MAX_ZOOM));
				if (zoom == 1.0f) {
					resetZoom();
					return true;
				}
				if (currentZoom == 1.0f) {
					// Zooming starts from the picture as fitted by the layout's scale type.
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				// The matrix is scaled by the step, not the total zoom, so going from 2x to 3x
				// multiplies it by 1.5 about the focus point between the fingers.
				float factor = zoom / currentZoom;
				currentZoom = zoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public float getCurrentZoom() {
		return currentZoom;
	}

	/**
	 * Restoring the saved scale type lets the view fit the picture again; the next zoom past 1x
	 * copies that fitted matrix into matrix.
	 */
	public void resetZoom() {
		currentZoom = 1.0f;
		setScaleType(fitType);
	}
}
