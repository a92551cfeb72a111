/*
 * Copies a texture onto the current draw target with a pass-through shader pair: positions go
 * straight to clip space, and texture coordinates go straight to the sampler. draw() remembers the
 * program in use and installs its own, and finish() restores it. Each draw must therefore be
 * followed by finish before the next draw, or the remembered program becomes this drawer's own.
 */
package hi.gg.lemon.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the viewport. GL thread only.
 */
public class ScreenDrawer {

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 texCoord;\n"
                    + "void main() {\n"
                    + "  texCoord = aTexCoord;\n"
                    + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
                    + "}";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "varying vec2 texCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, texCoord);\n"
                    + "}";

    /**
     * Four strip corners in the order bottom-left, bottom-right, top-left, top-right, which cover
     * clip space from -1 to 1.
     */
    private final FloatBuffer fullQuad = GlUtil.createFloatBuffer(new float[] {
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * The same corner order in texture space, so texel (0,0) lands at the bottom-left of the
     * viewport.
     */
    private final FloatBuffer fullTexCoords = GlUtil.createFloatBuffer(new float[] {
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});
    private final int program;
    private final int aPosition;
    private final int aTexCoord;
    private final int[] previousProgram = new int[1];

    public ScreenDrawer() {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    /**
     * Draws textureId as a triangle strip of four corners; a null buffer means the full-screen
     * quad and its texture corners.
     */
    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram, 0);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads unit 0, which matches the unit made active two lines above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // A stride of 8 is two 4-byte floats per vertex. GL reads a given buffer from its current
        // position, so the buffer must hold four vertices from there onward.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8,
                vertices != null ? vertices : fullQuad);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8,
                texCoords != null ? texCoords : fullTexCoords);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        // Four strip vertices make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Puts back what draw changed: the attribute arrays, the texture and the program. */
    public void finish() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(previousProgram[0]);
    }
}
