package cz.telsavan.widget.motion;

import android.view.MotionEvent;

/**
 * Touch controller implementation for API 7
 *
 */
public final class ViewTouchControllerAPI7 extends ViewTouchController {
	
	
	@Override
	public boolean checkTouchEvent(MotionEvent event) {
		boolean consume;
		
		// Masking drops the pointer index bits, so ACTION_POINTER_DOWN/UP match for any pointer.
		switch (event.getAction()&MotionEvent.ACTION_MASK)
		{
			// mouse action down, start drag, scroll, ...
			case MotionEvent.ACTION_DOWN:
				return onActionDown(event);
			
			// mouse action up -> end of moving, end of pinch, double click etc.
			case MotionEvent.ACTION_UP:
				return onActionUp(event);
				
			// main point of event dispatching -> to move, drag, pinch event
			case MotionEvent.ACTION_MOVE:
				onActionMoveStart(event);
				
				// Dispatch uses the mode from before onActionMoveEnd. The MOVE that crosses the
				// slop is therefore not delivered as onMove, and the switch takes effect on the
				// next MOVE.
				if (touchMode == DRAG)
					consume=onMove(event);
				else if (touchMode == PINCH)
					consume=onActionPinch(event);
				else if (touchMode == DRAG_TO_PINCH)
					consume=onDragToPinch(event);
				else
					consume=true;
				
				onActionMoveEnd(event);
					
				return consume;
			
			// two finger show with different result - detect double touch event or pinch event
			case MotionEvent.ACTION_POINTER_DOWN:
				return onActionPointerDown(event);
				
			// second finger up - event ended
			case MotionEvent.ACTION_POINTER_UP:
				onActionPointerUp(event);
				break;
			
			default: 
				onActionDefault(event);
				break;	
		}

		return false;
	}

	@Override
	protected boolean onActionDown(MotionEvent event) {
		boolean consume=super.onActionDown(event);
		
		// reset multitouch x,y coords
		pointersDiffX = pointersDiffY = 0;
		p1x = p1y = p2x = p2y = 0;

		return consume;
	}
	 
	/**
	 * handle pointer down event - can start pinch or doucle touch event
	 * 
	 * @param event
	 */
	private boolean onActionPointerDown(MotionEvent event) {
		// Any second pointer switches to PINCH whatever the current mode. Coordinates start as
		// whole pixels.
		touchMode = PINCH;
		
		// start pinch control
		return onPinchStart((int)event.getX(0),(int)event.getY(0),
					(int)event.getX(1),(int)event.getY(1));
	}
	

	private boolean onActionPointerUp(MotionEvent event) {
		
		// stop pinch fo drag
		if (lastEventTime-multiTouchStart<150 && touchMode==PINCH && pinchMode==PinchMode.None)
			onDoubleTouch();
		else
			onPinchEnd();
		
		// After NONE, moves of the remaining finger are consumed without callbacks, and its
		// ACTION_UP fires only onTouchEnd.
		touchMode = NONE;
		return true;
	}
	
	/**
	 * process pinch move with coords of first two pointers
	 *
	 * @param event
	 */
	protected boolean onActionPinch(MotionEvent event) {
		// Only pointers 0 and 1 are tracked; any further fingers are ignored.
		return onPinch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}
	
	/**
	 * fire double touch event
	 */
	private void onDoubleTouch() {
		if (onClickListener!=null)
			onClickListener.onDoubleTouch((float)multitouchCenterX, (float)multitouchCenterY);
	}


	
}
