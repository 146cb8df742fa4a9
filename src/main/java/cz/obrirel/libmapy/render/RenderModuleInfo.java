/*
 * Wraps an existing native module handle and marks it registered instead of creating one.
 */
package cz.obrirel.libmapy.render;

public class RenderModuleInfo extends BaseRenderModuleWrapper {

	RenderModuleInfo(long handle) {
		setNativeHandle(handle);
		setRegistered(true);
	}
}
