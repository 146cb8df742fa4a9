/*
 * Service base that returns either an in-process binder exposing the service itself or a Messenger
 * binder, chosen by the connectionType extra of the bind intent. It runs the onStart hook once,
 * whether the service is first reached by binding or by a start command. Messages from remote
 * clients reach handleClientMessage through a handler that holds the service weakly.
 */
package cz.telsavan.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

/**
 * Local and remote binder mode.
 */
@SuppressLint("Registered")
public class SimpleService extends Service{
	
	static final String CONNECTION_TYPE = "connectionType";
	
	static final int CONNECTION_LOCAL = 0;
	static final int CONNECTION_REMOTE = 1;
	
	private SimpleServiceBinder mBinder;
	private Messenger mMessenger;
	private boolean mClientsConnected;
	private boolean mStarted;
	
	@Override
	public final IBinder onBind(Intent intent) {
		mClientsConnected = true;
		// A missing extra means local mode.
		int connectionType = intent.getIntExtra(CONNECTION_TYPE, CONNECTION_LOCAL);
		if(!mStarted){
			mStarted = true;
			onStart();
		}
		IBinder binder = null;
		if(connectionType == CONNECTION_LOCAL){
			// Each bind creates a new binder or messenger, replacing the previous field value.
			mBinder = new SimpleServiceBinder(this);
			binder = mBinder;
		}
		else{
			mMessenger = new Messenger(new MessengerHanlder(this));
			binder = mMessenger.getBinder();
		}
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mClientsConnected = false;
		super.onUnbind(intent);
		// Returning true makes the system call onRebind rather than onBind for later binds, and
		// onRebind is where the connected flag is set again.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		mClientsConnected = true;
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if(!mStarted){
			onStart();
			mStarted = true;
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	protected void onStart(){
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static class SimpleServiceBinder extends Binder{
		
		private SimpleService mService;
		
		public SimpleServiceBinder(SimpleService service){
			mService = service;
		}
		
		public SimpleService getService(){
			return mService;
		}
	}
	
	public void handleClientMessage(Message msg){
		
	}
	
	private static class MessengerHanlder extends Handler{
		
		/**
		 * Weak, so a pending handler does not keep the service alive; messages that arrive after
		 * the service is collected are dropped.
		 */
		private WeakReference<SimpleService> mService;
		
		public MessengerHanlder(SimpleService service){
			mService = new WeakReference<SimpleService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			SimpleService service = mService.get();
			if(service != null){
				service.handleClientMessage(msg);
			}
		}
	}
	
	public boolean hasConnectedClients(){
		return mClientsConnected;
	}
}
