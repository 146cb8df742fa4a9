/*
 * Hooks for an Android activity's lifecycle events, one per event.
 */
package cz.obrirel.libmapy.util;

public interface ActivityCallbacks {
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onDestroy();
}
