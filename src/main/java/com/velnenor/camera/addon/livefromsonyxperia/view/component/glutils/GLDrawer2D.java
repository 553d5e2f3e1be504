/*
 * Compiles a GLES 2 program that reads an external OES texture and draws it as a two-triangle
 * strip covering the viewport. The constructor links the program and reads its attribute and
 * uniform locations once. Each draw then binds that program, the texture and two direct float
 * buffers, and release deletes the program. setMatrix stores the position matrix that later draws
 * upload. initTex and deleteTex create and free the texture that a SurfaceTexture fills.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.component.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (the camera's SurfaceTexture) as a full-viewport quad with GLES 2.
 * Must be created, used and released on a thread whose EGL context is current.
 */
public class GLDrawer2D {
    /**
     * Each position attribute gets only two floats per vertex, so GL fills z with 0 and w with 1.
     * The texture coordinate is also multiplied by uTexMatrix, and only its xy reaches the
     * fragment shader.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * A GL_TEXTURE_EXTERNAL_OES texture can only be sampled through samplerExternalOES, and that
     * sampler type needs this extension line.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Triangle strip over the whole viewport and the matching texture coordinates.
     */
    private static final float[] VERTICES = {1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
    /**
     * Each pair belongs to the vertex at the same index: corner (1,1) samples (1,1) and corner
     * (-1,-1) samples (0,0). Clip space [-1,1] therefore maps to texture space [0,1] before
     * texMatrix is applied.
     */
    private static final float[] TEX_COORDS = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};

    private final FloatBuffer mVertices = toBuffer(VERTICES);
    private final FloatBuffer mTexCoords = toBuffer(TEX_COORDS);
    /**
     * Stays the identity until setMatrix is called, so by default the quad fills the viewport
     * unchanged.
     */
    private final float[] mMvpMatrix = new float[16];
    private int mProgram;
    /**
     * Locations do not change after linking, so they are looked up once.
     */
    private final int maPosition, maTextureCoord, muMVPMatrix, muTexMatrix;

    public GLDrawer2D() {
        mProgram = loadProgram();
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    public void release() {
        // Setting the name to 0 afterwards makes a second call do nothing.
        if (mProgram > 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = 0;
    }

    /**
     * Draws the external texture texId, its coordinates transformed by texMatrix (the
     * SurfaceTexture's transform), its position by the matrix given to setMatrix.
     */
    public void draw(final int texId, final float[] texMatrix) {
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(muMVPMatrix, 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        // The stride is 8 bytes, which is 2 floats of 4 bytes each with nothing between vertices.
        // GL reads these client-side buffers when glDrawArrays runs.
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 8, mVertices);
        GLES20.glEnableVertexAttribArray(maPosition);
        GLES20.glVertexAttribPointer(maTextureCoord, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
        GLES20.glEnableVertexAttribArray(maTextureCoord);
        // 8 floats / 2 per vertex = 4 vertices, which the strip turns into two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES.length / 2);
        // Leaves no texture or program bound for other GL code on this context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Copies the 4x4 model-view-projection matrix found at offset in matrix.
     */
    public void setMatrix(final float[] matrix, final int offset) {
        // matrix must hold at least offset + 16 floats, otherwise arraycopy throws.
        System.arraycopy(matrix, offset, mMvpMatrix, 0, 16);
    }

    /**
     * Creates an external OES texture for a SurfaceTexture and returns its name.
     */
    public static int initTex() {
        final int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        // External textures accept only CLAMP_TO_EDGE wrapping and have no mipmaps, so the
        // minifying filter is plain LINEAR.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return tex[0];
    }

    public static void deleteTex(final int hTex) {
        GLES20.glDeleteTextures(1, new int[] {hTex}, 0);
    }

    private static FloatBuffer toBuffer(final float[] values) {
        // 4 bytes per float. The buffer is direct and in native order so GL can read the floats
        // outside the Java heap exactly as written.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // flip moves the position back to 0 and sets the limit at the last value, so GL starts
        // reading at the first float.
        buffer.put(values).flip();
        return buffer;
    }

    private static int loadProgram() {
        final int program = GLES20.glCreateProgram();
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the attached shaders; they are freed with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged with the driver's info log, and the program name is still
        // returned.
        if (status[0] != GLES20.GL_TRUE) {
            Log.get().e("GLDrawer2D: link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(final int type, final String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.get().e("GLDrawer2D: shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
