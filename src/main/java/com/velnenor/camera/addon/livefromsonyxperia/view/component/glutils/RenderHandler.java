package com.velnenor.camera.addon.livefromsonyxperia.view.component.glutils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

/**
 * Renders a texture of another EGL context (the preview's) into a Surface (the encoder's input) on
 * its own thread, through an EGL context shared with that one.
 */
public final class RenderHandler {
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final Object mSync = new Object();
    private final float[] mTexMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    private boolean mDrawPending;

    // Used on the render thread only.
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private GLDrawer2D mDrawer;
    private int mTexId;

    private final Runnable mDrawTask = new Runnable() {
        @Override
        public void run() {
            final float[] texMatrix, mvpMatrix;
            synchronized (mSync) {
                mDrawPending = false;
                texMatrix = mTexMatrix.clone();
                mvpMatrix = mMvpMatrix.clone();
            }
            if (mDrawer == null) {
                return;
            }
            EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            mDrawer.setMatrix(mvpMatrix, 0);
            mDrawer.draw(mTexId, texMatrix);
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        }
    };

    private RenderHandler(final HandlerThread thread) {
        mThread = thread;
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Starts a render thread with the given name.
     */
    public static RenderHandler createHandler(final String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new RenderHandler(thread);
    }

    /**
     * Makes a context sharing sharedContext's objects (texture texId among them) current on the
     * render thread, drawing into surface; recordable asks for a config a video encoder accepts.
     */
    public void setEglContext(final EGLContext sharedContext, final int texId, final Surface surface,
            final boolean recordable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseEgl();
                mTexId = texId;
                mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                final int[] version = new int[2];
                if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
                    Log.get().e("RenderHandler: eglInitialize failed");
                    return;
                }
                final int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        recordable ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1, EGL14.EGL_NONE};
                final EGLConfig[] configs = new EGLConfig[1];
                final int[] count = new int[1];
                if (!EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                    Log.get().e("RenderHandler: no EGL config");
                    return;
                }
                mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], sharedContext,
                        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], surface,
                        new int[] {EGL14.EGL_NONE}, 0);
                EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
                mDrawer = new GLDrawer2D();
            }
        });
    }

    /**
     * Asks the render thread to draw the texture once with these matrices; requests that arrive
     * before it gets to it only update the matrices.
     */
    public void draw(final float[] texMatrix, final float[] mvpMatrix) {
        synchronized (mSync) {
            System.arraycopy(texMatrix, 0, mTexMatrix, 0, 16);
            System.arraycopy(mvpMatrix, 0, mMvpMatrix, 0, 16);
            if (mDrawPending) {
                return;
            }
            mDrawPending = true;
        }
        mHandler.post(mDrawTask);
    }

    /**
     * Frees the EGL objects on the render thread after the tasks already queued, then ends it.
     */
    public void release() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseEgl();
            }
        });
        mThread.quitSafely();
    }

    private void releaseEgl() {
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if (mEglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            }
            EGL14.eglTerminate(mEglDisplay);
        }
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
        mEglContext = EGL14.EGL_NO_CONTEXT;
        mEglSurface = EGL14.EGL_NO_SURFACE;
    }
}
