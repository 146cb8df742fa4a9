package cz.telsavan.widget.motion;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns raw MotionEvents into move, pinch and click callbacks. The current gesture is held in
 * touchMode, and subclasses route each action through the protected handlers below.
 */
public abstract class ViewTouchController {

	// event states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int PINCH = 2;
	static final int DOUBLE_TOUCH = 3;
	static final int DOUBLE_CLICK = 4;
	static final int CLICK = 5;
	static final int LONG_CLICK = 6;
	static final int DRAG_TO_PINCH = 7;

	/**
	 * pinch modes (scale, rotate)
	 */
	protected enum PinchMode {
		None, Scale, Rotate
	};

	/**
	 * event timings (in ms)
	 */
	public static final int CLICK_TIME = 250;
	public static final int LONG_CLICK_TIME = 1000;

	/**
	 * minimal scale size of view before start real scaling
	 */
	protected static float MIN_SIZE_TO_SCALE = 5;
	/**
	 * minimal angle before start real rotate
	 */
	protected static float MIN_SIZE_TO_ROTATE = 5;
	public static final int MIN_SIZE_TO_MOVE = 10;
	private int mMinSizeToMove = MIN_SIZE_TO_MOVE;
	protected int mTouchSlop;

	/**
	 * interface for touch events processing
	 */
	public interface OnMoveListener {

		/**
		 * event move start
		 * 
		 * @param moveSizeX
		 * @param moveSizeY
		 */
		public void onMoveStart(float moveSizeX, float moveSizeY);
		
		/**
		 * event move onTouch (x, y size of move between actual and last move
		 * event)
		 * 
		 * @param moveX
		 * @param moveY
		 * @return event consume
		 */
		public boolean onMove(float moveX, float moveY);

		/**
		 * event fire on action up
		 * 
		 * @param speedX
		 * @param speedY
		 */
		public void onMoveEnd(float speedX, float speedY);

		/**
		 * event on start of pinch
		 * 
		 * @return event consume
		 */
		public boolean onPinchStart();

		/**
		 * event scale gesture
		 * 
		 * @param scale
		 * @param x
		 * @param y
		 * @return event consume
		 */
		public boolean onPinchScale(float scale, float x, float y);

		/**
		 * rotation gesture
		 * 
		 * @param angle
		 * @param x
		 * @param y
		 */
		public boolean onPinchRotate(float angle, float x, float y);

		/**
		 * end of pinch event
		 * 
		 * @param distXSpeed1
		 * @param distYSpeed1
		 * @param distXSpeed2
		 * @param distYSpeed2
		 */
		public void onPinchEnd(float distXSpeed1, float distYSpeed1,
				float distXSpeed2, float distYSpeed2);

		/**
		 * event - on touch on display
		 */
		public boolean onTouchStart();

		/**
		 * event - on release from dispaly
		 */
		public boolean onTouchEnd();
	}

	public interface OnClickListener {

		/**
		 * event on single click
		 * 
		 * @param x
		 * @param y
		 * @return
		 */
		public boolean onClick(float x, float y);

		/**
		 * event on double click
		 * 
		 * @param x
		 * @param y
		 * @return
		 */
		public boolean onDoubleClick(float x, float y);

		/**
		 * event on long click (not dragged)
		 * 
		 * @param x
		 * @param y
		 */
		public void onLongClick(float x, float y);

		/**
		 * double touch - short tap with two fingers on display
		 * 
		 * @param x
		 * @param y
		 */
		public void onDoubleTouch(float x, float y);
	}

	/**
	 * could contains viewport width and height
	 */
	protected int mViewportWidth = 0;
	protected int mViewportHeight = 0;

	/**
	 * object for support detection of multitouch events
	 */
	protected double p1x, p1y, p2x, p2y;
	protected double lastPa, lastPb, lastAngle, completeAngle;
	protected float completeScale;
	protected double pointersDiffX, pointersDiffY, pointersDist;
	protected double multitouchCenterX, multitouchCenterY;
	protected long multiTouchStart;
	protected float scaleSize;
	protected float lastEventX, lastEventY;

	/**
	 * last move vector
	 */
	protected float lastMoveVectorX, lastMoveVectorY;

	/**
	 * last click timestamp used to recognize double click
	 */
	protected long lastClickTime = 0;

	/**
	 * last event timestamp - used for recognizing click, long click, etc
	 */
	protected long lastEventTime;

	/**
	 * helper vars used for detect long click without dragging
	 */
	protected float mActionStartX;
	protected float mActionStartY;
	protected float moveSizeX;
	protected float moveSizeY;

	protected float eventX, eventY;
	protected int clickType;

	/**
	 * mode of pinch (scale nor rotate)
	 */
	protected PinchMode pinchMode = PinchMode.None;

	public enum CoordMode {
		Relative, Absolute
	};

	protected CoordMode coordMode = CoordMode.Relative;

	/**
	 * object for moving with velocity tracking
	 */
	protected VelocityTracker mVelocityTracker = VelocityTracker.obtain();

	/**
	 * object for click tracking
	 */
	protected ClickTimer clickTimer;

	/**
	 * object for long click tracking
	 */
	protected LongClickTimer longClickTimer = new LongClickTimer();

	/**
	 * listener for move events
	 */
	protected OnMoveListener onMoveListener;

	/**
	 * listener for click events
	 */
	protected OnClickListener onClickListener;

	/**
	 * touch mode (none, drag(move), pinch, ...)
	 */
	protected int touchMode;

	/**
	 * events scale factor (used for multi resolution devices)
	 */
	protected float scaleFactor = 1;

	/**
	 * helper class for click simulation
	 */
	class ClickTimer extends CountDownTimer {

		/**
		 * Runs for CLICK_TIME (250 ms). onTick does nothing, so only onFinish matters. It is
		 * started on a single-tap release and dropped by the next ACTION_DOWN, so onClick fires
		 * only if no second tap arrives within 250 ms.
		 */
		public ClickTimer() {
			super(CLICK_TIME, ViewConfiguration.getTapTimeout());
		}

		@Override
		public void onFinish() {
			touchMode = CLICK;
			onClick();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * helper class for long click simulation
	 */
	class LongClickTimer extends CountDownTimer {
		/**
		 * Runs for LONG_CLICK_TIME (1000 ms) from each ACTION_DOWN. Release, drag start or pinch
		 * start cancel it; otherwise it sets LONG_CLICK, and the later release fires no click.
		 */
		public LongClickTimer() {
			super(LONG_CLICK_TIME, ViewConfiguration.getLongPressTimeout());
		}

		@Override
		public void onFinish() {
			touchMode = LONG_CLICK;
			onLongClick();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * creating controller
	 * 
	 * @param context
	 * @return
	 */
	public static ViewTouchController createControlInterface(Context context) {
		return createControlInterface(context, 0, 0);
	}

	/**
	 * 
	 * return ViewTouchController with initialized viewport size
	 * 
	 * @param context
	 * @param viewportWidth
	 * @param viewortHeight
	 * @return
	 */
	public static ViewTouchController createControlInterface(Context context,
			int viewportWidth, int viewortHeight) {
		ViewTouchController controller;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Always builds the API 7 implementation. The density becomes scaleFactor, which scales
		// the pinch scale threshold, and touch slop is read in device pixels.
		controller = new ViewTouchControllerAPI7();
		controller.setScaleFactor(metrics.density);

		controller.mViewportWidth = viewportWidth;
		controller.mViewportHeight = viewortHeight;
		
		ViewConfiguration vc = ViewConfiguration.get(context);
        controller.mTouchSlop = vc.getScaledTouchSlop();

		return controller;
	}

	/**
	 * set mode of coor (absolute form whole screen to the view), or relative to
	 * the view position
	 * 
	 * @param mode
	 */
	public void setCoordMode(CoordMode mode) {
		coordMode = mode;
	}

	/**
	 * hadle on touch event
	 * 
	 * @param event
	 * @return true if event is used for moving, or double click, else false
	 *         (click aj etc.)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Must be set before dispatch, because click, double click and double touch timing all
		// compare against lastEventTime.
		lastEventTime = event.getEventTime();

		boolean consume = checkTouchEvent(event);

		// Rewrites the action on the event object once it has been handled, so code reading the
		// same object afterwards sees ACTION_CANCEL.
		event.setAction(MotionEvent.ACTION_CANCEL);

		return consume;
	}

	/**
	 * handle on touch event - class implementation specific
	 * 
	 * @param event
	 * @return true if event is used for moving, or double click, else false
	 *         (click aj etc.)
	 */
	protected abstract boolean checkTouchEvent(MotionEvent event);

	/**
	 * handle on action down
	 * 
	 * @param event
	 * @return
	 */
	protected boolean onActionDown(MotionEvent event) {
		// restart velocity tracking
		mVelocityTracker.clear();

		// A down within 250 ms of the last single-click release starts a DOUBLE_CLICK gesture.
		// lastClickTime is zeroed after a double click or a consumed click, so the next tap starts
		// a plain CLICK.
		if (lastEventTime - lastClickTime < CLICK_TIME)
			touchMode = DOUBLE_CLICK;
		else
			touchMode = CLICK;

		// start (multi)drag control
		if (coordMode == CoordMode.Absolute) {
			mActionStartX = lastEventX = event.getRawX();
			mActionStartY = lastEventY = event.getRawY();
		} else {
			mActionStartX = lastEventX = event.getX();
			mActionStartY = lastEventY = event.getY();
		}

		// reset event positions
		moveSizeX = moveSizeY = 0;

		// Cancel before start restarts the full 1000 ms countdown from this down.
		longClickTimer.cancel();
		longClickTimer.start();

		// setup click interval to make sure, that it's not a long click
		if (clickTimer != null) {
			// Dropping the pending click timer keeps the first tap of a double tap from also
			// firing onClick.
			clickTimer.cancel();
			clickTimer = null;
		}

		// fire event
		if (onMoveListener != null)
			return onMoveListener.onTouchStart();
		else
			return false;
	}

	/**
	 * handle on action up
	 * 
	 * @param event
	 * @return
	 */
	protected boolean onActionUp(MotionEvent event) {

		// switch of long click event
		longClickTimer.cancel();

		// Only DRAG, CLICK, DOUBLE_CLICK and DRAG_TO_PINCH get an end callback here. PINCH was
		// already ended at pointer up, and LONG_CLICK or NONE end silently.
		switch (touchMode) {
		case DRAG:
			onDragEnd();
			break;

		case CLICK:
		case DOUBLE_CLICK:
			onClickEnd();
			break;

		case DRAG_TO_PINCH:
			onPinchEnd();
			break;
		}

		if (onMoveListener != null)
			onMoveListener.onTouchEnd();

		return true;
	}

	/**
	 * set initial state before each move action (ActionMove in the on touch
	 * event)
	 */
	protected void onActionMoveStart(MotionEvent event) {

		// add data to velocity tracker
		mVelocityTracker.addMovement(event);

		// get coords
		if (coordMode == CoordMode.Absolute) {
			eventX = event.getRawX();
			eventY = event.getRawY();
		} else {
			eventX = event.getX();
			eventY = event.getY();
		}

		// Delta from the previous MOVE, not from the down point, because lastEventX/Y are advanced
		// in onActionMoveEnd after dispatch.
		lastMoveVectorX = eventX - lastEventX;
		lastMoveVectorY = eventY - lastEventY;
	}

	/**
	 * fire move event with delta x, y
	 * 
	 * @return move event consume
	 */
	protected boolean onMove(MotionEvent event) {
		if (onMoveListener != null)
			return onMoveListener.onMove(lastMoveVectorX, lastMoveVectorY);

		return false;
	}

	/**
	 * pinch driven by a single pointer after double click drag
	 * 
	 * @param event
	 * @return
	 */
	protected boolean onDragToPinch(MotionEvent event) {
		// Single-finger pinch: the first pointer is fixed at (viewport width, viewport height) and
		// the second is (0, finger y). With a 400x800 viewport, moving from y 600 to y 400 changes
		// the distance from about 447 to 566, a ratio of about 1.27. With a 0x0 viewport the
		// vector is just (0, y).
		return onPinch(mViewportWidth, mViewportHeight, 0, event.getY(0));
	}

	/**
	 * data in lastEventX, lastEventY and <strong>moveSize</strong> will
	 * be updated
	 * 
	 * @param event
	 */
	protected void onActionMoveEnd(MotionEvent event) {

		lastEventX = eventX;
		lastEventY = eventY;

		moveSizeX += lastMoveVectorX;
		moveSizeY += lastMoveVectorY;

		// handle minimal drag to start drag process
		double s = Math.sqrt((moveSizeX * moveSizeX) + (moveSizeY * moveSizeY));
		// moveSize accumulates from the down point. With slop 8, moves of (5,0) then (0,6) total
		// (5,6), a length of 7.8, so the gesture is still a tap. Only CLICK and DOUBLE_CLICK can
		// turn into a drag.
		if (s >= Math.max(mTouchSlop, mMinSizeToMove)
				&& (touchMode == CLICK || touchMode == DOUBLE_CLICK)) {
			// drag is starting - initialize drag event
			longClickTimer.cancel();

			if (touchMode == CLICK)
				touchMode = DRAG;

			else {
				// A second tap followed by dragging becomes a one-finger pinch, not a drag.
				touchMode = DRAG_TO_PINCH;
				onPinchStart(mViewportWidth, mViewportHeight, 0, event.getY(0));
			}

			if (onMoveListener != null)
				onMoveListener.onMoveStart(moveSizeX, moveSizeY);
		}
	}

	protected void onActionDefault(MotionEvent event) {
		touchMode = NONE;
	}

	/**
	 * process end of single touch
	 */
	private void onClickEnd() {

		// check double click
		if (lastEventTime - lastClickTime < ViewConfiguration
				.getDoubleTapTimeout()) {
			// double click -> reset double click timer
			lastClickTime = 0;
			onDoubleClick();
		} else {
			// store last event timestamp and setup click timer
			lastClickTime = lastEventTime;
			clickTimer = new ClickTimer();
			clickTimer.start();
		}
	}

	protected boolean onPinchStart(double p1sx, double p1sy, double p2sx,
			double p2sy) {

		// switch of long click
		longClickTimer.cancel();

		// reset moving
		scaleSize = 1;
		lastMoveVectorX = lastMoveVectorY = 0;

		// rotation
		lastAngle = 0;
		completeAngle = 0;
		completeScale = 0;

		// pinch mode
		pinchMode = PinchMode.None;

		// double pointer coords
		p1x = p1sx;
		p1y = p1sy;
		p2x = p2sx;
		p2y = p2sy;

		// vector between pointers
		lastPa = p2sx - p1sx;
		lastPb = p2sy - p1sy;

		pointersDiffX = p2x - p1x;
		pointersDiffY = p2y - p1y;
		pointersDist = Math.sqrt((pointersDiffX * pointersDiffX)
				+ (pointersDiffY * pointersDiffY));

		// get centre of multitouch action
		multitouchCenterX = p1x + ((p2x - p1x) / 2);
		multitouchCenterY = p1y + ((p2y - p1y) / 2);

		// mark timestamp of pinch start - for detection of double touch (of
		// two fingers tap)
		multiTouchStart = lastEventTime;

		// initial angle between pointers
		double pSize = Math.sqrt((lastPa * lastPa) + (lastPb * lastPb));
		// acos of the y component over the length gives 0 to 180 degrees from the +y axis, with no
		// sign. For example, (0,10) gives 0 and (10,0) gives 90. The sign is recovered in onPinch
		// from the x component.
		double rads = Math.acos(lastPb / pSize);
		lastAngle = (float) Math.toDegrees(rads);

		// fire event
		if (onMoveListener != null)
			return onMoveListener.onPinchStart();
		else
			return false;
	}

	/**
	 * process pinch move with new pointer coords
	 * 
	 * @return event consume flag
	 */
	protected boolean onPinch(double np1x, double np1y, double np2x,
			double np2y) {
		boolean ret = false;

		// vector between pointers
		double npa = np2x - np1x;
		double npb = np2y - np1y;

		double npSize = Math.sqrt((npa * npa) + (npb * npb));
		double rads = Math.acos(npb / npSize);

		double angle = Math.toDegrees(rads);
		double angleDiff = Math.abs(lastAngle - angle);

		// The sign is corrected only when the old and new vectors lie on the same side of x = 0.
		// When the vector crosses that side, the difference stays positive.
		if (lastPa > 0 && npa > 0) {
			if (lastAngle < angle)
				angleDiff *= -1;
		} else if (lastPa < 0 && npa < 0) {
			if (lastAngle > angle)
				angleDiff *= -1;
		}

		double centerX, centerY;

		if (touchMode == PINCH) {
			// detect point for scaling, if somebody move with center
			// of rotation(1 point vas moved, 2. wasn't)
			centerX = multitouchCenterX;
			centerY = multitouchCenterY;

			// If one pointer moved less than 2 px, it becomes the pivot; otherwise the previous
			// midpoint is used.
			if (Math.abs(p1x - np1x) < 2 && Math.abs(p1y - np1y) < 2) {
				centerX = (float) np1x;
				centerY = (float) np1y;
			} else if (Math.abs(p2x - np2x) < 2 && Math.abs(p2y - np2y) < 2) {
				centerX = (float) np2x;
				centerY = (float) np2y;
			}
		} else {
			// For drag to pinch the pivot is the viewport centre. The step ratio is pushed 2%
			// further from 1, so 1.1 becomes 1.122 and 0.9 becomes 0.882.
			centerX = mViewportWidth / 2;
			centerY = mViewportHeight / 2;

			if (scaleSize > 1)
				scaleSize = (float) (scaleSize + (scaleSize * 0.02));
			else
				scaleSize = (float) (scaleSize - (scaleSize * 0.02));
		}

		// if accumulated scale exceeds minimal size, start scale mode
		if (completeScale > MIN_SIZE_TO_SCALE * scaleFactor
				&& pinchMode == PinchMode.None)
			pinchMode = PinchMode.Scale;

		// if rotate event is more than x degree, start rotate mode
		if (Math.abs(completeAngle) > MIN_SIZE_TO_ROTATE
				&& pinchMode != PinchMode.Scale)
			pinchMode = PinchMode.Rotate;

		// scale if is scaling mode
		if (pinchMode == PinchMode.Scale)
			ret = onPinchScale(scaleSize, (float) centerX, (float) centerY);

		// scale and rotate in rotate mode
		if (pinchMode == PinchMode.Rotate) {
			onPinchRotate((float) angleDiff, (float) centerX, (float) centerY);
			onPinchScale(scaleSize, (float) centerX, (float) centerY);
		}

		// udpate actual values
		p1x = np1x;
		p1y = np1y;
		p2x = np2x;
		p2y = np2y;

		lastPa = npa;
		lastPb = npb;

		// scale factor and center for multitouch scaling/roatating
		double newCenterX, newCenterY;

		// get centre of multitouch action
		newCenterX = p1x + ((p2x - p1x) / 2);
		newCenterY = p1y + ((p2y - p1y) / 2);

		multitouchCenterX = newCenterX;
		multitouchCenterY = newCenterY;

		// This ratio is to the previous distance, not the start distance, so 200 to 220 gives 1.1.
		// It is sent to listeners on the next move, one event late.
		scaleSize = (float) (npSize / pointersDist);
		pointersDist = npSize;

		completeScale += scaleSize;

		// set actual angle to last, complete rotation
		lastAngle = angle;
		completeAngle += angleDiff;
		return ret;

	}

	/**
	 * event fired by onPinch for scaling
	 * 
	 * @param scale
	 * @param x
	 * @param y
	 */
	private boolean onPinchScale(float scale, float x, float y) {
		if (onMoveListener != null)
			return onMoveListener.onPinchScale(scale, x, y);
		else
			return false;
	}

	/**
	 * event fired by onPinch for rotating
	 * 
	 * @param angle
	 * @param x
	 * @param y
	 */
	private void onPinchRotate(float angle, float x, float y) {
		if (onMoveListener != null)
			onMoveListener.onPinchRotate(angle, x, y);
	}

	/**
	 * process end of pinch event, launch method of event listener
	 */
	protected void onPinchEnd() {

		// fire end event
		mVelocityTracker.computeCurrentVelocity(1);
		if (onMoveListener != null)
			onMoveListener.onPinchEnd(mVelocityTracker.getXVelocity(),
					mVelocityTracker.getYVelocity(),
					mVelocityTracker.getXVelocity(1),
					mVelocityTracker.getYVelocity(1));
	}

	/**
	 * process end of drag event
	 */
	private void onDragEnd() {

		// Units of 1 give pixels per millisecond. The tracker holds only MOVE events since the
		// last down.
		mVelocityTracker.computeCurrentVelocity(1);
		float speedX = mVelocityTracker.getXVelocity();
		float speedY = mVelocityTracker.getYVelocity();

		if (onMoveListener != null)
			onMoveListener.onMoveEnd(speedX, speedY);

	}

	/**
	 * process simple click
	 */
	private void onClick() {

		// Returning true from onClick zeroes lastClickTime, so the next down is not counted as a
		// double click.
		if (onClickListener != null && onClickListener.onClick(lastEventX, lastEventY))
			lastClickTime = 0;
	}

	/**
	 * process long click
	 */
	private void onLongClick() {

		if (onClickListener != null) {
			onClickListener.onLongClick(lastEventX, lastEventY);
		}
	}

	/**
	 * process double click
	 */
	private void onDoubleClick() {
		if (onClickListener != null)
			onClickListener.onDoubleClick(lastEventX, lastEventY);
	}

	public void setOnMoveListener(OnMoveListener onMoveListener) {
		this.onMoveListener = onMoveListener;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * settiing scale factor for xy axe, used for multi resolution devices
	 * support
	 * 
	 * @param scaleFactor
	 */
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public void setViewport(int mWidth, int mHeight) {
		this.mViewportWidth = mWidth;
		this.mViewportHeight = mHeight;
	}

	/**
	 * setting min movement size to fire movement event
	 * 
	 * @param minSizeToMove
	 */
	public void setMinSizeToMove(int minSizeToMove) {
		this.mMinSizeToMove = minSizeToMove;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
