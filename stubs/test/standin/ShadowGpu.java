// Stand-in for the GPU behind android.opengl.GLES20 under Robolectric: the GL strings, ids,
// viewport, framebuffer binding and complete framebuffers. It draws nothing: pixels read back have
// the colour each row was last cleared to (a clear inside a scissor box reaches only its rows).
package standin;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {

    private static String version;
    private static String extensions;
    private static final int[] viewport = new int[4];
    private static final int[] scissorBox = new int[4];
    private static final int[] rowColors = new int[4096];
    private static boolean scissorTest;
    private static int framebuffer;
    private static int clearColor;

    static {
        reset();
    }

    /** The GL_VERSION string; null stands for no GL context. */
    public static void setVersion(String glVersion) {
        version = glVersion;
    }

    public static void setExtensions(String glExtensions) {
        extensions = glExtensions;
    }

    @Resetter
    public static void reset() {
        version = "OpenGL ES 3.0 stand-in";
        extensions = "GL_OES_EGL_sync";
        java.util.Arrays.fill(viewport, 0);
        java.util.Arrays.fill(rowColors, 0);
        scissorTest = false;
        framebuffer = 0;
        clearColor = 0;
    }

    /**
     * Renderer and vendor are fixed strings, and every name gives null once the version is set to
     * null.
     */
    @Implementation
    protected static String glGetString(int name) {
        if (version == null) {
            return null;
        }
        switch (name) {
            case GLES20.GL_VERSION: return version;
            case GLES20.GL_RENDERER: return "Robolectric GPU stand-in";
            case GLES20.GL_VENDOR: return "stand-in";
            case GLES20.GL_EXTENSIONS: return extensions;
            default: return null;
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    /**
     * Only the viewport and framebuffer binding are answered; other names leave params untouched,
     * whereas GL writes them.
     */
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_VIEWPORT) {
            System.arraycopy(viewport, 0, params, offset, 4);
        } else if (pname == GLES20.GL_FRAMEBUFFER_BINDING) {
            params[offset] = framebuffer;
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        framebuffer = id;
    }

    @Implementation
    protected static void glEnable(int cap) {
        scissorTest |= cap == GLES20.GL_SCISSOR_TEST;
    }

    @Implementation
    protected static void glDisable(int cap) {
        scissorTest &= cap != GLES20.GL_SCISSOR_TEST;
    }

    @Implementation
    protected static void glScissor(int x, int y, int width, int height) {
        scissorBox[0] = x;
        scissorBox[1] = y;
        scissorBox[2] = width;
        scissorBox[3] = height;
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /**
     * Only the colour bit acts, and the scissor box limits rows, not columns; GL clips both and
     * clears depth and stencil too.
     */
    @Implementation
    protected static void glClear(int mask) {
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            int from = scissorTest ? scissorBox[1] : 0;
            int to = scissorTest ? scissorBox[1] + scissorBox[3] : rowColors.length;
            java.util.Arrays.fill(rowColors, Math.max(0, from), Math.min(rowColors.length, to), clearColor);
        }
    }

    /** Rows from the bottom up, as GL gives them: RGBA bytes, or RGB565 shorts in native order. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // x and format are ignored; every pixel of a row takes that row's clear colour.
        ByteBuffer out = ((ByteBuffer) pixels).duplicate().order(ByteOrder.nativeOrder());
        for (int row = 0; row < height; row++) {
            int c = rowColors[y + row];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            for (int col = 0; col < width; col++) {
                if (type == GLES20.GL_UNSIGNED_SHORT_5_6_5) {
                    out.putShort((short) ((r >> 3) << 11 | (g >> 2) << 5 | (b >> 3)));
                } else {
                    out.put((byte) r).put((byte) g).put((byte) b).put((byte) (c >>> 24));
                }
            }
        }
    }
}
