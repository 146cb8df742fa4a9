package cz.obrirel.libmapy.render;

import android.graphics.RectF;

/**
 * Abstracts map viewport. Interface implemented by {@link Camera} class.
 */
public interface AbstractMapViewPort {
	/**
	 * The visible map area; Camera builds it from four native floats.
	 */
	public RectF getViewPort();
}
