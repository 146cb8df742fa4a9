/*
 * Client side of SimpleService: connect binds with the chosen mode carried in the intent. The
 * connection callback then keeps either a direct SimpleService reference in local mode or a
 * Messenger in remote mode, and notifies the listener. In remote mode sendMessage attaches a reply
 * Messenger, whose handler passes the service's replies to the same listener. disconnect unbinds
 * and resets the flags.
 */
package cz.telsavan.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cz.telsavan.util.Log;

public class SimpleServiceCommunicator implements ServiceConnection{

    private static final String LOGTAG = "MessangerServiceConnection";

    public enum ServiceConnectionMode{SCM_Local, SCM_Remote};

    /**
     * Fixed at construction; decides whether mService or mMessenger is filled on connection.
     */
    private ServiceConnectionMode mConnectionMode;

    private Messenger mMessenger;
    private SimpleService mService;
    private boolean mConnected = false;
    /**
     * True from the bindService call until unbindService, while mConnected is true only between
     * the connection callback and a disconnect.
     */
    private boolean mBound = false;
    private ServiceCommunicatorListener mCommunicatorListener;

    private Messenger mResponseMessenger;
    private ResponseMessengerHandler mResponseMessengerHandler;

    public SimpleServiceCommunicator(ServiceConnectionMode connectionMode){
        mConnectionMode = connectionMode;
        if(mConnectionMode == ServiceConnectionMode.SCM_Remote){
            // The Handler uses the looper of the constructing thread, so replies are delivered on
            // that thread.
            mResponseMessengerHandler = new ResponseMessengerHandler();
            mResponseMessenger = new Messenger(mResponseMessengerHandler);
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        mConnected = true;
        if(mConnectionMode == ServiceConnectionMode.SCM_Remote){
            mMessenger = new Messenger(service);
        }
        else{
            // The cast works only when the service returned its local binder, which it does when
            // the intent's extra says local.
            mService = ((SimpleService.SimpleServiceBinder)service).getService();
        }

        if(mCommunicatorListener != null){
            mCommunicatorListener.onServiceConnected(this);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        mConnected = false;
        mMessenger = null;
        mService = null;

        if(mCommunicatorListener != null){
            mCommunicatorListener.onServiceDisconnected(this);
        }
    }

    public boolean isConnected(){
        return mConnected;
    }

    public Messenger getMessenger(){
        return mMessenger;
    }

    public void connect(Context context, Class<? extends SimpleService> service){
        if(!mConnected){
            int connectionType = mConnectionMode == ServiceConnectionMode.SCM_Local ? SimpleService.CONNECTION_LOCAL : SimpleService.CONNECTION_REMOTE;
            Intent intent = new Intent(context, service);
            intent.putExtra(SimpleService.CONNECTION_TYPE, connectionType);
            // Extras do not make intents distinct for binding, so the action carries the mode too.
            intent.setAction(mConnectionMode.name());
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Set without checking bindService's result, so disconnect will still call
            // unbindService.
            mBound = true;
        }
    }

    public void disconnect(Context context){
        if(mBound){
            context.unbindService(this);
            mBound = false;
            // Cleared here because onServiceDisconnected is not delivered for an unbind the client
            // makes itself.
            mConnected = false;
        }
    }

    public boolean sendMessage(Message msg){
        if(mConnectionMode == ServiceConnectionMode.SCM_Local)
            throw new RuntimeException("Attempt to send service message in local mode!");
        else{
            boolean messageSent = false;
            // There is no messenger before the connection callback or after the connection is
            // lost, so nothing is sent.
            if(mMessenger == null)
                return false;
            // replyTo lets the service answer through ResponseMessengerHandler.
            msg.replyTo = mResponseMessenger;
            messageSent = true;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(LOGTAG, "Error when sending message: %s", e.toString());
                // Returns false also on RemoteException, such as when the service process has
                // died.
                messageSent = false;
            }
            return messageSent;
        }
    }

    public void setServiceCommunicatorListener(ServiceCommunicatorListener messengerListener){
        // Null in local mode, where the listener receives only connection events.
        if(mResponseMessengerHandler != null){
            mResponseMessengerHandler.setServiceMessenegerListener(messengerListener);
        }

        mCommunicatorListener = messengerListener;
    }

    public SimpleService getService(){
        return mService;
    }

    public interface ServiceCommunicatorListener{
        void onServiceConnected(SimpleServiceCommunicator communicator);
        void onServiceDisconnected(SimpleServiceCommunicator communicator);
        void onServiceMessageRecieved(Message msg);
    }

    private static class ResponseMessengerHandler extends Handler{

        private ServiceCommunicatorListener mServiceMessengerListener;

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive while no listener is set are dropped.
            if(mServiceMessengerListener != null)
                mServiceMessengerListener.onServiceMessageRecieved(msg);
        }

        public void setServiceMessenegerListener(ServiceCommunicatorListener serviceMessengerListener){
            mServiceMessengerListener = serviceMessengerListener;
        }
    }
}
