package cz.obrirel.libmapy;

/**
 * Map view state callbacks. Both map fragments implement all three as empty methods.
 */
public interface MapStateChangeListener {

    /**
     * Called after the view is just created before other methods are invoked.
     */
    public void onMapCreated();

    /**
     * Called when the GL surface is created.
     */
    public void onMapSurfaceCreated();

    /**
     * Called when the map size should be changed.
     */
    public void onMapSizeChanged();

}
