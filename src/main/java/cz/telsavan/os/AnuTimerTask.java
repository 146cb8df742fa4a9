/*
 * Runs a repeating countdown, or an open-ended count-up, whose callbacks run on the thread that
 * built the object. A Timer thread fires a task each interval, which posts itself to the handler;
 * the handler drops messages from tasks that are no longer current, then calls onTick or stops and
 * calls onFinish.
 */
package cz.telsavan.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AnuTimerTask {

	/**
	 * With this countdown, ticks pass elapsed milliseconds and never finish.
	 */
	public final static int INFINITE_COUNTDOWN = -1;
	
	private Timer mTimer;
	private TimerHandler mTimerHandler;
	private long mCountDown;
	private long mInterval;
	private long mStartTime;
	private TimerTaskImpl mTimerTask;

	public AnuTimerTask(long countDown, long interval) {
		mCountDown = countDown;
		mInterval = interval;
		mTimer = new Timer();
		mTimerHandler = new TimerHandler(this);
	}

	public void start() {
		if (mTimer == null) {
			// Needed after stop, because a cancelled Timer cannot schedule again.
			mTimer = new Timer();
		}
		mStartTime = System.currentTimeMillis();
		mTimerTask = new TimerTaskImpl();
		// The first tick comes one interval after start, not immediately.
		mTimer.schedule(mTimerTask, mInterval, mInterval);
	}

	public void stop() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
    public abstract void onTick(long millisUntilFinished);
    
    public abstract void onFinish();
	
	private static class TimerHandler extends Handler {
		
		private WeakReference<AnuTimerTask> mTask;

		public TimerHandler(AnuTimerTask task) {
			mTask = new WeakReference<AnuTimerTask>(task);
		}

		@Override
		public void handleMessage(Message msg) {
			AnuTimerTask task = mTask.get();
			
			// After stop or a restart, queued messages from the old task fail this check.
			if (task != null && msg.obj == task.mTimerTask) {
				long currentTime = System.currentTimeMillis();
				long timeDiff = currentTime - task.mStartTime;
				
				if (task.mCountDown != INFINITE_COUNTDOWN) {
					if (timeDiff >= task.mCountDown) {
						if (task.mTimerTask != null) {
							task.stop();
						}
						task.onFinish();
					} else {
						// Countdown 10000 with 2500 elapsed ticks with 7500.
						task.onTick(task.mCountDown - timeDiff);
					}
				} else {
					task.onTick(timeDiff);
				}
			}
		}
	}

	private class TimerTaskImpl extends TimerTask {

		@Override
		public void run() {
			Message msg = mTimerHandler.obtainMessage(0, this);
			mTimerHandler.sendMessage(msg);
		}
	}
}
