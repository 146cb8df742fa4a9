package cz.obrirel.libmapy.render.externalobject;

/**
 * Thin wrapper over a native render handle. Every method forwards the handle unchanged, so the
 * handle must stay valid for as long as this object is used.
 */
public class ExternalObjectRenderModule {

    public static final int EXTERNAL_OBJECT_CLICKABLE_TYPE = 1;

    private final long mRenderHandle;

    public ExternalObjectRenderModule(long nativeRenderHandle) {
        mRenderHandle = nativeRenderHandle;
    }

    /**
     * Adds imaga object to map
     * @param x in PPX
     * @param y in PPY
     */
    public void addImageObject(ImageObject imageObjet, float x, float y, int minimalZoom, int maximalZoom){
        // The object's ID is sent to native here and is the only key that moveObjectTo and
        // removeObject accept. The int width and height widen to float.
        nativeAddImageObject(mRenderHandle, imageObjet.getId(), imageObjet.getTitle(),imageObjet.getSubtitle(),imageObjet.getSubtitle2(), minimalZoom, maximalZoom, x, y, imageObjet.getWidth(), imageObjet.getHeight(), imageObjet.getFilePath());
    }

    /**
     * Changes object position
     * @param id ID of object - must be identical to the number used to add object by {@link #addImageObject(ImageObject, float, float, int, int)}
     * @param x New x position
     * @param y New y position
     */
    public void moveObjectTo(int id, float x, float y){
        nativeMoveObjectTo(mRenderHandle, id, x, y);
    }

    /**
     * Remove object from map
     * @param id ID of object - must be identical to the number used to add object by {@link #addImageObject(ImageObject, float, float, int, int)}
     */
    public void removeObject(int id){
        nativeRemoveObject(mRenderHandle, id);
    }

    private native void nativeAddImageObject(long renderHandle, int id, String title, String subtitle, String subtitle2, int minimalZoom, int maximalZoom, float x, float y, float w, float h, String path);
    private native void nativeMoveObjectTo(long renderHandle, int id, float x, float y);
    private native void nativeRemoveObject(long renderHandle, int id);
}
