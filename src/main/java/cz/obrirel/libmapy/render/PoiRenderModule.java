/*
 * Wraps an existing native module handle and marks it registered instead of creating one.
 */
package cz.obrirel.libmapy.render;

public class PoiRenderModule extends BaseRenderModuleWrapper {

	PoiRenderModule(long handle) {
		setNativeHandle(handle);
		setRegistered(true);
	}
}
