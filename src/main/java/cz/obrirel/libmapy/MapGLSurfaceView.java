package cz.obrirel.libmapy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Map render view on a {@link GLSurfaceView}. Renderer, render mode, pause and resume are the
 * surface view's own; its GL thread ends when the view leaves the window.
 */
public class MapGLSurfaceView extends GLSurfaceView implements IMapRenderView {

	public MapGLSurfaceView(Context context) {
		super(context);
		// MapView sets neither, and both must be set before setRenderer.
		setEGLContextClientVersion(2);
		setPreserveEGLContextOnPause(true);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean isViewAnimable() {
		// A surface view is not drawn by the view hierarchy, so view animations do not move it.
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
}
