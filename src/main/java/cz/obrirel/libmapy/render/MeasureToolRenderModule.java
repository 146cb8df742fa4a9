/*
 * Render module whose native instance is created by the base constructor's nativeInit call.
 */
package cz.obrirel.libmapy.render;

public class MeasureToolRenderModule extends RenderModuleWrapper {

	@Override
	protected long nativeInit() {
		return nativeCreateInstance();
	}


	private native long nativeCreateInstance();
}
