/*
 * Base for modules that create their own native instance: the constructor stores whatever the
 * subclass's nativeInit returns.
 */
package cz.obrirel.libmapy.render;

public abstract class RenderModuleWrapper extends BaseRenderModuleWrapper{

	public RenderModuleWrapper() {
		mNativeHandle = nativeInit();
	}

	protected abstract long nativeInit();
	
}
