/*
 * Final clickable-item wrapper over a native handle, constructible only from this package.
 */
package cz.obrirel.libmapy.render;

public final class LocationClickableItem extends AbstractClickableItem {

	protected LocationClickableItem(long nativeHandle) {
		super(nativeHandle);
	}

}
