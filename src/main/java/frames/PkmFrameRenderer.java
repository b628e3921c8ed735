/*
 * Shows a sequence of PKM compressed-texture frames in a GLES 3 view with a translucent surface.
 * render records the path to show next and requests a redraw. On the GL thread, onDrawFrame takes
 * that path, reads the file into a single texture and draws it on a quad that fills the viewport.
 * The pending path is the only state both threads touch, and it is swapped under the view's lock.
 * Drawing happens only on request, and a recreated surface queues the last shown frame again so it
 * reappears.
 */
package frames;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows PKM frames (ETC1/ETC2 compressed textures, GLES 3) on a textured quad, stretched to the
 * view. The file is read and uploaded on the GL thread.
 */
public final class PkmFrameRenderer extends GLSurfaceView implements FrameRenderer, GLSurfaceView.Renderer {
    /**
     * Maps clip-space corners to texture coordinates with y flipped, so the file's first row lands
     * at the top of the view: p=(-1,1) gives t=(0,0), and p=(1,-1) gives t=(1,1).
     */
    private static final String VERTEX = "attribute vec2 p; varying vec2 t;"
            + "void main() { t = vec2((p.x + 1.0) / 2.0, (1.0 - p.y) / 2.0); gl_Position = vec4(p, 0.0, 1.0); }";
    private static final String FRAGMENT = "precision mediump float; uniform sampler2D s; varying vec2 t;"
            + "void main() { gl_FragColor = texture2D(s, t); }";

    /**
     * The path waiting to be uploaded, or null; any thread writes it through render, and
     * onDrawFrame consumes it.
     */
    private volatile String pending;
    private int program;
    private int texture;
    /**
     * hasFrame and shown are used only on the GL thread: whether the texture holds a frame, and
     * which path it came from.
     */
    private boolean hasFrame;
    private String shown;
    private final FloatBuffer quad;

    public PkmFrameRenderer(Context context, String firstFramePath) {
        super(context);
        setEGLContextClientVersion(3);
        // 8-bit RGBA with no depth or stencil buffer, together with the translucent holder format,
        // lets the cleared transparent background show what lies behind the view.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // The four corners in triangle-strip order (bottom-left, bottom-right, top-left,
        // top-right) cover all of clip space.
        float[] corners = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        // A direct buffer in native byte order, 4 bytes per float, as client-side vertex arrays
        // need.
        quad = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(corners).position(0);
        // The first frame is only queued here; the file is read when the GL thread first draws.
        render(firstFramePath);
    }

    @Override
    public final void render(String path) {
        // A newer call before the next draw replaces the queued path, so in-between frames are
        // skipped.
        synchronized (this) {
            pending = path;
        }
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending: the source colour is added as it is, and the destination
        // is scaled by one minus the source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A new surface comes with a new GL context whose texture is empty. The last shown path is
        // queued again unless a newer one is already waiting.
        hasFrame = false;
        synchronized (this) {
            if (pending == null) {
                pending = shown;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        String path;
        synchronized (this) {
            // The path is taken and cleared under the lock, while the file is read outside it, so
            // render never waits on disk I/O.
            path = pending;
            pending = null;
        }
        // A failed upload leaves hasFrame and shown as they were, so the previous frame is drawn
        // again.
        if (path != null && upload(path)) {
            hasFrame = true;
            shown = path;
        }
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!hasFrame) {
            return;
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "p");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Reads a PKM file (16-byte header: "PKM ", version "10" or "20", format, padded and real
     * size, big-endian) into the texture. A missing or unknown file keeps the frame shown before.
     */
    private boolean upload(String path) {
        File file = new File(path);
        // The header alone is 16 bytes, so a file of that size or less holds no image data.
        if (!file.isFile() || file.length() <= 16) {
            return false;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        if (bytes[0] != 'P' || bytes[1] != 'K' || bytes[2] != 'M') {
            return false;
        }
        int internalFormat;
        // A version 1 file is ETC1, so the format field at bytes 6-7 is read only for other
        // versions. For example, a version 2 header with format 3 selects RGBA8 ETC2 EAC, and an
        // unlisted format rejects the file.
        switch (bytes[4] == '1' ? 0 : header.getShort(6)) {
            case 0: // ETC1, which ETC2 RGB decodes as is
            case 1:
                internalFormat = 0x9274; // COMPRESSED_RGB8_ETC2
                break;
            case 3:
                internalFormat = 0x9278; // COMPRESSED_RGBA8_ETC2_EAC
                break;
            case 4:
                internalFormat = 0x9276; // COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2
                break;
            default:
                return false;
        }
        // Width and height come from bytes 12-15, masked so they read as unsigned 16-bit values.
        int width = header.getShort(12) & 0xFFFF;
        int height = header.getShort(14) & 0xFFFF;
        // Everything after the header is passed to GL as the image data, through a direct buffer.
        ByteBuffer data = ByteBuffer.allocateDirect(bytes.length - 16).order(ByteOrder.nativeOrder());
        data.put(bytes, 16, bytes.length - 16).position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, bytes.length - 16, data);
        return true;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
