package cz.obrirel.libmapy;

import android.opengl.GLSurfaceView;
import android.view.View;

import cz.obrirel.libmapy.util.ActivityCallbacks;

/**
 * Interface for rendering GL-capable view.
 *
 */
public interface IMapRenderView extends ActivityCallbacks {

    /**
     * Basic interface to access render view. Should be used instead of direct access to actual implementations.
     */
	
	public View getView();
	
	/**
	 * Renderer that draws into this view.
	 */
	public void setRenderer(GLSurfaceView.Renderer renderer);

	/**
	 * The mode given here is what getRenderMode is expected to report.
	 */
	public void setRenderMode(int renderModeContinously);

	public int getRenderMode();
	
	/**
     * Indicates whether the view is animable.
     */
	public boolean isViewAnimable();
	
	
}
