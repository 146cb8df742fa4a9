/*
 * Hosts a MapView in an AnuFragment. onCreateView builds the view, registers the fragment as its
 * state, item-click and asset-build listener, starts the map from the app's internal and external
 * files folders and loads the base style. Each lifecycle callback forwards to the view, which
 * onDestroy releases along with any progress dialog still showing. Asset building shows a blocking
 * progress dialog until it is done; a click on an item opens its popup and a click on empty map
 * hides it.
 */
package cz.obrirel.libmapy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.telsavan.app.AnuFragment;
import cz.obrirel.libmapy.exceptions.NativeComponentException;
import cz.obrirel.libmapy.render.AbstractClickableItem;
import cz.obrirel.maps.R;

import java.io.File;

public class MapFragmentV4 extends AnuFragment implements MapView.OnMapAssetBuilderListener, MapStateChangeListener, MapView.OnMapItemClickListener{

	private static final String LOGTAG = "MapFragment";

    private MapView mMapView;

    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String dataPath = getInternalResourcePath();
        String offlineDataPath = getOfflineResourcePath();
        boolean withOfflineMap = false;

        // Any view already held in the field is replaced without calling its onDestroy.
        mMapView = new MapView(getActivity());
        mMapView.setMapRenderStateChangeListener(this);
        mMapView.setOnMapItemClickListener(this);
        mMapView.setOnMapAssetBuilderListener(this);

        // If the native map component fails to start, the base style is not loaded, an error
        // dialog is shown and the unstarted view is still returned.
        try {
            mMapView.startMap(dataPath, offlineDataPath, withOfflineMap);
            mMapView.getMapController().loadBaseMapStyle();
        } catch (NativeComponentException e) {
            onMapComponentInitError();
        }

        return mMapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mMapView = null;
        // Dismissing here covers an asset build that had not reported done when the fragment went
        // away.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /************************************* Map State Listener (Empty) *********************************************/

    @Override
    public void onMapCreated() {
    }

    @Override
    public void onMapSurfaceCreated() {

    }

    @Override
    public void onMapSizeChanged() {

    }

    /************************************* Map Asset Builder Listener (ProgressDialog) *********************************************/

    @Override
    public void onAssetBuildStart() {
        // The dialog is indeterminate and not cancelable, so it stays until onAssetBuildDone or
        // onDestroy dismisses it.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.progress_map_init), true, false);
    }

    @Override
    public void onAssetBuildDone() {
        // The field is null if onAssetBuildStart has not run or the fragment was destroyed.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onAssetBuildNoNeed() {
    }

    /************************************* Map Item Click Listener ************************************/

    @Override
    public void onClickableItemClick(AbstractClickableItem item, float screenX, float screenY) {
        // Items whose type is 3 get no popup.
        if(item.getItemType() != 3) {
            mMapView.getMapController().showPopup(item);
        }
    }


    @Override
    public void onClickableItemLongClick(AbstractClickableItem item, float screenX, float screenY) {
    }

    @Override
    public void onVoidClick(float screenX, float screenY) {
        mMapView.getMapController().hidePopup();
    }


    /*********************************** MapView Error Handling **********************************************/

    /**
     * Called, when the map rendering initialisation has failed.
     */
    protected void onMapComponentInitError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_map_component_error).setMessage(R.string.notify_map_component_init_error).show();
    }

    /*********************************** MapView helpers **********************************************/


    public String getOfflineResourcePath() {
        // getExternalFilesDir returns null when external storage is not available, and in that
        // case the root path is used.
        File externalAppDir = getActivity().getExternalFilesDir(null);
        return externalAppDir != null ? externalAppDir.getAbsolutePath() : "/";
    }

    public String getInternalResourcePath() {
        return getActivity().getFilesDir().getAbsolutePath();
    }

    public MapView getMapView() {
        return mMapView;
    }

}
