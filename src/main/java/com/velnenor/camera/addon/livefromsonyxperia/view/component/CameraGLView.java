/*
 * Shows the camera preview on a GLSurfaceView and can pass the same frames to a VideoEncoder. The
 * renderer runs on the GL thread: it creates an external texture and its SurfaceTexture when the
 * surface is created, exposed through getSurfaceTexture. It fits the viewport to the video aspect
 * from the stored YTCamera preview size. Each draw latches the newest frame if one arrived and
 * draws it. Every other frame is signalled to the encoder, which shares this EGL context and
 * texture.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.component;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.VideoEncoder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.component.glutils.GLDrawer2D;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CameraGLView extends GLSurfaceView {
    private final CameraSurfaceRenderer mRenderer;
    /**
     * True only between onResume and onPause; updateVideoSize does nothing outside that window.
     */
    private boolean mHasFocus = false;
    /**
     * The size read from YTCamera; the renderer uses it to compute the viewport width.
     */
    private int mVideoWidth, mVideoHeight;

    public CameraGLView(final Context context) {
        this(context, null, 0);
    }

    public CameraGLView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraGLView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        Log.get().method();
        mRenderer = new CameraSurfaceRenderer(this);
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);

        YTLiveStream.StreamSize size = YTCamera.load().getPreviewSize();
        mVideoWidth = size.mWidth;
        mVideoHeight = size.mHeight;
    }

    @Override
    public void onResume() {
        Log.get().method();
        super.onResume();
        mHasFocus = true;
    }

    @Override
    public void onPause() {
        Log.get().method();
        mHasFocus = false;
        super.onPause();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.get().method();
        // Renderer resources go first, before the base class tears the surface down. They are
        // released on the GL thread, where the GL context is current and frames are drawn.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.onSurfaceDestroyed();
            }
        });
        super.surfaceDestroyed(holder);
    }

    public SurfaceTexture getSurfaceTexture() {
        Log.get().method();
        // Null until onSurfaceCreated has run on the GL thread, and again after the surface is
        // destroyed.
        return mRenderer != null ? mRenderer.mSTexture : null;
    }

    public void updateVideoSize() {
        Log.get().method();
        if (mHasFocus) {
            // Reloads the stored size, then recomputes the viewport on the GL thread, where GL
            // calls must run.
            YTLiveStream.StreamSize size = YTCamera.load().getPreviewSize();
            mVideoWidth = size.mWidth;
            mVideoHeight = size.mHeight;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.updateViewport();
                }
            });
        }
    }

    public void setVideoEncoder(final VideoEncoder encoder) {
        Log.get().method();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The same lock onDrawFrame holds while calling the encoder, so the encoder is
                // swapped only between frames.
                synchronized (mRenderer) {
                    if (encoder != null) {
                        // Running on the GL thread makes eglGetCurrentContext return the
                        // renderer's context, which the encoder receives with the texture id.
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), mRenderer.hTex);
                    }
                    // Passing null detaches the encoder.
                    mRenderer.mVideoEncoder = encoder;
                }
            }
        });
    }

    /**
     * Posted on the default EventBus each time the surface gets a nonzero size.
     */
    public static final class SurfaceChangedEvent {
        public SurfaceChangedEvent() {

        }
    }

    private static final class CameraSurfaceRenderer implements GLSurfaceView.Renderer,
            SurfaceTexture.OnFrameAvailableListener {
        private final WeakReference<CameraGLView> mWeakParent;
        private SurfaceTexture mSTexture;
        private GLDrawer2D mDrawer;
        private int hTex;
        private final float[] mStMatrix = new float[16];
        private final float[] mMvpMatrix = new float[16];
        private VideoEncoder mVideoEncoder;

        /**
         * Set in the frame callback and cleared on the GL thread, hence volatile.
         */
        private volatile boolean requestUpdateTex = false;
        /**
         * Flipped on each frame; starting true means the first frame sets it false and the second
         * frame notifies the encoder.
         */
        private boolean flip = true;

        public CameraSurfaceRenderer(final CameraGLView parent) {
            Log.get().method();
            mWeakParent = new WeakReference<CameraGLView>(parent);
            Matrix.setIdentityM(mMvpMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
            Log.get().method();
            final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // The camera texture is an external OES texture, so without this extension the
            // renderer fails at creation.
            if (!extensions.contains("OES_EGL_image_external"))
                throw new RuntimeException("This system does not support OES_EGL_image_external.");

            // Create texture
            hTex = GLDrawer2D.initTex();
            mSTexture = new SurfaceTexture(hTex);
            mSTexture.setOnFrameAvailableListener(this);

            // Init value
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            // Init view
            mDrawer = new GLDrawer2D();
            mDrawer.setMatrix(mMvpMatrix, 0);
        }

        @Override
        public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
            Log.get().method();
            // Skip while the surface has no size.
            if ((width == 0) || (height == 0))
                return;

            updateViewport();
            EventBus.getDefault().post(new SurfaceChangedEvent());
        }

        public void onSurfaceDestroyed() {
            Log.get().method();
            if (mDrawer != null) {
                mDrawer.release();
                mDrawer = null;
            }
            if (mSTexture != null) {
                mSTexture.release();
                mSTexture = null;
            }
            GLDrawer2D.deleteTex(hTex);
        }

        private final void updateViewport() {
            Log.get().method();
            final CameraGLView parent = mWeakParent.get();
            if (parent != null) {
                int view_width = parent.getWidth();
                int view_height = parent.getHeight();
                GLES20.glViewport(0, 0, view_width, view_height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                double video_width = parent.mVideoWidth;
                double video_height = parent.mVideoHeight;
                if ((video_width == 0) || (video_height == 0))
                    return;

                Matrix.setIdentityM(mMvpMatrix, 0);

                // When the view is wider than the video, the viewport is narrowed to keep the
                // video aspect. Example: a 1920x1080 view with 640x480 video has 1.78 against
                // 1.33, so the width is 1080 times 1.333, which is 1440, left-aligned at x 0.
                // Otherwise the full view size is used.
                double view_aspect = view_width / (double)view_height;
                double req = video_width / video_height;

                int width = (view_aspect > req) ? (int)(view_height * req) : view_width;
                GLES20.glViewport(0, 0, width, view_height);

                if (mDrawer != null) {
                    mDrawer.setMatrix(mMvpMatrix, 0);
                }
            }
        }

        @Override
        public void onDrawFrame(final GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The texture and its matrix are updated only when a new frame was flagged; otherwise
            // the last frame is drawn again.
            if (requestUpdateTex) {
                requestUpdateTex = false;
                // update texture(came from camera)
                mSTexture.updateTexImage();
                // get texture matrix
                mSTexture.getTransformMatrix(mStMatrix);
            }
            // draw to preview screen
            if (mDrawer != null) {
                mDrawer.draw(hTex, mStMatrix);
            }
            flip = !flip;
            if (flip) { // every other frame
                synchronized (this) {
                    if (mVideoEncoder != null) {
                        // notify to capturing thread that the camera frame is
                        // available.
                        mVideoEncoder.frameAvailableSoon(mStMatrix, mMvpMatrix);
                    }
                }
            }
        }

        @Override
        public void onFrameAvailable(final SurfaceTexture st) {
            // Only flags the frame; updateTexImage must run on the GL thread, so onDrawFrame does
            // it.
            requestUpdateTex = true;
        }
    }
}
