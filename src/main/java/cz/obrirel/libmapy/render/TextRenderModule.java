/*
 * Wraps a caller-supplied native text module pointer and marks it registered, without creating
 * anything.
 */
package cz.obrirel.libmapy.render;

public class TextRenderModule extends BaseRenderModuleWrapper {
	
	public TextRenderModule(long nativePointer){
		setNativeHandle(nativePointer);
		setRegistered(true);
	}
}
