/*
 * Gives the renderer a square color texture to draw into: the constructor makes the texture and a
 * framebuffer that writes into it, bind() sends drawing there at the texture's size, and unbind()
 * returns to the screen. The two calls must pair in that order, because unbind() restores the
 * viewport that bind() saved.
 */
package hi.gg.lemon.gl;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with a size x size color texture. GL thread only.
 */
public class RenderTarget {

    private final int size;
    private final int[] framebuffer = new int[1];
    private final int[] texture = new int[1];
    private final int[] screenViewport = new int[4];

    public RenderTarget(int size) {
        this.size = size;
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // A null data pointer only allocates size x size RGBA storage, and its contents stay
        // undefined until something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size, size, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        // Rebinding 0 leaves the screen as the draw target once construction ends.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws from here on land in the texture. */
    public void bind() {
        // The screen viewport is saved before switching, so a 1080x1920 viewport comes back after
        // a 512x512 pass.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, size, size);
    }

    /** Back to the screen and its viewport. */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
    }

    public int getTextureId() {
        return texture[0];
    }
}
