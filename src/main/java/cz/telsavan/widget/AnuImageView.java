/*
 * An ImageView that can force its height from a width-to-height ratio, clip its drawing, and, in
 * scale mode, let the user pan, pinch-zoom and double-tap zoom the image through a matrix. Touches
 * go through a ViewTouchController to the inner ImageTouchController. That controller calls
 * moveImage, scaleImage, zoomImage and settleImage, which all edit the shared mScaleMatrix and
 * then re-map mImageRect from the image bounds, so mImageRect holds the image's bounds in view
 * coordinates. Animations are timer tasks kept in the single mAnimation field, and each new one
 * cancels the previous one. enableScaleMode(true) must run before measuring or touching in scale
 * mode, because it creates the matrix and rect those paths use.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cz.telsavan.os.AnuTimerTask;
import cz.telsavan.widget.motion.ViewTouchController;

public class AnuImageView extends ImageView {
	
	private static final String LOGTAG = "AnuImageView";
	
	private View.OnClickListener mOnClickListener;
	private Matrix mScaleMatrix;
	private RectF mImageRect;
	/**
	 * Non-null only while scale mode is on; onTouchEvent hands every event to it then.
	 */
	private ViewTouchController mViewTouchController;
	private OnImageViewTouchActionListener mOnImageViewTouchActionListener;
	private boolean mScaleMode = false;
	/**
	 * When true, images smaller than the content area are scaled up to fit; when false they keep
	 * their natural size unless they are larger than the area.
	 */
	private boolean mScaleFitView = true;
	private Animation mAnimation;

	private Rect mClipRect;
	private int mClipLeft;
	private int mClipTop;
	private int mClipRight;
	private int mClipBottom;
	
	/**
	 * X scale of the fitted matrix; settleImage treats it as the minimum zoom and zoomImage as the
	 * zoom-out target.
	 */
	private float mInitScale = 1.f;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Width divided by height; only positive values change measuring, so the default -1 and the 0
	 * read from attributes with no value both leave height alone.
	 */
	private float mAspectRatio = -1;
	
	public AnuImageView(Context context) {
		super(context);
		init(context, null);
	}

	public AnuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public AnuImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Reads a single float attribute, at index 0 of the styleable, into mAspectRatio.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnuImageView);
			mAspectRatio = a.getFloat(0, 0f);
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height follows width, e.g. measured width 600 with ratio 1.5 gives height 400.
		if (mAspectRatio > 0) {
			final int w = getMeasuredWidth();
			final int h = (int) (w / mAspectRatio);
			setMeasuredDimension(w, h);
		}
		// Refits the image on each measure pass in scale mode, so any zoom or pan done by the user
		// is replaced by the fitted matrix.
		if (mScaleMode) {
			setScaleType(ScaleType.MATRIX);
			initImageRect();
		}
		if (mViewTouchController != null) {
			mViewTouchController.setViewport(getMeasuredWidth(), getMeasuredHeight());
		}
	}
	
	/**
	 * Builds the fitted matrix: a uniform scale, then centring, with the +0.5 and int cast
	 * rounding the offsets. For example, a 400x300 image in an 800x400 content area gets min(2,
	 * 1.333) = 1.333, shows as 533x400, and dx = (int)(133.33 + 0.5) = 133. With fitting off, a
	 * 200x100 image keeps scale 1 and lands at dx 300, dy 150.
	 */
	private void initImageRect() {
		Drawable d = getDrawable();
		if (d != null) {
			mImageWidth = d.getIntrinsicWidth();
			mImageHeight = d.getIntrinsicHeight();
			
			// Available view area (counting with padding)
			int vwidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			int vheight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
					
			float scale; 
			if (mImageWidth > vwidth || mImageHeight > vheight || mScaleFitView) {
				scale = Math.min((float) vwidth / (float) mImageWidth, (float) vheight / (float) mImageHeight);
			} else {
				scale = 1;
			}
			
			float dx = (int) ((vwidth - mImageWidth * scale) * 0.5f + 0.5f);
			float dy = (int) ((vheight - mImageHeight * scale) * 0.5f + 0.5f);
			
			mScaleMatrix.reset();
			mScaleMatrix.setScale(scale, scale);
			mScaleMatrix.postTranslate(dx, dy);
			mImageRect.set(0, 0, mImageWidth, mImageHeight);
			mScaleMatrix.mapRect(mImageRect);

			// Reads the scale back out of the matrix so later zoom limits compare against the
			// fitted value.
			float f[] = new float[9];
			mScaleMatrix.getValues(f);
			mInitScale = f[Matrix.MSCALE_X];
			
			setImageMatrix(mScaleMatrix);
			
		} else {
			mImageWidth = 0;
			mImageHeight = 0;
			mImageRect.setEmpty();
			mScaleMatrix.reset();
		}
	}
	
	/**
	 * Each call with true creates a new matrix, rect and controller, so any earlier zoom state is
	 * dropped. A minimum move size of 2 keeps tiny jitters from counting as drags.
	 */
	public void enableScaleMode(boolean enable) {
		mScaleMode = enable;
		if (mScaleMode) {
			setScaleType(ScaleType.MATRIX);
			mScaleMatrix = new Matrix();
			mScaleMatrix.reset();
			setImageMatrix(mScaleMatrix);
	
			mImageRect = new RectF();
			
			ImageTouchController controller = new ImageTouchController();
			mViewTouchController = ViewTouchController.createControlInterface(getContext());
			mViewTouchController.setOnMoveListener(controller);
			mViewTouchController.setOnClickListener(controller);
			mViewTouchController.setCoordMode(ViewTouchController.CoordMode.Absolute);
			mViewTouchController.setMinSizeToMove(2);
			
		} else {
			// Dropping the controller sends touches back to the normal ImageView handling in
			// onTouchEvent.
			mScaleMatrix = null;
			setImageMatrix(null);
			mViewTouchController = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mViewTouchController != null ? mViewTouchController.onTouchEvent(event) : super.onTouchEvent(event);
	}

	/**
	 * An explicit clip rect wins over the inset deltas, which only apply if any of them is
	 * positive. save and restore keep the clip limited to this view's drawing.
	 */
	@Override
	public void draw(Canvas canvas) {
		/*
		 * Clipping for drawing into the view area.
		 */
		if (mClipRect != null) {
			canvas.save();
			canvas.clipRect(mClipRect);
			super.draw(canvas);
			canvas.restore();
		} else if (mClipLeft > 0 || mClipTop > 0 || mClipBottom > 0 || mClipRight > 0) {
			canvas.save();
			canvas.clipRect(
					mClipLeft, mClipTop,
					getWidth() - mClipRight, getHeight() - mClipBottom);
			super.draw(canvas);
			canvas.restore();
		} else {
			super.draw(canvas);
		}
	}

	/**
	 * Clamps a drag so an overflowing edge is not pulled past the padding edge, and an axis on
	 * which the image already fits gets no motion. For example, with zero padding, left = -50 and
	 * dirX = 80, the step becomes 50, so the left edge stops at 0.
	 */
	private void moveImage(float dirX, float dirY) {
		int pLeft = getPaddingLeft();
		int pRight = getWidth() - getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getHeight() - getPaddingBottom();
		if (pLeft <= mImageRect.left && pRight >= mImageRect.right) {
			dirX = 0;
		} else if (dirX > 0 && mImageRect.left + dirX > pLeft) {
			dirX = -mImageRect.left;
		} else if(dirX < 0 && mImageRect.right + dirX < pRight) {
			dirX = pRight - mImageRect.right;
		}
		if (pTop <= mImageRect.top && pBottom >= mImageRect.bottom) {
			dirY = 0;
		} else if (dirY > 0 && mImageRect.top + dirY > pTop) {
			dirY = -mImageRect.top;
		} else if(dirY < 0 && mImageRect.bottom + dirY < pBottom) {
			dirY = pBottom - mImageRect.bottom;
		}
		
		// The rect is re-mapped after every matrix change so the later bound checks see the new
		// position.
		mScaleMatrix.postTranslate(dirX, dirY);
		setImageMatrix(mScaleMatrix);
		mImageRect.set(0, 0, mImageWidth, mImageHeight);
		mScaleMatrix.mapRect(mImageRect);
	}
	
	/**
	 * Translating to the pivot, scaling, then translating back scales about the pivot point. There
	 * are no limits here; settleImage corrects the result after the pinch.
	 */
	private void scaleImage(float scale, float pivotX, float pivotY) {
		mScaleMatrix.postTranslate(-pivotX, -pivotY);
		mScaleMatrix.postScale(scale, scale);
		mScaleMatrix.postTranslate(pivotX, pivotY);
		setImageMatrix(mScaleMatrix);
		mImageRect.set(0, 0, mImageWidth, mImageHeight);
		mScaleMatrix.mapRect(mImageRect);
	}

	/**
	 * On each axis, an image smaller than the content area is centred; otherwise an edge gap is
	 * closed. For example, width 300 in pWidth 800 with centerX 250 gives moveByX 150. If the
	 * width is below the fitted width, the scale becomes minWidth / width, e.g. 533 / 400 = 1.333.
	 * A scale of 0 means no scaling, and nothing animates when all three values are 0.
	 */
	private void settleImage() {
		/*
		 * Settle image after scaling.
		 */
		int pLeft = getPaddingLeft();
		int pRight = getWidth() - getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getHeight() - getPaddingBottom();
		float pWidth = (float) (pRight - pLeft);
		float pHeight = (float) (pBottom - pTop);
		float scale = 0;
		float moveByX = 0;
		float moveByY = 0;
		if (mImageRect.width() < pWidth) {
			float cx = mImageRect.centerX();
			moveByX = 0.5f * pWidth - cx;
		} else if (mImageRect.left > pLeft) {
			moveByX = pLeft - mImageRect.left; 
		} else if (mImageRect.right < pRight) {
			moveByX = pRight - mImageRect.right;
		}
		if (mImageRect.height() < pHeight) {
			float cy = mImageRect.centerY();
			moveByY = 0.5f * pHeight - cy;
		} else if (mImageRect.top > pTop) {
			moveByY = pTop - mImageRect.top; 
		} else if (mImageRect.bottom < pBottom) {
			moveByY = pBottom - mImageRect.bottom;
		}
		// The fitted width, used as the lower bound on zoom.
		int minWidth = (int) ((float)mImageWidth * mInitScale);
		if (mImageRect.width() < minWidth) {
			scale = (float)minWidth / mImageRect.width();
		}
		if (moveByX != 0 || moveByY != 0 || scale != 0) {
			cancelAnimation();
			mAnimation = new SettleImageAnimation(scale, moveByX, moveByY, 250);
			mAnimation.start();
		}
	}

	/**
	 * Toggles zoom about the tap point. If the image is zoomed past the fitted scale by more than
	 * about 11% (init/current < 0.9), it returns to mInitScale; otherwise it goes to an absolute
	 * scale of 2. For example, init 0.5 and current 0.5 give a relative factor of 4, and from
	 * current 2 it gives 0.25, back to 0.5.
	 */
	private void zoomImage(float x, float y) {
		/*
		 * Zoom image after dble click.
		 */
		int pLeft = getLeft() + getPaddingLeft();
		int pRight = getRight() - getPaddingRight();
		int pTop = getTop() + getPaddingTop();
		int pBottom = getBottom() - getPaddingBottom();
		float pWidth = (float) (pRight - pLeft);
		float pHeight = (float) (pBottom - pTop);
		float scale;

		float f[] = new float[9];
		mScaleMatrix.getValues(f);
		float scaleX = f[Matrix.MSCALE_X];
		
		float scaledInitScale = mInitScale / scaleX; 
		if (scaleX > mInitScale && scaledInitScale < 0.9f) {
			scale = mInitScale / scaleX;
		} else {
			scale = 2f / scaleX;
		}

		Matrix matrixScale = new Matrix(mScaleMatrix);
		matrixScale.postTranslate(-x, -y);
		matrixScale.postScale(scale, scale);
		matrixScale.postTranslate(x, y);
		RectF imageRect = new RectF(0, 0, mImageWidth, mImageHeight);
		matrixScale.mapRect(imageRect);
		cancelAnimation();
		// Once this animation finishes, its onFinish runs settleImage, so the zoomed image is
		// re-centred or re-aligned.
		mAnimation = new ScaleImageAnimation(scale, x, y, 250);
		mAnimation.start();
	}
	
	public void setOnImageViewTouchActionListener(OnImageViewTouchActionListener listener) {
		mOnImageViewTouchActionListener = listener;
	}

	/**
	 * With no direction, any edge past the padding counts as movable. A mainly horizontal drag
	 * checks only the edge it would reveal, so a rightward drag needs the left edge hidden.
	 * Vertical or equal drags check vertical overflow on either side.
	 */
	private boolean isImageMovable(float dirX, float dirY) {
		boolean movable = false;
		/*
		 * find out if image can be scrolled across x or y axes 
		 */
		int pLeft = getPaddingLeft();
		int pRight = getWidth() - getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getHeight() - getPaddingBottom();
		if (dirX == 0 && dirY == 0) {
			if (pLeft > mImageRect.left || pRight < mImageRect.right
					|| pTop > mImageRect.top || pBottom < mImageRect.bottom) {
				movable = true;
			}
		} else if (dirX > 0 && Math.abs(dirX) > Math.abs(dirY)) {
			if (pLeft > mImageRect.left) {
				movable = true;
			}
		} else if (dirX < 0 && Math.abs(dirX) > Math.abs(dirY)) {
			if (pRight < mImageRect.right) {
				movable = true;
			}
		} else if (pTop > mImageRect.top || pBottom < mImageRect.bottom) {
			movable = true;
		}
		return movable;
	}
	
	/**
	 * The listener is kept as well, because in scale mode the controller consumes touches and
	 * delivers taps through ImageTouchController.onClick.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}

	/**
	 * Also called by each animation's onFinish, so mAnimation is cleared when an animation ends.
	 */
	public void cancelAnimation() {
		if (mAnimation != null) {
			mAnimation.stop();
			mAnimation = null;
		}
	}
	
	/**
	 * Takes effect at the next initImageRect, which runs during measuring in scale mode.
	 */
	public void setScaleFitView(boolean scaleFitView) {
		mScaleFitView = scaleFitView;
	}
	
	/**
	 * Set rectangle for clipping of drawing the view. 
	 */
	public void setClipRect(int left, int top, int right, int bottom) {
		if (mClipRect == null) {
			mClipRect = new Rect();
		}
		mClipRect.set(left, top, right, bottom);
	}
	
	public void setAspectRatio(float aspectRatio) {
		mAspectRatio = aspectRatio;
	}
	
	/**
	 * Set deltas for reducing width or height of view for drawing.
	 */
 	public void setCliping(int left, int top, int right, int bottom) {
 		mClipLeft = left;
 		mClipTop = top;
 		mClipRight = right;
 		mClipBottom = bottom;
 	}
	
	/**
	 * Base for timed animations: subclasses compute progress f = elapsed / duration from the
	 * remaining time passed to onTick, and finishing clears mAnimation.
	 */
	private abstract class Animation extends AnuTimerTask {
		
		private long mDuration;

		public Animation(long duration) {
			super(duration, 16);
			mDuration = duration;
		}
		
		@Override
		public void onFinish() {
			cancelAnimation();
		}

		public long getDuration() {
			return mDuration;
		}
	}
	
	/**
	 * Fling that moves by speed * (1 - interpolation) each tick, so steps shrink toward zero.
	 * Speed is scaled by 18 / density, e.g. dirX 10 at density 2 gives a first step of 90 px. Each
	 * step goes through moveImage and is clamped there.
	 */
	private class KineticMoveAnimation extends Animation {
		
		private DecelerateInterpolator mInterpolator;
		private float mSpeedX;
		private float mSpeedY;

		public KineticMoveAnimation(float speedX, float speedY, long duration) {
			super(duration);
			mInterpolator = new DecelerateInterpolator();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mSpeedX = 18f * speedX / metrics.density;
			mSpeedY = 18f * speedY / metrics.density;
		}

		@Override
		public void onTick(long timeToEnd) {
			long duration = getDuration();
			float f = 1f * (duration - timeToEnd) / duration;
			if (f <= 1f) {
				float i = mInterpolator.getInterpolation(f);
				float dirX = mSpeedX - mSpeedX * i;
				float dirY = mSpeedY - mSpeedY * i;
				moveImage(dirX, dirY);
			}
		}
	}
	
	/**
	 * Applies scale and move a little at a time. Each tick computes the cumulative target, 1 + i *
	 * (mScale - 1), and applies only its ratio to mCurrentScale, so the total equals mScale at the
	 * end. For example, mScale 1.5 at i = 0.5 targets 1.25; from 1.1 the tick applies 1.136. Moves
	 * likewise apply the difference from mElapsed.
	 */
	private class SettleImageAnimation extends Animation {
		
		private DecelerateInterpolator mInterpolator;
		private float mMoveByX;
		private float mMoveByY;
		private float mElapsedX;
		private float mElapsedY;
		private float mScale;
		private float mCurrentScale;
		private float mScaleDiff;

		public SettleImageAnimation(float scale, float moveByX, float moveByY, long duration) {
			super(duration);
			mInterpolator = new DecelerateInterpolator();
			mScale = scale;
			mMoveByX = moveByX;
			mMoveByY = moveByY;
			mCurrentScale = 1;
			mScaleDiff = mScale - 1;
		}

		@Override
		public void onTick(long millisToFinish) {
			long duration = getDuration();
			float f = 1f * (duration - millisToFinish) / duration;
			if (f <= 1f) {
				float i = mInterpolator.getInterpolation(f);
				/*
				 * scale
				 */
				if (mScale != 0) {
					float reqScale = 1 + i * mScaleDiff;
					float currentScaleDiff = reqScale / mCurrentScale;
					mCurrentScale = reqScale;
					// Scales about the current image centre, which shifts as the move part runs.
					float cx = mImageRect.centerX();
					float cy = mImageRect.centerY();
					mScaleMatrix.postTranslate(-cx, -cy);
					mScaleMatrix.postScale(currentScaleDiff, currentScaleDiff);
					mScaleMatrix.postTranslate(cx, cy);
				}
				/*
				 * move
				 */
				if (mMoveByX != 0 || mMoveByY != 0) {
					float reqDeltaX = i * mMoveByX;
					float reqDeltaY = i * mMoveByY;
					float deltaX = reqDeltaX - mElapsedX;
					float deltaY = reqDeltaY - mElapsedY;
					mElapsedX = reqDeltaX;
					mElapsedY = reqDeltaY;
					mScaleMatrix.postTranslate(deltaX, deltaY);
				}
				setImageMatrix(mScaleMatrix);
				mImageRect.set(0, 0, mImageWidth, mImageHeight);
				mScaleMatrix.mapRect(mImageRect);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// After a zoom up (mScale of 0 means no scale), it snaps to the exact fitted matrix,
			// which removes the float drift left by the incremental steps.
			if (mScale >= 1f) {
				initImageRect();
			}
		}
	}
	
	/**
	 * Same incremental scheme as the settle animation, but about a fixed pivot.
	 */
	private class ScaleImageAnimation extends Animation {
		
		private DecelerateInterpolator mInterpolator;
		private float mScale;
		private float mCurrentScale;
		private float mScaleDiff;
		private float mPivotX;
		private float mPivotY;

		public ScaleImageAnimation(float scale, float pivotX, float pivotY, long duration) {
			super(duration);
			mInterpolator = new DecelerateInterpolator();
			mScale = scale;
			mPivotX = pivotX;
			mPivotY = pivotY;
			mCurrentScale = 1;
			mScaleDiff = mScale - 1;
		}

		@Override
		public void onTick(long millisToFinish) {
			long duration = getDuration();
			float f = 1f * (duration - millisToFinish) / duration;
			if (f <= 1f) {
				float i = mInterpolator.getInterpolation(f);
				if (mScale != 0) {
					float reqDeltaScale = 1 + i * mScaleDiff;
					float currentScale = reqDeltaScale / mCurrentScale;
					mCurrentScale = reqDeltaScale;
					mScaleMatrix.postTranslate(-mPivotX, -mPivotY);
					mScaleMatrix.postScale(currentScale, currentScale);
					mScaleMatrix.postTranslate(mPivotX, mPivotY);
				}
				setImageMatrix(mScaleMatrix);
				mImageRect.set(0, 0, mImageWidth, mImageHeight);
				mScaleMatrix.mapRect(mImageRect);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			settleImage();
		}
	}
	
	/**
	 * Turns controller gestures into image actions and listener callbacks.
	 */
	private class ImageTouchController implements ViewTouchController.OnMoveListener, ViewTouchController.OnClickListener {

		@Override
		public void onLongClick(float x, float y) {
		}

		@Override
		public boolean onClick(float x, float y) {
			boolean consumed = false;
			// With no click listener the tap is reported as not consumed.
			if (mOnClickListener != null) {
				mOnClickListener.onClick(AnuImageView.this);
				consumed = true;
			}
			return consumed;
		}

		@Override
		public boolean onDoubleClick(float x, float y) {
			boolean consumed = false;
			zoomImage(x, y);
			consumed = true;
			return consumed;
		}

		@Override
		public boolean onTouchStart() {
			// The start callback fires only when the image overflows both the left and right
			// padding edges.
			int pLeft = getPaddingLeft();
			int pRight = getWidth() - getPaddingRight();
			if (pLeft > mImageRect.left && pRight < mImageRect.right
					&& mOnImageViewTouchActionListener != null) {
				mOnImageViewTouchActionListener.onTouchActionStart();
			}
			return true;
		};
		
		@Override
		public boolean onTouchEnd() {
			return true;
		}
		
		@Override
		public void onDoubleTouch(float x, float y) {
		}

		@Override
		public void onMoveStart(float dirX, float dirY) {
			if (isImageMovable(dirX, dirY)) {
				if (mOnImageViewTouchActionListener != null) {
					mOnImageViewTouchActionListener.onTouchActionStart();
				}
			}
		}
		
		@Override
		public void onMoveEnd(float dirX, float dirY) {
			if (mOnImageViewTouchActionListener != null) {
				mOnImageViewTouchActionListener.onTouchActionEnd();
			}
			if (isImageMovable(dirX, dirY)) {
				cancelAnimation();
				// Fling lasts 500 ms.
				mAnimation = new KineticMoveAnimation(dirX, dirY, 500);
				mAnimation.start();
			}
		}

		@Override
		public boolean onMove(float dirX, float dirY) {
			if (isImageMovable(dirX, dirY)) {
				moveImage(dirX, dirY);
			}
			return true;
		}

		@Override
		public boolean onPinchStart() {
			if (mOnImageViewTouchActionListener != null) {
				mOnImageViewTouchActionListener.onTouchActionStart();
			}
			return true;
		}

		@Override
		public boolean onPinchScale(float scaleDiff, float scalePivotX, float scalePivotY) {
			scaleImage(scaleDiff, scalePivotX, scalePivotY);
			return true;
		}

		@Override
		public void onPinchEnd(float x1, float y1, float x2, float y2) {
			if (mOnImageViewTouchActionListener != null) {
				mOnImageViewTouchActionListener.onTouchActionEnd();
			}
			settleImage();
		}

		@Override
		public boolean onPinchRotate(float angle, float factorX, float factorY) {
			return false;
		}
	};

	/**
	 * Callbacks for the start and end of image touch actions.
	 */
	public interface OnImageViewTouchActionListener {
		void onTouchActionStart();
		void onTouchActionEnd();
		void onMoveStart();
	}
}
