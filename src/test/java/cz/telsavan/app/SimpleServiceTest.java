/*
 * Tests SimpleServiceCommunicator and SimpleService with the bind step played by BindingContext.
 * BindingContext creates EchoService once through Robolectric, takes its binder from onBind and
 * posts onServiceConnected to the main looper, so each test idles the looper before using the
 * connection. In the Messenger test, EchoService records the sent text and answers replyTo with it
 * upper-cased, and Listener records that answer. The local test checks that the communicator
 * returns the same service object BindingContext created, and that it counts one start.
 */
package cz.telsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A client binds to a SimpleService: in Messenger mode a message reaches the service and its
 * reply reaches the client; in local mode the client gets the running service itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleServiceTest {

	/** A service that counts its starts and answers each message with the text upper-cased. */
	public static class EchoService extends SimpleService {
		/**
		 * Clients send MSG_ECHO and the service answers with MSG_ECHO_REPLY, so the listener can
		 * tell a reply by its code.
		 */
		static final int MSG_ECHO = 1;
		static final int MSG_ECHO_REPLY = 2;

		/**
		 * Raised by onStart, so a test can tell whether the service was started again.
		 */
		int starts;
		final List<String> received = new ArrayList<String>();

		@Override
		protected void onStart() {
			starts++;
		}

		@Override
		public void handleClientMessage(Message msg) {
			// Expects a text entry in the data; without one, toUpperCase would throw.
			String text = msg.getData().getString("text");
			received.add(text);
			Message reply = Message.obtain(null, MSG_ECHO_REPLY);
			Bundle data = new Bundle();
			data.putString("text", text.toUpperCase());
			reply.setData(data);
			try {
				// The reply goes to the client's replyTo messenger; a RemoteException is rethrown
				// unchecked so that a failed reply fails the test.
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * What the system does for bindService: creates the service, asks it for its binder with the
	 * client's intent and hands that binder to the client on the main thread.
	 */
	private static class BindingContext extends ContextWrapper {
		/**
		 * Created on the first bind and reused afterwards, so repeated binds reach one service.
		 */
		EchoService service;

		BindingContext() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
			if (service == null) {
				service = Robolectric.buildService(EchoService.class, intent).create().get();
			}
			// onBind receives the client's intent, as the system would pass it.
			final IBinder binder = service.onBind(intent);
			// Posted rather than called, so the connection arrives later on the main thread, as
			// with the system; tests must idle the looper before it is seen.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					conn.onServiceConnected(intent.getComponent(), binder);
				}
			});
			return true;
		}

		@Override
		public void unbindService(ServiceConnection conn) {
			// Calls onUnbind with a null intent; the connection argument is not used.
			service.onUnbind(null);
		}
	}

	/**
	 * Records connects, disconnects and each message as text; a reply with code 2 and text AHOJ,
	 * for example, becomes the entry 2 AHOJ.
	 */
	private static class Listener implements SimpleServiceCommunicator.ServiceCommunicatorListener {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onServiceConnected(SimpleServiceCommunicator communicator) {
			events.add("connected");
		}

		@Override
		public void onServiceDisconnected(SimpleServiceCommunicator communicator) {
			events.add("disconnected");
		}

		@Override
		public void onServiceMessageRecieved(Message msg) {
			events.add(msg.what + " " + msg.getData().getString("text"));
		}
	}

	@Test
	public void messageReachesTheServiceAndItsReplyTheClient() {
		BindingContext system = new BindingContext();
		Listener listener = new Listener();
		SimpleServiceCommunicator communicator = new SimpleServiceCommunicator(SimpleServiceCommunicator.ServiceConnectionMode.SCM_Remote);
		communicator.setServiceCommunicatorListener(listener);

		communicator.connect(system, EchoService.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(communicator.isConnected());

		Message msg = Message.obtain(null, EchoService.MSG_ECHO);
		Bundle data = new Bundle();
		data.putString("text", "ahoj");
		msg.setData(data);
		// The service's handling and the reply are checked only after the next looper idle.
		assertTrue(communicator.sendMessage(msg));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[ahoj]", system.service.received.toString());
		assertEquals("[connected, " + EchoService.MSG_ECHO_REPLY + " AHOJ]", listener.events.toString());
		// After disconnect the service must report no client; BindingContext.unbindService is the
		// only place here that calls onUnbind.
		assertTrue(system.service.hasConnectedClients());

		communicator.disconnect(system);
		assertEquals(false, system.service.hasConnectedClients());
	}

	@Test
	public void localClientGetsTheRunningServiceStartedOnce() {
		BindingContext system = new BindingContext();
		Listener listener = new Listener();
		SimpleServiceCommunicator communicator = new SimpleServiceCommunicator(SimpleServiceCommunicator.ServiceConnectionMode.SCM_Local);
		communicator.setServiceCommunicatorListener(listener);

		communicator.connect(system, EchoService.class);
		shadowOf(Looper.getMainLooper()).idle();

		// Local mode hands out the very EchoService instance that BindingContext created.
		assertSame(system.service, communicator.getService());
		// Exactly one start has been counted by the time the client is connected.
		assertEquals(1, system.service.starts);
		assertEquals("[connected]", listener.events.toString());

		// a start command after the bind does not start it again
		system.service.onStartCommand(new Intent(system, EchoService.class), 0, 1);
		assertEquals(1, ((EchoService) communicator.getService()).starts);
	}
}
