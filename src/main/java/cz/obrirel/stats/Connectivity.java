package cz.obrirel.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for getting phone connectivity parameters. This can be threated
 * as singleton.
 */
public class Connectivity {

	/**
	 * Connectivity class tag
	 */
    public static String LOGTAG = "WebConnectivity";

    /**
     * Indicates connection type
     */
    public static String CONNECTION_TYPE = "type";

    /**
     * Indicates operator id
     */
    public static String PHONE_OPERATOR_ID = "op";

    /**
     * Indicates GSM cell id
     */
    public static String GSM_CELL_ID = "cid";

    /**
     * Indicates GSM location area code
     */
    public static String GSM_LOCATION_AREA_CODE = "lac";

    /**
     * Indicates connection signal strength
     */
    public static String CONNECTION_SIGNAL_STRENGTH = "strength";

    /**
     * Indicates WIFI bssid
     */
    public static String WIFI_BSSID = "bssid";

    /**
     * Indicates WIFI ssid
     */
    public static String WIFI_SSID = "ssid";

    /**
     * Indicates WIFI security state
     */
    public static String WIFI_SECURITY = "security";

    /**
     * Indicates that network sees as connected
     */
    public static boolean IS_CONNECTED = true;

    /**
     * Value which indicates that we are on EDGE or GPRS network
     */
    public static final int NETWORK_2G = 2;
    /**
     * Value which indicates that we are on UMTS network
     */
    public static final int NETWORK_3G = 3;
    /**
     * Value which indicates that we are on some other network
     */
    public static final int NETWORK_OTHER = 1;
    /**
     * Value which indicates that we are on WIFI
     */
    public static final int NETWORK_WIFI = 4;

    private static final String TYPE_BTS = "bts";
    private static final String TYPE_WIFI = "wifi";

    /**
     * Cache for last insance created.
     */
    private static Connectivity sMyselfInstance;

    private WifiManager mWifiManager;
    private TelephonyManager mTelephonyManager;

    private boolean mListenPhoneState = true;

    private InternalPhoneStateListener mInternalPhoneStateListener;

    private int mActivePhoneStateListeners;

    /**
     * Last network type seen; onCellLocationChanged compares against it to notify only on change.
     */
    private int mNetworkType;

    private int mPhoneSignalStrength;

    private ConnectivityReceiver mConnectivityReceiver;
    private ConnectivityManager mConnectivityManager;

    private ConnectionType mCurrentConnectionType = ConnectionType.none;

    private LinkedList<OnNetworkChangedListener> mOnNetworkTypeChangedListeners = new LinkedList<OnNetworkChangedListener>();

    /**
     * Standard constructor creates new instance of this class.
     * 
     * @param context
     *            Context for getting basic services
     */
    public Connectivity(Context context) {

        // get connetivity services
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Signal strength is always requested. The mask is remembered so onResume and
        // registerNetworkChangeListener re-listen with everything requested so far.
        mActivePhoneStateListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        mInternalPhoneStateListener = new InternalPhoneStateListener();
        mTelephonyManager.listen(mInternalPhoneStateListener,
                mActivePhoneStateListeners);
        mNetworkType = mTelephonyManager.getNetworkType();
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * With listenPhoneState false no phone listener exists, so signal strength stays 0 and onPause
     * and onResume do nothing. New network listeners also get no cell location updates and no
     * immediate type callback.
     */
    public Connectivity(Context context, boolean listenPhoneState) {
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkType = mTelephonyManager.getNetworkType();
        mListenPhoneState = listenPhoneState;
        if (mListenPhoneState) {
            mActivePhoneStateListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
            mInternalPhoneStateListener = new InternalPhoneStateListener();
            mTelephonyManager.listen(mInternalPhoneStateListener,
                    mActivePhoneStateListeners);
        }

    }

    /**
     * Gets cached instance for this object or creates new instance if not
     * already created.
     * 
     * @param context
     *            context for connectivity
     * @return return connectivity instance
     */
    public static Connectivity getInstance(Context context) {
        // The context of the first call is the one whose services are kept; later contexts are
        // ignored until clearInstance.
        if (sMyselfInstance == null) {
            sMyselfInstance = new Connectivity(context);
        }
        return sMyselfInstance;
    }

    /**
     * Clears instance of connectivity (releases all listeners for example). It
     * is necessarry to call it if we dont want new instance anymore (for
     * example when application shutdown)
     */
    public static void clearInstance() {
        // Only stops phone state callbacks; a receiver added by onStart must still be removed with
        // onStop.
        if (sMyselfInstance != null) {
            sMyselfInstance.clear();
            sMyselfInstance = null;
        }
    }

    private void clear() {
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Gets internal WifiManager instance.
     * 
     * @return wifi manager
     */
    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * Gets internal TelephonyManager instance.
     * 
     * @return telephony manager
     */
    public TelephonyManager getTelephonyManager() {
        return mTelephonyManager;
    }

    /**
     * Gets phone signal strength local value.
     * 
     * @return current phone signal strength
     */
    public synchronized int getPhoneSignalStrength() {
        return mPhoneSignalStrength;
    }

    /**
     * Returns array of connectivity items. Every item represents one
     * connectivity option which is in reach (visible). So when we have active
     * 3G network connection and WIFI connection is turned on we have most
     * probably WIFI signal in rage.
     * 
     * @return array if connectivity items
     */
    public synchronized Object[] getConnectivityItems() {
        // Wi-Fi scan entries come first and the GSM cell entry last. The result is null, not
        // empty, when Wi-Fi is off and no GSM cell is available.
        Object[] ret = null;
        if (mWifiManager.isWifiEnabled()) {
            Object[] listItems = getWifiObjects();
            Object gsmConnection = getGSMConnection();
            if (gsmConnection != null) {
                ret = new Object[listItems.length + 1];
                ret[listItems.length] = gsmConnection;
            } else {
                ret = new Object[listItems.length];
            }
            System.arraycopy(listItems, 0, ret, 0, listItems.length);
        } else {
            Object gsmConnection = getGSMConnection();
            if (gsmConnection != null) {
                ret = new Object[1];
                ret[0] = gsmConnection;
            }
        }

        return ret;
    }

    /**
     * Returns array of wifi objects which are in range of device now.
     * 
     * @return array of wifi objects
     */
    public synchronized Object[] getWifiObjects() {
        // Each scan result yields one map; a null or empty scan list yields an empty array.
        List<ScanResult> results = mWifiManager.getScanResults();
        Object[] ret;
        if (results != null && results.size() > 0) {
            ret = new Object[results.size()];
            int i = 0;
            for (ScanResult res : results) {
                HashMap<String, Object> retWifiItem = new HashMap<String, Object>();

                retWifiItem.put(CONNECTION_TYPE, TYPE_WIFI);
                retWifiItem.put(WIFI_BSSID, res.BSSID);
                // Scan level is a negative dBm value, so only its magnitude is stored, matching
                // the cellular strength scale: -67 dBm becomes 67.
                retWifiItem.put(CONNECTION_SIGNAL_STRENGTH, Math.abs(res.level));
                ret[i] = retWifiItem;
                i++;
            }
        } else {
            ret = new Object[0];
        }
        return ret;
    }

    /**
     * Returns a map typed "bts" with operator, cell id, area code and last strength, or null when
     * the phone is not GSM or the location is unknown.
     */
    public synchronized Object getGSMConnection() {
        // The cast to GsmCellLocation holds only on GSM phones; other phone types get null from
        // this method.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
                    .getCellLocation();
            if (gcl != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                int operatorId;

                // The operator string is the MCC followed by the MNC, so it parses to one number,
                // for example "23001" becomes 23001. An empty string maps to -1.
                if (mTelephonyManager.getNetworkOperator().equals("")) {
                    operatorId = -1;
                } else {
                    operatorId = Integer.valueOf(
                            mTelephonyManager.getNetworkOperator()).intValue();
                }
                map.put(CONNECTION_TYPE, TYPE_BTS);
                map.put(PHONE_OPERATOR_ID, operatorId);
                map.put(GSM_CELL_ID, gcl.getCid());
                map.put(GSM_LOCATION_AREA_CODE, gcl.getLac());
                map.put(CONNECTION_SIGNAL_STRENGTH, mPhoneSignalStrength);
                return map;
            }
        }
        return null;
    }

    /**
     * Gets current network type as one of constants in link
     * {@link TelephonyManager} . This constants starts with NETWORK_TYPE_ for
     * example TelephonyManager.NETWORK_TYPE_UMTS.
     * 
     * @return current network type
     */
    public synchronized int getNetworkType() {
        return mTelephonyManager.getNetworkType();
    }

    /**
     * Return current operator abbrevation.
     * 
     * @return return String value representation
     */
    public synchronized String getOperatorId() {
        return mTelephonyManager.getNetworkOperator();
    }

    /**
     * Return current operator name.
     * 
     * @return operator name
     */
    public synchronized String getOperatorName() {
        return mTelephonyManager.getNetworkOperatorName();
    }

    /**
     * Register network changed listener.
     */
    @Deprecated
    public void setOnNetworkChangeListener(
            OnNetworkChangedListener onNetworkChangeListener) {
        registerNetworkChangeListener(onNetworkChangeListener);
    }

    public void onStart(Context context) {
        // Removing the old receiver first means repeated onStart calls leave a single
        // registration; onStop must be given the same context.
        if (mConnectivityReceiver != null) {
            context.unregisterReceiver(mConnectivityReceiver);
        }

        mConnectivityReceiver = new ConnectivityReceiver();
        context.registerReceiver(mConnectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onStop(Context context) {
        if (mConnectivityReceiver != null) {
            // Nulling the field makes a second onStop a no-op instead of unregistering twice.
            context.unregisterReceiver(mConnectivityReceiver);
            mConnectivityReceiver = null;
        }
    }

    /**
     * If we dont need connectivity receiver we can pause connectivity instead
     * of stop and save CPU usage.
     */
    public void onPause() {
        // Stops callbacks but keeps the mask, so onResume restores the same subscriptions.
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * If we need detect network changes again we can resume connectivity.
     */
    public void onResume() {
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener,
                    mActivePhoneStateListeners);
        }
    }

    private void onNoConnection() {
        mCurrentConnectionType = ConnectionType.none;
        onDataConnectionChange(ConnectionType.none);
    }

    /**
     * Only the "WIFI" and "MOBILE" type names change the stored type and notify listeners; any
     * other type is ignored and the previous type stays.
     */
    private void onNewConnection(NetworkInfo info) {
        if (info != null) {
            if (info.getTypeName().equals("WIFI")) {
                mCurrentConnectionType = ConnectionType.wifi;
            } else if (info.getTypeName().equals("MOBILE")) {
                mCurrentConnectionType = ConnectionType.cellular;
            } else {
                return;
            }
            onDataConnectionChange(mCurrentConnectionType);
            onNetworkTypeChanged(mTelephonyManager.getNetworkType());
        }
    }

    private void onConnectionReplaced(NetworkInfo newNetwork) {

    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            // IS_CONNECTED is static and shared by every instance; a broadcast without
            // EXTRA_NO_CONNECTIVITY counts as connected.
            Connectivity.IS_CONNECTED = !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo nwInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // While something is connected, a broadcast about a network that is not itself
            // connected goes to onConnectionReplaced, which leaves the current type and listeners
            // untouched.
            if (Connectivity.IS_CONNECTED) {
                if (nwInfo.isConnected()) {
                    onNewConnection(nwInfo);
                } else {

                    onConnectionReplaced(nwInfo);
                }
            } else {
                onNoConnection();
            }

        }

    }

    public enum ConnectionType {
        wifi, cellular, none;
    }

    /**
     * Converts network type code to string representation.
     * 
     * @param networkType
     *            network type from Telephony manager
     * @return string representation
     */
    public static String networkTypeToString(int networkType) {
        String type;
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            type = "1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            type = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            type = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            type = "EVDO_0";
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            type = "UMTS";
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            type = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            type = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            type = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            type = "HSUPA";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            type = "EVDO_A";
            break;
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            type = "UNKNOWN";
            break;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            type = "IDEN";
            break;
        // These literal values stand for the constants named beside them, so this compiles against
        // an SDK that lacks those constants.
        case 12: // TelephonyManager.NETWORK_TYPE_EVDO_B
            type = "EVDO_B";
            break;
        case 13: // TelephonyManager.NETWORK_TYPE_LTE
            type = "LTE";
            break;
        case 14: // TelephonyManager.NETWORK_TYPE_EHRPD
            type = "EHRPD";
            break;
        case 15: // TelephonyManager.NETWORK_TYPE_HSPAP
            type = "HSPAP";
            break;
        default:
            type = "UNKNOWN";
        }
        return type;
    }

    /**
     * Checks whatever are we connected to wifi or cellular data connection.
     * This also checks if we have active data connection.
     * 
     * @return true if we have some active internet connection over data
     */
    public boolean isConnected() {
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return netInfo == null ? false : netInfo.isConnectedOrConnecting();
    }

    /**
     * Gets current connection type. You can register network change listener
     * and be notified when connection will change.
     * 
     * @return connection type if we are readily connected or
     *         {@link ConnectionType#none} otherwise.
     */
    public ConnectionType getCurrentConnectionType() {
        // Changes only on connectivity broadcasts while onStart is in effect and when a network
        // listener registers, so it can lag the real state otherwise.
        return mCurrentConnectionType;
    }

    /**
     * Register onNetworkType changed listeners
     * 
     * @param onNetworkTypeChangedListener
     *            listener to add
     */
    public synchronized void registerNetworkChangeListener(
            OnNetworkChangedListener onNetworkTypeChangedListener) {
        if (onNetworkTypeChangedListener != null) {
            mOnNetworkTypeChangedListeners.add(onNetworkTypeChangedListener);

            // Cell location updates and the immediate type callback need the phone listener, which
            // is absent when built with listenPhoneState false. The widened mask is kept so
            // onResume restores it.
            if (mInternalPhoneStateListener != null) {

                mActivePhoneStateListeners = mActivePhoneStateListeners
                        | PhoneStateListener.LISTEN_CELL_LOCATION;
                mTelephonyManager.listen(mInternalPhoneStateListener,
                        mActivePhoneStateListeners);

                onNetworkTypeChangedListener.onNetworkTypeChanged(mTelephonyManager
                        .getNetworkType());
            }
            // Reports the current active network to all registered listeners, not only the new
            // one; a null active network sends nothing.
            onNewConnection(mConnectivityManager.getActiveNetworkInfo());
        }
    }

    /**
     * Removes onNetworkTypeChangedListener
     * 
     * @param onNetworkTypeChangedListener
     *            listener to remove
     */
    public synchronized void unregisterNetworkChangeListener(
            OnNetworkChangedListener onNetworkTypeChangedListener) {
        if (onNetworkTypeChangedListener != null) {
            mOnNetworkTypeChangedListeners
                    .remove(onNetworkTypeChangedListener);
        }
    }

    /**
     * Called when connection is changed.
     * 
     * @param type
     *            new connection type
     */
    public synchronized void onNetworkTypeChanged(int type) {
        // Listeners are called in registration order while holding this object's lock. A listener
        // that registers or unregisters from inside a callback changes the list mid-iteration, and
        // the iterator throws ConcurrentModificationException.
        Iterator<OnNetworkChangedListener> iterator = mOnNetworkTypeChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onNetworkTypeChanged(type);
        }
    }

    public synchronized void onPhoneCellLocationChanged(int networkType,
            int signalStrength) {
        Iterator<OnNetworkChangedListener> iterator = mOnNetworkTypeChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onPhoneCellLocationChanged(networkType, signalStrength);
        }
    }

    public synchronized void onDataConnectionChange(
            ConnectionType newConnectionType) {
        Iterator<OnNetworkChangedListener> iterator = mOnNetworkTypeChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDataConnectionChange(newConnectionType);
        }
    }

    /**
     * Phone state listener so we can listen when cell id changed={@link
     * InternalPhoneStateListener#onCellLocationChanged(CellLocation)} or
     * <code>networkType</code> is changed so we should notify all network
     * listeners in such situations.
     * 
     */
    private class InternalPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // Listeners hear about a cell change only when the network type differs from the last
            // one seen; moving between cells of the same type notifies nobody. The strength passed
            // is the last value from onSignalStrengthChanged, 0 if none has arrived yet.
            int networkType = mTelephonyManager.getNetworkType();
            if (networkType != mNetworkType) {
                mNetworkType = networkType;
                onNetworkTypeChanged(mNetworkType);
                onPhoneCellLocationChanged(mNetworkType, mPhoneSignalStrength);
            }
        }

        /**
         * Converts GSM ASU (0 to 31) to dBm with dBm = 2*asu - 113 and stores the magnitude. For
         * example, asu 10 gives 93, asu 31 gives 51 and asu 0 gives 113, so a higher stored value
         * means a weaker signal.
         */
        @Override
        public void onSignalStrengthChanged(int asu) {
            // convert from asu to signal strength dBm (gsm asu values are from
            // 0-31)
            mPhoneSignalStrength = Math.abs((asu * 2) - 113);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {

        }

    }

    /**
     * Indicates that network changes were made.
     * 
     */
    public interface OnNetworkChangedListener {
        void onDataConnectionChange(ConnectionType newConnectionType);

        void onNetworkTypeChanged(int networkType);

        void onPhoneCellLocationChanged(int networkType, int signalStrength);
    }

    /**
     * Chooses the mapping from telephony network types to NETWORK_2G, NETWORK_3G or NETWORK_OTHER
     * by platform level.
     */
    public static abstract class NetworkTypeChecker {
        public static NetworkTypeChecker getInstance() {
            // Below API level 7 the checker without the HSPA types is used, so those types map to
            // NETWORK_OTHER there.
            if (Integer.parseInt(Build.VERSION.SDK) < 7) {
                return new NetworkTypeChecker4();
            } else {
                return new NetworkTypeChecker7();
            }
        }

        public abstract int checkNetworkType(int networkType);
    }

    public static class NetworkTypeChecker4 extends NetworkTypeChecker {

        @Override
        public int checkNetworkType(int networkType) {
            switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NETWORK_2G;
            default:
                return NETWORK_OTHER;
            }
        }

    }

    public static class NetworkTypeChecker7 extends NetworkTypeChecker {

        @Override
        public int checkNetworkType(int networkType) {
            switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NETWORK_2G;
            default:
                return NETWORK_OTHER;
            }
        }
    }

    /**
     * Gets current datatype so we know currently used datatype just from
     * <code>context</code> object and it is up to you whatever it is wifi or
     * connection.
     * 
     * @param context
     *            context
     * @return current data type or {@link ConnectionType#none} if no data
     *         connection present.
     */
    public static ConnectionType getCurrentDataType(Context context) {
        // Reads the active network directly, needing no instance or receiver, and maps type names
        // the same way as onNewConnection.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getTypeName().equals("WIFI")) {
                return ConnectionType.wifi;
            } else if (info.getTypeName().equals("MOBILE")) {
                return ConnectionType.cellular;
            }
        }
        return ConnectionType.none;
    }
}
