/*
 * Renders the map into a TextureView with a GLSurfaceView.Renderer, using a private GL thread. The
 * UI thread forwards surface callbacks and lifecycle calls to that thread. The thread waits on its
 * own monitor until it has a surface, is not paused and has a reason to draw. It then creates the
 * EGL context and window surface as needed, calls the renderer and swaps buffers. The view
 * remembers the last surface and size so that a renderer set later still gets them, and onDestroy
 * stops the thread.
 */
package cz.obrirel.libmapy;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Map render view on a {@link TextureView}, with its own GL thread that works like the one of
 * {@link GLSurfaceView}: the renderer draws into the view's surface texture, continuously or, in
 * {@link GLSurfaceView#RENDERMODE_WHEN_DIRTY}, only when the surface is created or resized. The
 * EGL context is kept over pause and resume.
 */
public class MapTextureView extends TextureView implements IMapRenderView, TextureView.SurfaceTextureListener {

	/**
	 * These go into the config and context attribute lists in createContext to request an OpenGL
	 * ES 2 config and context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private GLThread mGLThread;
	/**
	 * Kept by the view so that a mode set before setRenderer is handed to the thread when it is
	 * created.
	 */
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	// The surface may come before or after the renderer, so the view keeps it too.
	private SurfaceTexture mSurfaceTexture;
	private int mWidth;
	private int mHeight;

	public MapTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		if (mGLThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		// A surface that arrived before the renderer is given to the thread before it starts, so
		// its first loop can draw at once.
		mGLThread = new GLThread(renderer, mRenderMode);
		if (mSurfaceTexture != null) {
			mGLThread.surfaceCreated(mSurfaceTexture, mWidth, mHeight);
		}
		mGLThread.start();
	}

	@Override
	public void setRenderMode(int renderMode) {
		mRenderMode = renderMode;
		if (mGLThread != null) {
			mGLThread.setRenderMode(renderMode);
		}
	}

	@Override
	public int getRenderMode() {
		return mRenderMode;
	}

	@Override
	public boolean isViewAnimable() {
		// A texture view is drawn by the view hierarchy, so it follows view animations.
		return true;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
		if (mGLThread != null) {
			mGLThread.setPaused(false);
		}
	}

	@Override
	public void onPause() {
		if (mGLThread != null) {
			mGLThread.setPaused(true);
		}
	}

	@Override
	public void onDestroy() {
		// Also called when no renderer was ever set.
		if (mGLThread != null) {
			// Blocks until the GL thread has released its EGL surface and context and ended;
			// clearing the field then lets a later setRenderer start a new thread.
			mGLThread.requestExitAndWait();
			mGLThread = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mSurfaceTexture = surface;
		mWidth = width;
		mHeight = height;
		if (mGLThread != null) {
			mGLThread.surfaceCreated(surface, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		mWidth = width;
		mHeight = height;
		if (mGLThread != null) {
			mGLThread.sizeChanged(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mSurfaceTexture = null;
		if (mGLThread != null) {
			// Waits until the GL thread has let go of the surface, so the texture can be released.
			mGLThread.surfaceDestroyed();
		}
		// Returning true lets the system release the surface texture, which is only done after the
		// GL thread has let go of it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Draws with the renderer while it has a surface and is not paused. All state is guarded by
	 * the thread object's monitor.
	 */
	private static class GLThread extends Thread {

		private final GLSurfaceView.Renderer mRenderer;

		private int mRenderMode;
		private boolean mPaused;
		private boolean mExitRequested;
		private boolean mExited;
		private SurfaceTexture mSurface;
		/**
		 * Shared with the UI thread, which waits on it in surfaceDestroyed. The EGL fields below
		 * are used only by the GL thread itself.
		 */
		private boolean mHasEglSurface;
		/**
		 * Set by surfaceCreated and sizeChanged and cleared when a frame takes it. It forces
		 * onSurfaceChanged and, in when-dirty mode, one frame.
		 */
		private boolean mSizeChanged;
		private int mWidth;
		private int mHeight;

		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLConfig mEglConfig;
		private EGLContext mEglContext;
		private EGLSurface mEglSurface;
		private GL10 mGL;

		GLThread(GLSurfaceView.Renderer renderer, int renderMode) {
			super("MapGLThread");
			mRenderer = renderer;
			mRenderMode = renderMode;
		}

		synchronized void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		synchronized void setPaused(boolean paused) {
			mPaused = paused;
			notifyAll();
		}

		synchronized void surfaceCreated(SurfaceTexture surface, int width, int height) {
			mSurface = surface;
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void sizeChanged(int width, int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void surfaceDestroyed() {
			mSurface = null;
			notifyAll();
			// The GL thread may be in the middle of a frame. It drops its EGL surface at the top
			// of its next loop, even while paused, and its notifyAll ends this wait. The thread
			// exiting also ends the wait.
			while (mHasEglSurface && !mExited) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void requestExitAndWait() {
			mExitRequested = true;
			notifyAll();
			// isAlive also ends the wait when the thread is not running.
			while (!mExited && isAlive()) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		@Override
		public void run() {
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// ends the thread
			} finally {
				// This runs also when EGL setup throws, releasing whatever was created before the
				// waiters are woken.
				destroySurface();
				destroyContext();
				synchronized (this) {
					mExited = true;
					notifyAll();
				}
			}
		}

		private void guardedRun() throws InterruptedException {
			while (true) {
				SurfaceTexture surface;
				boolean sizeChanged;
				int width;
				int height;

				synchronized (this) {
					while (true) {
						if (mExitRequested) {
							return;
						}
						// This is done under the monitor, so the UI thread waiting in
						// surfaceDestroyed sees mHasEglSurface drop and is woken by the notifyAll
						// that follows.
						if (mSurface == null && mHasEglSurface) {
							destroySurface();
							notifyAll();
						}
						// Draw when there is a surface, not paused, and either continuously or
						// because the surface is new or resized.
						if (mSurface != null && !mPaused
								&& (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || mSizeChanged || !mHasEglSurface)) {
							break;
						}
						wait();
					}
					// The values are copied under the lock, so the frame is drawn outside it and
					// UI-thread calls such as setPaused do not block on a frame.
					surface = mSurface;
					sizeChanged = mSizeChanged;
					width = mWidth;
					height = mHeight;
					// For example, in when-dirty mode a new 800x600 surface sets the flag. One
					// frame is drawn and the flag is cleared here, and the thread then waits for
					// the next resize or surface.
					mSizeChanged = false;
				}

				// As in GLSurfaceView, onSurfaceCreated follows a new context only; a new surface
				// for the kept context is announced by onSurfaceChanged.
				boolean contextCreated = false;
				if (mEglContext == null) {
					createContext();
					contextCreated = true;
				}
				if (!mHasEglSurface) {
					createSurface(surface);
					// A new window surface always reports its size to the renderer, even when no
					// resize was flagged.
					sizeChanged = true;
				}
				if (contextCreated) {
					mRenderer.onSurfaceCreated(mGL, mEglConfig);
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(mGL, width, height);
				}
				mRenderer.onDrawFrame(mGL);
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			}
		}

		private void createContext() {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// The int[2] receives the EGL major and minor version, which are not used.
			if (mEglDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mEglDisplay, new int[2])) {
				throw new RuntimeException("eglInitialize failed: " + mEgl.eglGetError());
			}

			int[] configAttributes = {
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			// Only the first matching config is taken, and zero matches counts as a failure.
			if (!mEgl.eglChooseConfig(mEglDisplay, configAttributes, configs, 1, configCount) || configCount[0] == 0) {
				throw new RuntimeException("eglChooseConfig failed: " + mEgl.eglGetError());
			}
			mEglConfig = configs[0];

			int[] contextAttributes = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
			if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
				// Cleared so that destroyContext in run's finally does not try to destroy an
				// invalid context; the display is still terminated there.
				mEglContext = null;
				throw new RuntimeException("eglCreateContext failed: " + mEgl.eglGetError());
			}
			mGL = (GL10) mEglContext.getGL();
		}

		private void createSurface(SurfaceTexture surface) {
			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
			if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
				throw new RuntimeException("eglCreateWindowSurface failed: " + mEgl.eglGetError());
			}
			if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
				throw new RuntimeException("eglMakeCurrent failed: " + mEgl.eglGetError());
			}
			synchronized (this) {
				mHasEglSurface = true;
			}
		}

		private void destroySurface() {
			if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
				// The context is unbound before the surface is destroyed but is itself kept, so a
				// later surface can reuse it.
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			}
			mEglSurface = null;
			synchronized (this) {
				mHasEglSurface = false;
			}
		}

		private void destroyContext() {
			if (mEglContext != null) {
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
			}
			if (mEglDisplay != null) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
		}
	}
}
